package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.ControlBlock;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Class defining configuration of the control block used for the test, the mask parameters and the
 * tolerance for the output comparison
 * 
 */
class ParameterConfig extends Config
{
    /**
     * Names and values of the mask parameters used for the test
     */
    private Map<String, TData> maskParams;

    /**
     * Constructor
     * 
     * @param block
     *            Control block to test
     * @param impName
     *            Name of the implementation to use
     * @throws Exception
     *             Name of the implementation not found in block
     */
    ParameterConfig(ControlBlock block,
                    String impName)
        throws Exception
    {
        super(block, impName);
        // Changes the implementation used by the block instance passed in, not by a copy.
        block.setUsedImplementation(impName);

        // Get names and initialize Map of mask parameter names and values
        this.maskParams = new HashMap<String, TData>();
        String[] maskParamNames = block.getMask().getMaskParameterNames();
        for (String maskParamName : maskParamNames)
        {
            // Every mask parameter starts as null until setMaskParameters() supplies a value.
            this.maskParams.put(maskParamName, null);
        }
    }

    /**
     * Constructor
     * 
     * @param block
     *            Control block to test with selected implementation
     * @throws Exception
     *             Name of the implementation not found in block
     */
    ParameterConfig(ControlBlock block)
        throws Exception
    {
        // Uses whatever implementation the block already has selected.
        this(block, block.getUsedImplName());
    }

    /**
     * Defines a block test configuration
     * 
     * @param maskParams
     *            Mask parameter configuration
     * @param expOutports
     *            Expected Outport values
     */
    void setTestConfig(Map<String, TData> maskParams, Map<String, TNumeric> expOutports)
    {
        // Mask parameters are checked first, so on IllegalArgumentException the expected outports
        // are left unchanged.
        setMaskParameters(maskParams);
        super.setTestConfig(expOutports);
    }

    /**
     * Sets the mask parameters for the test configuration
     * 
     * @param maskParams
     *            Mask parameter values used for this test configuration
     * @throws IllegalArgumentException
     *             Mask parameter set does not match mask parameters of the implementation
     */
    void setMaskParameters(Map<String, TData> maskParams)
        throws IllegalArgumentException
    {
        Set<String> maskNames = maskParams.keySet();
        // The key sets must match exactly, with no missing and no extra names; e.g. a mask with
        // {Gain} accepts only {Gain}. A null value is allowed.
        if (maskNames.equals(this.maskParams.keySet()))
        {
            for (String maskName : maskNames)
            {
                // Entries are copied into this config's own map, so later puts on the caller's map
                // do not reach it; the TData values themselves are shared.
                this.maskParams.put(maskName, maskParams.get(maskName));
            }
        }
        else
        {
            throw new IllegalArgumentException("Invalid mask parameter configuration");
        }
    }

    /**
     * Gets the value of a mask parameter for this test configuration
     * 
     * @param maskParamName
     *            Name of the mask parameter
     * @return Mask parameter value
     */
    TData getMaskParameter(String maskParamName)
    {
        // Returns null for an unknown name or for a value that was never set.
        return this.maskParams.get(maskParamName);
    }

    /**
     * Converts a mask parameter value into a string containing both value and data type
     * 
     * @param maskParamName
     *            Name of the mask parameter
     * @return Containing value and data type
     */
    String toMaskParameterString(String maskParamName)
    {
        // The value passed on may be null, as getMaskParameter() describes.
        return Utils.getReportString(getMaskParameter(maskParamName));
    }
}
