package at.lcm.x2c.scope;

import at.lcm.x2c.communication.protocol.LNetException;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ConfigArchive;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.VersionHistory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Scope class. Containing all information about the settings and data of the oscilloscope.<br>
 */
public final class Scope {

    private static final String XML_SCOPE = "Scope";
    private static final String XML_SCOPECONFIG = "ScopeConfig";
    private static final String XML_TRIGGERCONFIG = "TriggerConfig";
    private static final String XML_CHANNELCONFIG = "ChannelConfig";
    static final String XML_MATHCHANNELCONFIG = "MathChannelConfig";
    private static final String XML_SAMPLEMODE = "SampleMode";
    private static final String XML_PRESCALER = "SampleTimePrescaler";
    public static final String XML_DEFAULTNAME = "ScopeConfig.xml";
    private static final String XML_SINGLESHOT = "SingleShot";
    private static final Logger logger = LogManager.getLogger();
    private static final String ERR_MSG_CHECK_MODEL = "Please check if X2C Model is up-to-date.";
    /**
     * A CopyOnWriteArrayList allows listeners to be added or removed while informDataReceived,
     * which may run on the sampling thread, iterates.
     */
    private final List<ScopeListener> listener = new CopyOnWriteArrayList<ScopeListener>();
    private static final int VALUES_PER_LINE = 5;
    private static final short TRG_TYPE_BOOL = 0x10;
    public static final int MAX_CHANNELS = 8;
    public static final int MATH_CHANNELS = 4;
    public static final long OFFLINE_POLLING_INTERVAL = 100;
    public static final String DEFAULT_OWNER_NAME = "another Scope window";
    /**
     * Held as a long so a 32-bit address with the top bit set stays positive.
     */
    private long offlineAddr;
    private int sampleTimePreScaler;
    public void addScopeListener(ScopeListener listener) {
        this.listener.add(listener);
    }

    public void removeScopeListener(ScopeListener listener) {
        this.listener.remove(listener);
    }

    void informDataReceived() {
        for (ScopeListener listener: this.listener) {
            listener.newDataAvailable();
        }
    }

    public enum SampleMode {
        OFFLINE, ONLINE
    }

    private SampleMode sampleMode = SampleMode.OFFLINE;
    private Protocol protocol;
    private Model model;
    private File configDirectory;
    private String ownerName = DEFAULT_OWNER_NAME;
    private List<ChannelConfig> channels = new ArrayList<ChannelConfig>(MAX_CHANNELS);
    private List<MathChannelConfig> mathChannels = new ArrayList<MathChannelConfig>(MATH_CHANNELS);
    private boolean offlineDataAvailable = false;
    private TriggerConfig trgConfig;
    private int dspDelay;
    private int dspDelayCounter;
    private int dataSize;
    private int arraySize;
    /**
     * volatile because the sampling thread clears it while other threads read it.
     */
    private volatile boolean isActive = false;
    private volatile boolean starting = false;
    private boolean mathChannelsActive = true;
    private boolean isSingleShot = true;

    private volatile boolean cancelRequested = false;
    private volatile boolean disconnecting = false;

    private boolean disableAutoUpdate = false;
    private Exception lastError = null;

    /**
     * volatile because the sampling thread writes it through writeConfig while other threads read
     * it.
     */
    private volatile SampledLayout sampledLayout = null;

    private int version;
    File mapFile;

    public enum ExportLanguage {
        /**
         * Scilab uses // comments, ".." continuation and %t/%f; Matlab uses %, "..." and
         * true/false.
         */
        SCILAB("Scilab", "sce", "//", "..", "%t", "%f"),
        MATLAB("Matlab", "m", "%", "...", "true", "false");

        private final String label;
        private final String fileSuffix;
        private final String commentPrefix;
        private final String continuation;
        private final String boolTrue;
        private final String boolFalse;

        ExportLanguage(String label, String fileSuffix, String commentPrefix,
                       String continuation, String boolTrue, String boolFalse) {
            this.label = label;
            this.fileSuffix = fileSuffix;
            this.commentPrefix = commentPrefix;
            this.continuation = continuation;
            this.boolTrue = boolTrue;
            this.boolFalse = boolFalse;
        }

        public String getFileSuffix() { return fileSuffix; }
        public String getCommentPrefix() { return commentPrefix; }
        /**
         * Commands end with ";" followed by the platform line separator.
         */
        public String getEndOfCommand() { return ";" + System.getProperty("line.separator"); }
        public String getNextLine() { return continuation + System.getProperty("line.separator"); }
        public String getBooleanText(boolean value) { return value ? boolTrue : boolFalse; }

        @Override
        public String toString() { return label; }
    }

    /**
     * Constructor.
     *
     * @param prot Communication protocol
     * @param model Model.
     */
    public Scope(Protocol prot, Model model) throws Exception {
        this.protocol = prot;
        this.model = model;
        // The order matters. The trigger default and the math channels come first. getConfig then
        // sets version and the buffer fields that getSendData and offlineData2Values use; it needs
        // both protocol and model.
        setTriggerConfig(getDefaultTriggerConfig());
        createMathChannels();
        getConfig(); // read size fields used by the trigger
    }

    /** Constructor for {@link #forTesting()} — no hardware or model involved. */
    Scope() {
        // No protocol and no math channels; version stays 0, so getSendData would take the
        // version-1 paths.
        this.trgConfig = new TriggerConfig();
    }

    /** Hardware-free Scope for unit tests; tests attach channels directly. */
    static Scope forTesting() {
        return new Scope();
    }

    /**
     * A Scope that has a {@link Model} (for channel sources) but still no hardware.
     */
    static Scope forTesting(Model model) {
        Scope scope = new Scope();
        scope.model = model;
        return scope;
    }

    /** Sets the active flag directly, for tests. */
    void setActiveForTesting(boolean active) {
        this.isActive = active;
    }

    /**
     * Runs the sampling loop synchronously on the calling thread, so that
     * {@link SampleThread} can be tested without starting a thread.
     */
    void runSampleLoopForTesting() {
        new SampleThread().run();
    }

    /**
     * Names the window that owns this Scope. Shown in messages when the
     * target is busy.
     */
    public void setOwnerName(String name) {
        // null or blank falls back to the default. Any other name is stored trimmed.
        this.ownerName = name == null || name.trim().length() == 0 ? DEFAULT_OWNER_NAME : name.trim();
    }

    public String getOwnerName() {
        return ownerName;
    }

    /**
     * The Scope that currently drives this Scope's target, or {@code null} when
     * there is none or the recorded owner no longer holds the target.
     */
    public Scope getTargetOwner() {
        Scope owner = ScopeTargetLock.getOwner(getLockTarget());
        // A recorded owner that is neither this Scope nor starting or active counts as stale and
        // is reported as null.
        return owner == null || owner == this || owner.holdsTargetFirmly() ? owner : null;
    }

    /** True while starting up or polling. */
    boolean holdsTargetFirmly() {
        return starting || isActive;
    }

    /**
     * The object guarding exclusive access — the {@link Model} when there
     * is one, otherwise this Scope.
     */
    private Object getLockTarget() {
        return model != null ? model : this;
    }

    private void createMathChannels() {
        mathChannels.clear();
        for (int i = 0; i < MATH_CHANNELS; i++) {
            MathChannelConfig channel = new MathChannelConfig("M" + (i + 1));
            channel.setScope(this);
            channel.setColor(MathChannelConfig.DEFAULT_COLORS[i % MathChannelConfig.DEFAULT_COLORS.length]);
            mathChannels.add(channel);
        }
    }

    /**
     * Adds a configuration to channels.
     *
     * @param config Channel Configuration.
     * @throws Exception On communication error.
     */
    public void addChannelConfig(ChannelConfig config) throws Exception {
        appendChannelConfig(config, true);
    }

    private void appendChannelConfig(ChannelConfig config, boolean moveOperands) throws Exception {
        // At most MAX_CHANNELS (8) controller channels; adding a ninth throws.
        if (channels.size() < MAX_CHANNELS) {
            // updateSource runs before the add, so a source that fails to resolve leaves the list
            // unchanged.
            config.updateSource(this);
            int index = channels.size();
            channels.add(config);
            // xml2obj passes false here; the math channels it reads afterwards bring their own
            // operands.
            if (moveOperands) {
                for (MathChannelConfig math : mathChannels) {
                    math.channelInserted(index);
                }
            }
        } else {
            throw new Exception("Maximum Channel Size reached");
        }
    }

    /**
     * Removes a channel configuration from channels.
     *
     * @param channelId Index of channel config to be deleted.
     * @throws Exception if channel does not exist.
     */
    public void removeChannelConfig(short channelId) throws Exception {
        // channelId is a controller channel index. It equals the display index because controller
        // channels come first.
        if (channelId < channels.size()) {
            // Dependents are collected before the removal and before channelRemoved, while their
            // operands still name channelId.
            List<MathChannelConfig> orphaned = new ArrayList<MathChannelConfig>();
            for (MathChannelConfig math : mathChannels) {
                for (int operand : math.getOperands()) {
                    if (operand == channelId) { orphaned.add(math); break; }
                }
            }
            // The short argument widens to int, so this removes by index, not by object.
            channels.remove(channelId);
            for (MathChannelConfig math : mathChannels) {
                math.channelRemoved(channelId);
            }
            // A math channel that used the removed channel as operand is disabled with it.
            for (MathChannelConfig math : orphaned) {
                // The display index is taken after the removal. With 3 channels left, math channel
                // 1 is display index 3 + 1 = 4.
                setDisplayChannelEnable(channels.size() + mathChannels.indexOf(math), false);
            }
        } else {
            throw new Exception("Channel #" + channelId + " does not exist");
        }
    }

    /**
     * Sets Trigger configuration.
     *
     * @param triggerConfig Trigger configuration
     * @throws Exception On communication error
     */
    public void setTriggerConfig(TriggerConfig triggerConfig) throws Exception {
        triggerConfig.updateSource(this);
        this.trgConfig = triggerConfig;
    }

    public void setMapFile(File mapFile) {
        this.mapFile = mapFile;
    }

    public void setConfigDirectory(File configDirectory) {
        this.configDirectory = configDirectory;
    }

    public File getConfigDirectory() {
        return configDirectory;
    }

    public File getMapFile() {
        return mapFile;
    }

    public MapFileData getMapFileData() throws IOException {
        if (this.mapFile == null) {
            throw new IOException("No MAP file found");
        }
        return protocol.getProcessorInfoData().getMapFileContent(this.mapFile.getAbsolutePath());
    }

    /** Returns the Trigger configuration. */
    public TriggerConfig getTriggerConfig() {
        return trgConfig;
    }

    private short getDataWidthSize(ControllerDataType datatype) {
        return protocol.getProcessorInfoData().getDataWidthSize(datatype.getBitWidth());
    }

    /**
     * A layout the DSP sends samples in: the sampled channels, in their enabled
     * order, each with its data type, captured when a configuration is downloaded.
     */
    private static final class SampledLayout {
        final ChannelConfig[] channels;
        final ControllerDataType[] dataTypes;

        SampledLayout(ChannelConfig[] channels) {
            this.channels = channels.clone();
            this.dataTypes = new ControllerDataType[channels.length];
            for (int i = 0; i < channels.length; i++) {
                dataTypes[i] = channels[i].getDataType();
            }
        }
    }

    /** The layout the DSP currently sends samples in — or a live capture when none was downloaded. */
    private SampledLayout receivedLayout() {
        // sampledLayout is read once into a local because the sampling thread may replace it at
        // any time.
        SampledLayout layout = sampledLayout;
        return layout == null ? new SampledLayout(getSampledChannels()) : layout;
    }

    /** The sampled channels — enabled channels whose source is configured. Empty on a blank Scope. */
    private ChannelConfig[] getSampledChannels() {
        List<ChannelConfig> sampled = new ArrayList<ChannelConfig>();
        for (ChannelConfig curConfig : getEnabledChannels()) {
            if (curConfig.getSource().isConfigured()) {
                sampled.add(curConfig);
            }
        }
        return sampled.toArray(new ChannelConfig[sampled.size()]);
    }

    /** Dataset size in bytes for the given layout. */
    private int getDatasetSize(SampledLayout layout) {
        int datasetSize = 0;
        for (ControllerDataType dataType : layout.dataTypes) {
            datasetSize += getDataWidthSize(dataType);
        }
        return datasetSize;
    }

    /**
     * Computed from the current channels. This can differ from the layout that was last
     * downloaded.
     */
    public int getDatasetSize() {
        int datasetSize = 0;
        ChannelConfig[] activeConfigs = getEnabledChannels();

        for (ChannelConfig curConfig : activeConfigs) {
            if (curConfig.getSource().isConfigured()) {
                datasetSize += getDataWidthSize(curConfig.getDataType());
            }
        }
        return datasetSize;
    }

    /**
     * Writes the actual config to the dsp.
     *
     * @throws Exception on communication error.
     */
    private void writeConfig(ScopeState state) throws Exception {
        // The layout is taken from the channels as they are now and used for this very frame, so
        // the downloaded frame and the remembered layout agree.
        SampledLayout layout = new SampledLayout(getSampledChannels());
        short[] sndData = getSendData(state, layout);
        downloadConfig(sndData);
        // IDLE is not a sampling start — keep the sampling layout that was last
        // downloaded so offline data can be decoded.
        if (state != ScopeState.SCOPE_IDLE) {
            sampledLayout = layout;
        }
    }

    private void downloadConfig(short[] sndData) throws Exception {
        try {
            protocol.saveParameter(getParameterId(), sndData);
        } catch (Exception e) {
            throw getFriendlyError(e);
        }
    }

    private short[] getSendData(ScopeState state, SampledLayout layout) {
        // offset and trgOffset only size the list. The frame is built by appending, so the order
        // of the add calls below is the wire format.
        int offset = 4;
        int trgOffset = offset + 4 * layout.channels.length + 4;
        // Header: state, channel count, prescaler low, prescaler high;
        // then per channel: source type, address 0-3, data width;
        // then trgType, trgSourceType, trgAddr0-3, trgLevel, trgDelay0-3, trgEdgeType, trgMode
        List<Short> sndData = new ArrayList<Short>(trgOffset + 4 + 4 + 1);
        short trgType;
        sndData.add(state.getDspValueFromObj());
        sndData.add((short) layout.channels.length);
        // Only the low 16 bits of the prescaler are sent, low byte first. 300 goes out as 0x2C,
        // 0x01, while 70000 (0x11170) arrives as 0x1170 = 4464.
        sndData.add((short) (sampleTimePreScaler & 0xff));
        sndData.add((short) ((sampleTimePreScaler >> 8) & 0xff));
        short dataTypeLen;
        short datasetLen = 0;

        for (int i = 0; i < layout.channels.length; i++) {
            ChannelConfig curConfig = layout.channels[i];

            // channel source block type identifier
            sndData.add(curConfig.getSource().getTypeId());
            // channel address, bytes 0-3
            long address = getAddress(curConfig);
            // Addresses go out as four bytes, least significant first. Bits above 31 are dropped.
            sndData.add((short) (address & 0xff));
            sndData.add((short) ((address >> 8) & 0xff));
            sndData.add((short) ((address >> 16) & 0xff));
            sndData.add((short) ((address >> 24) & 0xff));
            // data width of channel
            dataTypeLen = getDataWidthSize(layout.dataTypes[i]);
            sndData.add(dataTypeLen);
            // Calculate total dataset length
            datasetLen += dataTypeLen;
        }

        // Protocol version 1 sends only the byte size of the trigger data type. Version 2 and
        // later send a flag byte instead.
        if (version < 2) {
            // trigger data type of the signal
            sndData.add(trgConfig.getDataType().getByteSize());
        } else {
            ControllerDataType datatype = trgConfig.getDataType();
            // Flag byte: 0x80 marks the newer format and the byte size sits in the low bits. 0x40
            // marks a non-integer type, 0x20 a signed one and 0x10 BOOL. A signed integer of byte
            // size 2 gives 0x80 + 2 | 0x20 = 0xA2. The size is added rather than ORed, so it must
            // stay below 0x10 to keep clear of the flag bits.
            trgType = 0x80;
            trgType += datatype.getByteSize();
            if (!datatype.isInteger()) {
                trgType |= 0x40;
            }
            if (datatype.isSigned()) {
                trgType |= 0x20;
            }
            if (datatype == ControllerDataType.BOOL) {
                trgType |= TRG_TYPE_BOOL;
            }
            sndData.add(trgType);
        }
        // trigger source block type of the signal
        sndData.add(trgConfig.getSource().getTypeId());
        // trigger address, bytes 0-3
        long trgAddr = getAddress(trgConfig);
        sndData.add((short) (trgAddr & 0xff));
        sndData.add((short) ((trgAddr >> 8) & 0xff));
        sndData.add((short) ((trgAddr >> 16) & 0xff));
        sndData.add((short) ((trgAddr >> 24) & 0xff));
        // trigger level
        if (version < 2) {
            // Version 1 sends the trigger level as a four-byte integer. Later versions append the
            // byte list from TriggerConfig as it is.
            long trgLevelDsp = this.trgConfig.getDspLevelValue().longValue();
            sndData.add((short) (trgLevelDsp & 0xff));
            sndData.add((short) ((trgLevelDsp >> 8) & 0xff));
            sndData.add((short) ((trgLevelDsp >> 16) & 0xff));
            sndData.add((short) ((trgLevelDsp >> 24) & 0xff));
        } else {
            sndData.addAll(this.trgConfig.getDspLevelData());
        }
        // trigger delay, rounded to whole datasets
        int usedArrayLen = datasetLen > 0 ? arraySize / datasetLen : 0;
        long trgDelayDsp = Math.round(usedArrayLen * this.trgConfig.getDelay()) * datasetLen;
        sndData.add((short) (trgDelayDsp & 0xff));
        sndData.add((short) ((trgDelayDsp >> 8) & 0xff));
        sndData.add((short) ((trgDelayDsp >> 16) & 0xff));
        sndData.add((short) ((trgDelayDsp >> 24) & 0xff));
        // trigger edge type
        sndData.add(trgConfig.getEdgeType().getTargetValue());
        // trigger mode
        sndData.add(trgConfig.getMode().getTargetValue());
        // Convert sndData List<Short> to short[] array
        short[] sndDataArray = new short[sndData.size()];
        for (int i = 0; i < sndData.size(); i++) {
            sndDataArray[i] = sndData.get(i);
        }
        return sndDataArray;
    }

    /**
     * Gets configuration from target.
     *
     * @throws Exception on communication error
     */
    private void getConfig() throws Exception {
        short[] configRawData;
        try {
            configRawData = protocol.loadParameter(getParameterId());
        } catch (Exception e) {
            throw getFriendlyError(e);
        }
        boolean invalidScopeId = false;
        // The target answers with 28 words (protocol version 1) or with 29. In the 29-word form
        // the last word must have bit 7 set and carries the version in its low 7 bits, so 0x83
        // reads as version 3. Any other length or form is rejected.
        if (configRawData.length == 29) {
            // check scope protocol version
            short version = configRawData[28];
            if ((version & 0x80) != 0) {
                this.version = version & 0x7f;
            } else {
                invalidScopeId = true;
            }
        } else if (configRawData.length == 28) {
            this.version = 1;
        } else {
            invalidScopeId = true;
        }
        if (invalidScopeId) {
            throw new Exception("Invalid Scope data format.\n" + ERR_MSG_CHECK_MODEL);
        }

        // Multi-byte fields arrive one byte per word, least significant first. Words 2 and 3
        // holding 0x2C and 0x01 give a prescaler of 300.
        sampleTimePreScaler = configRawData[2] + (configRawData[3] << 8);
        // The buffer address is assembled in long arithmetic, so a top byte of 0x80 or more still
        // yields a positive address.
        offlineAddr = configRawData[8] + ((long) configRawData[9] << 8) + ((long) configRawData[10] << 16)
                + ((long) configRawData[11] << 24);
        // These fields use int shifts, so a top byte of 0x80 or more makes the result negative.
        // offlineData2Values handles a negative dspDelay separately.
        dspDelay = configRawData[12] + (configRawData[13] << 8) + (configRawData[14] << 16) + (configRawData[15] << 24);
        dspDelayCounter = configRawData[16] + (configRawData[17] << 8) + (configRawData[18] << 16) + (configRawData[19] << 24);
        dataSize = configRawData[20] + (configRawData[21] << 8) + (configRawData[22] << 16) + (configRawData[23] << 24);
        arraySize = configRawData[24] + (configRawData[25] << 8) + (configRawData[26] << 16) + (configRawData[27] << 24);
    }

    /**
     * gets state from target.
     *
     * @throws Exception on communication error
     */
    public ScopeState getState() throws Exception {
        short[] configRawData;
        try {
            configRawData = protocol.loadParameter(getParameterId());
        } catch (Exception e) {
            throw getFriendlyError(e);
        }
        ScopeState state = ScopeState.getObjFromDspValue(configRawData[0]);
        return state;
    }

    /** @return datasize (Data bytes in buffer memory saved from one sampling). */
    public int getDataSize() {
        return dataSize;
    }

    /** @return arraySize (Configured buffer memory size for data buffer). */
    public int getArraySize() {
        return arraySize;
    }

    /** @return the index of the buffer dataset that marked the trigger event (0 if the dataset size is 0). */
    public int getTriggerEventIndex() {
        int datasetSize = getDatasetSize(receivedLayout());
        int index = 0;
        if (datasetSize > 0) {
            // For example, dspDelay 498 with a dataset size of 6 gives dataset 83.
            index = this.dspDelay / datasetSize;
        }
        return index;
    }

    private void startOnline() throws Exception {
        // Reception is enabled before the start state is written, so frames sent right after the
        // write already have a receiver.
        protocol.enableOsmReception();
        // Start OSM data storing and trigger normally
        if (this.trgConfig.getMode() == TriggerConfig.Mode.NORMAL) {
            // RISING selects the positive edge. Every other edge selects the negative one, because
            // configurationError rejects ANY for online sampling.
            if (this.trgConfig.getEdgeType() == TriggerConfig.EdgeType.RISING) {
                writeConfig(ScopeState.SCOPE_WAITTRGPOS_ONLINE);
            } else {
                writeConfig(ScopeState.SCOPE_WAITTRGNEG_ONLINE);
            }
        } else {
            writeConfig(ScopeState.SCOPE_SAMPLE_ONLINE);
        }
    }

    /** Converts one-dim offline-data to x*y values, respecting the sampled layout. */
    private BigInteger[][] offlineData2Values(List<Number> rawData, SampledLayout layout) {
        int offset = 0;
        int dataset = 0; // datasets at the moment -> Y
        List<Number> linearData;  // x*y to x1y1x2y2.. -> x being the buffer position

        // The DSP buffer is a ring. In NORMAL mode with a non-negative delay it is rotated so the
        // oldest sample comes first. Example with 100 words, dspDelayCounter 10 and dspDelay 30:
        // the start is 10 - 30 = -20, wrapped to 80, so words 80..99 are followed by words 0..79.
        // AUTO mode or a negative delay uses the buffer as read.
        if (this.trgConfig.getMode() == TriggerConfig.Mode.NORMAL && this.dspDelay >= 0) {
            linearData = new ArrayList<Number>(rawData.size());
            // start at dspDelayCounter - dspDelay
            int rawDataPtr = this.dspDelayCounter - this.dspDelay;
            // correction
            if (rawDataPtr < 0) {
                // One addition wraps the start back into the buffer only while dspDelay exceeds
                // dspDelayCounter by at most the buffer length; a start still below zero makes
                // rawData.get throw.
                rawDataPtr += rawData.size();
            }
            int endIndex;
            // A start of 0 means the first loop already copies the whole buffer. endIndex is then
            // set to the last word, and the second loop is skipped because the list is already
            // full.
            if (rawDataPtr == 0) {
                endIndex = rawData.size() - 1;
            } else {
                endIndex = rawDataPtr - 1;
            }
            // Start list with trigger delay index
            for (; rawDataPtr < rawData.size(); rawDataPtr++) {
                linearData.add(rawData.get(rawDataPtr));
            }
            // Add the remaining data before the delay index
            if (linearData.size() < rawData.size()) {
                for (rawDataPtr = 0; rawDataPtr <= endIndex; rawDataPtr++) {
                    linearData.add(rawData.get(rawDataPtr));
                }
            }
        } else { // Auto mode or delay < 0
            linearData = rawData;
        }

        // One row per dataset: dataSize divided by the dataset size of the layout, so 600 with a
        // dataset size of 6 gives 100 rows. A layout whose sizes sum to 0 makes the divisor zero
        // and throws ArithmeticException.
        BigInteger[][] values = new BigInteger[dataSize / (getDatasetSize(layout))][layout.channels.length];
        // value.get(datasetPosition).get(channel)
        int curShiftFactor;
        BigInteger tmpVal;
        short dataWidth = protocol.getProcessorInfoData().getDataWidth();
        // Each pass of the outer loop consumes one dataset. For every channel in layout order,
        // dataWidthSize consecutive words are put together into one unsigned value.
        while (linearData.size() > offset) {
            for (int i = 0; i < layout.channels.length; i++) {
                BigInteger sum = BigInteger.ZERO;
                short dataWidthSize = getDataWidthSize(layout.dataTypes[i]);

                int j;
                // Word order inside a value follows the target's endianness. With 16-bit words and
                // a value spanning two words, little endian shifts word j by 16 * j (0, then 16),
                // and big endian reverses this (16, then 0).
                for (j = 0; j < dataWidthSize; j++) {
                    // convert to the correct order if Big-endian
                    if (protocol.getProcessorInfoData().isLittleEndian()) {
                        curShiftFactor = dataWidth * j;
                    } else {
                        curShiftFactor = dataWidth * (dataWidthSize - 1 - j);
                    }
                    tmpVal = BigInteger.valueOf(linearData.get(offset + j).longValue());
                    sum = sum.add(tmpVal.shiftLeft(curShiftFactor));
                }
                values[dataset][i] = sum;

                offset += j;
            }
            dataset++;
        }
        return values;
    }

    /**
     * Arms the configured Scope. Raises {@link ScopeBusyException} when another
     * Scope already holds this target.
     */
    public void startSampling() throws Exception {
        // Scopes sharing a Model share one lock key, so only one of them can arm that target at a
        // time.
        Object target = getLockTarget();
        if (!ScopeTargetLock.claim(target, this)) {
            Scope owner = ScopeTargetLock.getOwner(target);
            throw new ScopeBusyException(owner == null ? DEFAULT_OWNER_NAME : owner.getOwnerName());
        }
        // started stays false throughout the try block, so any failure inside it releases the
        // claim taken above.
        boolean started = false;
        disconnecting = false;
        // While starting is set, getTargetOwner in other Scopes treats this claim as live, even
        // though isActive is not yet set.
        starting = true;
        // Release the claim only when the start failed; a successful start keeps
        // it until stopSampling().
        try {
            Exception invalid = configurationError(true);
            if (invalid != null) {
                throw invalid;
            }
            if (!isConnectionAlive()) {
                // Arming requires a live connection; fail before anything is written.
                throw new IOException("Not connected");
            }
            // IDLE is written first, so the target leaves any running capture before the start
            // state is sent. IDLE does not replace the remembered layout.
            writeConfig(ScopeState.SCOPE_IDLE);
            // Start offline or online sampling
            switch (sampleMode) {
            case OFFLINE:
                startOffline();
                break;
            case ONLINE:
                startOnline();
                break;
            default:
                break;
            }
        } catch (Throwable e) {
            // Throwable is caught, so errors as well as exceptions give up the claim; the original
            // is rethrown unchanged.
            starting = false;
            if (!started) {
                ScopeTargetLock.release(target, this);
            } else {
                ScopeTargetLock.ownerStateChanged(target);
            }
            throw e;
        }
        started = true;
        starting = false;
        if (!started) {
            ScopeTargetLock.release(target, this);
        } else {
            ScopeTargetLock.ownerStateChanged(target);
        }
    }

    /**
     * Why the current configuration cannot be armed, or {@code null} when it can.
     * Otherwise a user-facing report of the first problem. {@code requireAllChannels}
     * is set for an explicit arm: every enabled channel must then have a block
     * selected.
     */
    private Exception configurationError(boolean requireAllChannels) {
        // The checks run in this order, and only the first problem found is reported.
        if (getSampledChannels().length == 0) {
            return new Exception("No Channel configured");
        }
        if (requireAllChannels) {
            // Walks the controller channels by index so the message can name them as C1, C2, ...
            for (int i = 0; i < channels.size(); i++) {
                ChannelConfig curConfig = channels.get(i);
                if (curConfig.isEnabled() && !curConfig.getSource().isConfigured()) {
                    return new Exception("Channel \"" + getDisplayChannelName(i) + "\" has no block selected.");
                }
            }
        }
        if (trgConfig.getMode() == TriggerConfig.Mode.NORMAL && !trgConfig.getSource().isConfigured()) {
            return new Exception("Trigger has no block selected.");
        }
        // The ANY edge type is only supported for offline sampling.
        if (trgConfig.getMode() == TriggerConfig.Mode.NORMAL
                && trgConfig.getEdgeType() == TriggerConfig.EdgeType.ANY
                && this.sampleMode == SampleMode.ONLINE) {
            return new Exception("Trigger edge \"ANY\" is not yet supported for online sampling.");
        }
        return null;
    }

    /**
     * Starts Scope with reception polling disabled. Needs explicit call of {@link
     * #updateSamplingData()}.
     */
    public void startSampling(boolean disableAutoUpdate) throws Exception {
        this.disableAutoUpdate = disableAutoUpdate;
        startSampling();
    }

    /**
     * Stops the sampling of the Scope. Does nothing when this Scope does not
     * own the target.
     */
    public void stopSampling() throws Exception {
        Object target = getLockTarget();
        // Only the Scope that owns the target may stop it. Any other Scope returns without
        // touching the target.
        if (ScopeTargetLock.getOwner(target) != this) {
            return;
        }
        switch (sampleMode) {
            case OFFLINE:
                // With a polling thread this only sets a flag. The thread itself writes IDLE and
                // releases the target, so this call returns before the target is idle.
                stopOffline();
                // Without a polling thread nothing else writes IDLE or releases the target.
                if (disableAutoUpdate) {
                    try {
                        writeConfig(ScopeState.SCOPE_IDLE);
                    } finally {
                        ScopeTargetLock.release(target, this);
                    }
                }
                break;
            case ONLINE:
                try {
                    stopOnline();
                } finally {
                    // Release even on failure.
                    ScopeTargetLock.release(target, this);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Stops sampling for a transport disconnect. Must run before the transport goes down.
     */
    public void stopForDisconnect() throws Exception {
        // disconnecting is set first, so transport errors in the sampling thread end it quietly
        // instead of being retried.
        this.disconnecting = true;
        stopSampling();
    }

    private class SampleThread implements Runnable {
        // Consecutive transport errors tolerated before sampling is aborted.
        private static final int MAX_ERRORS = 3;

        /**
         * The flags are reset in the constructor, not in run, so they already hold before the
         * thread is started.
         */
        SampleThread() {
            //Reset cancel request
            cancelRequested = false;
            offlineDataAvailable = false;
            isActive = true;
        }

        public void run() {
            try {
                boolean startSampling = true;
                // errors counts the retries left and is reset after every clean pass. With
                // MAX_ERRORS at 3, the fourth consecutive failure aborts the sampling.
                int errors = MAX_ERRORS;
                lastError = null;
                while (isActive) {
                    // Checked on every pass, before any transfer is attempted.
                    if (!isConnectionAlive()) {
                        // The link dropped mid-sampling: stop polling. During a
                        // disconnect this is expected; otherwise note it so the
                        // caller can surface the failed capture.
                        isActive = false;
                        if (disconnecting) {
                            logger.info("Sampling stopped for a disconnect");
                        } else {
                            lastError = SamplingError.of(SamplingError.connectionClosed());
                            logger.warn("Sampling stopped: no connection to the target");
                        }
                        return;
                    }
                    try {
                        // The start command is sent on the first pass and again after each capture
                        // in continuous mode. All other passes poll.
                        if (startSampling) {
                            if (!offlineDataAvailable) {
                                // The check runs without requireAllChannels: enabled channels
                                // without a block are tolerated here. A missing sampled channel or
                                // an unconfigured NORMAL trigger ends the loop.
                                Exception invalid = configurationError(false);
                                if (invalid != null) {
                                    isActive = false;
                                    lastError = invalid;
                                    return;
                                }
                                sendStartSampleCommand();
                                startSampling = false;
                            }
                            // else reception buffer not empty
                        } else {
                            // The DSP state is polled every OFFLINE_POLLING_INTERVAL milliseconds
                            // until it returns to IDLE.
                            Thread.sleep(OFFLINE_POLLING_INTERVAL);
                            // Check if sampling is finished
                            boolean isFinished = isFinished();
                            if (isFinished) {
                                updateSamplingData();
                                // In continuous mode the next pass re-arms the capture.
                                if (isSingleShot) {
                                    isActive = false;
                                } else {
                                    offlineDataAvailable = false;
                                    startSampling = true;
                                }
                            }
                        }
                        // stopOffline sets cancelRequested from another thread. The flag is only
                        // looked at after the current step, so a stop takes effect up to one
                        // polling interval plus one transfer later.
                        if (cancelRequested) {
                            // Send stop command to dsp
                            writeConfig(ScopeState.SCOPE_IDLE);
                            isActive = false;
                        }
                        errors = MAX_ERRORS;
                    } catch (Exception e1) {
                        // During a disconnect any error ends the loop quietly: continue goes back
                        // to the while test, which now fails.
                        if (disconnecting) {
                            isActive = false;
                            logger.info("Sampling stopped for a disconnect: {}", e1.toString());
                            continue;
                        }
                        if (errors > 0) {
                            errors--;
                            logger.info("Sampling: communication error, retrying ({} left): {}",
                                    errors + 1, e1.toString());
                        } else {
                            // Abort instead of retrying forever.
                            isActive = false;
                            lastError = SamplingError.of(e1);
                            logger.error("Sampling stopped after repeated communication errors", e1);
                        }
                    }
                }
            } finally {
                // Sampling is over one way or the other: hand the target to
                // whichever Scope claims next.
                ScopeTargetLock.release(getLockTarget(), Scope.this);
            }
        }
    }

    /**
     * @return the error that stopped the sampling thread the last
     *   time it ran, or {@code null} if it stopped normally (including a user
     *   cancel).
     */
    public Exception getLastError() {
        return lastError;
    }

    private void startOffline() throws Exception {
        // With auto update disabled no thread polls. The caller must then call isFinished and
        // updateSamplingData itself.
        if (disableAutoUpdate) {
            sendStartSampleCommand();
        } else {
            // The SampleThread constructor runs here, on the calling thread, so isActive is
            // already true when startSampling returns.
            new Thread(new SampleThread()).start();
        }
    }

    private void stopOffline() throws Exception {
        cancelRequested = true;
    }

    private void addDspData2ChannelData() throws IllegalStateException, Exception {
        List<Number> data;
        //Read sampled data from dsp
        switch (protocol.getProcessorInfoData().getDataWidth()) {
        // The read width follows the target's word size. offlineAddr and dataSize come from the
        // last getConfig.
        case 8:
            short[] tmp8Bit = protocol.getRAMBlock8Bit(offlineAddr, dataSize);
            data = new ArrayList<Number>(tmp8Bit.length);
            for (short value: tmp8Bit) {
                data.add(value);
            }
            break;
        case 16:
            int[] tmp16Bit = protocol.getRAMBlock16Bit(offlineAddr, dataSize);
            data = new ArrayList<Number>(tmp16Bit.length);
            for (int value: tmp16Bit) {
                data.add(value);
            }
            break;
        case 32:
            long[] tmp32Bit = protocol.getRAMBlock32Bit(offlineAddr, dataSize);
            data = new ArrayList<Number>(tmp32Bit.length);
            for (long value: tmp32Bit) {
                data.add(value);
            }
            break;
        case 64:
            BigInteger[] tmp64Bit = protocol.getRAMBlock64Bit(offlineAddr, dataSize);
            data = new ArrayList<Number>(tmp64Bit.length);
            for (BigInteger value: tmp64Bit) {
                data.add(value);
            }
            break;
        default:
            // Any other word size cannot be read.
            throw new IllegalStateException("Unsupported address width");
        }

        // Convert data to physcial values, in the layout the DSP sent it in
        SampledLayout layout = receivedLayout();
        BigInteger[][] tmp = offlineData2Values(data, layout);
        double[][] offlineData = new double[tmp.length][layout.channels.length + 1];
        double curValue;
        ControllerDataType type;
        ChannelConfig[] enabledChannels = layout.channels;

        //Save physical values to channels
        for (int i = 0; i < tmp.length; i++) {
            for (int j = 0; j < enabledChannels.length; j++) {
                type = layout.dataTypes[j];
                // The assembled words are unsigned. For signed integer types, raw values at or above
                // 2^(bitWidth-1) are mapped to two's complement by subtracting 2^bitWidth, so an
                // INT16 raw 65535 becomes 65535 - 65536 = -1.
                if (type.isInteger()) {
                    // Negate signed values if they are negative
                    if (type.isSigned()
                            && tmp[i][j].compareTo(BigInteger.valueOf(2).pow(type.getBitWidth() - 1)) >= 0) {
                        tmp[i][j] = tmp[i][j].subtract(BigInteger.valueOf(2).pow(type.getBitWidth()));
                    }
                    // 64 bit values are converted via BigDecimal
                    if (type.getBitWidth() >= 64) {
                        curValue = (new BigDecimal(tmp[i][j])).doubleValue();
                    } else {
                        curValue = tmp[i][j].doubleValue();
                    }
                } else {
                    // Convert the raw bit pattern of a floating point channel.
                    // Infinite values are clamped to the largest finite value.
                    switch (type.getBitWidth()) {
                    case 32:
                        // intValue keeps the low 32 bits of the assembled pattern, which
                        // intBitsToFloat reinterprets as a float. The 64-bit case does the same
                        // with longValue and longBitsToDouble.
                        float tmpFloat = Float.intBitsToFloat(tmp[i][j].intValue());
                        if (tmpFloat == Float.POSITIVE_INFINITY) {
                            curValue = Float.MAX_VALUE;
                        } else if (tmpFloat == Float.NEGATIVE_INFINITY) {
                            curValue = -Float.MAX_VALUE;
                        } else {
                            curValue = tmpFloat;
                        }
                        break;
                    case 64:
                        double tmpDouble = Double.longBitsToDouble(tmp[i][j].longValue());
                        if (tmpDouble == Double.POSITIVE_INFINITY) {
                            curValue = Double.MAX_VALUE;
                        } else if (tmpDouble == Double.NEGATIVE_INFINITY) {
                            curValue = -Double.MAX_VALUE;
                        } else {
                            curValue = tmpDouble;
                        }
                        break;
                    default:
                        throw new IllegalStateException("Invalid data type");
                    }
                }
                // The timestamp is counted in base sample ticks. Stored samples lie (1 +
                // prescaler) ticks apart, so a prescaler of 4 gives 0, 5, 10, ...
                offlineData[i][0] = (1 + sampleTimePreScaler) * i; // Timestamp
                offlineData[i][j + 1] = curValue; // Physical Value
                //Add to channel data (enabledChannels and channel differ!)
                enabledChannels[j].addChannelData(new ChannelData(offlineData[i][0], curValue));
            }
        }
    }

    public boolean isOfflineDataAvailable() {
        return offlineDataAvailable;
    }

    public boolean isSingleShotEnabled() {
        return isSingleShot;
    }

    public boolean isActive() {
        return isActive;
    }

    /**
     * The DSP is set to IDLE before reception is turned off.
     */
    private void stopOnline() throws Exception {
        //Write IDLE to dsp
        writeConfig(ScopeState.SCOPE_IDLE);
        // Disable online reception
        protocol.disableOsmReception();
    }

    /** Converts one-dim data to x*y values, respecting the sampled layout (keeps the configured order). */
    public double[][] getOnlineDataVector() throws IllegalStateException, Exception {
        int[][] tmpOsmData = protocol.getOsmData();
        SampledLayout layout = receivedLayout();
        ChannelConfig[] enabledChannels = layout.channels;
        double[][] osmData = new double[tmpOsmData.length][enabledChannels.length + 1];
        double curGain;
        double curOffset;
        double curValue;
        int ptr;
        for (int i = 0; i < tmpOsmData.length; i++) {
            // The timestamp arrives as two bytes, low first. 0x10, 0x02 gives 528.
            osmData[i][0] = Integer.valueOf(tmpOsmData[i][0] + (tmpOsmData[i][1] << 8)); // Timestamp
            ptr = 2;
            // Only the TMS320F28xx series is decoded. The check sits inside the channel loop, so
            // an empty frame list or no channels returns without it.
            for (int j = 0; j < enabledChannels.length; j++) {
                curGain = enabledChannels[j].getGain();
                curOffset = enabledChannels[j].getOffset();
                // Convert data from int to real
                if (!protocol.getProcessorInfoData().getSeries().equals("TMS320F28xx")) {
                    throw new Exception("Processor type not supported");
                }
                switch (layout.dataTypes[j]) {
                case INT8:
                    // Values are normalized by the positive maximum of their type, so INT8 -128
                    // gives about -1.008. INT8 and INT16 occupy two entries each, INT32 four.
                    curValue = (byte) tmpOsmData[i][ptr]; // Data
                    curValue /= 127;
                    ptr += 2;
                    break;
                case INT16:
                    // Bytes 0x00, 0x80 give (short) 0x8000 = -32768, which is about -1.00003 after
                    // normalizing.
                    curValue = (short) (tmpOsmData[i][ptr] + (tmpOsmData[i][ptr + 1] << 8));
                    curValue /= 32767;
                    ptr += 2;
                    break;
                case INT32:
                    curValue = tmpOsmData[i][ptr] + (tmpOsmData[i][ptr + 1] << 8) + (tmpOsmData[i][ptr + 2] << 16)
                            + (tmpOsmData[i][ptr + 3] << 24);
                    curValue /= 2147483647;
                    ptr += 4;
                    break;
                default:
                    throw new IllegalStateException("Invalid channel data type");
                }
                // Apply gain and offset
                curValue *= curGain;
                curValue += curOffset;
                osmData[i][1 + j] = curValue;
                //Add to channel data (enabledChannels and channel differ!)
                enabledChannels[j].addChannelData(new ChannelData(osmData[i][0], curValue));
            }
        }
        return osmData;
    }

    /**
     * Channel vector, ready to plot.
     *
     * The X axis vector is the first element.
     *
     * @return <code>double[channelAmount + 1][valueCount]</code> :
     *         <code>[0 ... channelAmount][xvector yvector]</code>
     *
     * @throws Exception
     *             If no channel is enabled.
     */
    public double[][] getVectors() throws Exception {
        short ptr = 1;
        short channelAmount = 0;
        ChannelConfig[] enabledChannels = getEnabledChannels();
        if (enabledChannels.length == 0) {
            throw new Exception("No Channel configured");
        }
        for (short i = 0; i < enabledChannels.length; i++) {
            if (enabledChannels[i].isVisible()) {
                channelAmount++;
            }
        }
        // Row length and time vector both come from the first enabled channel, even when that
        // channel is hidden.
        double[][] datavec = new double[channelAmount + 1][enabledChannels[0].getVectorSize()];
        // Load time vector
        datavec[0] = enabledChannels[0].getTimestampVector(getModelSampleTime());
        // Load valuevectors, skipping hidden channels
        for (short i = 0; i < enabledChannels.length; i++) {
            if (enabledChannels[i].isVisible()) {
                datavec[ptr++] = enabledChannels[i].getValueVector();
            }
        }
        return datavec;
    }

    public Model getModel() {
        return model;
    }

    public void setProtocol(final Protocol protocol) {
        this.protocol = protocol;
    }

    public Protocol getProtocol() {
        return protocol;
    }

    /**
     * Obtain the currently set prescaler.
     *
     * @return Sample frequency prescaler.
     */
    public int getSampleTimePrescaler() {
        return sampleTimePreScaler;
    }

    public SampleMode getSampleMode() {
        return sampleMode;
    }

    /**
     * Sets a new TSPS prescaler
     * @param newTsPs new Prescaler Value
     * @throws IllegalArgumentException if newTsPs is smaller than 0
     */
    public void setSampleTimePrescaler(int newTsPs) throws IllegalArgumentException {
        if (newTsPs < 0) {
            throw new IllegalArgumentException("Prescaler must be >= 0");
        }
        this.sampleTimePreScaler = newTsPs;
    }

    public void setSingleShotEnabled(boolean isSingleShot) {
        this.isSingleShot = isSingleShot;
    }

    public void setSampleMode(SampleMode samplemode) {
        this.sampleMode = samplemode;
    }

    /**
     * returns the channelconfig of channel number channel.
     *
     * @param number The number of the channel.
     * @return The configuration of that channel.
     */
    public ChannelConfig getChannelConfig(int number) {
        if ((number >= 0) && (number < channels.size())) {
            return channels.get(number);
        } else {
            throw new IllegalArgumentException("Channel #" + Integer.toString(number) + " not initialized");
        }
    }

    /**
     * Gets the number of channels.
     *
     * @return The number of channels.
     */
    public int getChannelSize() {
        return channels.size();
    }

    /** Returns math channel config of index number. */
    public MathChannelConfig getMathChannelConfig(int number) {
        if (number >= 0 && number < mathChannels.size()) {
            return mathChannels.get(number);
        }
        throw new IllegalArgumentException("Math channel #" + number + " not initialized");
    }

    /** Gets the number of Math Channels. */
    public int getMathChannelSize() {
        return mathChannels.size();
    }

    /** Gets the number of all display channels, controller and math channels. */
    public int getDisplayChannelSize() {
        return channels.size() + mathChannels.size();
    }

    /** Gets the display channel (controller or math) with index. */
    public ChannelConfig getDisplayChannel(int index) {
        // Returns null rather than throwing; the enable helpers rely on this to skip operand
        // indices out of range.
        if (index < 0 || index >= getDisplayChannelSize()) {
            return null;
        }
        if (index < channels.size()) {
            return channels.get(index);
        }
        return mathChannels.get(index - channels.size());
    }

    /** Returns true if mathChannels should be computed; currently always false. */
    public boolean isMathChannelsActive() {
        return false;
    }

    public void setMathChannelsActive(boolean active) {
        this.mathChannelsActive = active;
    }

    /** The enable setting of a channel; for math channels their own setting. */
    private static boolean isEnableSetting(ChannelConfig channel) {
        // Math channels are judged by their own setting.
        return channel instanceof MathChannelConfig
                ? ((MathChannelConfig) channel).isEnableSetting() : channel.isEnabled();
    }

    /**
     * Enables or disables a display channel, propagating to its dependency
     * graph. Enabling enables the operands; disabling
     * disables the dependents.
     *
     * @return indices of all display channels whose enable state changed.
     */
    public List<Integer> setDisplayChannelEnable(int index, boolean enable) {
        // visited stops revisits, so shared or cyclic operands are handled once. The changed
        // indices are returned in ascending order.
        boolean[] visited = new boolean[getDisplayChannelSize()];
        List<Integer> changed = new ArrayList<Integer>();
        if (enable) {
            enableWithOperands(index, visited, changed);
        } else {
            disableWithDependents(index, visited, changed);
        }
        java.util.Collections.sort(changed);
        return changed;
    }

    private void enableWithOperands(int index, boolean[] visited, List<Integer> changed) {
        ChannelConfig channel = getDisplayChannel(index);
        if (channel == null || visited[index]) {
            return;
        }
        visited[index] = true;
        // The own setting is compared, so a math channel whose flag is already set is neither set
        // again nor reported.
        if (!isEnableSetting(channel)) {
            channel.setEnable(true);
            changed.add(index);
        }
        if (channel instanceof MathChannelConfig) {
            for (int operand : ((MathChannelConfig) channel).getOperands()) {
                enableWithOperands(operand, visited, changed);
            }
        }
    }

    private void disableWithDependents(int index, boolean[] visited, List<Integer> changed) {
        ChannelConfig channel = getDisplayChannel(index);
        if (channel == null || visited[index]) {
            return;
        }
        visited[index] = true;
        if (isEnableSetting(channel)) {
            channel.setEnable(false);
            changed.add(index);
        }
        // Every math channel using index as an operand is disabled recursively, so dependents of
        // dependents follow.
        for (int i = 0; i < mathChannels.size(); i++) {
            int dependent = channels.size() + i;
            for (int operand : mathChannels.get(i).getOperands()) {
                if (operand == index) {
                    disableWithDependents(dependent, visited, changed);
                    break;
                }
            }
        }
    }

    /** Gets the default display name of display channel index. */
    public String getDisplayChannelName(int index) {
        if (index < 0 || index >= getDisplayChannelSize()) {
            return "";
        }
        if (index < channels.size()) {
            return "C" + (index + 1);
        }
        return "M" + (index - channels.size() + 1);
    }

    /** Gets the Model's sample time. */
    public double getModelSampleTime() {
        // Without a model the sample time is 1, so times stay in ticks.
        return model == null ? 1 : model.getSampleTime();
    }

    /** Adds a controller channel without communication, for hardware-free tests. */
    void addTestChannel(ChannelConfig channel) {
        channels.add(channel);
    }

    /** Adds a math channel without communication, wiring its back-reference like {@link #createMathChannels()} does. */
    void addTestMathChannel(MathChannelConfig channel) {
        channel.setScope(this);
        mathChannels.add(channel);
    }

    /**
     * @return all tracked channels (all can be used and edited).
     */
    public ChannelConfig[] getChannels() {
        return channels.toArray(new ChannelConfig[channels.size()]);
    }

    /**
     * @return all enabled channels.
     */
    public ChannelConfig[] getEnabledChannels() {
        List<ChannelConfig> active = new ArrayList<ChannelConfig>();
        for (ChannelConfig curConfig: channels) {
            if (curConfig.isEnabled()) {
                active.add(curConfig);
            }
        }
        return active.toArray(new ChannelConfig[active.size()]);
    }

    /**
     * @return count of currently active channels.
     */
    public int getEnabledChannelSize() {
        return getEnabledChannels().length;
    }

    /**
     * Saves current scope configuration settings to a scope XML file within
     * the configuration archive of the current model.
     *
     * @throws Exception on communication error.
     */
    public void saveConfig() throws Exception {
        saveConfig(ScopeConfigFile.getDefaultFile(configDirectory, model).getPath());
    }

    /** @deprecated Use {@link #saveConfig()}. */
    @Deprecated
    public void saveXML() throws Exception {
        saveConfig();
    }

    /** Saves current scope configuration settings into the configuration archive at the given path. */
    public void saveConfig(String strFile) throws Exception {
        File file = new File(strFile);
        // Read-modify-write: the Scope's entry is replaced, other entries of the
        // archive are kept.
        java.util.Map<String, byte[]> entries = ConfigArchive.readExisting(file);
        java.io.ByteArrayOutputStream outStream = new java.io.ByteArrayOutputStream();
        saveXML(outStream);
        entries.put(XML_DEFAULTNAME, outStream.toByteArray());
        ConfigArchive.write(file, entries);
    }

    /** @deprecated Use {@link #saveConfig(String)}. */
    @Deprecated
    public void saveXML(String strFile) throws Exception {
        saveConfig(strFile);
    }

    /** Saves current scope configuration settings into the given output stream. */
    public void saveXML(OutputStream outStream) throws Exception {
        XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outStream, "utf-8");
        xmlWriter.writeStartDocument("utf-8", "1.0");
        saveXML(xmlWriter);
        xmlWriter.writeEndDocument();
        xmlWriter.flush();
        xmlWriter.close();
    }

    /** Saves current scope configuration settings to an {@link XMLStreamWriter}. */
    public void saveXML(XMLStreamWriter xmlWriter) throws Exception {
        obj2xml(xmlWriter);
    }

    /**
     * Loads scope config from the configuration archive of the current model
     * (or a legacy standalone scope XML).
     *
     * @throws Exception if there are communication problems (Invalid scope XML
     *   file, IO and communication errors).
     */
    public void loadConfig() throws Exception {
        // Fall back to an existing standalone scope XML when there is no archive yet.
        File file = ScopeConfigFile.getDefaultFile(configDirectory, model);
        if (!file.exists()) {
            File oldFile = ConfigArchive.getFirstExisting(
                    ConfigArchive.getCandidates(configDirectory, XML_DEFAULTNAME));
            if (oldFile != null) {
                file = oldFile;
            }
        }
        loadConfig(file.getPath());
    }

    /** @deprecated Use {@link #loadConfig()}. */
    @Deprecated
    public void loadXML() throws Exception {
        loadConfig();
    }

    /**
     * Loads scope config from the given file — a configuration archive or a
     * standalone scope XML.
     *
     * @param strFile Filename.
     * @throws Exception if there are communication problems (Invalid scope XML
     *   file, IO and communication errors).
     */
    private void loadConfig(String strFile, boolean configBackup) throws Exception {
        InputStream inStream;
        File file = new File(strFile);
        // An archive holds the scope XML under XML_DEFAULTNAME next to other entries.
        if (ConfigArchive.isZipFile(file)) {
            byte[] content = (byte[]) ConfigArchive.read(file).get(XML_DEFAULTNAME);
            if (content == null) {
                throw new IOException("No Scope configuration in file " + strFile);
            }
            inStream = new java.io.ByteArrayInputStream(content);
        } else {
            inStream = new BufferedInputStream(new FileInputStream(file));
        }
        XMLInputFactory inputFactory = XMLInputFactory.newInstance();
        inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
        inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
        XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(inStream, "utf-8");
        try {
            // skip the optional XML prolog and find the <Scope> directly
            do {
                xmlReader.next();
            } while (xmlReader.hasNext()
                    && !(xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_SCOPE)));
            // The loop above stops at the first Scope start element or at the end of the document.
            // Only the latter leaves no start element here.
            if (!xmlReader.isStartElement()) {
                throw new IOException("No Scope configuration in file " + strFile);
            }
            loadXML(xmlReader, configBackup);
        } finally {
            xmlReader.close();
            inStream.close();
        }
    }

    /**
     * Loads scope config from the given file — a configuration archive or a
     * standalone scope XML.
     *
     * @param strFile Filename.
     * @throws Exception if there are communication problems (Invalid scope XML
     *   file, IO and communication errors).
     */
    public void loadConfig(String strFile) throws Exception {
        loadConfig(strFile, true);
    }

    /** @deprecated Use {@link #loadConfig(String)}. */
    @Deprecated
    public void loadXML(String strFile) throws Exception {
        loadConfig(strFile);
    }

    /**
     * Loads scope config from the given {@link XMLStreamReader} with fail-safe
     * guarantees: on any parse error the original configuration is restored
     * from a temporary backup file.
     *
     * @throws Exception if there are communication problems or invalid scope XML
     *   file (Invalid scope XML with backup also fails!).
     */
    public void loadXML(XMLStreamReader xmlReader) throws Exception {
        loadXML(xmlReader, true);
    }

    private void loadXML(XMLStreamReader xmlReader, boolean configBackup) throws Exception {
        Exception loadException = null;
        // Recover from of any parse error
        if (configBackup) {
            // The current state is saved to a temporary file first, because xml2obj clears
            // channels before validating. On failure the backup is read with configBackup false,
            // so the restore makes no backup of its own. The parse error is then rethrown, or an
            // IOException wrapping the restore error if that fails as well.
            File backupFile = File.createTempFile("ScopeBackup", ".xml");
            backupFile.delete(); // saveConfig writes a new archive; an empty file is none
            saveConfig(backupFile.getAbsolutePath());
            try {
                xml2obj(xmlReader);
            } catch (Exception e) {
                try {
                    loadConfig(backupFile.getAbsolutePath(), false);
                    loadException = e; // original exception when backup loading possible
                } catch (Exception be) {
                    loadException = new IOException("Error loading backup settings", be);
                }
            }
            // Try to delete tmp file
            if (!backupFile.delete()) {
                backupFile.deleteOnExit();
            }
        } else {
            xml2obj(xmlReader);
        }
        // Throw exception if there was one while importing
        if (loadException != null) {
            throw loadException;
        }
    }

    private void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement(XML_SCOPE);

        xmlWriter.writeStartElement(XML_SCOPECONFIG);
        xmlWriter.writeAttribute(XML_SINGLESHOT, String.valueOf(isSingleShot));

        xmlWriter.writeStartElement(XML_SAMPLEMODE);
        xmlWriter.writeCharacters(sampleMode.toString());
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_PRESCALER);
        xmlWriter.writeCharacters(String.valueOf(sampleTimePreScaler));
        xmlWriter.writeEndElement();
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_TRIGGERCONFIG);
        trgConfig.obj2xml(xmlWriter);
        xmlWriter.writeEndElement();

        for (ChannelConfig config: channels) {
            xmlWriter.writeStartElement(XML_CHANNELCONFIG);
            config.obj2xml(xmlWriter);
            xmlWriter.writeEndElement();
        }

        for (MathChannelConfig config: mathChannels) {
            xmlWriter.writeStartElement(XML_MATHCHANNELCONFIG);
            config.obj2xml(xmlWriter);
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();
    }

    private void xml2obj(XMLStreamReader xmlReader) throws Exception {
        // Channels are cleared before anything is validated, so a failing parse leaves a partly
        // loaded Scope. loadXML keeps a backup for this case. Elements are read strictly in the
        // order obj2xml writes them, and each next() expects the following tag directly.
        // Whitespace between tags produces a text event and "Invalid file format".
        String attrSingleShot;
        // Reset channels
        channels.clear();
        // Read ScopeConfig
        xmlReader.next();
        if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_SCOPECONFIG)) {
            throw new IOException("Invalid file format");
        }
        attrSingleShot = xmlReader.getAttributeValue(null, XML_SINGLESHOT);
        if (attrSingleShot == null) {
            throw new IOException("Invalid file format");
        }
        // Any value other than "true", ignoring case, reads as false.
        isSingleShot = Boolean.valueOf(attrSingleShot);
        // Read SampleMode
        xmlReader.next();
        if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_SAMPLEMODE)) {
            throw new IOException("Invalid file format");
        }
        // An unknown mode name throws IllegalArgumentException.
        sampleMode = SampleMode.valueOf(xmlReader.getElementText());
        // Read Prescaler
        xmlReader.next();
        if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_PRESCALER)) {
            throw new IOException("Invalid file format");
        }
        // A non-numeric value throws NumberFormatException.
        sampleTimePreScaler = Integer.valueOf(xmlReader.getElementText());
        xmlReader.next(); // ScopeConfig:end
        // Read TriggerConfig
        xmlReader.next();
        if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_TRIGGERCONFIG)) {
            throw new IOException("Invalid file format");
        }
        TriggerConfig trgConfig = new TriggerConfig();
        trgConfig.xml2obj(xmlReader);
        // A trigger whose source cannot be resolved is replaced by the default trigger.
        try {
            setTriggerConfig(trgConfig);
        } catch (Exception e) {
            setTriggerConfig(getDefaultTriggerConfig());
        }
        xmlReader.next(); // TriggerConfig:end
        // Read ChannelConfigs
        while (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_CHANNELCONFIG)) {
            ChannelConfig config = new ChannelConfig();
            config.xml2obj(xmlReader);
            // A channel that cannot be added is replaced by a default one keeping its name and
            // color. If the failure was the channel limit, the fallback throws too and the load
            // fails.
            try {
                appendChannelConfig(config, false);
            } catch (Exception e) {
                ChannelConfig defaultCfg = getDefaultChannelConfig(config.getName());
                defaultCfg.setColor(config.getColor());
                appendChannelConfig(defaultCfg, false);
            }
            xmlReader.next(); // ChannelConfig:end
        }
        int mathIndex = 0;
        // Math entries fill the fixed slots in file order. Extra entries are parsed into a
        // throwaway object so the reader still moves past them. Slots without an entry keep their
        // previous settings.
        while (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_MATHCHANNELCONFIG)) {
            if (mathIndex < mathChannels.size()) {
                mathChannels.get(mathIndex++).xml2obj(xmlReader);
            } else { // More configured maths than supported slots -> ignore
                new MathChannelConfig("ignored").xml2obj(xmlReader);
            }
            xmlReader.next(); // MathChannelConfig:end
        }
        xmlReader.next(); // Scope:end
    }

    /** Creates a default channel config. */
    public ChannelConfig getDefaultChannelConfig(String name) {
        final double gain = 1d;
        final double offset = 0d;
        ChannelConfig config = new ChannelConfig(name, getDefaultConfigSource(), gain, offset);
        return config;
    }

    private TriggerConfig getDefaultTriggerConfig() {
        TriggerConfig config = new TriggerConfig();
        config.setSource(getDefaultConfigSource());
        return config;
    }

    /** @return a block port source when model has at least one port block, else an address source. */
    private SourceConfigType getDefaultConfigSource() {
        SourceConfigType source;
        // Use a block source if the model contains at least one port block.
        if (model != null && ScopeUtils.getPortBlocks(model).length > 0) {
            source = new BlockPortSource();
        } else {
            source = new AddressSource(BigInteger.ZERO, ControllerDataType.INT16);
        }
        return source;
    }

    /**
     * Clears data of channels.
     */
    public void clearChannelData() {
        for (ChannelConfig curConfig: channels) {
            curConfig.clearChannelData();
        }
        offlineDataAvailable = false;
    }

    /**
     * Exports channeldata to a script file in the working directory. (only works for offline data).
     *
     * @param type The Type of Scriptfile.
     * @param name The Name of the Scriptfile; the root variable is named after it.
     * @throws Exception when there are errors in writing the scriptfile.
     */
    @Deprecated
    public void export(ExportLanguage type, String name) throws Exception {
        // Writes into the working directory, with the root variable named after the script plus
        // "_var".
        export(type, new File("."), name, name + "_var");
    }

    /**
     * Exports channeldata to a script file. (only works for offline data).
     *
     * @param type The Type of Scriptfile.
     * @param directory The base directory that the file should be saved to.
     * @param scriptName The Name of the Scriptfile.
     * @param varName The name of the one root variable used in the scriptfile.
     * @throws Exception when there are errors in writing the scriptfile.
     */
    public void export(ExportLanguage type, File directory,
                       String scriptName, String varName) throws Exception, IllegalArgumentException, IllegalStateException {
        export(type, directory, scriptName, varName, null);
    }

    /**
     * Exports channeldata to a script file. (only works for offline data).
     *
     * @param type The Type of Scriptfile.
     * @param directory The base directory that the file should be saved to.
     * @param scriptName The Name of the Scriptfile.
     * @param varName The name of the one root variable used in the scriptfile.
     * @param channelDesc A description for the channels.
     * @throws Exception when there are errors in writing the scriptfile.
     */
    public void export(ExportLanguage type, File directory,
                       String scriptName, String varName, String[] channelDesc) throws Exception,
            IllegalArgumentException, IllegalStateException {
        if (type == null) {
            throw new IllegalStateException("Invalid script language type");
        }
        String eoc = type.getEndOfCommand();
        String boolTrue = type.getBooleanText(true);
        String boolFalse = type.getBooleanText(false);
        String nextLine = type.getNextLine();
        // varName must be a valid symbol name in the script
        if (!Utils.isCSymbolName(varName)) {
            throw new IllegalArgumentException("Invalid script variable name '" + varName + "'");
        }
        // Create file
        File scriptFile = new File(directory, scriptName + "." + type.getFileSuffix());
        FileWriter writer = new FileWriter(scriptFile);
        // Write Header Information
        writer.write(varName + " = struct()" + eoc);
        writer.write(varName + ".Date = '" + (new Date()).toString() + "'" + eoc);
        writer.write(varName + ".Processor = '"
                + protocol.getProcessorInfoData().getType() + "'" + eoc);
        writer.write(varName + ".Version = '" + VersionHistory.getLatestVersion() + "'" + eoc);
        writer.write(varName + ".Computer = '"
                + (InetAddress.getLocalHost()).getHostName() + "'" + eoc);
        writer.write(varName + ".User = '" + (System.getProperty("user.name")) + "'" + eoc);
        writer.write(varName + ".ModelName = '" + (getModel().getName()) + "'" + eoc);
        // Write data
        //Write timestamp
        String varData = varName + ".Data";
        ChannelConfig[] channels = getChannels();
        double[] timestamp = new double[0];
        // The time axis comes from the first channel whose timestamp vector is not empty. Without
        // any data it is written as [].
        if (channels.length > 0) {
            // find first nonempty timestampvector
            for (int i = 0; i < channels.length; i++) {
                // get the timestamp vector (x-Axis)
                timestamp = this.channels.get(i).getTimestampVector(getModel().getSampleTime());
                // load first nonempty timestampvector
                if (timestamp.length > 0) {
                    break;
                }
            }
        }
        String curStr = "[";
        for (int i = 0; i < timestamp.length; i++) {
            // Five values per line, each line opened by the continuation mark, so 12 values give
            // lines of 5, 5 and 2.
            if (i % VALUES_PER_LINE == 0) {
                curStr = curStr.concat(nextLine); // Create line breaks in long string
            }
            curStr = curStr.concat(timestamp[i] + " ");
        }
        curStr = curStr.concat("]");
        writer.write(varData + ".TimeStamp = " + curStr + eoc);
        // Write channels
        for (int i = 0; i < channels.length; i++) {
            // data string management
            String channelName = varData + ".Channel" + String.valueOf(i + 1);
            String strChannelData;
            // Disabled channels export an empty [] but still get all their metadata.
            if (channels[i].isEnabled()) {
                strChannelData = "[";
                double[] data = channels[i].getValueVector();
                for (int j = 0; j < data.length; j++) {
                    if (j % VALUES_PER_LINE == 0) {
                        strChannelData = strChannelData.concat(nextLine); //Create line breaks in long string
                    }
                    strChannelData = strChannelData.concat(data[j] + " ");
                }
                strChannelData = strChannelData.concat("]");
            } else {
                strChannelData = "[]";
            }
            // write data string
            writer.write(channelName + ".Values = " + strChannelData + eoc);
            // write meta data
            writer.write(channelName + ".Description = '");
            // copy channel description
            if (channelDesc != null && i < channelDesc.length) {
                // Descriptions are matched by position. A missing array, or one shorter than the
                // channel list, falls back to the source text.
                writer.write(channelDesc[i]);
            } else {
                // write source block label/address
                writer.write(channels[i].getSource().toString());
            }
            writer.write("'" + eoc);
            writer.write(channelName + ".Gain = " + channels[i].getGain() + eoc);
            writer.write(channelName + ".Offset = " + channels[i].getOffset() + eoc);
            // write visibility
            writer.write(channelName + ".Visible = ");
            if (channels[i].isVisible()) {
                writer.write(boolTrue + eoc);
            } else {
                writer.write(boolFalse + eoc);
            }
            writer.write(channelName + ".Enabled = ");
            if (channels[i].isEnabled()) {
                writer.write(boolTrue + eoc);
            } else {
                writer.write(boolFalse + eoc);
            }
        }
        // Write mathchannels
        for (int i = 0; i < getMathChannelSize(); i++) {
            MathChannelConfig config = getMathChannelConfig(i);
            String channelName = varData + ".Math" + String.valueOf(i + 1);
            String strChannelData;
            if (config.isEnabled()) {
                strChannelData = "[";
                double[] data = config.getValueVector();
                for (int j = 0; j < data.length; j++) {
                    if (j % VALUES_PER_LINE == 0) {
                        strChannelData = strChannelData.concat(nextLine); // Create line breaks in long string
                    }
                    strChannelData = strChannelData.concat(data[j] + " ");
                }
                strChannelData = strChannelData.concat("]");
            } else {
                strChannelData = "[]";
            }
            // write data string
            writer.write(channelName + ".Values = " + strChannelData + eoc);
            // write meta data
            writer.write(channelName + ".Description = '" + config.getDisplayLabel() + "'" + eoc);
            writer.write(channelName + ".Unit = '" + config.getUnit() + "'" + eoc);
            writer.write(channelName + ".Function = '" + config.getFunction().name() + "'" + eoc);
            writer.write(channelName + ".Gain = " + config.getGain() + eoc);
            writer.write(channelName + ".Offset = " + config.getOffset() + eoc);
            // write visibility
            writer.write(channelName + ".Visible = ");
            if (config.isVisible()) {
                writer.write(boolTrue + eoc);
            } else {
                writer.write(boolFalse + eoc);
            }
            writer.write(channelName + ".Enabled = ");
            if (config.isEnabled()) {
                writer.write(boolTrue + eoc);
            } else {
                writer.write(boolFalse + eoc);
            }
        }
        writer.flush();
        writer.close();
    }

    /** Exports channeldata to a Matlab-script-file. (only works for offline data).
     * @deprecated use {@link #export(ExportLanguage, String)}.
     */
    @Deprecated
    public void exportMatlab(String name) throws Exception {
        export(ExportLanguage.MATLAB, name);
    }

    /**
     * Returns true if the Scope on the DSP has finished sampling.
     *
     * @return true if the DSP has reached IDLE state.
     */
    public boolean isFinished() throws Exception {
        // Also true when the target was never started, since it then reports IDLE.
        ScopeState state = getState();
        boolean isFinished;
        if (state == ScopeState.SCOPE_IDLE) {
            isFinished = true;
        } else {
            isFinished = false;
        }
        return isFinished;
    }

    /**
     * Updates sampled data after finished sampling.
     */
    public void updateSamplingData() throws Exception {
        getConfig(); //Read size fields used by the trigger
        // Old data is cleared first because addDspData2ChannelData appends to the channels.
        clearChannelData();
        addDspData2ChannelData();
        offlineDataAvailable = true;
        // Listeners run on the calling thread, which is the sampling thread in polled mode.
        informDataReceived();
        // Without a polling thread, sampling is finished with this update —
        // release the target.
        if (disableAutoUpdate && sampleMode == SampleMode.OFFLINE) {
            ScopeTargetLock.release(getLockTarget(), this);
        }
    }

    /**
     * Sends Scope Command to DSP.
     *
     * <p>Throws {@code IllegalStateException}. if trigger mode is nor normal or auto
     */
    private void sendStartSampleCommand() throws Exception, IllegalStateException {
        // Start offline sampling
        switch (trgConfig.getMode()) {
            // NORMAL waits for the trigger; AUTO starts sampling at once.
            case NORMAL:
                writeConfig(ScopeState.SCOPE_WAITTRG_OFFLINE);
                break;
            case AUTO:
                writeConfig(ScopeState.SCOPE_SAMPLE_OFFLINE);
                break;
            default:
                throw new IllegalStateException("Invalid trigger mode");
        }
    }

    /** Load sources and addresses from build info. Must be done before start sampling. */
    public void update() throws Exception {
        // Update all channel configs
        for (ChannelConfig config: channels) {
            config.updateSource(this);
        }
    }

    private boolean isConnectionAlive() {
        // Only checks that a protocol and its processor info exist. No message is exchanged.
        if (protocol == null || protocol.getProcessorInfoData() == null) {
            return false;
        } else {
            return true;
        }
    }

    private int getParameterId() {
        // Requires a model; a Scope built without one cannot reach a target.
        return model.getScopeParameterId();
    }

    private long getAddress(Config config) {
        short srcTypeIdentifier = config.getSource().getTypeId();
        long address;
        // Below protocol version 3, inport and outport block sources are sent with 0x10000 added
        // to their address, so 0x1234 goes out as 0x11234. Other sources, and newer versions, send
        // the address unchanged.
        if (version < 3 && (srcTypeIdentifier == SourceType.INPORT_BLOCK.getIdentifier()
                || srcTypeIdentifier == SourceType.OUTPORT_BLOCK.getIdentifier())) {
            address = config.getAddress().add(BigInteger.ONE.shiftLeft(16)).longValue();
        } else {
            address = config.getAddress().longValue();
        }
        return address;
    }

    private Exception getFriendlyError(Exception e) {
        Exception friendly;
        // An LNetException keeps its message with the model hint appended. Any other exception
        // becomes a generic message with the cause kept.
        if (e instanceof LNetException) {
            friendly = new Exception(e.getMessage() + ".\n" + ERR_MSG_CHECK_MODEL, e);
        } else {
            friendly = new Exception("Communication error.", e);
        }
        return friendly;
    }

    /** The listener interface for getting informed if new data is available. */
    public interface ScopeListener {
        void newDataAvailable();
    }
}
