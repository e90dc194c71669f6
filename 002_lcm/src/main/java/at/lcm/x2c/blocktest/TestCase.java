package at.lcm.x2c.blocktest;

import at.lcm.x2c.docu.DocTexWriter;

/**
 * Test case interface. The results of each test case are written to a given
 * test protocol writer.
 */
public interface TestCase {
	/**
	 * Execute the test case.
	 * @throws Exception Indicates an execution error.
	 */
	void test() throws Exception;
	
	/**
	 * Reports the results of the test case to writer. 
	 * @param writer Test protocol writer.
	 * @throws Exception Indicates a test protocol error.
	 */
	void report(DocTexWriter writer) throws Exception;

	/**
	 * Reports the execution times of the test case to execTime.
	 * @param execTime Buffer to write the execution time.
	 * @throws Exception Indicates a report error.
	 */
	void report(ExecutionTime execTime) throws Exception;
	
	/**
	 * Set the sample time.
	 * @param tr Sample time.
	 */
	void setSampleTime(double tr);
}
