package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;

/**
 * Converter base class for converting between the mask side and the
 * implementation side.
 * <p>
 * To build a converter class, inherit from this class and implement the
 * #convert and #revert methods.
 *
 */
@Deprecated
public abstract class ConversionFunction extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	/**
     * Returns the variable associated with the specified mask parameter.
     */
    @Override
    public MaskParameter getMaskParameter(String name) throws Exception
    {
        return super.getMaskParameter(name);
    }

    /**
     * Old names that pass through to the implementation parameter accessors.
     */
    @Deprecated public TNumeric getCtrlParamData(String name) throws Exception {return super.getImplementationParameterData(name);}
    @Deprecated public void setCtrlParamData(String name, TNumeric data) throws Exception {super.setImplementationParameterData(name, data);}
    
    /**
     * Method is called when inport or mask parameter data changes and data
     * shall be transferred from mask to ctrlIf.
     * <p>
     * This method calls #getCtrlParamData() to retrieve the implementation
     * parameter data and #setCtrlParamData() to set the parameter data.
     *
     * @throws Exception Exception occurred at conversion
     */
    
    @Deprecated public abstract void convert() throws Exception;

    /**
     * This method is called whenever it is necessary to transfer data from
     * ctrlIf parameters to mask parameters (e.g. when parameters are updated).
     * <p>
     * This method calls #getCtrlParamData() to retrieve the implementation
     * parameter data and #setCtrlParamData() to set the parameter data.
     *
     * @throws Exception Exception occurred at conversion
     */
    @Deprecated public abstract void revert() throws Exception;

    /**
     * Mask to implementation delegates to convert, so subclasses supply only convert and revert.
     */
    @Override
	@Deprecated public void convertMaskToImplementation() throws Exception 
    {
    	convert();
    }
    
    /**
     * Implementation to mask delegates to revert.
     */
    @Override
	@Deprecated public void convertImplementationToMask() throws Exception 
    {
    	revert();
    }
}
