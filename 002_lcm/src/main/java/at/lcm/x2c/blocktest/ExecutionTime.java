package at.lcm.x2c.blocktest;

/**
 * This class holds the execution information of a test execution such as the
 * name of the test case, minimum execution time, maximum execution time and
 * average execution time in clock cycles.
 */
public class ExecutionTime {

	private String testCase;
	private long min;
	private long max;
	private long avg;
	
	/**
	 * The test case is named by its simple class name, and all times start at zero so they can be
	 * built up with add().
	 */
	public ExecutionTime(TestCase testCase) {
		this.testCase = testCase.getClass().getSimpleName();
		this.min = 0;
		this.max = 0;
		this.avg = 0;
	}
	
	public ExecutionTime(String testCase, long min, long max, long avg) {
		this.testCase = testCase;
		this.min = min;
		this.max = max;
		this.avg = avg;
	}	

	public ExecutionTime(ExecutionTime execTime) {
		this.testCase = execTime.testCase;
		this.min = execTime.min;
		this.max = execTime.max;
		this.avg = execTime.avg;
	}

	public void setTimes(long min, long max, long avg) {
		this.min = min;
		this.max = max;
		this.avg = avg;
	}

	public String getTestCase() {
		return testCase;
	}

	public long getMinTime() {
		return min;
	}

	public long getMaxTime() {
		return max;
	}

	public long getAvgTime() {
		return avg;
	}

	/**
	 * Scales all three values, for example to turn a per-call sum into a total. Large factors can
	 * overflow the long values without any warning.
	 */
	public void multiplyWith(int x) {
		this.min *= x;
		this.max *= x;
		this.avg *= x;
	}

	/**
	 * Adds the values field by field, so after several calls min and max hold sums, not extremes.
	 */
	public void add(long min, long max, long avg) {
		this.min += min;
		this.max += max;
		this.avg += avg;
	}

}
