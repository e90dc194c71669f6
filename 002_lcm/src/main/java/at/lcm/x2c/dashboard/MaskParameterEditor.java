/*
 * Links one dashboard entry to one mask parameter of a control block in the model. readConfigData
 * finds the block and parameter from consecutive config lines and picks a numeric or string Value
 * that matches the parameter's data type. writeData pushes a user value through the block to the
 * target, and readData pulls it back. A listener keeps the Value in step with later parameter
 * changes.
 */
package at.lcm.x2c.dashboard;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MaskParameterEditor extends Element implements Writeable, Readable{
	private static final Logger logger = LogManager.getLogger();
	static final String TAG_BLOCK = "BLOCK";
	private static final String TAG_PARAMETER = "PARAMETER";
	private static final String TAG_VALUE = "VALUE";
	private static final String SYSTEM_SEPARATOR = ".";
	private MaskParameter maskParam;
	MaskParameterEditor()
	{
	}
	@Override
	public void writeData(Protocol prot,String data) throws Exception {
		// For a numeric value this applies the limits, gain and offset before the result is stored
		// on the parameter.
		value.setUserValue(data);
		maskParam.setValue(value.getTargetValue());
		Block block = maskParam.getDedicatedBlock();
		if (block instanceof ControlBlock) {
			ControlBlock ctrlBlock = (ControlBlock) block;
			// convert parameters locally unless the block is flagged as CoT
			if (!ctrlBlock.isCoT())
				ctrlBlock.convertParameters();
			ctrlBlock.downloadBlockData(prot);
		} else {
			String s = "Invalid block type for Mask Parameter "+maskParam.getName();
			logger.error(s);
			throw new RuntimeException(s);
		}
		// Only reached after a successful download; a failure leaves the sync flag as it was.
		isSync = true;
	}
	/**
	 * Reads "BLOCK=...", "PARAMETER=..." and an optional "VALUE=..." line, then lets the Value
	 * read its own settings; the caller resets the reader so the first read returns the BLOCK
	 * line.
	 */
	void readConfigData(BufferedReader reader, Model model) throws Exception {
		String curLine;

		curLine = reader.readLine();
		String curKey = ConfigReader.getConfigurationKey(curLine);
		if (!curKey.equals(TAG_BLOCK)) {
			String err = "BLOCK element expected, " + curKey
					+ " element found";
			throw new IOException(err);
		}
		String identifier = ConfigReader.getConfigurationValue(curKey, curLine);
		// "BLOCK=Main.Ctrl.PI" gives system path [Main, Ctrl] and block PI; a name without dots
		// has an empty system path.
		String[] names = identifier.split("\\.");
		List<String> sysNames = new LinkedList<String>();
		for (int i = 0; i < names.length - 1; i++)
			sysNames.add(names[i]);
		String blockName = names[names.length - 1];

		curLine = reader.readLine();
		curKey = ConfigReader.getConfigurationKey(curLine);
		if (!curKey.equals(TAG_PARAMETER)) {
			String err = "PARAMETER element expected, " + curKey
					+ " element found";
			throw new IOException(err);
		}
		String paramName = ConfigReader.getConfigurationValue(curKey, curLine);
		String defaultValue;
		// Marked so that a line other than VALUE can be pushed back for the Value's own settings.
		reader.mark(1024);
		curLine = reader.readLine();
		curKey = ConfigReader.getConfigurationKey(curLine);
		if (curKey.equals(TAG_VALUE)) {
			String strVal = ConfigReader.getConfigurationValue(curKey,
					curLine);
			defaultValue = strVal;
		} else {
			defaultValue = null;
			reader.reset();
		}

		maskParam = model.getControlBlock(sysNames, blockName)
				.getMask().getMaskParameter(paramName);
		updateMaskParameter();
		value.readConfigData(reader);
		// Applied after the Value's settings are read, so a numeric default is checked against
		// MIN/MAX and scaled with the configured gain and offset.
		if (defaultValue != null) {
			value.setUserValue(defaultValue);
		}
	}
	public MaskParameter getMaskParameter() {
		return maskParam;
	}
	
	/**
	 * Picks the Value class from the parameter's data type and starts it from the parameter's
	 * current data.
	 */
	private void updateMaskParameter() throws Exception {
		TData data = maskParam.getMaskDataType().getData();
		if(data instanceof TNumeric)
			value = new NumericValue((TNumeric)data);
		else if(data instanceof TString)
			value = new StringValue((TString)data);
		// assure complete initialization of widget
		else
			throw new RuntimeException("Unsupported Mask data type");
		maskParam.addMaskParameterListener(new MaskParameter.MaskParameterListener() {
			
			@Override
			public void valueUpdated(MaskParameter parameter) {
				try {
					// Each update of the parameter is converted back to a user value here, so the
					// editor's Value follows changes made elsewhere.
					value.setTargetValue(parameter.getValue());
					isSync = true;
				} catch (Exception e) {
					logger.error("Error setting target value {} for Mask Parameter {} with error {}",parameter.getValue(),parameter.getName(),e.getMessage());
				}
			}
		});
	}
	@Override
	public String readData(Protocol protocol) throws Exception {
		ControlBlock block = (ControlBlock)maskParam.getDedicatedBlock();
		block.uploadBlockData(protocol);
		// Mirrors writeData: parameters are reverted after the upload, and only for non-CoT
		// blocks.
		if(!block.isCoT())
			block.revertParameters();
		return maskParam.getValue();
	}
}
