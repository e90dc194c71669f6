/*
 * Model event that describes a single mask parameter change: the block, found by system path and
 * block name, the parameter name and the new value as a string. notifyChangeBlockMaskParameter
 * reads systemNames, blockName, maskParameterName and maskParameterValue, and does not read
 * componentName. The deprecated constructor leaves systemNames null.
 */
package at.lcm.x2c.gui.communicator;

import java.util.List;

public class RmiMaskParameterUpdateEvent extends RmiModelEvent {

	private static final long serialVersionUID = 1L;

	private String componentName, blockName, maskParameterName, maskParameterValue;
	private List<String> systemNames;
	
	@Deprecated
	public RmiMaskParameterUpdateEvent(Object source, String componentName, String blockName, String maskParameterName, String maskParameterValue) {
		super(source);
		this.componentName = componentName;
		this.blockName = blockName;
		this.maskParameterName = maskParameterName;
		this.maskParameterValue = maskParameterValue;
	}

	/**
	 * The list reference is stored as given, so later changes to that list show through
	 * getSystemNames.
	 */
	public RmiMaskParameterUpdateEvent(Object source, String componentName, List<String> systemNames, String blockName, String maskParameterName, String maskParameterValue) {
		super(source);
		this.componentName = componentName;
		this.blockName = blockName;
		this.maskParameterName = maskParameterName;
		this.maskParameterValue = maskParameterValue;
		this.systemNames = systemNames;
	}

	public String getComponentName() {
		return componentName;
	}

	public String getBlockName() {
		return blockName;
	}

	public String getMaskParameterName() {
		return maskParameterName;
	}

	public String getMaskParameterValue() {
		return maskParameterValue;
	}

	public List<String> getSystemNames() {
		return systemNames;
	}

	/**
	 * The output leaves out systemNames.
	 */
	@Override
	public String toString() {
		return "X2cRMIModelBlockMaskParameterUpdateEvent [componentName=" + componentName + ", blockName=" + blockName
				+ ", maskParameterName=" + maskParameterName + ", maskParameterValue=" + maskParameterValue + "]";
	}

}
