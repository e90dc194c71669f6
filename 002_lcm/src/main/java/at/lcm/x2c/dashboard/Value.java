package at.lcm.x2c.dashboard;

import java.io.BufferedReader;

/**
 * Value of a dashboard element. The user value is what the dashboard shows and edits, the target
 * value what the target holds; subclasses convert between both.
 */
public abstract class Value {
	protected String alias;
	protected String unit;

	public String getAlias() {
		return alias;
	}

	public String getUnit() {
		return unit;
	}

	/**
	 * Takes a value as shown and edited on the dashboard. Text that the subclass cannot convert is
	 * reported by throwing.
	 */
	public abstract void setUserValue(String value) throws Exception;

	public abstract String getUserValue();

	/**
	 * Takes the text read from the target. VariableViewer.readData passes its formatted result
	 * here after every read.
	 */
	public abstract void setTargetValue(String value) throws Exception;

	public abstract String getTargetValue();

	/**
	 * Reads the value settings of a dashboard section up to a blank line or the end of input.
	 */
	abstract void readConfigData(BufferedReader reader) throws Exception;
}
