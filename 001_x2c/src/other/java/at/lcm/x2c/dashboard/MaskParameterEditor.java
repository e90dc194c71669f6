/*
 * A dashboard element that shows and edits a single mask parameter of a control block and syncs it
 * with the target through a Protocol. updateMaskParameter picks a NumericValue or StringValue
 * wrapper to match the parameter's data type and registers a listener so that later parameter
 * changes reach that wrapper. writeData pushes a user value through the parameter into the block
 * and downloads the block. readData uploads the block and returns the parameter's value.
 * readConfigData rebuilds the editor from BLOCK, PARAMETER and optional VALUE configuration lines.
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

public class MaskParameterEditor extends Element implements Writeable, Readable {
	private static final Logger logger = LogManager.getLogger();

	static final String TAG_BLOCK = "BLOCK";
	private static final String TAG_PARAMETER = "PARAMETER";
	private static final String TAG_VALUE = "VALUE";
	private static final String SYSTEM_SEPARATOR = ".";

	private MaskParameter maskParam;

	/**
	 * Leaves maskParam unset; readConfigData must then be called to bind the editor to a
	 * parameter.
	 */
	MaskParameterEditor(){
		
	}
	
	public MaskParameterEditor(MaskParameter maskParam) throws Exception {
		this.maskParam = maskParam;
		updateMaskParameter();
	}

	@Override
	public void writeData(Protocol prot, String data) throws Exception {
		// The user value goes through the wrapper so it reaches the parameter as a target value.
		// The block then converts its parameters before the download, so the download sends the
		// new value.
		value.setUserValue(data);
		maskParam.setValue(value.getTargetValue());

		Block block = maskParam.getDedicatedBlock();
		if (block instanceof ControlBlock) {
			ControlBlock ctrlBlock = (ControlBlock) block;
			ctrlBlock.convertParameters();
			ctrlBlock.downloadBlockData(prot);
			isSync = true;
		} else {
			logger.error("Invalid block type for Mask Parameter {}", maskParam.getName());
			throw new RuntimeException("Invalid block type for Mask Parameter " + maskParam.getName());
		}
	}

	void readConfigData(BufferedReader reader, Model model) throws Exception {
		// read BLOCK tag
		String curLine = reader.readLine();
		String curKey = ConfigReader.getConfigurationKey(curLine);

		if (curKey.equals(TAG_BLOCK)) {
			String identifier = ConfigReader.getConfigurationValue(curKey, curLine);
			// The separator is escaped so split treats it as a literal dot. For example,
			// "Sys1.Sub.Gain" gives sysNames [Sys1, Sub] and blockName "Gain".
			String[] names = identifier.split("\\" + SYSTEM_SEPARATOR);
			List<String> sysNames = new LinkedList<String>();
			for (int i = 0; i < names.length - 1; i++)
				sysNames.add(names[i]);
			String blockName = names[names.length - 1];

			// read PARAMETER tag
			curLine = reader.readLine();
			curKey = ConfigReader.getConfigurationKey(curLine);

			if (curKey.equals(TAG_PARAMETER)) {
				String paramName = ConfigReader.getConfigurationValue(curKey, curLine);

				// then read the optional VALUE tag otherwise reset the reader to
				// previous state of component tag
				String defaultValue = null;

				// Marks the reader so that a line which is not VALUE can be pushed back and read
				// by value.readConfigData further down.
				reader.mark(1024);
				curLine = reader.readLine();
				curKey = ConfigReader.getConfigurationKey(curLine);

				if (curKey.equals(TAG_VALUE))
					defaultValue = ConfigReader.getConfigurationValue(curKey, curLine);
				else
					reader.reset();

				maskParam = model.getControlBlock(sysNames, blockName).getMask().getMaskParameter(paramName);
				this.updateMaskParameter();

				value.readConfigData(reader);

				// The VALUE line is applied after the wrapper reads its own configuration, so it
				// overrides whatever that configuration set.
				if (defaultValue != null)
					value.setUserValue(defaultValue);

			} else
				throw new IOException(TAG_PARAMETER + " element expected, " + curKey + " element found");
		} else
			throw new IOException(TAG_BLOCK + " element expected, " + curKey + " element found");
	}

	public MaskParameter getMaskParameter() {
		return this.maskParam;
	}

	private void updateMaskParameter() throws Exception {
		TData data = maskParam.getMaskDataType().getData();

		if (data instanceof TNumeric)
			this.value = new NumericValue((TNumeric) data);
		else if (data instanceof TString)
			this.value = new StringValue((TString) data);
		else
			throw new RuntimeException("Unsupported Mask data type");

		// A failure while setting the value is logged and not thrown, so it does not propagate to
		// the code that changed the parameter.
		maskParam.addMaskParameterListener(new MaskParameter.MaskParameterListener() {

			@Override
			public void valueUpdated(MaskParameter parameter) {
				try {
					value.setTargetValue(parameter.getValue());
				} catch (Exception e) {
					logger.error("Error setting target value {} for Mask Parameter {} with error {}",
							parameter.getValue(), parameter.getName(), e.getMessage());
				}
			}
		});
	}

	@Override
	public String readData(Protocol protocol) throws Exception {
		// The block is uploaded and its parameters are reverted first, so the returned value
		// reflects the state read back from the target.
		ControlBlock block = (ControlBlock) maskParam.getDedicatedBlock();
		block.uploadBlockData(protocol);
		block.revertParameters();
		this.isSync = true;
		return maskParam.getValue();
	}
}
