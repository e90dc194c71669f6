/*
 * Numeric dashboard value that holds a user-side and a target-side TNumeric matrix, linked by
 * target = user × gain + offset. Setting either side recomputes the other element by element. If
 * that conversion fails, both previous matrices are restored. Optional MIN/MAX limits apply only
 * when the user side is set.
 */
package at.lcm.x2c.dashboard;

import at.lcm.bu21.general.dtypes.TDataException;
import at.lcm.bu21.general.dtypes.TNumeric;

import java.io.BufferedReader;

public class NumericValue extends Value {
	private TNumeric userData;
	private TNumeric targetData;
	/**
	 * NaN means no limit; readConfigData sets NaN again for an empty MIN or MAX.
	 */
	private double minLimit = Double.NaN;
	private double maxLimit = Double.NaN;
	/**
	 * With gain 1 and offset 0, the target equals the user value until configured otherwise.
	 */
	private double gain = 1;
	private double offset = 0;
	
	NumericValue() throws Exception {
		this(new TNumeric(0d));
	}
	NumericValue(TNumeric data) throws Exception {
		super();
		unit = "";
		// Runs with the default gain and offset, so both sides start equal to the given data.
		setUserValue(data.toFullString());
	}
	
	@Override
	public void setUserValue(String value) throws TDataException,Exception {
		TNumeric tmpValue = new TNumeric(value);
		int rows = tmpValue.getNumRows();
		int colums = tmpValue.getNumColumns();
		// Every element is checked before any field changes, so a rejected value keeps the old
		// pair.
		for (int i = 0; i < rows; i++)
			for (int j = 0; j < colums; j++) {
				if (!Double.isNaN(minLimit) ) {
					if(tmpValue.getReal(i, j)<minLimit)
						throw new Exception("Lower limit error");
				}
				if (!Double.isNaN(maxLimit) ) {
					if(tmpValue.getReal(i, j)>maxLimit)
						throw new Exception("Upper limit error");
				}
			}
		TNumeric prevUserData;
		if(userData != null)
			prevUserData = userData.deepClone();
		else
			prevUserData=null;
		TNumeric prevTargetData;
		if(targetData != null)
			prevTargetData = targetData.deepClone();
		else
			prevTargetData=null;
		userData = tmpValue;
		targetData = userData.deepClone();
		try {
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < colums; j++) {
					// With gain 2 and offset 1, a user element of 3 gives a target of 7.
					double val = userData.getReal(i, j) * gain + offset;
					targetData.setReal(i, j, val);
				}
			}
		} catch (Exception e) {
			userData = prevUserData;
			targetData = prevTargetData;
			throw e;
		}
	}

	@Override
	public String getTargetValue() {
		return targetData.toFullString();
	}

	public void setMinLimit(double minLimit) {
		this.minLimit = minLimit;
	}

	public void setMaxLimit(double maxLimit) {
		this.maxLimit = maxLimit;
	}

	public void setGain(double gain) {
		this.gain = gain;
	}

	public void setOffset(double offset) {
		this.offset = offset;
	}

	public double getMinLimit() {
		return minLimit;
	}

	public double getMaxLimit() {
		return maxLimit;
	}

	public double getGain() {
		return gain;
	}

	public double getOffset() {
		return offset;
	}


	@Override
	public String getUserValue() {
		return userData.toFullString();
	}
	@Override
	public void setTargetValue(String value) throws TDataException,Exception {
		// No limit check is made on this side.
		TNumeric numData = new TNumeric(value);
		int rows = numData.getNumRows();
		int colums = numData.getNumColumns();
    TNumeric prevUserData;
    if(userData !=null)
	    prevUserData = userData.deepClone();
    else
    	prevUserData = null;
    TNumeric prevTargetData;
    if(targetData !=null)
		    prevTargetData = targetData.deepClone();
    else
		    prevTargetData = null;
    userData = new TNumeric(value);
    targetData = numData;
		try {
			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < colums; j++) {
					// Inverse scaling: a target of 7 with gain 2 and offset 1 gives a user value
					// of (7 - 1) / 2 = 3; a gain of 0 yields infinite or NaN elements in double
					// arithmetic rather than an exception.
					double val = (targetData.getReal(i, j) - offset) / gain;
					userData.setReal(i, j, val);
				}
			}
		} catch (Exception e) {
    userData = prevUserData;
    targetData = prevTargetData;
			throw e;
		}
	}
	/**
	 * Reads key=value lines until a blank line or end of input and skips unknown keys; a malformed
	 * OFFSET, GAIN, MIN or MAX makes Double.valueOf throw NumberFormatException.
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
		}
		else if(key.equals("OFFSET"))
		{
			offset = Double.valueOf(value);
		}
		else if(key.equals("GAIN"))
		{
			gain = Double.valueOf(value);
		}
		else if(key.equals("MIN")) {
			if(value.isEmpty())
				minLimit = Double.NaN;
			else
				minLimit = Double.valueOf(value);
		}
		else if(key.equals("MAX")) {
			if(value.isEmpty())
				maxLimit = Double.NaN;
			else
				maxLimit = Double.valueOf(value);
		}
		else if(key.equals("UNIT")) {
			unit = value;
		}
		}
	}
}
