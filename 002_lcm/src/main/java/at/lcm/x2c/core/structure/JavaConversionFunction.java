package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;

import java.io.Serializable;

/**
 * Base of the Java conversion classes of the libraries (ConvFnc_&lt;Block&gt;_&lt;Implementation&gt;):
 * they compute the parameters of the used implementation of their block from its mask parameters
 * and back.
 */
public abstract class JavaConversionFunction implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * This stays null until setDedicatedBlock is called, and getMaskParameter fails while it is
	 * null.
	 */
	private Block dedicatedBlock;

	/**
	 * Sets the implementation parameters according to the current mask values.
	 */
	public abstract void convertMaskToImplementation() throws Exception;

	/**
	 * Sets the mask parameters according to the current implementation parameters.
	 */
	public abstract void convertImplementationToMask() throws Exception;

	protected MaskParameter getMaskParameter(String name) throws Exception {
		return dedicatedBlock.getMask().getMaskParameter(name);
	}

	/**
	 * @return a working copy of the value of a parameter of the used implementation
	 */
	protected TNumeric getImplementationParameterData(String name) throws Exception {
		// The copy must be passed to setImplementationParameterData for changes to take effect.
		return getControlBlock().getUsedImplementationParameter(name).getData();
	}

	protected void setImplementationParameterData(String name, TNumeric data) throws Exception {
		// This sets only the working value, which stays uncommitted until updateData.
		getControlBlock().getUsedImplementationParameter(name).setValue(data);
	}

	private ControlBlock getControlBlock() throws Exception {
		// This is also true for a null block, so an unset block gives this exception.
		if (!(dedicatedBlock instanceof ControlBlock)) {
			throw new Exception("Conversion function has no control block");
		}
		return (ControlBlock) dedicatedBlock;
	}

	public Block getDedicatedBlock() {
		return dedicatedBlock;
	}

	void setDedicatedBlock(Block block) {
		dedicatedBlock = block;
	}
}
