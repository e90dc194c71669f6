package at.lcm.x2c.blocktest;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ImplementationParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.Address;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.MapFileData;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import junit.framework.AssertionFailedError;

import org.junit.Assert;

/**
 * Test case to compare the floating point outport data of a block with that of the simulation
 * 
 */
public abstract class OutportTest implements TestCase
{
    /**
     * Symbol name of model sample time variable used in DSP code
     */
    static final String VARNAME_SAMPLETIME = "modelSampleTime";
    /**
     * Symbol name of the Save Mask Parameters table in DSP code
     */
    static final String VARNAME_SAVEMP = "pSaveMaskParameter";
    /**
     * Symbol name of the Load Mask Parameters table in DSP code
     */
    static final String VARNAME_LOADMP = "pLoadMaskParameter";
    /**
     * Symbol name of the Inport array in the DSP code
     */
    static final String INPORTARRAY_NAME = "inportData";
    /**
     * Symbol name of the variable containing the selected element id when calling the block Get
     * values function
     */
    private static final String ELEMENT_ID_NAME = "elementId";
    /**
     * Symbol name of the data type storing the address of the Outport data when calling the block
     * Get values function
     */
    static final String OUTPORT_ADDRESSES_NAME = "outportAddresses";

    /**
     * Symbol names of DSP globals. Their addresses are looked up in the map file by setup(),
     * initArrayData() and test().
     */
    static final String DSP_UNIQUE_IMP_NAME = "uniqueImpId";
    static final String DSP_MODE_NAME = "mode";
    static final String DSP_BLOCKMEMORY_NAME = "blockData";
    static final String DSP_CYCLETIME_NAME = "timeData";
    static final String ARRAY_NAME = "arrayData";
    static final String ARRAY_LEN = "arrayDataLen";

    /**
     * Enumeration of possible DSP test States
     * 
     */
    enum State
    {
        /**
         * No test in process, waiting for new test
         */
        IDLE,
        /**
         * A block init function is called
         */
        INIT,
        /**
         * A block update function is called
         */
        UPDATE,
        /**
         * The block function index from the block function table is initialized
         */
        INIT_BLOCK_FNC_IDX,
        /**
         * An error occured, the test will fail
         */
        ERROR,
        /**
         * The Get Values block function is called
         */
        ELEMENT_ADDR
    };

    /**
     * X2C Controller data type of the array containing ctrl parameter tables
     */
    static final ControllerDataType ARRAY_TYPE = ControllerDataType.UINT64;

    /**
     * Maximum number of table columns to print in report
     */
    protected static final int REPORT_MAX_COLUMNS = 6;
    /**
     * Maximum number of table columns to print in report for tables containing only data types
     */
    protected static final int REPORT_MAX_COLUMNS_LTYPES = 4;
    protected static final int LTYPE = 16;
    /**
     * Application version required for this test
     */
    static final int APP_VERSION = 0xfe;

    /**
     * Address of a variable in DSP data memory containing the value of the current state
     */
    private BigInteger stateAddr;
    /**
     * Address of the block data table in DSP data memory
     */
    private BigInteger blockMemoryAddr;
    /**
     * Address of a variable in DSP data memory containing the selected element id
     */
    private BigInteger elementIdAddR;
    /**
     * Address of a variable storing the address of the calculated Outport
     */
    private BigInteger elementAddressesAddr;

    /**
     * Set by setup(). Until then it is null, so the Address lookups in initArrayData() and test()
     * rely on setup() having run first.
     */
    MapFileData mapFileData;

    /**
     * List of Outport test case configurations
     */
    protected final List<Config> configs;

    /**
     * Map of absolute tolerances for each Outport
     */
    private final Map<String, Double> tolerances;

    /**
     * Control block to test
     */
    ControlBlock block;
    /**
     * Protocol used to communicate with the device
     */
    Protocol protocol;

    /**
     * Flag to set to init the block after in the update implementation
     */
    private boolean doInit;

    /** Test status */
    protected boolean isFailure;
    /** Test status */
    protected boolean isError;

    protected String name;
    protected String description;

    /**
     * Read by setup() to decide whether the SaveMP/LoadMP functions and the sample time are
     * written to the DSP.
     */
    boolean cotEnabled = false;
    
    public long minCycles, maxCycles, avgCycles;

    /**
     * Default constructor
     * 
     * Not for external use.
     */
    private OutportTest()
    {
        // Both collections are final, so every constructor has to reach this one through this().
        this.configs = new ArrayList<Config>();
        this.tolerances = new HashMap<String, Double>();
    }

    /**
     * Constructor
     * 
     * @param libName
     *            Library of the block to test
     * @param blockName
     *            Name of the block to test
     * @param impName
     *            Implementation of the block to test
     * @param protocol
     *            Protocol used to communicate with the device
     * @param doInit
     *            If True, the block is re-initialized for every test case using the current test
     *            case configuration, else after the first initialization the block is only
     *            update
     * @param name
     *            Test name for documentation purpose
     * @param description
     *            Test description for documentation purpose
     * @throws Exception
     *             Error creating the block, setting the implementation or configuring the mask
     *             parameters
     */
    OutportTest(String libName,
                String blockName,
                String impName,
                Protocol protocol,
                boolean doInit,
                String name,
                String description)
        throws Exception
    {
        // Creates configs and tolerances before the tolerance loop below fills them.
        this();
        this.protocol = protocol;

        ControlBlock block = (ControlBlock) Block.loadBlockXML(libName, blockName);
        block.setUsedImplementation(impName);
        this.block = block;
        this.block.setStaticParamId(1);
        this.block.setCoT(cotEnabled);
        // The block is placed in a new Model; setSampleTime() and setup() reach the sample time
        // through block.getModel().
        Model mdl = new Model();
        mdl.addBlock(null, block);

        this.doInit = doInit;

        this.name = name;
        this.description = description;

        // Init tolerances
        String[] maskOutportNames = this.block.getMask().getMaskOutportNames();
        // Every mask outport starts with a tolerance of 0.0, so an exact match is required until
        // setTolerances() is called.
        for (String outportName : maskOutportNames)
        {
            this.tolerances.put(outportName, 0.0);
        }
    }

    /**
     * Adds a block test case vector configuration to the test
     * 
     * @param config
     *            new block test case configuration
     */
    void addConfig(Config config)
    {
        // A config added here gets the merged map built so far, including outports still at 0.0.
        config.setTolerances(this.tolerances);
        this.configs.add(config);
    }

    /**
     * Defines absolute tolerances for each Outport
     * 
     * @param outportTolerances
     *            Map of absolute tolerances. Must contain an entry for each Outport name.
     */
    public void setTolerances(Map<String, Double> outportTolerances)
    {
        // Configs that already exist receive the caller's map as given, so it should name every
        // outport.
        for (Config config : this.configs)
        {
            config.setTolerances(outportTolerances);
        }

        // Entries are merged, so an outport the caller leaves out keeps its earlier tolerance for
        // configs added later.
        for (String outportName : outportTolerances.keySet())
        {
            this.tolerances.put(outportName, outportTolerances.get(outportName));
        }
    }

    /**
     * Sets up the environment to perform a Outport test. Opens the communication with the device,
     * initializes the block function table and Inport variables
     * 
     * @throws Exception
     *             Error initializing the DSP environment
     */
    private void setup()
        throws Exception
    {
        // The connection must be open before any device info is queried.
        this.protocol.fopen();

        // Check PI version
        if (this.protocol.getDeviceInfoData().getApplicationVersion() != APP_VERSION)
        {
            // Runs when the device's application version differs from APP_VERSION; no addresses
            // are resolved in that case.
            throw new Exception("Wrong frame program version");
        }

        // Get addresses from the map file
        String strMapFile =
                        at.lcm.x2c.utils.Utils.getRootDirectory() + "Development" + File.separator + "CUnit_Test"
                            + File.separator + this.protocol.getProcessorInfoData().getType()
                            + File.separator + "dsp" + File.separator + "CDSP.map";
        // The map file is read from <root>Development/CUnit_Test/<processor type>/dsp/CDSP.map, so
        // its addresses match the processor type the device reports.
        this.mapFileData = this.protocol.getProcessorInfoData().getMapFileContent(strMapFile);
        Address addrObj = new Address(this.protocol, this.mapFileData);
        this.blockMemoryAddr = addrObj.getGlobalVarAddr(DSP_BLOCKMEMORY_NAME);
        this.elementIdAddR = addrObj.getGlobalVarAddr(ELEMENT_ID_NAME);
        this.elementAddressesAddr = addrObj.getGlobalVarAddr(OUTPORT_ADDRESSES_NAME);
        this.stateAddr = addrObj.getGlobalVarAddr(DSP_MODE_NAME);
        BigInteger blockIdAddr = addrObj.getGlobalVarAddr(DSP_UNIQUE_IMP_NAME);
        // The unique implementation id must be in DSP memory before the INIT_BLOCK_FNC_IDX state
        // is written, because that state looks the block up by this id.
        this.protocol.putRAMBlock16Bit(blockIdAddr.longValue(),
                                       this.block.getUsedImplementation().getUniqueId());

        // Init block function table
        this.protocol.putRAMBlock8Bit(this.stateAddr.longValue(),
                                      (short) State.INIT_BLOCK_FNC_IDX.ordinal());
        // A true result means the DSP ended in ERROR instead of IDLE.
        if (waitForIdleState())
        {
            throw new Exception("Block not found in Block Function table");
        }

        // Init Inport variables in DSP
        String[] strInports = this.block.getUsedImplementationInportNames();
        // Inport i of the block points at slot i of inportData. Each slot is sized for the largest
        // controller data type, so an inport of any type fits.
        for (int i = 0; i < strInports.length; i++)
        {
            BigInteger curArrayAddr =
                            addrObj.getGlobalArrayMemberAddr(INPORTARRAY_NAME,
                                                             Utils.getLargestControllerDataType(),
                                                             i);

            BigInteger curBlockAddr =
                            addrObj.getBlockComponentAddress(this.block,
                                                             Address.BlockComponentType.INPORT,
                                                             strInports[i],
                                                             this.blockMemoryAddr);
            this.protocol.putRAMBlockPtr(curBlockAddr.longValue(), curArrayAddr.longValue());
        }

        // Register mask parameter save/load functions and the sample time
        if (this.cotEnabled)
        {
            // pSaveMaskParameter holds a pointer to a table entry, and that entry receives the
            // address of the block's SaveMP symbol. The symbol name is
            // <block>_<implementation>_SaveMP, e.g. "Gain_FiP16_SaveMP".
            long saveMPAddr = addrObj.getGlobalVarAddr(VARNAME_SAVEMP).longValue();
            long saveMPTableAddr = this.protocol.getRAMBlockPtr(saveMPAddr);
            long saveMPBlockFncAddr =
                            addrObj.getGlobalVarAddr(this.block.getName() + "_"
                                                     + this.block.getUsedImplName() + "_SaveMP")
                                                                                                .longValue();
            this.protocol.putRAMBlockPtr(saveMPTableAddr, saveMPBlockFncAddr);

            long loadMPAddr = addrObj.getGlobalVarAddr(VARNAME_LOADMP).longValue();
            long loadMPTableAddr = this.protocol.getRAMBlockPtr(loadMPAddr);
            long loadMPBlockFncAddr =
                            addrObj.getGlobalVarAddr(this.block.getName() + "_"
                                                     + this.block.getUsedImplName() + "_LoadMP")
                                                                                                .longValue();
            this.protocol.putRAMBlockPtr(loadMPTableAddr, loadMPBlockFncAddr);

            BigInteger sampleTimeAddr = addrObj.getGlobalVarAddr(VARNAME_SAMPLETIME);
            // The sample time is written as the raw 64-bit IEEE-754 pattern of the double, not as
            // a converted integer.
            this.protocol.putRAMBlock64Bit(sampleTimeAddr.longValue(),
                                           BigInteger.valueOf(
                                               Double.doubleToLongBits(
                                                                       this.block.getModel().getSampleTime())));
        }
    }

    /**
     * Stops communication with device and frees resources
     * 
     * @throws IOException
     *             Error closing communication with the device
     */
    private void teardown()
        throws IOException
    {
        this.protocol.fclose();
    }

    /**
     * Performs the Outport test and prints the result to the command line.
     * 
     */
    @Override
    public void test()
        throws Exception
    {
        final String eol = System.getProperty("line.separator");
        // The dashed line below gets the same length as this header, e.g. 40 dashes for a
        // 40-character header.
        final String strBegin =
                        this.name
                                + " with " + this.block.getLibraryName() + " block "
                                + this.block.getName() + " using implementation "
                                + this.block.getUsedImplName() + ":";
        char[] tmp = new char[strBegin.length()];
        for (int i = 0; i < tmp.length; i++)
        {
            tmp[i] = '-';
        }
        String line = new String(tmp);

        // Header
        System.out.println(line + eol + strBegin + eol + line);

        // Any Exception is caught here, sets isError and is printed. The method then still reaches
        // teardown(), so the connection is closed after a failed run.
        try
        {
            // Parameter tables are uploaded before the first initBlock() so that block init sees
            // them.
            setup();

            // init array with block parameters
            initArrayData();

            // Initialize block
            initBlock();

            // Enable get Outport addresses state
            this.protocol.putRAMBlock16Bit(this.elementIdAddR.longValue(),
                                           this.block.getUsedImplementation().getInports().length
                                                                                                +
                                                                                                1);
            // The element id written just above is the inport count plus 1, e.g. 3 for a block
            // with two inports. It must be in place before this state write starts the Get values
            // function. State values are sent as enum ordinals, so the order of State must match
            // the DSP code.
            this.protocol.putRAMBlock8Bit(this.stateAddr.longValue(),
                                          (short) State.ELEMENT_ADDR.ordinal());
            if (waitForIdleState())
            {
                throw new Exception("Error fetching Outport addresses");
            }

            // Initialize maps of Outport addresses to corresponding block Outport position
            Map<String, Long> impOutportAddresses = new HashMap<String, Long>();
            // One pointer is read per outport. They are mapped by position, so the order of
            // getOutportNames() must match the order the DSP fills in.
            long[] outportAddr =
                            this.protocol.getRAMBlockPtr(this.elementAddressesAddr.longValue(),
                                                         this.block.getUsedImplementation()
                                                                                           .getOutports().length);
            int j = 0;
            for (String impOutportName : this.block.getUsedImplementation().getOutportNames())
            {
                impOutportAddresses.put(impOutportName, outportAddr[j]);
                j++;
            }

            // Derived classes run here, after parameter upload and block init and before the first
            // vector.
            initTest();

            Address addresses = new Address(this.protocol, this.mapFileData);
            
            // Run test vectors
            int testcase = 1;
            for (Config vector : this.configs)
            {
                // Without doInit the block state carries over from one vector to the next, so the
                // results depend on the order of the vectors.
                if (this.doInit)
                {
                    initBlock();
                }

                // The vector is applied before the update, which then produces the outputs
                // compared below.
                setupTestCase(vector);

                updateBlock();

                // Read Outport values
                String[] ctrlOutportNames = this.block.getUsedImplementationOutportNames();

                Map<String, TNumeric> ctrlOutports = new HashMap<String, TNumeric>();
                Map<String, Boolean> outportPass = new HashMap<String, Boolean>();

                for (String ctrlOutportName : ctrlOutportNames)
                {
                    // Each name must have been mapped above; a missing entry makes get() return
                    // null, and unboxing it throws.
                    long curOutAddr = impOutportAddresses.get(ctrlOutportName).longValue();
                    // The outport's data type selects the width of the RAM read below.
                    ControllerDataType type =
                        this.block.getUsedImplementationOutport(ctrlOutportName).getDataType();
                    TNumeric curDecValue;

                    if (type.isInteger())
                    {
                        long curValue;
                        switch (type.getBitWidth())
                        {
                            // 1-bit values (booleans) are read with an 8-bit access.
                            case 1:
                            case 8:
                                curValue = this.protocol.getRAMBlock8Bit(curOutAddr);
                                break;
                            case 16:
                                curValue = this.protocol.getRAMBlock16Bit(curOutAddr);
                                break;
                            case 32:
                                curValue = this.protocol.getRAMBlock32Bit(curOutAddr);
                                break;
                            default:
                                throw new Exception("Invalid inport data type");
                        }

                        // Convert unsigned values to signed
                        if (type.isSigned())
                        {
                            // Two's complement adjustment. For 16 bits, 65535 exceeds 32767, so
                            // 65536 is subtracted and the value becomes -1.
                            if (curValue > (Math.pow(2, type.getBitWidth() - 1) - 1))
                            {
                                curValue -= Math.pow(2, type.getBitWidth());
                            }
                        }

                        // The assertion uses this QFormat-converted value, while the report map
                        // below keeps the raw integer.
                        curDecValue = new TNumeric(QFormat.getDecValue(curValue,
                                                                       type.getBitWidth() - 1,
                                                                       type.getBitWidth(),
                                                                       type.isSigned()));

                        ctrlOutports.put(ctrlOutportName, new TNumeric(curValue));
                    }
                    else
                    {
                        double curValue;
                        switch (type.getBitWidth())
                        {
                            case 32:
                                long longValue = this.protocol.getRAMBlock32Bit(curOutAddr);
                                // The 32-bit word is taken as the bit pattern of a float, not as
                                // an integer value.
                                curValue = Float.intBitsToFloat((int) longValue);
                                break;
                            case 64:
                                BigInteger bigValue = this.protocol.getRAMBlock64Bit(curOutAddr);
                                curValue = Double.longBitsToDouble(bigValue.longValue());
                                break;
                            default:
                                throw new Exception("Invalid inport data type");
                        }
                        curDecValue = new TNumeric(curValue);

                        ctrlOutports.put(ctrlOutportName, new TNumeric(curValue));
                    }

                    // Compare expected Outport value to actual Outport value
                    try
                    {
                        // Passes when |expected - actual| <= tolerance. With the default tolerance
                        // of 0.0 an exact match is needed.
                        Assert.assertEquals("Test (" + this.block.getName() + " #" + testcase
                                            + ") failed: Outport <" + ctrlOutportName + ">",
                                            vector.getExpectedOutport(ctrlOutportName)
                                                                                      .getReal(0,
                                                                                               0),
                                            curDecValue.getReal(0, 0),
                                            vector.getTolerance(ctrlOutportName));
                        outportPass.put(ctrlOutportName, true);
                    }
                    catch (AssertionFailedError afe)
                    {
                        // A mismatch is recorded and the loop goes on with the next outport and
                        // vector instead of ending the run.
                        System.out.println(afe.getMessage());
                        vector.isFailure = true;
                        this.isFailure = true;
                        outportPass.put(ctrlOutportName, false);
                    }
                    catch (java.lang.AssertionError ae)
                    {
                        System.out.println(ae.getMessage());
                        vector.isFailure = true;
                        this.isFailure = true;
                        outportPass.put(ctrlOutportName, false);
                    }
                }
                vector.setCtrlOutports(ctrlOutports);
                vector.setOutportsPass(outportPass);
                
                // The cycle count is read from timeData as a 32-bit value after this vector's
                // update.
                vector.cycles = this.protocol.getRAMBlock32Bit(addresses.getGlobalVarAddr("timeData").longValue());
                // Set for every vector that got this far, whether it passed or failed.
                vector.isTestFinished = true;

                testcase++;
            }

            // Print test summary to console
            System.out.println("Test complete");
        }
        catch (Exception ex)
        {
            this.isError = true;
            System.out.println("Test error: " + ex.getMessage());
            ex.printStackTrace();
        }

        // Clean up
        teardown();
    }

    /**
     * Sets the sample time of the control block used for the test. Note that only blocks taking
     * sample time into account (e.g. Integrator), the sample time has an influence on the result
     * @param ts
     */
    @Override
    public void setSampleTime(double ts)
    {
        // Within this class the sample time reaches the DSP only through setup(), and only when
        // CoT is enabled.
        this.block.getModel().setSampleTime(ts);
    }

    /**
     * Initializes the test. This method is called after uploading parameter tables and
     * initializing the block.
     * This method is implemented by derived classes.
     * @throws Exception 
     */
    abstract void initTest() throws Exception;

    /**
     * Applies a block test case configuration to the block before calling block init and update
     * functions.
     * 
     * @param config
     *            Block test case vector to apply
     * @throws Exception
     *             May be thrown by overriding methods
     */
    abstract void setupTestCase(Config config) throws Exception;

    /**
     * Must be called before test(), since setup() reads the flag. The block's own CoT setting was
     * made in the constructor and is not changed here.
     */
    public void setCotEnabled(boolean enabled)
    {
        this.cotEnabled = enabled;
    }
    
    /**
     * Fetches addresses of all control parameter in DSP and writes data from X2C
     * 
     * @throws Exception
     *             Error downloading parameter data to the device
     */
    private void initArrayData()
        throws Exception
    {
        Address address = new Address(this.protocol, this.mapFileData);

        // Tables are packed one after another into arrayData, starting at its base address.
        long curAddr = address.getGlobalVarAddr(ARRAY_NAME).longValue();
        // arrayDataLen counts ARRAY_TYPE (UINT64) elements, and maxAddress is the first address
        // past them.
        int maxSize =
            this.protocol.getRAMBlock16Bit(address.getGlobalVarAddr(ARRAY_LEN).longValue());
        long maxAddress =
            this.protocol.getProcessorInfoData().getNextBaseAddress(curAddr, ARRAY_TYPE, maxSize);
        String[] ctrlParamNames = this.block.getUsedImplementationParameterNames();
        for (String ctrlParamName : ctrlParamNames)
        {
            ImplementationParameter ctrlParam = this.block.getUsedImplementationParameter(ctrlParamName);

            // Only array parameters get a table here; other parameters are skipped.
            if (ctrlParam.isArray())
            {
                ControllerDataType type = ctrlParam.getDataType();
                // Only row 0 is uploaded, one element per column.
                int paramSize = ctrlParam.getData().getNumColumns();
                // Write table pointer to block pointer table in DSP
                curAddr = this.protocol.getProcessorInfoData().checkNextAddress(curAddr, type);
                // The block's parameter pointer in block memory is set to the aligned table
                // address, before the data is written there.
                long curPtrAddr =
                    address.getBlockComponentAddress(this.block,
                                                     Address.BlockComponentType.PARAMETER,
                                                     ctrlParamName,
                                                     this.blockMemoryAddr).longValue();
                this.protocol.putRAMBlockPtr(curPtrAddr, curAddr);

                // Write data to DSP
                TNumeric data = ctrlParam.getData();

                short xferDataBitWidth;
                // Booleans are sent at the processor's data width, not at their 1-bit type width.
                if (type == ControllerDataType.BOOL)
                {
                    // DSP stores booleans as words
                    xferDataBitWidth = this.protocol.getProcessorInfoData().getDataWidth();
                }
                else
                {
                    xferDataBitWidth = type.getBitWidth();
                }
                switch (xferDataBitWidth)
                {
                    case 8:
                        short[] tmp8 = new short[paramSize];
                        for (int i = 0; i < paramSize; i++)
                        {
                            // The conversion truncates toward zero, e.g. 2.7 becomes 2.
                            tmp8[i] = Double.valueOf(data.getReal(0, i)).shortValue();
                        }
                        this.protocol.putRAMBlock8Bit(curAddr, tmp8);
                        break;
                    case 16:
                        int[] tmp16 = new int[paramSize];
                        for (int i = 0; i < paramSize; i++)
                        {
                            tmp16[i] = Double.valueOf(data.getReal(0, i)).intValue();
                        }
                        this.protocol.putRAMBlock16Bit(curAddr, tmp16);
                        break;
                    case 32:
                        long[] tmp32 = new long[paramSize];
                        for (int i = 0; i < paramSize; i++)
                        {
                            if (type.isInteger())
                            {
                                tmp32[i] = Double.valueOf(data.getReal(0, i)).longValue();
                            }
                            else
                            {
                                tmp32[i] = Float.floatToIntBits((float) data.getReal(0, i));
                            }
                        }
                        this.protocol.putRAMBlock32Bit(curAddr, tmp32);
                        break;
                    case 64:
                        BigInteger[] tmp64 = new BigInteger[paramSize];
                        for (int i = 0; i < paramSize; i++)
                        {
                            if (type.isInteger())
                            {
                                tmp64[i] =
                                    BigInteger.valueOf(Double.valueOf(data.getReal(0, i)).longValue());
                            }
                            else
                            {
                                tmp64[i] =
                                    BigInteger.valueOf(Double.doubleToLongBits(data.getReal(0, i)));
                            }
                        }
                        this.protocol.putRAMBlock64Bit(curAddr, tmp64);
                        break;
                    default:
                        throw new RuntimeException("Invalid data type");
                }

                // Prepare next address
                curAddr =
                    this.protocol.getProcessorInfoData().getNextBaseAddress(curAddr,
                                                                            type,
                                                                            ctrlParam.getData()
                                                                                .getNumColumns());
                // Ends the upload when the tables run past the arrayDataLen elements of arrayData.
                if (curAddr > maxAddress)
                {
                    throw new RuntimeException("Table data size too small");
                }
            }
        }
    }

    /**
     * Waits for the DSP to return to Idle state
     * 
     * @return True if returning from Error state, else false
     * @throws Exception
     *             Error communicating with the device
     */
    private boolean waitForIdleState()
        throws Exception
    {
        boolean isError;
        short state;
        // Polls with no timeout and returns only once the DSP reports IDLE or ERROR.
        do
        {
            state = this.protocol.getRAMBlock8Bit(this.stateAddr.longValue());
        }
        while (state != State.IDLE.ordinal() && state != State.ERROR.ordinal());
        if (state == State.ERROR.ordinal())
        {
            isError = true;
        }
        else
        {
            isError = false;
        }
        return isError;
    }

    /**
     * Initializes the control block on the DSP
     * 
     * @throws Exception
     *             Error communicating with the device
     */
    void initBlock()
        throws Exception
    {
        this.protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short) State.INIT.ordinal());
        if (waitForIdleState())
        {
            throw new Exception("Incorrect Block function table index");
        }
    }

    /**
     * Updates the control block on the DSP
     * 
     * @throws Exception
     *             Error communicating with the device
     */
    private void updateBlock()
        throws Exception
    {
        this.protocol.putRAMBlock8Bit(this.stateAddr.longValue(), (short) State.UPDATE.ordinal());
        if (waitForIdleState())
        {
            throw new Exception("Incorrect Block function table index");
        }
    }
}
