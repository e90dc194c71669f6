/*
 * Text dashboard value with no conversion: the user and target sides share one TString, so setting
 * either replaces what both getters return.
 */
package at.lcm.x2c.dashboard;

import at.lcm.bu21.general.dtypes.TString;

import java.io.BufferedReader;

public class StringValue extends Value {
	private TString data;

	StringValue()
	{
		this(new TString(""));
	}
	StringValue(TString data)
	{
		setUserValue(data.getString());
	}
	@Override
	public void setUserValue(String value) {
		data = new TString(value);
	}

	@Override
	public String getTargetValue() {
		return data.getString();

	}

	@Override
	public String getUserValue() {
		return data.getString();
	}

	@Override
	public void setTargetValue(String value) {
		data = new TString(value);

	}
	/**
	 * Reads key=value lines up to a blank line or end of input, keeping only ALIAS and UNIT and
	 * ignoring other keys.
	 */
	void readConfigData(BufferedReader reader) throws Exception
	{
		while(true)
		{
		String curLine = reader.readLine();
		if(curLine==null || curLine.isEmpty())
			break;
		String key = ConfigReader.getConfigurationKey(curLine);
		String value = ConfigReader.getConfigurationValue(key,curLine);
		if(key.equals("ALIAS"))
		{
			alias = value;
		} else if(key.equals("UNIT")) {
			unit = value;
		}
		}
	}
}
