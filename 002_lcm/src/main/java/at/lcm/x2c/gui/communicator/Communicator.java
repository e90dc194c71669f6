/*
 * Main Swing window that connects to a target through a Protocol, flashes application images,
 * shows target state, saves and loads .xccf configuration archives, and edits a Model shown as a
 * tree. The constructor copies the options, then builds the GUI on the event thread and starts a
 * background thread that watches the map file. If a startup configuration exists, it is loaded
 * asynchronously, and that load finishes initialization. Slow operations run in SwingWorkers that
 * publish lines to the log area and rebuild enable states through updateGui when they finish.
 * Changes to the model, the connection and the map file fan out to the registered listener lists
 * and the open scopes.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.communication.protocol.DeviceInfo;
import at.lcm.x2c.communication.protocol.DspState;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.ModelUtils;
import at.lcm.x2c.core.structure.ModelWriterOptions;
import at.lcm.x2c.core.structure.XSystem;
import at.lcm.x2c.dashboard.ConfigReader;
import at.lcm.x2c.dashboard.Element;
import at.lcm.x2c.gui.scope.ScopeGui;
import at.lcm.x2c.gui.utils.CompanyLogo;
import at.lcm.x2c.gui.utils.SvgIcon;
import at.lcm.x2c.gui.utils.WindowStyle;
import at.lcm.x2c.gui.utils.WindowStyleMenu;
import at.lcm.x2c.gui.utils.help.HelpMenu;
import at.lcm.x2c.gui.utils.help.HelpMode;
import at.lcm.x2c.gui.utils.help.HelpTopic;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.utils.BlockUtils;
import at.lcm.x2c.utils.ConfigArchive;
import at.lcm.x2c.utils.HexFile;
import at.lcm.x2c.utils.IntelHexFile;
import at.lcm.x2c.utils.LogUtils;
import at.lcm.x2c.utils.MSVCPP;
import at.lcm.x2c.utils.MapFileData;
import at.lcm.x2c.utils.MotorolaHexFile;
import at.lcm.x2c.utils.ProcessExecutor;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The fields protocol, model, isConnected, allowApplicationDownload, allowScope,
 * allowStartupModelLoad and optUpdateParamIdOnModelSet are used here but not declared, so they
 * come from CommunicationBase and are shared with it.
 */
public final class Communicator extends CommunicationBase {
    private static final long serialVersionUID = 1L;

    private final static Logger logger = LogManager.getLogger();

    /**
     * Resource folder for the toolbar images; getToolbarIcon appends the icon name and ".svg" to
     * this prefix.
     */
    private static final String ICONDIR = "/at/lcm/x2c/gui/communicator/resource/";

    /**
     * Installed on the root pane in initComponents before initToolbar runs, because the toolbar
     * asks it for its help button.
     */
    private HelpMode helpMode;

    /**
     * Still accepted as an alias of DashboardFile by xml2obj when older configurations are read;
     * obj2xml writes only the new tag.
     */
    @Deprecated
    private static final String XMLTAG_USERPARAMFILE = "UserParameterFile";
    /**
     * Element names written by obj2xml and matched again by xml2obj; renaming one breaks reading
     * of archives saved earlier.
     */
    private static final String XMLTAG_DASHBOARD_FILE = "DashboardFile";
    private static final String XMLTAG_MODELFILE = "ModelFile";
    private static final String XMLTAG_BINARYFILE = "BinaryFile";
    private static final String XMLTAG_MAPFILE = "MapFile";

    /**
     * logDeviceInfo compares the reported bootloader version against this value; any other number,
     * higher or lower, prints the update hint.
     */
    private static final int BOOTLOADER_VERSION = 6;

    /**
     * Passed to ProcessExecutor.execute for the pre- and post-generation scripts: 300000 ms is
     * five minutes.
     */
    private static final int SCRIPT_TIMEOUT = 300000; // in ms

    /**
     * These indices follow the addTab order in initComponents (Status 0, Setup 1, Model 2,
     * Dashboard 3), so inserting a tab shifts them.
     */
    private static final int TAB_INDEX_MODEL = 2;
    private static final int TAB_INDEX_DASHBOARD = 3;
    /**
     * checkX2C returns early until the tab pane holds this many tabs, which marks the GUI as fully
     * built.
     */
    private static final int TAB_COUNT = 4;

    /**
     * Values of initState; updateInitState lets them move only away from IN_PROGRESS, except that
     * FAILED may overwrite COMPLETE.
     */
    private static final int INITSTATE_IN_PROGRESS = 0;
    private static final int INITSTATE_COMPLETE = 1;
    private static final int INITSTATE_FAILED = 2;

    /**
     * Both lists are checked in loadConfig's done step; a loaded protocol whose type or interface
     * is missing from them is rejected.
     */
    private HwInterfaceType[] allowedInterface;
    private ProtocolType[] allowedProtocol;

    /**
     * When true, closeGui leaves the connection open and skips the auto-save and the field reset.
     */
    private boolean extStart = false; // Externally started?

    /**
     * Model name from the options; getStartupConfigFile uses it to pick the startup file, and init
     * loads that file's model only if the file belongs to this model.
     */
    private String startupModelName;
    /**
     * May be null; getConfigDirectory falls back to "." for file choosers, and setModelPath
     * replaces it.
     */
    private File configDirectory; // Directory used for config load/save

    /**
     * Set at the start of every loadConfig call; loadModelConfig compares against it so that the
     * same file is not loaded twice in a row.
     */
    private File loadedConfigFile;

    /** Name of Model that is currently in use (and hence imported settings files) */
    private String configModelName;
    /**
     * When set, getStartupConfigFile yields null, so neither a startup configuration nor its
     * window style is read.
     */
    private boolean modelConfigOnly;

    /**
     * Saved as the DownloadModelInfo element and restored by xml2obj with Boolean.valueOf, so any
     * text other than "true" (ignoring case) reads as false.
     */
    boolean downloadModelInfo;

    /**
     * Application image to flash; the download button is enabled only while connected and this is
     * non-null.
     */
    private File appBinary;
    /**
     * Polled every second by MapFileChecker, and handed to each new Scope and to updateCpuLoad for
     * symbol lookup.
     */
    private File appMap;
    /**
     * Model XML file that is written to the configuration, so the model is reloaded together with
     * the settings.
     */
    private File modelFile;
    /** Dashboard file in use, {@code null} if none */
    private File dashboardFile;

    static final String MSG_NO_USER_PROGRAM = "*** No User Program File selected ***";
    private static final String XML_DOWNLOADMODELINFO = "DownloadModelInfo";

    // Scope / X2C - Model
    File mProjectDir = new File(".");
    /**
     * Working directory for generated C code and for model.save during code generation;
     * setModelPath also makes it the configuration directory.
     */
    private File modelPath = new File(".");

    //stores all instantiated scopes (disposed after closeGUI event)
    private List<ScopeGui> scopes = new ArrayList<>();

    /** Time to wait (in ms) before disconnect when stopping of sampling is pending */
    private static final long DISCONNECT_STOP_WAIT = 1000L;

    /**
     * Created in the constructor before the GUI, because menu actions, code generation and config
     * loading read and write its flags.
     */
    private Settings settings;

    /**
     * Flipped by the advanced-settings button and pushed to the model, block and IO-block panels
     * so they show or hide their advanced parts.
     */
    boolean advancedModelView = false;

    /**
     * Listener lists are plain lists filled during init and walked in registration order when the
     * matching event is raised.
     */
    private List<MapFileListener> mapFileListeners = new ArrayList<>();
    private List<ConnectionListener> connectionListeners = new ArrayList<>();
    private List<ModelListener> modelListeners = new ArrayList<>();
    private List<ModelDataListener> modelDataListeners = new ArrayList<>();
    private List<DashboardListener> dashboardConfigListeners = new ArrayList<>();

    /**
     * Volatile because getInitState can be polled from other threads while the event thread moves
     * it from IN_PROGRESS.
     */
    private volatile int initState = INITSTATE_IN_PROGRESS;

    /**
     * Built in the constructor before initComponents, which adds this object's menu items to the
     * Model menu.
     */
    ModelParamMgmt modelParamMgmt;

    /**
     * The local IDs come from the current model and the target ID from the connected device;
     * checkModelIdentifiers compares them, and null means unknown.
     */
    private Long localModelId = null;
    private Long localAuxModelId = null;
    private Long targetModelId = null;

    private ButtonGroup bg_DspState;
    private JMenuBar jMenuBar1;
    private JPanel pn_Status;
    private JPanel pn_Setup;
    private InterfacePanel pn_Interface;
    ProtocolPanel pnlProtocol;
    private JScrollPane sp_Log;
    private JScrollPane scrX2CModelView;
    private JMenu me_File;
    private JMenu meX2C;
    private JMenuItem mi_Exit;
    private JMenuItem mntGenerateCode;
    private JMenuItem mntClearBlockCache;
    private JMenuItem mntLoadX2CModel;
    private JMenuItem mi_LoadSettings;
    private JMenuItem mntSaveX2CModel;
    private JMenuItem mi_SaveSettings;
    private JMenuItem mi_Settings;
    private JMenuItem mntDownloadAllBlocks;
    private JMenuItem mntUploadAllBlocks;
    private JButton pb_ClearLog;
    private JBlockParameter pn_BlockProps;
    private JPanel pn_DspState;
    private JPanel pn_Log;
    private JPanel pnlX2C;
    private JPanel pnlX2CModelView;
    private JPanel pnlDashboard;
    private JPanel pnlAdvancedSettings;
    DashboardPanel pnlElements;
    private JRadioButton rb_Idle;
    private JRadioButton rb_Init;
    private JRadioButton rb_Bootloader;
    private JRadioButton rb_ProgramLoaded;
    private JRadioButton rb_RunPowerOff;
    private JRadioButton rb_RunPowerOn;
    private JButton bttUpdateDspState;
    private JTextArea ta_Log;
    protected JTabbedPane tp_MainMenu;
    private JTree trModel;
    private JButton pb_AdvancedSettings;
    private JPanel pnlX2CElementProps;
    private ModelPanel pnlModel;
    private IoBlockPanel pnlIoBlock;
    private SystemPanel pnlSystem;
    private JPanel pnlEmpty;
    /**
     * Has eight text slots: 0 connection state, 1 error-type label, 2 error type in hex, 3 error
     * text, 4 error-ID label, 5 error ID in hex, 6 CPU-load label, 7 CPU load.
     */
    private JStatusBar statusBar;
    private JButton tb_GenerateCode;
    private JButton tb_DownloadSettings;
    private JButton tb_DownloadApp;
    private JButton tb_Scope;
    private JButton tb_ETE;
    private JToggleButton tb_Connect;

    /**
     * Constructor of the Communicator with default options.
     */
    public Communicator() {
        // Uses the default option set, which still passes through updateFromEnvironment in the
        // main constructor.
        this(CommunicatorOptions.getDefault());
    }

    /**
     * Legacy constructor of the Communicator.
     *
     * @param allowApplicationDownload
     *            Whether to allow {@link Communicator.tb_DownloadApp}
     * @param allowScope
     *            Whether to allow {@link Communicator.tb_Scope}
     */
    public Communicator(boolean allowApplicationDownload,
            boolean allowScope) {
        this(getOptions(allowApplicationDownload, allowScope));
    }

    /**
     * Legacy constructor of the Communicator.
     *
     * @param allowApplicationDownload
     *            Whether to allow {@link Communicator.tb_DownloadApp}
     * @param allowScope
     *            Whether to allow {@link Communicator.tb_Scope}
     * @param hwInterfaces
     *            allowed HW Interfaces
     * @param protocols
     *            allowed Protocols
     */
    public Communicator(boolean allowApplicationDownload,
            boolean allowScope, HwInterfaceType[] hwInterfaces, ProtocolType[] protocols) {
        this(getOptions(allowApplicationDownload, allowScope, hwInterfaces, protocols));
    }

    /**
     * Starts from the defaults and overrides only the two permission flags, leaving interfaces and
     * protocols at their default lists.
     */
    private static CommunicatorOptions getOptions(boolean allowApplicationDownload,
            boolean allowScope) {
        CommunicatorOptions opts = CommunicatorOptions.getDefault();
        opts.setAllowAppDownload(allowApplicationDownload);
        opts.setAllowScope(allowScope);
        return opts;
    }

    /**
     * Same as the two-flag variant, but also replaces the allowed interface and protocol lists
     * that loadConfig checks against.
     */
    private static CommunicatorOptions getOptions(boolean allowApplicationDownload,
            boolean allowScope, HwInterfaceType[] hwInterfaces, ProtocolType[] protocols) {
        CommunicatorOptions opts = CommunicatorOptions.getDefault();
        opts.setAllowAppDownload(allowApplicationDownload);
        opts.setAllowScope(allowScope);
        opts.setHwInterfaces(hwInterfaces);
        opts.setProtocols(protocols);
        return opts;
    }

    /**
     * Constructor allowing to specify Communicator options as object.
     *
     * @param opts
     *            full set of Communicator options
     */
    public Communicator(CommunicatorOptions opts) {
        // Runs before any field is copied, so whatever it changes in opts is what this window
        // uses.
        opts.updateFromEnvironment();

        allowApplicationDownload = opts.allowApplicationDownload;
        allowScope = opts.allowScope;
        allowedInterface = opts.getHwInterfaces();
        allowedProtocol = opts.getProtocols();
        allowStartupModelLoad = opts.allowStartupModelLoad;
        optUpdateParamIdOnModelSet = opts.updateParamIdOnModelSet;

        startupModelName = opts.modelName;
        // Both startup and config model names start out equal, so the first model with this name
        // does not trigger loadModelConfig.
        configModelName = opts.modelName;
        configDirectory = opts.modelPath;
        modelConfigOnly = opts.modelConfigOnly;

        // Both objects must exist before preInit, because initComponents adds modelParamMgmt's
        // menu items and menu actions read settings.
        settings = new Settings();
        modelParamMgmt = new ModelParamMgmt(this);

        // The GUI has to be built on the event thread; invokeAndWait blocks the creating thread
        // until preInit is done, so the constructor returns only after the window exists or has
        // been disposed.
        if (!SwingUtilities.isEventDispatchThread()) {
            try {
                SwingUtilities.invokeAndWait(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            preInit();
                        } catch (Exception e) {
                            // Each startup failure has its own code: 0x1000 when preInit fails on
                            // the event thread, 0x1001 when invokeAndWait itself fails, and 0x1002
                            // when the constructor already ran on the event thread.
                            final int initErr = 0x1000;
                            logInitError(initErr, e);
                            // The state is marked FAILED before the dialog and dispose, so anyone
                            // polling getInitState sees the failure even while the modal dialog is
                            // still open.
                            updateInitState(INITSTATE_FAILED);
                            showInitError(initErr);
                            Communicator.this.dispose();
                        }
                    }
                });
            } catch (Exception e) {
                final int initErr = 0x1001;
                logInitError(initErr, e);
                updateInitState(INITSTATE_FAILED);
                showInitError(initErr);
                dispose();
            }
        } else {
            try {
                preInit();
            } catch (Exception e) {
                final int initErr = 0x1002;
                logInitError(initErr, e);
                updateInitState(INITSTATE_FAILED);
                showInitError(initErr);
                dispose();
            }
        }
    }

    /**
     * Reads a resource completely through a SHA-256 digest and compares the result with the
     * expected sum. On a mismatch it shows error 0x1003 and closes. Otherwise it shows a
     * borderless splash with a progress bar for three seconds while init(false) builds the hidden
     * main window, and reveals that window when the timer finishes.
     */
    private void showSplashScreen() {
        String location = null;

        // Verify the integrity of a file -- this is necessary to avoid tampering with the file!
        BigInteger sum;
        BigInteger expectedSum = BigInteger.ZERO; // Compute this for splasher file and insert here!

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");

            InputStream is = Communicator.class.getResourceAsStream(location);

            // DigestInputStream feeds every byte it reads into md, so the digest is complete once
            // the read loop below has drained the stream.
            DigestInputStream dis = new DigestInputStream(is, md);
            final byte[] buffer = new byte[4096];
            while (dis.read(buffer) > -1) {
                // do not process data. just empty buffer.
            }

            // Signum 1 makes the 32 digest bytes a non-negative number, so they can be compared
            // with BigInteger.equals.
            sum = new BigInteger(1, md.digest());

            dis.close();
            is.close();

        } catch (Exception e) {
            sum = BigInteger.ZERO;
        }

        if (!sum.equals(expectedSum)) {
            showInitError(0x1003);
            dispose();
        } else {

            ImageIcon splasher = new ImageIcon(Communicator.class.getResource(location));

            int splasherHeight = splasher.getIconHeight();
            int splasherWidth = splasher.getIconWidth();

            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            int screenHeight = screenSize.height;

            // The splash is scaled to 40 % of the screen height with its aspect ratio kept; for a
            // 1080-pixel screen and an 800x600 image, height is 432 and width is 432*800/600 =
            // 576.
            int newSplasherHeight = (int) (screenHeight * 0.4);
            int newSplasherWidth = (int) ((double) newSplasherHeight * splasherWidth) / splasherHeight;

            Icon newSplasher = new ImageIcon(splasher.getImage().getScaledInstance(newSplasherWidth, newSplasherHeight,
                    java.awt.Image.SCALE_SMOOTH));

            // With a null owner the dialog is independent of the main frame; because it is
            // non-modal, setVisible returns at once and the code below continues.
            final JDialog dialog = new JDialog((Frame) null); // JDialog is modality-capable
            dialog.setLayout(new BorderLayout());
            dialog.setModal(false);
            dialog.setUndecorated(true);

            JLabel background = new JLabel(newSplasher);
            dialog.add(background, BorderLayout.CENTER);

            final JProgressBar progress = new JProgressBar();
            dialog.add(progress, BorderLayout.SOUTH);

            dialog.pack();

            dialog.setLocationRelativeTo(null);
            dialog.setVisible(true);
            dialog.toFront();

            int timeInterval = 50; // In ms
            final int splasherWaitTime = 3000; // In ms
            final Date starttime = new Date();

            // The bar's range is the wait time in milliseconds, so each published elapsed time
            // maps straight onto the bar.
            progress.setMaximum(splasherWaitTime);

            new SwingWorker<Void, Integer>() {
                @Override
                protected Void doInBackground() throws Exception {
                    // Elapsed time is measured before each 50 ms sleep, so the loop ends on the
                    // first check at or past 3000 ms, and the last value published can be slightly
                    // above the maximum.
                    int timeDiff = 0;
                    while (timeDiff < splasherWaitTime) {
                        timeDiff = (int) ((new Date().getTime()) - starttime.getTime());
                        Thread.sleep(timeInterval);
                        publish(timeDiff);
                    }
                    return null;
                }

                @Override
                protected void process(List<Integer> chunks) {
                    // Several published values may arrive together; only the newest elapsed time
                    // matters for the bar.
                    progress.setValue(chunks.get(chunks.size() - 1));
                }

                @Override
                protected void done() {
                    try {
                        dialog.setVisible(false);
                        dialog.dispose();

                        // The main window, built hidden by init(false), is shown only after the
                        // splash is gone.
                        setVisible(true);

                    } catch (Exception e) {
                        showInitError(0x1004);
                        dispose();
                    }
                }
            }.execute();

            try {
                // Runs on the calling thread while the worker counts down, so the window is built
                // during the splash and stays hidden until done() shows it.
                init(false);
            } catch (Exception e) {
                showInitError(0x1005);
                dispose();
            }
        }
    }

    /**
     * Map file listeners are called on the event thread from MapFileChecker, with the file whose
     * change was detected.
     */
    void addMapFileListener(MapFileListener listener) {
        mapFileListeners.add(listener);
    }

    void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    void addModelListener(ModelListener listener) {
        modelListeners.add(listener);
    }

    void addModelDataListener(ModelDataListener listener) {
        modelDataListeners.add(listener);
    }

    /**
     * Stored in the same list as addDashboardConfigListener, because UPCFileListener extends
     * DashboardListener; both kinds get the same callbacks.
     */
    @Deprecated
    public void addUPCFileListener(UPCFileListener listener) {
        dashboardConfigListeners.add(listener);
    }

    void addDashboardConfigListener(DashboardListener listener) {
        dashboardConfigListeners.add(listener);
    }

    /**
     * The constructor path shows the window at once; only the splash path calls init with false.
     */
    private void preInit() throws Exception {
        init(true);
    }

    /**
     * Builds and styles the GUI, starts the map file watcher, registers the internal listeners,
     * and then starts the startup configuration load, which finishes initialization
     * asynchronously.
     */
    private void init(boolean visible) throws Exception {
        // The look and feel is applied before any component exists, so the components are created
        // in the chosen style.
        initLookAndFeel();
        initComponents();
        // modelParamMgmt's menu items were made before the style was applied
        SwingUtilities.updateComponentTreeUI(this);
        initGui();
        setTextAreaFont();
        setResizable(true);
        setLocationRelativeTo(null);

        if (visible) {
            setVisible(true);
        }

        // The watcher is started only now: pack() in initComponents has made the frame
        // displayable, so the watcher's loop condition holds, and checkX2C, which it calls, finds
        // the tabs in place.
        new Thread(new MapFileChecker()).start();

        // Hands every changed map file to all open scopes, so their address lookups follow a
        // rebuilt application.
        addMapFileListener(new MapFileListener() {
            @Override
            public void fileChanged(File mapFile) {
                for (ScopeGui scope : scopes) {
                    for (Scope viewScope : scope.getScopes()) {
                        viewScope.setMapFile(mapFile);
                    }
                }
            }
        });

        addConnectionListener(new ConnectionListener() {
            @Override
            public void disconnected(Protocol protocol) {
                // Nothing to do
            }

            // targetModelId was already set by the connect worker before done() fires this, so
            // null here means the target gave no model identifier.
            @Override
            public void connected(Protocol protocol) {
                // Scopes opened while disconnected are bound to the new protocol so they can
                // sample right away.
                for (ScopeGui scope : scopes) {
                    for (Scope viewScope : scope.getScopes()) {
                        viewScope.setProtocol(protocol);
                    }
                }
                if (targetModelId == null) {
                    logger.info("Model ID feature not supported by target");
                    addLogLine("*** Model identifier feature not supported by target");
                } else {
                    checkModelIdentifiers();
                }
            }
        });

        addModelListener(new ModelListener() {
            @Override
            public void modelChanged(Model model) {
                // A null model clears both local IDs, which makes checkModelIdentifiers return
                // without comparing.
                try {
                    if (model == null) {
                        localModelId = null;
                        localAuxModelId = null;
                    } else {
                        localModelId = model.getModelId();
                        localAuxModelId = model.getAuxModelId();
                    }
                    logger.info("New Local Model Id = {}", localModelId);
                    logger.info("New Local Aux Model Id = {}", localAuxModelId);

                    checkModelIdentifiers();
                } catch (Exception e) {
                    logger.error("Error getting local Model identifiers: {}", e.getMessage());
                    addLogLine("*** Error getting local Model identifiers");
                }
            }
        });

        // A startup configuration with a requested model name is used for its settings in any
        // case, but its model is loaded only if the file belongs to that model.
        File startupConfig = getStartupConfigFile();
        if (startupConfig != null) {
            boolean loadModel = startupModelName == null || CommunicatorConfigFile.isModelFile(startupConfig,
                    startupModelName);
            loadConfig(startupConfig, true, loadModel);
        } else {
            // Without a startup file nothing asynchronous follows, so initialization is complete
            // right here; otherwise loadConfig's done step sets it.
            updateInitState(INITSTATE_COMPLETE);
        }
    }

    public void setProtocol(Protocol protocol) {
        setProtocol(protocol, true);
    }

    /**
     * A null protocol is ignored and the current one kept; with update false the interface and
     * protocol panels are left as they are.
     */
    public void setProtocol(Protocol protocol, boolean update) {
        if (protocol != null) {
            this.protocol = protocol;
            if (update)
                updateCommunicationSettingsPage();
        }
    }

    /**
     * Returns true for both COMPLETE and FAILED, so it cannot tell success from failure;
     * getInitState can.
     */
    @Deprecated
    public boolean isInitialized() {
        return initState != INITSTATE_IN_PROGRESS;
    }

    public int getInitState() {
        return initState;
    }

    /**
     * Creates new button objects, replacing the ones made earlier in initComponents, so only these
     * instances are shown and wired to actions.
     */
    private void initToolbar() {
        JToolBar tb = new JToolBar();
        HelpTopic.set(tb, HelpTopic.COMMUNICATOR_TOOLBAR);
        tb.setFloatable(false);
        tb.setRollover(true);

        // The toggle's selected state and icon are reset by updateGui from isConnected after every
        // connect attempt, whatever the click did.
        tb_Connect = new JToggleButton(getToolbarIcon("Com_Disconnected"));
        tb_Connect.setToolTipText("Connect to target");
        tb_Connect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                handleConnection();
            }
        });
        tb.add(tb_Connect);

        tb.addSeparator();

        tb_GenerateCode = new JButton(getToolbarIcon("Com_CreateCode"));
        tb_GenerateCode.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                generateCode();
            }
        });
        tb.add(tb_GenerateCode);

        tb.addSeparator();

        tb_DownloadSettings = new JButton(getToolbarIcon("Com_FlashConfig"));
        tb_DownloadSettings.setToolTipText("Download settings");
        // The download buttons start disabled; updateGui enables them once a connection exists.
        tb_DownloadSettings.setEnabled(false);
        tb_DownloadSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                openDownloadOptionsDialog();
            }
        });
        tb.add(tb_DownloadSettings);

        tb_DownloadApp = new JButton(getToolbarIcon("Com_FlashApplication"));
        tb_DownloadApp.setToolTipText("Download application to target");
        tb_DownloadApp.setEnabled(false);
        tb_DownloadApp.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                downloadApplication();
            }
        });
        tb.add(tb_DownloadApp);

        tb.addSeparator();

        tb_Scope = new JButton(getToolbarIcon("Com_StartScope"));
        tb_Scope.setToolTipText("Scope");
        tb_Scope.setEnabled(false);
        tb_Scope.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startScope();
            }
        });
        tb.add(tb_Scope);

        tb.addSeparator();

        String eteTooltip = "Execution Time Estimator";
        tb_ETE = new JButton(getToolbarIcon("Com_StartETE"));
        // HTML is used so the tooltip shows the name and the edition note on two lines.
        tb_ETE.setToolTipText(String.format("<html>%s<br><b>%s</b><html>", eteTooltip,
                "Feature not available in this edition"));
        tb_ETE.setEnabled(false);
        tb_ETE.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                startETE();
            }
        });
        tb.add(tb_ETE);

        // Relies on helpMode, which initComponents installs before it calls this method.
        CompanyLogo.addToToolbarEnd(tb, helpMode.createToolbarButton(20));
        // The "dock north" and "dock south" constraints work because initComponents set a
        // MigLayout on the content pane.
        this.getContentPane().add(tb, "dock north");

        statusBar.setText(0, "Not connected");
        HelpTopic.set(statusBar, HelpTopic.COMMUNICATOR_STATUS_BAR);
        this.getContentPane().add(statusBar, "dock south");
    }

    /**
     * updateGui runs right after the dialog object is created, so the buttons are re-derived from
     * whatever file choices are current then.
     */
    private void openDownloadOptionsDialog() {
        new DownloadSettings(this);
        updateGui();
    }

    /**
     * Each scope is bound to the current protocol, model, map file and config folder. It is kept
     * in scopes so later map file and connection events reach it; closed ones are dropped in
     * updateScopes. Errors from creating it appear as a message dialog.
     */
    private void startScope() {
        try {
            Scope scope = new Scope(protocol, model);
            scope.setMapFile(appMap);
            scope.setConfigDirectory(configDirectory);

            scopes.add(new ScopeGui(scope));
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    private void startETE() {
        // Do nothing
    }

    /**
     * Builds all components, menus and tabs in one pass; the order matters where later steps use
     * earlier objects, such as helpMode before initToolbar and the panels before the tabs that
     * hold them.
     */
    private void initComponents() {

        bg_DspState = new ButtonGroup();
        tp_MainMenu = new JTabbedPane();
        pn_Status = new JPanel();
        pn_Log = new JPanel();
        pb_ClearLog = new JButton();
        sp_Log = new JScrollPane();
        ta_Log = new JTextArea();
        pn_DspState = new JPanel();
        rb_Bootloader = new JRadioButton();
        rb_ProgramLoaded = new JRadioButton();
        rb_Idle = new JRadioButton();
        rb_Init = new JRadioButton();
        rb_RunPowerOn = new JRadioButton();
        rb_RunPowerOff = new JRadioButton();
        bttUpdateDspState = new JButton();
        pn_Setup = new JPanel();
        pn_Interface = new InterfacePanel(this);
        pnlProtocol = new ProtocolPanel(this);
        pnlX2C = new JPanel();
        pn_BlockProps = new JBlockParameter(this);
        pnlX2CModelView = new JPanel();
        pnlAdvancedSettings = new JPanel();
        pb_AdvancedSettings = new JButton();
        scrX2CModelView = new JScrollPane();
        trModel = new JTree();
        // Must exist before initToolbar, which is called near the end of this method and adds
        // helpMode's button.
        helpMode = HelpMode.install(getRootPane(), HelpTopic.COMMUNICATOR);
        jMenuBar1 = new JMenuBar();
        me_File = new JMenu();
        mi_LoadSettings = new JMenuItem();
        mi_SaveSettings = new JMenuItem();
        mi_Settings = new JMenuItem();
        mi_Exit = new JMenuItem();
        meX2C = new JMenu();
        mntLoadX2CModel = new JMenuItem();
        mntSaveX2CModel = new JMenuItem();
        mntGenerateCode = new JMenuItem();
        mntClearBlockCache = new JMenuItem();
        mntDownloadAllBlocks = new JMenuItem();
        mntUploadAllBlocks = new JMenuItem();
        tb_Connect = new JToggleButton();
        tb_DownloadApp = new JButton();
        tb_DownloadSettings = new JButton();
        tb_GenerateCode = new JButton();
        tb_Scope = new JButton();
        tb_ETE = new JButton();
        pnlModel = new ModelPanel(this);
        pnlIoBlock = new IoBlockPanel();
        pnlSystem = new SystemPanel();
        pnlEmpty = new JPanel();
        pnlX2CElementProps = new JPanel();
        // Eight slots, matching the indices 0 to 7 used by updateGui, updateErrorState and
        // updateCpuLoad.
        statusBar = new JStatusBar(8);
        getContentPane().setLayout(new MigLayout("wrap 1, fill"));
        // Closing is handled by the window listener below, so every close goes through closeGui
        // with its scope shutdown, disconnect and auto-save.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        // null selects the plain title without the " - ext" part.
        setTitleExtension(null); // Assign empty title
        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                formWindowClosing(e);
            }
        });
        tp_MainMenu.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e) {
                tp_MainMenuStateChanged(e);
            }
        });
        pn_Log.setBorder(BorderFactory.createTitledBorder("Log"));
        pb_ClearLog.setText("Clear");
        pb_ClearLog.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearLog();
            }
        });
        ta_Log.setColumns(80);
        ta_Log.setEditable(false);
        ta_Log.setRows(20);
        sp_Log.setViewportView(ta_Log);
        pn_Log.setLayout(new MigLayout("fill", "[]", "[][grow]"));
        pn_Log.add(pb_ClearLog, "wrap");
        pn_Log.add(sp_Log, "grow");
        pn_DspState.setBorder(BorderFactory.createTitledBorder("DSP state"));
        // The bootloader and program-loaded buttons only show state: they stay disabled and have
        // no action, while updateDspState enables the four user states.
        bg_DspState.add(rb_Bootloader);
        rb_Bootloader.setText("Bootloader");
        rb_Bootloader.setFocusable(false);
        rb_Bootloader.setEnabled(false);
        bg_DspState.add(rb_ProgramLoaded);
        rb_ProgramLoaded.setText("Program loaded");
        rb_ProgramLoaded.setEnabled(false);
        bg_DspState.add(rb_Idle);
        rb_Idle.setText("Idle");
        rb_Idle.setEnabled(false);
        // Clicking sends the state to the target at once; if sending fails, only a log line
        // appears, and the selection is not changed back until the status is refreshed.
        rb_Idle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDspState(DspState.IDLE);
            }
        });
        bg_DspState.add(rb_Init);
        rb_Init.setText("Init");
        rb_Init.setEnabled(false);
        rb_Init.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDspState(DspState.INIT);
            }
        });
        bg_DspState.add(rb_RunPowerOn);
        rb_RunPowerOn.setText("Run - Power on");
        rb_RunPowerOn.setEnabled(false);
        rb_RunPowerOn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDspState(DspState.RUN_POWERON);
            }
        });
        bg_DspState.add(rb_RunPowerOff);
        rb_RunPowerOff.setText("Run - Power off");
        rb_RunPowerOff.setEnabled(false);
        rb_RunPowerOff.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setDspState(DspState.RUN_POWEROFF);
            }
        });
        bttUpdateDspState.setText("Update");
        bttUpdateDspState.setToolTipText("Updates DSP state");
        bttUpdateDspState.setEnabled(false);
        // updateStatusBar queries state, errors and CPU load from the target; any exception is
        // shown in the log instead of being raised.
        bttUpdateDspState.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    updateStatusBar();
                    addLogLine("Updating target state OK");
                } catch (Exception e) {
                    addLogLine("Error updating target state: " + e.getMessage());
                }
            }
        });
        pn_DspState.setLayout(new MigLayout("wrap 1"));
        pn_DspState.add(rb_Bootloader);
        pn_DspState.add(rb_ProgramLoaded);
        pn_DspState.add(rb_Idle);
        pn_DspState.add(rb_Init);
        pn_DspState.add(rb_RunPowerOff);
        pn_DspState.add(rb_RunPowerOn);
        pn_DspState.add(bttUpdateDspState);
        pn_Status.setLayout(new MigLayout("fill, wrap 2", "[][grow,fill]", "[grow,fill]"));
        HelpTopic.set(pn_Status, HelpTopic.COMMUNICATOR_STATUS);
        pn_Status.add(pn_DspState);
        pn_Status.add(pn_Log);
        pn_Interface.setBorder(BorderFactory.createTitledBorder("Interface"));
        pnlProtocol.setBorder(BorderFactory.createTitledBorder("Protocol"));
        pn_Setup.setLayout(new MigLayout("wrap 2"));
        HelpTopic.set(pn_Setup, HelpTopic.COMMUNICATOR_SETUP);
        pn_Setup.add(pn_Interface, "sgy InterfacePanels");
        pn_Setup.add(pnlProtocol, "sgy InterfacePanels");
        pnlX2CModelView.setBorder(BorderFactory.createTitledBorder("Model structure"));
        // Empty tree until refreshBlockTree installs a SystemTreeModel for a model.
        trModel.setModel(null);
        trModel.setCellRenderer(new SystemTreeRenderer());
        // Every tree selection rebuilds the right-hand property panel for the chosen node type.
        trModel.addTreeSelectionListener(new TreeSelectionListener() {
            @Override
            public void valueChanged(TreeSelectionEvent e) {
                refreshParameterPanel();
            }
        });
        scrX2CModelView.setViewportView(trModel);
        pnlX2CModelView.setLayout(new MigLayout("fill"));
        pnlX2CModelView.add(scrX2CModelView, "grow");
        // Erzwingt immer minimalen Platz (fuer mindestens die Tree-Breite), egal ob angezeigt oder nicht
        pnlX2CModelView.setPreferredSize(new Dimension(200, 50));
        pnlAdvancedSettings.setLayout(new MigLayout("fill"));
        pb_AdvancedSettings.setBorderPainted(false);
        // advancedModelView starts false, so the label first offers to show the settings.
        if (advancedModelView) {
            pb_AdvancedSettings.setText("Hide advanced settings");
        } else {
            pb_AdvancedSettings.setText("Show advanced settings");
        }
        pb_AdvancedSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (advancedModelView) {
                    advancedModelView = false;
                    pb_AdvancedSettings.setText("Show advanced settings");
                } else {
                    advancedModelView = true;
                    pb_AdvancedSettings.setText("Hide advanced settings");
                }
                // The new flag is pushed to the model, block and IO-block panels at once, so all
                // three agree.
                pnlModel.updateAdvanced(advancedModelView);
                pn_BlockProps.pnlAdvanced.setVisible(advancedModelView);
                pnlIoBlock.pnlAdvanced.setVisible(advancedModelView);
            }
        });
        pnlAdvancedSettings.add(pb_AdvancedSettings);
        pnlX2C.setLayout(new MigLayout("wrap 2, fill"));
        pnlX2C.add(pnlX2CModelView, "grow");
        pnlX2C.add(pnlX2CElementProps, "grow");
        pnlX2C.add(pnlAdvancedSettings, "grow, dock south");
        jMenuBar1.setVerifyInputWhenFocusTarget(false);
        me_File.setText("File");
        me_File.add(new JSeparator());
        mi_LoadSettings.setText("Load Settings");
        mi_LoadSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mi_LoadSettingsActionPerformed(e);
            }
        });
        me_File.add(mi_LoadSettings);
        mi_SaveSettings.setText("Save Settings");
        mi_SaveSettings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mi_SaveSettingsActionPerformed(e);
            }
        });
        me_File.add(mi_SaveSettings);
        me_File.add(new JSeparator());
        // Both dashboard items are permanently disabled in this window and have no action
        // listener.
        final JMenuItem mntLoadDashboardConfig = new JMenuItem("Load Dashboard Config");
        final JMenuItem mntClearDashboardConfig = new JMenuItem("Clear Dashboard Config");

        me_File.add(mntClearDashboardConfig);
        me_File.add(mntLoadDashboardConfig);
        mntLoadDashboardConfig.setEnabled(false);
        mntLoadDashboardConfig.setToolTipText("Feature not available in this edition");
        mntClearDashboardConfig.setEnabled(false);
        mntClearDashboardConfig.setToolTipText("Feature not available in this edition");
        me_File.add(new JSeparator());
        mi_Settings.setText("Settings");
        mi_Settings.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // After the settings dialog the scope flag is copied into the model and the enable
                // states are re-checked, since useScope decides whether the scope button can be
                // on.
                new JSettings(Communicator.this, settings);
                updateModelSettings();
                checkX2C();
            }
        });
        me_File.add(mi_Settings);
        me_File.add(new JSeparator());
        mi_Exit.setText("Exit");
        mi_Exit.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                mi_ExitActionPerformed(e);
            }
        });
        me_File.add(mi_Exit);
        jMenuBar1.add(me_File);
        meX2C.setText("Model");
        final JMenuItem mntClearModel = new JMenuItem("Clear Model");
        mntClearModel.setToolTipText("Clear Model in Communicator");
        mntClearModel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearModel();
            }
        });
        meX2C.add(mntClearModel);
        mntLoadX2CModel.setText("Load Model from File");
        mntLoadX2CModel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mi_LoadX2CModelActionPerformed(evt);
            }
        });
        meX2C.add(mntLoadX2CModel);
        mntSaveX2CModel.setText("Save Model to File");
        mntSaveX2CModel.setEnabled(false); // nach dem Laden eines Models einschalten
        mntSaveX2CModel.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                mi_SaveX2CModelActionPerformed(evt);
            }
        });
        meX2C.add(mntSaveX2CModel);
        meX2C.add(new JSeparator());
        mntGenerateCode.setText("Generate Code");
        mntGenerateCode.setEnabled(false);
        mntGenerateCode.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                generateCode();
            }
        });
        meX2C.add(mntGenerateCode);
        meX2C.add(new JSeparator());
        mntClearBlockCache.setText("Clear Block Cache");
        mntClearBlockCache.setEnabled(false);
        mntClearBlockCache.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clearBlockCache();
            }
        });
        meX2C.add(mntClearBlockCache);
        meX2C.add(new JSeparator());
        mntDownloadAllBlocks.setText("Download all Block Parameters (Model \u21d2 Target)");
        mntDownloadAllBlocks.setToolTipText("Download the Parameters of all Blocks in the Model to the target");
        mntDownloadAllBlocks.setEnabled(false);
        mntDownloadAllBlocks.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                downloadAllBlockParameters();
            }
        });
        meX2C.add(mntDownloadAllBlocks);
        mntUploadAllBlocks.setText("Upload all Block Parameters (Target \u21d2 Model)");
        mntUploadAllBlocks.setToolTipText("Feature not available in this edition");
        mntUploadAllBlocks.setEnabled(false);
        mntUploadAllBlocks.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                uploadBlockParameters();
            }
        });
        // Every model change, including clearing, re-runs the enable logic for the Model tab and
        // the model menus.
        addModelListener(new ModelListener() {
            @Override
            public void modelChanged(Model model) {
                checkX2C();
            }
        });
        meX2C.add(mntUploadAllBlocks);
        meX2C.add(new JSeparator());
        // These menu items belong to modelParamMgmt, which the constructor created before this
        // method runs.
        meX2C.add(modelParamMgmt.mniLoadInitParam);
        meX2C.add(modelParamMgmt.mniLoadParam);
        meX2C.add(modelParamMgmt.mniSaveParam);
        meX2C.add(modelParamMgmt.mniAbort);
        jMenuBar1.add(meX2C);
        jMenuBar1.add(createWindowMenu());
        JMenu meHelp = HelpMenu.create(this, helpMode);
        meHelp.addSeparator();
        JMenuItem miAbout = new JMenuItem("About X2C");
        miAbout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                AboutPanel.showDialog(Communicator.this);
            }
        });
        meHelp.add(miAbout);
        jMenuBar1.add(meHelp);
        setJMenuBar(jMenuBar1);
        // Called after the menus exist; it replaces the toolbar buttons created above and docks
        // toolbar and status bar around the tabs.
        initToolbar();
        this.getContentPane().add(tp_MainMenu, "grow");
        pnlX2CElementProps.setLayout(new MigLayout("wrap 1, fill, hidemode 3"));
        // Erzwingt immer minimalen Platz (fuer mindestens die Tree-Breite), egal ob angezeigt oder nicht
        pnlX2CElementProps.setPreferredSize(new Dimension(400, 50));
        // With "hidemode 3" hidden panels take no space, so only the one panel made visible by
        // refreshParameterPanel fills the area.
        pnlX2CElementProps.add(pnlModel, "grow");
        pnlX2CElementProps.add(pnlEmpty, "grow");
        pnlX2CElementProps.add(pnlIoBlock, "grow");
        pnlX2CElementProps.add(pnlSystem, "grow");
        pn_BlockProps.setVisible(false);
        pnlX2CElementProps.add(pn_BlockProps, "grow");
        tp_MainMenu.addTab("Status", pn_Status);
        tp_MainMenu.addTab("Setup", pn_Setup);
        HelpTopic.set(pnlX2C, HelpTopic.COMMUNICATOR_MODEL);
        tp_MainMenu.addTab("Model", pnlX2C);
        // The Model tab stays disabled until checkX2C sees a model.
        tp_MainMenu.setEnabledAt(TAB_INDEX_MODEL, false);
        pnlElements = new DashboardPanel(this);
        pnlElements.setBorder(BorderFactory.createTitledBorder("Data"));
        DashboardControlPanel pnlDashboardControl = new DashboardControlPanel(this);
        pnlDashboardControl.setBorder(BorderFactory.createTitledBorder("Control"));
        pnlDashboard = new JPanel(new MigLayout("fill", "[grow]", "[][grow]"));
        pnlDashboard.add(pnlDashboardControl, "growx, wrap");
        pnlDashboard.add(pnlElements, "grow");
        HelpTopic.set(pnlDashboard, HelpTopic.COMMUNICATOR_DASHBOARD);
        tp_MainMenu.addTab("Dashboard", pnlDashboard);
        // The Dashboard tab is disabled here and kept disabled by every checkX2C call.
        tp_MainMenu.setEnabledAt(TAB_INDEX_DASHBOARD, false);
        final String tooltipDashboard = "Feature not available in this edition";
        tp_MainMenu.setToolTipTextAt(TAB_INDEX_DASHBOARD, tooltipDashboard);
        final String tooltipModel = "Model details";
        tp_MainMenu.setToolTipTextAt(TAB_INDEX_MODEL, tooltipModel);
        // pack() also makes the frame displayable, which MapFileChecker's loop needs before init
        // starts it.
        pack();
    }

    private void mi_ExitActionPerformed(java.awt.event.ActionEvent evt) {
        closeGui();
    }

    /**
     * Opening the Model tab with nothing selected selects row 0; through the tree selection
     * listener this fills the property panel instead of leaving it blank.
     */
    private void tp_MainMenuStateChanged(ChangeEvent e) {
        if ((tp_MainMenu.getSelectedIndex() == TAB_INDEX_MODEL)) {
            // Check if first ModelTree elements is already selected!
            // if not -> select it
            if (trModel.getSelectionPath() == null) {
                trModel.setSelectionRow(0); // first element!
            }
        }
    }

    private void formWindowClosing(java.awt.event.WindowEvent evt) {
        closeGui();
    }

    /**
     * Clearing runs off the event thread; done() writes the completion line on the event thread.
     */
    private void clearBlockCache() {
        addLogLine("Clearing Block cache ...");

        SwingWorker<Void, Void> worker = new SwingWorker<Void, Void>() {
            @Override
            protected Void doInBackground() throws Exception {
                BlockUtils.clearBlockCache();
                return null;
            }

            @Override
            protected void done() {
                addLogLine("Block cache cleared");
            }
        };
        worker.execute();
    }

    /**
     * Generates C code for the current model in a background worker. It runs the optional
     * pre-script, refreshes parameter IDs, writes code, saves the model XML, optionally builds
     * HotInt code, and runs the optional post-script. A failed pre- or post-script is logged but
     * does not stop the other steps. Only a parameter ID conflict returns a message, which done()
     * shows as a dialog.
     */
    private void generateCode() {
        SwingWorker<String, String> worker = new SwingWorker<String, String>() {
            @Override
            protected String doInBackground() throws Exception {

                // A missing model ends the worker with a log line and a null result, so done()
                // shows no dialog.
                if (model == null) {
                    publish("No model defined");
                    return null;
                }

                // perform pre-code-generation step
                if (settings.preStep != null) {
                    publish("Executing pre-generation script...");
                    ProcessExecutor p = new ProcessExecutor("PreStep", settings.preStep);
                    // Blocks this worker thread for up to SCRIPT_TIMEOUT (five minutes) while the
                    // script runs.
                    boolean success = p.execute(SCRIPT_TIMEOUT);
                    if (success) {
                        publish("Pre-generation script OK");
                    } else {
                        publish("Pre-generation script failed with error(s):");
                        publish(p.getErrorOutput());
                    }
                }

                publish("Generating code ...");

                updateModelSettings(); // sicher ist sicher

                try {
                    // IDs must be valid before writeCCode; on a conflict each conflict line from
                    // ModelUtils is appended after a line separator, and that joined text becomes
                    // the dialog message.
                    model.updateParameterIdentifiers();
                } catch (Exception e) {
                    StringBuilder errmsg = new StringBuilder("Error creating code: " + e.getMessage());
                    for (String line : getStaticParameterIdConflictMessage(model)) {
                        errmsg.append(System.getProperty("line.separator")); // new line
                        errmsg.append(line);
                    }
                    return errmsg.toString();
                }

                // Read once, so the compile step below matches the options that were passed to the
                // writer.
                boolean doHotInt = settings.createHotIntCode;
                ModelWriterOptions opts = new ModelWriterOptions();
                opts.enableRTOS(settings.createRtosCode);
                opts.enableHotint(doHotInt);
                opts.enableSignalFiles(settings.createSignalsCode);
                opts.enableOptimization(settings.enableOptimizer);
                opts.setWorkDirectory(modelPath);
                // An exception here is not caught in this method and reaches done() as an
                // ExecutionException, which logs only its cause.
                model.writeCCode(opts);

                publish("Create code successful.");

                try {
                    // A failed save is logged but does not count as a failure; the code already
                    // written stays.
                    model.save(modelPath);
                    publish("Model XML file write: OK");
                } catch (Exception e) {
                    publish("Model XML file write: FAILED (is file writable?)");
                }

                if (doHotInt) {
                    publish("Compiling HotInt code ...");
                    MSVCPP compiler = new MSVCPP();
                    // Builds in the parent of the process's working directory, not in modelPath.
                    compiler.build(new File("." + File.separator + ".."));
                    publish("HotInt compilation OK");
                }

                // perform post-code-generation step
                if (settings.postStep != null) {
                    publish("Executing post-generation script...");
                    ProcessExecutor p = new ProcessExecutor("PostStep", settings.postStep);
                    boolean success = p.execute(SCRIPT_TIMEOUT);
                    if (success) {
                        publish("Post-generation script OK");
                    } else {
                        publish("Post-generation script failed with error(s):");
                        publish(p.getErrorOutput());
                    }
                }
                return null;
            }

            @Override
            protected void process(List<String> chunks) {
                // Runs on the event thread, so the log area is updated only from there for
                // published lines.
                for (String chunk : chunks) {
                    addLogLine(chunk);
                }
            }

            @Override
            protected void done() {
                try {
                    // A non-null result exists only for the parameter ID conflict path; every
                    // other outcome returns null or throws.
                    String errmsg = get();
                    if (errmsg != null) {
                        addLogLine(errmsg);
                        JOptionPane.showMessageDialog(Communicator.this, errmsg, "Error", JOptionPane.ERROR_MESSAGE);
                    }
                } catch (final ExecutionException e) {
                    addLogLine("Error creating code: " + e.getCause().getMessage());
                } catch (final InterruptedException ie) {
                    addLogLine("Error creating code: " + ie.getMessage());
                    logger.error("Code generation interrupted", ie);
                }
            }
        };
        worker.execute();
    }

    /**
     * Asks the user to confirm, with "No" preselected, and then sends every control block's
     * parameters to the target in a background worker. One block failing is logged and the loop
     * goes on with the next.
     */
    private void downloadAllBlockParameters() {
        // Dangerous operation, let the user confirm
        Object[] options = { "Yes", "No" };
        JOptionPane configDlg = new JOptionPane(
                "Downloading all block parameters may take several time.\nThis may lead to an inconsistent model state during download.\nIt is recommended to disable model updates (i.e. set target to IDLE state).\nDo you really want to continue?",
                JOptionPane.WARNING_MESSAGE);
        configDlg.setOptions(options);
        configDlg.setInitialValue(options[1]);
        configDlg.createDialog(Communicator.this, "Block Download").setVisible(true);

        // getValue returns the chosen option object, compared by identity; closing the dialog
        // returns something else, so it counts as a refusal.
        if (configDlg.getValue() == options[0]) {

            SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
                @Override
                protected Void doInBackground() {

                    if (model == null) {
                        publish("Error: No model found");
                        return null;
                    }

                    publish("Downloading all block data ...");

                    for (ControlBlock block : model.getControlBlocks()) {
                        try {
                            // Parameters of non-CoT blocks are converted into their target form
                            // before the download; CoT blocks are sent as they are.
                            if (!block.isCoT()) {
                                block.convertParameters();
                            }
                            block.downloadBlockData(protocol);
                        } catch (Exception e) {
                            publish("* Download problem | Block " + block.getUniqueId(true) + " | " + e.getMessage());
                        }
                    }

                    publish("Download complete");

                    return null;
                }

                @Override
                protected void process(List<String> chunks) {
                    for (String chunk : chunks) {
                        addLogLine(chunk);
                    }
                }
            };
            worker.execute();
        }
    }

    /**
     * Mirror of the download: each block is read from the target first, then non-CoT blocks turn
     * the raw values back into model values. Once done, the model data listeners are told so that
     * views can redraw.
     */
    private void uploadBlockParameters() {
        // Dangerous operation, let the user confirm
        Object[] options = { "Yes", "No" };
        JOptionPane configDlg = new JOptionPane(
                "Uploading all block parameters may take several time.\nThis may lead to an inconsistent model state during upload.\nIt is recommended to disable model updates (i.e. set target to IDLE state).\nDo you really want to continue?",
                JOptionPane.WARNING_MESSAGE);
        configDlg.setOptions(options);
        configDlg.setInitialValue(options[1]);
        configDlg.createDialog(Communicator.this, "Block Upload").setVisible(true);

        if (configDlg.getValue() == options[0]) {

            SwingWorker<Void, String> worker = new SwingWorker<Void, String>() {
                @Override
                protected Void doInBackground() {

                    if (model == null) {
                        publish("Error: No model found");
                        return null;
                    }

                    publish("Uploading all block data ...");

                    for (ControlBlock block : model.getControlBlocks()) {
                        try {
                            block.uploadBlockData(protocol);
                            if (!block.isCoT()) {
                                block.revertParameters();
                            }
                        } catch (Exception e) {
                            publish("* Upload problem | Block " + block.getUniqueId(true) + " | " + e.getMessage());
                        }
                    }

                    publish("Upload complete");

                    return null;
                }

                @Override
                protected void process(List<String> chunks) {
                    for (String chunk : chunks) {
                        addLogLine(chunk);
                    }
                }

                @Override
                protected void done() {
                    // Called after every upload run, including one that stopped early for lack of
                    // a model.
                    for (ModelDataListener listener : modelDataListeners) {
                        listener.modelDataChanged();
                    }
                }
            };
            worker.execute();
        }
    }

    /**
     * Opens the same dialog as the settings button, then re-runs the enable logic for any new file
     * choice.
     */
    void selectApplicationFile() {
        new DownloadSettings(this);
        checkX2C();
    }

    /**
     * Flashes appBinary using a parser chosen by file extension and the flash data width the
     * target reports. Any other extension throws an IOException, which downloadApplication logs.
     */
    private void doApplicationDownload() throws IOException, Exception {

        ProcessorInfo info = protocol.getProcessorInfoData();

        // The width is reported in bits; for example 24 bits gives 3 bytes per flash word for the
        // .hex parser.
        int flashDataWidthBytes = info.getFlashDataWidth() / 8;

        HexFile hexFile;
        if (appBinary.getName().endsWith(".mot")) { // Warning! Filename ending != Content!
            hexFile = new MotorolaHexFile();
        } else if (appBinary.getName().endsWith(".hex")) {
            // For this vendor string the .hex parser is given the extra true flag; every other
            // vendor gets the width alone.
            if (info.getVendor().equals("Microchip")) {
                hexFile = new IntelHexFile(flashDataWidthBytes, true);
            } else {
                hexFile = new IntelHexFile(flashDataWidthBytes);
            }
        } else {
            throw new IOException("File format not supported");
        }
        hexFile.load(appBinary);

        protocol.flashApplication(hexFile);
    }

    /**
     * Reflects the target's current state in the radio group, and lets the user pick a new one
     * only when the target is in one of the four runtime states.
     */
    private void updateDspState() throws Exception {
        if (!isConnected) {
            // not connected? --> unselect everything
            bg_DspState.clearSelection();
            return;
        }
        DspState dspState = protocol.getDspState();

        // In BOOTLOADER or PROGRAM_LOADED all four selectable states are disabled, so the user
        // cannot request a runtime state there.
        final boolean enableStates = (dspState == DspState.IDLE || dspState == DspState.INIT
                || dspState == DspState.RUN_POWEROFF || dspState == DspState.RUN_POWERON);
        rb_Idle.setEnabled(enableStates);
        rb_Init.setEnabled(enableStates);
        rb_RunPowerOff.setEnabled(enableStates);
        rb_RunPowerOn.setEnabled(enableStates);

        switch (dspState) {
        case BOOTLOADER:
            rb_Bootloader.setSelected(true);
            break;
        case PROGRAM_LOADED:
            rb_ProgramLoaded.setSelected(true);
            break;
        case IDLE:
            rb_Idle.setSelected(true);
            break;
        case INIT:
            rb_Init.setSelected(true);
            break;
        case RUN_POWEROFF:
            rb_RunPowerOff.setSelected(true);
            break;
        case RUN_POWERON:
            rb_RunPowerOn.setSelected(true);
            break;
        // Unknown states clear the group, so no stale selection remains.
        default:
            bg_DspState.clearSelection();
            break;
        }
    }

    /**
     * Reads the device event word and fills slot 2 with its hex value, slot 3 with a description
     * built nibble by nibble, and slot 5 with the event ID. For 0x0101: the low nibble gives
     * "current" followed by "/" because higher bits remain, the second nibble is zero, and the
     * third gives "temperature " because nothing is left, so slot 3 reads "- current/temperature
     * error".
     */
    private void updateErrorState() throws Exception {

        if (!isConnected) {
            // not connected? --> nothing to update
            return;
        }

        DeviceInfo devInfo = protocol.getDeviceInfo();
        int eventType = devInfo.getEventType(); // 0 if no error occurred!
        // Integer.toHexString adds no padding, so 0x0101 shows as "0x101".
        statusBar.setText(2, "0x" + Integer.toHexString(eventType));

        StringBuilder msg = new StringBuilder("- ");
        // A zero word produces "- no error".
        if (eventType == 0) {
            msg.append("no ");
        } else {
            int tmpEvent = eventType;
            if ((tmpEvent % 16) != 0) { // lowest nibble
                msg.append("current");
                if ((tmpEvent / 16) != 0) { // more errors?
                    msg.append("/");
                } else {
                    msg.append(" ");
                }
            }

            tmpEvent /= 16;
            if ((tmpEvent % 16) != 0) { // second nibble
                msg.append("voltage");
                if ((tmpEvent / 16) != 0) { // more errors?
                    msg.append("/");
                } else {
                    msg.append(" ");
                }
            }

            tmpEvent /= 16;
            if ((tmpEvent % 16) != 0) { // third nibble
                msg.append("temperature");
                if ((tmpEvent / 16) != 0) { // more errors?
                    msg.append("/");
                } else {
                    msg.append(" ");
                }
            }

            tmpEvent /= 16;
            // Bits above the fourth nibble are not named in the text; they show only in the hex
            // slot.
            if ((tmpEvent % 16) != 0) { // fourth nibble
                msg.append("application ");
            }
        }

        msg.append("error");
        statusBar.setText(3, msg.toString());

        long eventId = devInfo.getEventId();
        statusBar.setText(5, "0x" + Long.toHexString(eventId));
    }

    /**
     * Reads two 16-bit RAM words at the map file addresses of CPU_Load and CPU_Scale and shows
     * their ratio in percent, for example 250 / 1000 * 100 = "25.0 %". Any exception on the way,
     * including having no map file set or a missing symbol, shows "N/A" instead.
     */
    private void updateCpuLoad() throws Exception {

        double load = 0;
        double scale = 0;
        double ratio = 0;

        if (!isConnected) {
            // not connected? --> nothing to update
            return;
        }

        String msg;

        try {
            ProcessorInfo chipInfo = protocol.getProcessorInfoData();
            MapFileData MapFileContent = chipInfo.getMapFileContent(getApplicationMapFile().getAbsolutePath());

            BigInteger addressLoad = MapFileContent.getSymbolAddress("CPU_Load");
            BigInteger addressScale = MapFileContent.getSymbolAddress("CPU_Scale");
            load = protocol.getRAMBlock16Bit(addressLoad.longValue());
            scale = protocol.getRAMBlock16Bit(addressScale.longValue());

            // Both values are doubles, so the division is not truncated; a scale of 0 gives
            // Infinity or NaN rather than an exception.
            ratio = load / scale * 100;
            msg = String.format("%.1f %%", ratio);
        } catch (Exception e) {
            msg = "N/A";
        }

        statusBar.setText(7, msg);
    }

    /**
     * Exceptions from the state and error queries propagate to the caller; the CPU-load step
     * handles its own.
     */
    private void updateStatusBar() throws Exception {
        updateDspState();
        updateErrorState();
        updateCpuLoad();
    }

    /**
     * Disables the GUI and flashes the application in a worker. A target in RUN_POWERON is first
     * switched to IDLE after the user agrees. After flashing, it waits for the target to answer
     * again. A true result means updateGui runs afterwards; an exception during flashing returns
     * false, and then only the controls are re-enabled.
     */
    private void downloadApplication() {
        disableGui(true);

        // Up to five reboot checks one second apart, so about five seconds pass before the reboot
        // is reported as failed.
        final int MAX_RESET_CHECKS = 5;
        final int RESET_CHECK_WAIT_TIME = 1000; // ms
        new SwingWorker<Boolean, String>() {
            @Override
            public Boolean doInBackground() {
                try {
                    publish("Start Application Download ...");

                    // Application download not possible in RUN_POWERON state
                    // -> request confirmation to switch to IDLE and continue
                    if (protocol.getDspState() == DspState.RUN_POWERON) {
                        int answer = JOptionPane.showConfirmDialog(Communicator.this,
                                "Target is in RUN-POWER ON state.\nApplication Download is not allowed in this state.\nDo you want to set state to IDLE ?",
                                "Target State", JOptionPane.YES_NO_OPTION);
                        // A user abort returns true, so done() still refreshes the GUI from the
                        // unchanged target state.
                        if (answer == JOptionPane.NO_OPTION) {
                            publish("Application Download aborted by user");
                            return true;
                        }
                        publish("Setting target to IDLE state ...");
                        protocol.putDspState(DspState.IDLE);
                        // The state is read back to confirm the switch; flashing goes ahead only
                        // when the target reports IDLE.
                        if (protocol.getDspState() != DspState.IDLE) {
                            publish("Error setting target to IDLE state, Application Download aborted");
                            return true;
                        }
                        publish("Setting target to IDLE state OK");
                    }

                    doApplicationDownload();
                    publish("Application Download OK");
                } catch (Exception e) {
                    publish("Application Download error: " + e.getMessage());
                    return false;
                }

                // Wait for target to reboot, and then check target state
                Exception rebootCheckExc = null;
                // The first status update that succeeds ends the loop and clears the last error;
                // only if every try fails is the last exception reported.
                for (int i = 0; i < MAX_RESET_CHECKS; i++) {
                    publish(String.format("Waiting for target to reboot (%d/%d) ...", i + 1, MAX_RESET_CHECKS));
                    try {
                        Thread.sleep(RESET_CHECK_WAIT_TIME);
                        // Check communication; retry until the target answers
                        updateStatusBar();
                        rebootCheckExc = null;
                        break;
                    } catch (Exception e) {
                        rebootCheckExc = e;
                    }
                }
                if (rebootCheckExc != null) {
                    publish(String.format("Reboot check failed. Last error: %s", rebootCheckExc.getMessage()));
                } else {
                    publish("Application Update complete");
                }
                return true;
            }

            @Override
            protected void process(List<String> chunks) {
                for (String chunk : chunks) {
                    addLogLine(chunk);
                }
            }

            @Override
            public void done() {
                // Controls are re-enabled before get(), so even an unexpected exception leaves the
                // window usable.
                disableGui(false);
                try {
                    Boolean updated = get();
                    if (updated)
                        updateGui();
                } catch (Exception e) {
                    logger.catching(Level.ERROR, e);
                }
            }
        }.execute();
    }

    /**
     * Lets the user choose an .xccf file. The chooser starts in the config folder and suggests the
     * default name for the loaded model. If the chosen name does not pass the filter, ".xccf" is
     * appended, so "setup" becomes "setup.xccf".
     */
    private void mi_SaveSettingsActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser(getConfigDirectory());
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Communicator Configuration File (.xccf)", "xccf");
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        chooser.setSelectedFile(CommunicatorConfigFile.getDefaultFile(configDirectory, getLoadedModelName())
                .getAbsoluteFile());

        if (chooser.showSaveDialog(Communicator.this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        if (chooser.accept(chooser.getSelectedFile())) // Endung = .xccf
        {
            saveConfig(chooser.getSelectedFile());
        } else // Neue Endung anhaengen
        {
            saveConfig(new File(chooser.getSelectedFile().getPath() + "." + "xccf"));
        }
    }

    /**
     * Repeats the open dialog until the chosen file exists and passes the active filter, or the
     * user cancels. The file is loaded without auto-connect but with its model.
     */
    private void mi_LoadSettingsActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser(getConfigDirectory());
        FileNameExtensionFilter filter = new FileNameExtensionFilter("Communicator Configuration File (.xccf)", "xccf");
        FileNameExtensionFilter legacyFilter = new FileNameExtensionFilter(
                "Communicator Configuration File of older versions (.ccf)", "ccf");
        chooser.setAcceptAllFileFilterUsed(false);
        chooser.addChoosableFileFilter(filter);
        chooser.addChoosableFileFilter(legacyFilter);
        chooser.setFileFilter(filter);

        do {
            if (chooser.showOpenDialog(Communicator.this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
        } while (!(chooser.getSelectedFile().exists() && chooser.accept(chooser.getSelectedFile())));

        loadConfig(chooser.getSelectedFile(), false, true);
    }

    /**
     * null without a model; CommunicatorConfigFile then picks names and files that are not tied to
     * a model.
     */
    private String getLoadedModelName() {
        return model == null ? null : model.getName();
    }

    private File getConfigDirectory() {
        return configDirectory == null ? new File(".") : configDirectory;
    }

    /**
     * Reads the file into a fresh Model first, so a read error leaves the current model in place.
     * The file is remembered so that saved settings reload it.
     */
    private void mi_LoadX2CModelActionPerformed(java.awt.event.ActionEvent evt) {
        JFileChooser chooser = new JFileChooser(".");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("X2C Model File (.xml)", "xml");
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        do {
            if (chooser.showOpenDialog(Communicator.this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
        } while (!(chooser.getSelectedFile().exists() && chooser.accept(chooser.getSelectedFile())));

        try {
            File modelFile = chooser.getSelectedFile();
            Model tmp = new Model();
            tmp.readFromXml(modelFile.getPath());
            setModel(tmp);
            this.modelFile = modelFile;
            addLogLine("Load Model File successful.");
            checkX2C();
        } catch (Exception ex) {
            addLogLine("Error loading Model File.");
        }
    }

    /**
     * Writes the model to the chosen folder under the chosen name as typed, without adding an
     * extension.
     */
    private void mi_SaveX2CModelActionPerformed(java.awt.event.ActionEvent evt) {

        if (model == null) {
            addLogLine("No model defined");
            return;
        }

        JFileChooser chooser = new JFileChooser(".");
        FileNameExtensionFilter filter = new FileNameExtensionFilter("X2C Model File (.xml)", "xml");
        chooser.setFileFilter(filter);
        chooser.setAcceptAllFileFilterUsed(false);

        if (chooser.showSaveDialog(Communicator.this) != JFileChooser.APPROVE_OPTION) {
            return;
        }

        try {
            model.writeToXml(chooser.getSelectedFile().getParent(), chooser.getSelectedFile().getName());
            addLogLine("Model XML file write: OK");
        } catch (Exception ex) {
            addLogLine("Model XML file write: FAILED (is file writable?)");
        }

    }

    /**
     * For ext "Tuning" the title becomes "Communicator - Tuning - X2C " followed by
     * Version.EDITION and " Edition"; with null the " - Tuning" part is left out.
     */
    public void setTitleExtension(String ext) {
        String baseName;
        final String guiName = "Communicator";

        if (ext == null) {
            baseName = guiName;
        } else {
            baseName = guiName + " - " + ext;
        }
        setTitle(baseName + " - " + "X2C" + " " + Version.EDITION + " Edition");
    }

    /**
     * The window is created on the event thread, so the constructor takes its direct branch and
     * reports startup failures as 0x1002.
     */
    public static void main(String[] args) {

        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                new Communicator();
            }
        });
    }

    /**
     * Closes visible scope windows. Unless started externally, it then closes the connection,
     * auto-saves to the close-time config file if one is configured, and clears the core state.
     * Errors are ignored so the window always closes.
     */
    private void closeGui() {
        for (ScopeGui scopeGui : scopes) {
            if (scopeGui.isVisible()) // Nur wenn das GUI noch sichtbar ist
            {
                scopeGui.close();
            }
        }
        if (!extStart) {
            try {
                if (isConnected) {
                    protocol.fclose();
                }

                // The model name is read while model is still set; it is cleared only after this
                // block.
                File config = CommunicatorConfigFile.getCloseFile(configDirectory, getLoadedModelName());
                if (config != null) { // Auto-save on exit enabled?
                    saveConfig(config);
                }
            } catch (Exception e) {
                // Nothing to do -> close anyway!
            }

            model = null;
            protocol = null;
            appBinary = null;
            isConnected = false;
        }

        setVisible(false);
        dispose();
    }

    /**
     * A failing query is taken to mean the target has no model identifier; the connection listener
     * logs that case instead of comparing IDs.
     */
    private void updateTargetModelIdentifier() {
        try {
            targetModelId = protocol.getModelIdentifier();
        } catch (Exception e) {
            targetModelId = null; // Feature not supported by target
        }
    }

    /**
     * Toggles the connection in a background worker, with the GUI disabled meanwhile. isConnected
     * changes only when the attempt succeeds, and updateGui runs in either case to re-enable
     * controls and resync the toggle button.
     */
    private void handleConnection() {
        disableGui(true);
        SwingWorker<Boolean, String> worker;
        if (!isConnected) {
            statusBar.setText(0, "Connecting ...");
            worker = new SwingWorker<Boolean, String>() {
                @Override
                public Boolean doInBackground() {
                    boolean connectOk;
                    publish("Connecting ...");
                    try {
                        // Connect and the model ID query both run off the event thread; the ID is
                        // stored before done() fires the connection listeners that read it.
                        pnlProtocol.connect();
                        updateTargetModelIdentifier();
                        publish("Connect OK");
                        connectOk = true;
                    } catch (Exception e) {
                        logger.catching(Level.INFO, e);
                        publish("Connect failed: " + e.getMessage());
                        connectOk = false;
                    }
                    return connectOk;
                }

                @Override
                protected void process(List<String> chunks) {
                    for (String chunk : chunks) {
                        addLogLine(chunk);
                    }
                }

                @Override
                public void done() {
                    try {
                        if (get()) {
                            isConnected = true;
                            // Device info is logged before the listeners run, so its lines appear
                            // ahead of any model ID warning.
                            logDeviceInfo();
                            for (ConnectionListener connectionListener : connectionListeners) {
                                connectionListener.connected(protocol);
                            }
                        }
                        updateGui();
                    } catch (Exception e) {
                        logger.catching(Level.INFO, e);
                    }
                }
            };
        } else {
            statusBar.setText(0, "Disconnecting ...");

            // Collect all scopes that are currently sampling, to stop them before disconnecting
            final List<Scope> sampling = samplingScopes();

            worker = new SwingWorker<Boolean, String>() {
                @Override
                public Boolean doInBackground() {
                    boolean disconnectOk;
                    publish("Disconnecting ...");
                    try {
                        // Stop all active scopes from sampling before closing the connection
                        stopForDisconnect(sampling);

                        protocol.fclose();
                        // Cleared so that a later model change does not compare against the target
                        // that has just been disconnected.
                        targetModelId = null; // Not connected anymore, can forget
                        publish("Disconnect OK");
                        disconnectOk = true;
                    } catch (Exception e) {
                        publish("Disconnect failed: " + e.getMessage());
                        disconnectOk = false;
                    }
                    return disconnectOk;
                }

                @Override
                protected void process(List<String> chunks) {
                    for (String chunk : chunks) {
                        addLogLine(chunk);
                    }
                }

                @Override
                public void done() {
                    try {
                        if (get()) {
                            isConnected = false;
                            for (ConnectionListener connectionListener : connectionListeners) {
                                connectionListener.disconnected(protocol);
                            }
                        }
                        updateGui();
                    } catch (Exception e) {
                        logger.catching(Level.INFO, e);
                    }
                }
            };
        }
        worker.execute();
    }

    /**
     * Collects every scope currently sampling across all scope windows; the result may be empty.
     */
    private List<Scope> samplingScopes() {
        List<Scope> sampling = new ArrayList<>();
        for (ScopeGui scopeGui : scopes) {
            for (Scope scope : scopeGui.getScopes()) {
                if (scope.isActive()) {
                    sampling.add(scope);
                }
            }
        }
        return sampling;
    }

    /**
     * First sends a stop to every scope, then waits for all of them to go inactive against one
     * deadline of DISCONNECT_STOP_WAIT. With three slow scopes the total wait is still about one
     * second, not three, checked in 20 ms steps. A failed stop is logged and the others still get
     * theirs; an interrupt restores the flag and stops waiting.
     */
    private static void stopForDisconnect(List<Scope> sampling) {
        // Send all stop commands before waiting for any scope to become inactive
        for (Scope scope : sampling) {
            try {
                scope.stopForDisconnect();
            } catch (Exception e) {
                logger.catching(Level.INFO, e);
            }
        }
        // Then wait (up to a common deadline) for all scopes to become inactive
        long deadline = System.currentTimeMillis() + DISCONNECT_STOP_WAIT;
        scopeWait: for (Scope scope : sampling) {
            while (scope.isActive() && System.currentTimeMillis() < deadline) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break scopeWait;
                }
            }
        }
    }

    /**
     * Pulls the current panel values into the protocol, writes the protocol and this window's
     * settings as two UTF-8 XML documents in memory, and stores them as the entries "Protocol.xml"
     * and "Communicator.xml". Failures are only logged; nothing is thrown.
     */
    private void saveConfig(File file) {
        try {
            pnlProtocol.updateCommunicatorProtocol(); // Update HostProtocol parameters

            // Write Protocol part into byte array
            ByteArrayOutputStream protocolStream = new ByteArrayOutputStream();
            XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(protocolStream, "utf-8");
            xmlWriter.writeStartDocument("utf-8", "1.0");
            protocol.writeXml(xmlWriter);
            xmlWriter.writeEndDocument();
            xmlWriter.flush();
            xmlWriter.close();

            // Write Communicator part into byte array
            ByteArrayOutputStream settingsStream = new ByteArrayOutputStream();
            xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(settingsStream, "utf-8");
            xmlWriter.writeStartDocument("utf-8", "1.0");
            obj2xml(xmlWriter);
            xmlWriter.writeEndDocument();
            xmlWriter.flush();
            xmlWriter.close();

            // The two entries are put over the map from readExisting before the whole map is
            // written back, so other entries in that map are written again unchanged.
            Map<String, byte[]> entries = ConfigArchive.readExisting(file);
            entries.put("Protocol.xml", protocolStream.toByteArray());
            entries.put("Communicator.xml", settingsStream.toByteArray());
            ConfigArchive.write(file, entries);

            addLogLine("Settings saved to " + file.getName());

        } catch (Exception e) {
            addLogLine("Error writing Communicator Settings:");
            addLogLine(e.getMessage());
        }
    }

    /**
     * The root element is named by the class's simple name and carries the window style class as
     * an attribute. Missing files are written as empty elements, which xml2obj skips when it reads
     * them back.
     */
    private void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeStartElement(this.getClass().getSimpleName());
        xmlWriter.writeAttribute("WindowStyle", WindowStyle.chosenClassName());

        xmlWriter.writeStartElement(XMLTAG_BINARYFILE);
        if (appBinary != null) {
            xmlWriter.writeCharacters(appBinary.toString());
        }
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XMLTAG_MAPFILE);
        if (appMap != null) {
            xmlWriter.writeCharacters(appMap.toString());
        }
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XMLTAG_MODELFILE);
        if (modelFile != null) {
            xmlWriter.writeCharacters(modelFile.toString());
        }
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XMLTAG_DASHBOARD_FILE);
        if (dashboardFile != null) {
            // The dashboard path is saved absolute, while the other files are saved through
            // toString and can stay relative to the working directory.
            xmlWriter.writeCharacters(dashboardFile.getAbsolutePath());
        }
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement(XML_DOWNLOADMODELINFO);
        xmlWriter.writeCharacters(Boolean.toString(downloadModelInfo));
        xmlWriter.writeEndElement();

        settings.write(xmlWriter);
    }

    /**
     * Records the file, disables the GUI, and reads both archive entries in a worker. The protocol
     * and the settings are parsed there, and xml2obj may load the model too. done() accepts the
     * protocol only if both its type and its interface class are allowed. It then auto-connects if
     * asked and the settings allow it. Last, it re-enables the GUI and marks initialization
     * complete.
     */
    private void loadConfig(File file, boolean doAutoConnect, boolean loadModel) {
        loadedConfigFile = file;
        disableGui(true);
        addLogLine("Load settings from " + file.getName() + " ...");

        new SwingWorker<Protocol, String>() {
            @Override
            protected Protocol doInBackground() throws Exception {
                Map<String, byte[]> entries = ConfigArchive.read(file);
                byte[] protocolXml = CommunicatorConfigFile.getEntry(entries, "Protocol.xml", file);
                byte[] settingsXml = CommunicatorConfigFile.getEntry(entries, "Communicator.xml", file);

                XMLInputFactory inputFactory = XMLInputFactory.newInstance();
                // DTD handling and external entities are switched off, so the parser does not
                // fetch outside resources named inside the archive.
                inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
                inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
                // Read Protocol part from byte array
                XMLStreamReader xmlProtocolReader = inputFactory.createXMLStreamReader(
                        new ByteArrayInputStream(protocolXml), "utf-8");
                // Moves the reader from the document start to the first event of the content
                // before Protocol.readXml takes over.
                xmlProtocolReader.next();
                Protocol tmpProtocol = Protocol.readXml(xmlProtocolReader);
                xmlProtocolReader.close();

                // Read Communicator part from byte array
                XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(
                        new ByteArrayInputStream(settingsXml), "utf-8");
                xmlReader.next();
                xml2obj(xmlReader, loadModel);
                xmlReader.close();

                return tmpProtocol;
            }

            @Override
            protected void done() {
                String errmsg = null;
                Protocol tmpProtocol = null;
                try {
                    tmpProtocol = get();
                    boolean found = false;
                    // found becomes true if any allowed protocol name equals the loaded type; the
                    // interface check below works the same way with simple class names.
                    for (ProtocolType type : allowedProtocol)
                        if (type.getName().equals(tmpProtocol.getType()))
                            found = true;
                    if (!found) {
                        // A rejected type or interface leaves protocol null, which also blocks the
                        // auto-connect below.
                        protocol = null;
                        errmsg = "Protocol type '" + tmpProtocol.getType() + "' not supported";
                    }
                    found = false;
                    for (HwInterfaceType hwint : allowedInterface)
                        if (hwint.getSimpleClassName()
                                .equals(tmpProtocol.getHwInterface().getClass().getSimpleName()))
                            found = true;
                    if (!found) {
                        protocol = null;
                        errmsg = "Hardware Interface type '" + tmpProtocol.getHwInterface().getClass().getSimpleName()
                                + " not supported";
                    } else if (errmsg == null) {
                        protocol = tmpProtocol;
                    }
                    // The panels show the loaded settings even when they were rejected, so the
                    // user sees what the file contained.
                    if (tmpProtocol != null) {
                        pn_Interface.update(tmpProtocol.getHwInterface());
                        pnlProtocol.update(tmpProtocol);
                    }
                } catch (ExecutionException ee) {
                    Throwable cause = ee.getCause();
                    logger.catching(Level.WARN, cause);
                    errmsg = cause.getMessage();
                } catch (Exception e) {
                    logger.catching(Level.WARN, e);
                    errmsg = e.getMessage();
                }
                if (errmsg != null) {
                    addLogLine("Error loading settings:");
                    addLogLine(errmsg);
                } else {
                    // The optimizer setting is forced off after every successful load, so code
                    // generation never passes it on from a loaded file.
                    if (settings.enableOptimizer) {
                        settings.enableOptimizer = false;
                        addLogLine("*** Code For Speed Optimizer feature not available - Disabled setting");
                        logger.info("CFSO setting enabled but not available - Disabled setting");
                    }
                    addLogLine("Settings loaded");
                }

                if (doAutoConnect) {
                    if (settings.startupConnect && protocol != null) {
                        handleConnection();
                    } else {
                        addLogLine("*** Auto-Connect disabled");
                    }
                }
                disableGui(false);
                updateGui();
                // Has no effect when the state is no longer IN_PROGRESS, so later config loads
                // leave an earlier COMPLETE or FAILED as it is.
                updateInitState(INITSTATE_COMPLETE);
            }
        }.execute();
    }

    /**
     * Walks the settings document event by event and handles the known elements. It restores the
     * binary, map file, download flag and settings, and finds the model and dashboard files. Files
     * that do not exist are skipped; missing model and dashboard files are logged. At the end, the
     * model and its dashboard items are loaded only when loadModel and allowStartupModelLoad allow
     * it.
     */
    private void xml2obj(XMLStreamReader xmlReader, boolean loadModel) throws Exception {
        // Moves past the root element's start so the loop sees only its children.
        xmlReader.next();

        File tmpModelFile = null;
        File tmpDashboardfile = null;

        while (xmlReader.hasNext()) {
            if (xmlReader.getEventType() == XMLStreamReader.START_ELEMENT) {
                String element = xmlReader.getLocalName();
                if (element.equals("OutFile") || element.equals(XMLTAG_BINARYFILE)) { // 'OutFile' noch akzeptieren,
                                                                                      // um alte Config verwenden zu
                                                                                      // koennen!
                    xmlReader.next();
                    if (xmlReader.getEventType() != XMLStreamReader.END_ELEMENT) { // Skip if element is empty
                        File curFile = new File(xmlReader.getText());
                        if (curFile.exists()) {
                            appBinary = curFile;
                        }
                        xmlReader.next(); // Skip </BinaryFile> end element
                    }
                } else if (xmlReader.getLocalName().equals(XMLTAG_MAPFILE)) {
                    xmlReader.next();
                    if (xmlReader.getEventType() != XMLStreamReader.END_ELEMENT) { // Skip if element is empty
                        File curFile = new File(xmlReader.getText());
                        if (curFile.exists()) {
                            appMap = curFile;
                        }
                        xmlReader.next(); // Skip </MapFile> end element
                    }
                } else if (xmlReader.getLocalName().equals(XMLTAG_MODELFILE)) {
                    xmlReader.next();
                    if (xmlReader.getEventType() != XMLStreamReader.END_ELEMENT) { // Skip if element is empty
                        File curFile = new File(xmlReader.getText());
                        if (curFile.exists()) {
                            // Only the first existing ModelFile is kept; a model named inside the
                            // dashboard file still replaces it below.
                            if (tmpModelFile == null) {
                                tmpModelFile = curFile;
                            }
                        } else {
                            addLogLine("Model file '" + curFile.getAbsolutePath()
                                    + "' not found, skipped loading Model");
                        }
                        xmlReader.next(); // Skip </ModelFile> end element
                    }
                } else if (xmlReader.getLocalName().equals(XMLTAG_DASHBOARD_FILE)
                        || xmlReader.getLocalName().equals(XMLTAG_USERPARAMFILE)) {
                    xmlReader.next(); // skip start element
                    if (xmlReader.getEventType() != XMLStreamReader.END_ELEMENT) { // Skip if element is empty
                        File curFile = new File(xmlReader.getText());
                        if (curFile.exists()) {
                            tmpDashboardfile = curFile;

                            ConfigReader cfgReader = new ConfigReader(tmpDashboardfile);
                            File dashboardModelFile = cfgReader.getModelFile(); // Get Model from Config
                            // A dashboard that names its own model overrides a ModelFile element
                            // whatever their order, because tmpModelFile is reassigned here.
                            if (dashboardModelFile != null) { // Model found in Dashboard?
                                if (tmpModelFile != null) {
                                    addLogLine("Overriding current Model with Dashboard Model");
                                }
                                tmpModelFile = dashboardModelFile;
                            }

                        } else {
                            addLogLine("Dashboard file '" + curFile.getAbsolutePath()
                                    + "' not found, skipped loading Dashboard data");
                        }
                        xmlReader.next(); // skip end element
                    }
                } else if (xmlReader.getLocalName().equals(XML_DOWNLOADMODELINFO)) {
                    xmlReader.next(); // Skip start element
                    downloadModelInfo = Boolean.valueOf(xmlReader.getText());
                    xmlReader.next(); // Skip end element
                } else if (element.equals("Settings")) {
                    settings.read(xmlReader);
                }
            }
            // Advances one event per pass; the branches above have already stepped over their text
            // and end tags.
            xmlReader.next();
        }

        if (tmpModelFile != null) {
            if (!loadModel) {
                logger.info("Settings belong to another model, skipped loading Model '{}'", tmpModelFile);
                addLogLine("Settings of another model, skipped loading its Model");
            } else if (allowStartupModelLoad) {
                Model model = new Model();
                // The model is read into a local variable first, so a read exception leaves the
                // current model untouched and reaches loadConfig's done step as the error.
                model.readFromXml(tmpModelFile.getAbsolutePath());
                setModel(model);
                this.modelFile = tmpModelFile;

                if (tmpDashboardfile != null) {
                    ConfigReader cfgReader = new ConfigReader(tmpDashboardfile);
                    // Dashboard items are resolved against this.model, which setModel has just
                    // set; the dashboard file is kept only on this path.
                    cfgReader.readItems(this.model);
                    List<Element> userElements = cfgReader.getElements();
                    pnlElements.clearElements();
                    for (Element userElement : userElements) {
                        pnlElements.addElement(userElement);
                    }
                    dashboardFile = tmpDashboardfile;
                }
            } else {
                logger.info("Startup Model loading disabled");
            }
        }
    }

    protected void updateCommunicationSettingsPage() {
        pn_Interface.update();
        pnlProtocol.update();
    }

    /**
     * Re-derives every enable state, label and status slot from isConnected, appBinary and the
     * model. It ends by querying the target status and logging any error from that.
     */
    private void updateGui() {
        checkX2C();
        pb_ClearLog.setEnabled(true);
        tb_Connect.setEnabled(true);
        me_File.setEnabled(true);
        meX2C.setEnabled(true);
        tp_MainMenu.setEnabled(true);

        if (isConnected) {
            tb_Connect.setSelected(true);
            tb_Connect.setIcon(getToolbarIcon("Com_Connected"));
            tb_Connect.setToolTipText("Disconnect from target");
            statusBar.setText(0, "Connected");
            statusBar.setText(1, "| Error type: ");
            statusBar.setText(2, "");
            statusBar.setText(3, "");
            statusBar.setText(4, "| Error ID: ");
            statusBar.setText(5, "");
            statusBar.setText(6, "| CPU load: ");
            statusBar.setText(7, "");

            if (appBinary == null) {
                tb_DownloadApp.setEnabled(false);
            } else {
                tb_DownloadApp.setEnabled(true);
            }
            // Loading settings is blocked while connected, because a load replaces the protocol in
            // use.
            updateLoadSettingsElements(false);
            tb_DownloadSettings.setEnabled(true);
            bttUpdateDspState.setEnabled(true);

        } else {
            tb_Connect.setSelected(false);
            tb_Connect.setIcon(getToolbarIcon("Com_Disconnected"));
            tb_Connect.setToolTipText("Connect to target");
            statusBar.setText(0, "Not connected");
            statusBar.setText(1, "");
            statusBar.setText(2, "");
            statusBar.setText(3, "");
            statusBar.setText(4, "");
            statusBar.setText(5, "");
            statusBar.setText(6, "");
            statusBar.setText(7, "");

            tb_DownloadApp.setEnabled(false);
            updateLoadSettingsElements(true);
            tb_DownloadSettings.setEnabled(false);
            bttUpdateDspState.setEnabled(false);
        }
        checkX2C();
        // The visibility permissions from the options are applied on every refresh, so hidden
        // buttons stay hidden whatever their enabled state.
        tb_DownloadApp.setVisible(allowApplicationDownload);
        tb_Scope.setVisible(allowScope);
        try {
            updateStatusBar();
        } catch (Exception e) {
            addLogLine("Error updating target state, reason: " + e.getMessage());
        }
    }

    /**
     * With true it blocks user actions while a worker runs. With false it turns the main controls
     * back on without checking conditions, and the four DSP state buttons are left for
     * updateDspState to enable; loadConfig follows it with updateGui to apply the state-dependent
     * rules.
     */
    private void disableGui(boolean disable) {
        me_File.setEnabled(!disable);
        meX2C.setEnabled(!disable);
        tp_MainMenu.setEnabled(!disable);

        pb_ClearLog.setEnabled(!disable);
        if (disable) {
            rb_Idle.setEnabled(false);
            rb_Init.setEnabled(false);
            rb_RunPowerOn.setEnabled(false);
            rb_RunPowerOff.setEnabled(false);
        }

        tb_Connect.setEnabled(!disable);
        tb_DownloadApp.setEnabled(!disable);
        tb_DownloadSettings.setEnabled(!disable);
        updateGenerateCodeElements(!disable);
        tb_Scope.setEnabled(!disable);
    }

    /**
     * Applies the requested state to code generation and cache clearing. A model with an auxiliary
     * ID, which the tooltip calls finalized, keeps code generation disabled while cache clearing
     * stays as requested.
     */
    private void updateGenerateCodeElements(boolean enable) {
        // Set default properties
        final String baseTooltip = "Generate code";
        tb_GenerateCode.setEnabled(enable);
        mntGenerateCode.setEnabled(enable);
        mntClearBlockCache.setEnabled(enable);

        String tooltip;

        if (enable && model != null && model.getAuxModelId() != null) {
            tb_GenerateCode.setEnabled(false);
            mntGenerateCode.setEnabled(false);
            tooltip = "Code generation is not permitted for finalized Models";
        } else {
            tooltip = baseTooltip;
        }
        tb_GenerateCode.setToolTipText(tooltip);
        mntGenerateCode.setToolTipText(tooltip);
        // HTML for a two-line tooltip
        mntClearBlockCache
                .setToolTipText("<html>Use if Block files changed during current session<br>Force Block content to be re-read from disk</html>");
    }

    private void updateLoadSettingsElements(boolean enable) {
        mi_LoadSettings.setEnabled(enable);
    }

    private void initGui() throws Exception {
        setIconImages(Utils.getApplicationIconImages());
    }

    /**
     * Adds the platform line separator, so every entry ends on its own line.
     */
    public void addLogLine(String text) {
        addLog(text + System.getProperty("line.separator"));
    }

    public void addLog(String text) {
        ta_Log.append(text);
        JScrollBar scrollbar = sp_Log.getVerticalScrollBar();
        // Scrolls to the maximum after each append, so the newest line stays in view.
        scrollbar.setValue(scrollbar.getMaximum());
        this.validate();
    }

    private void clearLog() {
        ta_Log.setText("");
        addLogLine("Log cleared");
    }

    /**
     * Always throws; callers inside this class use the protocol field directly.
     */
    public Protocol getProtocol() {
        throw new UnsupportedOperationException("Feature not available in this edition");
    }

    HwInterface getHwInterfaceSelection() {
        return pn_Interface.getHwInterface();
    }

    @Deprecated
    public boolean getConnectionState() {
        return isConnected;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public Model getModel() {
        return model;
    }

    /**
     * Optionally refreshes the new model's parameter IDs first; on a conflict it logs the conflict
     * lines and returns, leaving the old model in place and notifying no listener. Otherwise it
     * stores the model, updates menus, scope settings and the tree, and notifies the model
     * listeners in order.
     */
    public void setModel(Model model) {
        logger.info("Set New Model: Old Model {}, New Model {}", this.model, model);

        if (optUpdateParamIdOnModelSet && model != null) {
            try {
                logger.debug("Update Parameter ID");
                model.updateParameterIdentifiers();
            } catch (Exception e) {
                logger.debug("Static Param ID conflict");
                for (String line : getStaticParameterIdConflictMessage(model)) {
                    addLogLine(line);
                }

                return;
            }
        }

        this.model = model;

        if (this.model == null) {
            mntSaveX2CModel.setEnabled(false);
            updateGenerateCodeElements(false);
        } else {
            mntSaveX2CModel.setEnabled(true);
            updateGenerateCodeElements(true);
        }
        // The tree rebuild and the listener calls come after this.model is set, because checkX2C
        // and the listeners read the field.
        updateModelSettings();
        refreshBlockTree();
        for (ModelListener listener : modelListeners) {
            listener.modelChanged(this.model);
        }
        logger.info("Model updated");

        String logMsg;

        if (this.model == null) {
            logMsg = "Model cleared";
        } else {
            logMsg = "Model set";
        }
        addLogLine(logMsg);
    }

    /**
     * Updates the internal model by setting the current model again.
     *
     * @deprecated Use {@link #setModel(Model)} only.
     */
    @Deprecated
    public void updateModel() {
        // Passes the same model through setModel again, which repeats the ID refresh and notifies
        // every listener once more.
        setModel(this.model);
    }

    private static String[] getStaticParameterIdConflictMessage(Model model) {
        return ModelUtils.getStaticParameterIdConflictMessage(model);
    }

    private void updateModelSettings() {
        if (model != null) {
            model.setScopeUsed(settings.useScope);
        }
    }

    private void refreshBlockTree() {
        trModel.setModel(new SystemTreeModel(model));
        // A row height of 0 makes the tree ask the renderer for each row's height instead of using
        // a fixed value.
        trModel.setRowHeight(0); // Reset the row height after a new model was loaded
        checkX2C();
    }

    /**
     * Hides all property panels and shows only the one matching the selected tree node's type,
     * with a fitting border title. With no model all of them stay hidden.
     */
    private void refreshParameterPanel() {
        pnlModel.setVisible(false);
        pn_BlockProps.setVisible(false);
        pnlEmpty.setVisible(false);
        pnlIoBlock.setVisible(false);
        pnlSystem.setVisible(false);

        if (model != null) {

            Object selected = trModel.getLastSelectedPathComponent();

            if (selected instanceof ControlBlock) {
                pnlX2CElementProps.setBorder(BorderFactory.createTitledBorder("Block properties"));
                pn_BlockProps.setBlock((ControlBlock) selected);
                pn_BlockProps.setVisible(true);
            } else if (selected instanceof Model) {
                pnlX2CElementProps.setBorder(BorderFactory.createTitledBorder("Model properties"));
                pnlModel.setVisible(true);
                pnlModel.update();
            } else if (selected instanceof IoBlock) {
                pnlX2CElementProps.setBorder(BorderFactory.createTitledBorder("Port properties"));
                pnlIoBlock.setBlock((IoBlock) selected);
                pnlIoBlock.setVisible(true);
            } else if (selected instanceof XSystem) {
                pnlX2CElementProps.setBorder(BorderFactory.createTitledBorder("System properties"));
                pnlSystem.setSystem((XSystem) selected);
                pnlSystem.setVisible(true);
            } else {
                pnlX2CElementProps.setBorder(BorderFactory.createEmptyBorder());
                pnlEmpty.setVisible(true);
            }
        }
        // Force panel refresh after setVisible
        validate();
    }

    /**
     * Derives the Model-tab and menu states from model and isConnected. The scope button needs the
     * scope setting, a connection and a model; while checking, updateScopes refreshes the open
     * scopes and drops closed ones.
     */
    private void checkX2C() {
        // Listeners and setModel can call this during initComponents, before the last tab exists;
        // returning early avoids touching a tab index that is not there yet.
        if (tp_MainMenu.getTabCount() != TAB_COUNT) {
            return; // GUI init not finished
        }
        boolean enableX2CFunc;
        if (model == null) {
            enableX2CFunc = false;
        } else {
            enableX2CFunc = true;
        }

        try {
            if (settings.useScope && isConnected && model != null) {
                updateScopes();
                tb_Scope.setEnabled(true);
            } else {
                tb_Scope.setEnabled(false);
            }
        } catch (Exception e) {
            // A failure while refreshing scopes only disables the scope button and does not stop
            // the rest of the update.
            tb_Scope.setEnabled(false);
        }

        tp_MainMenu.setEnabledAt(TAB_INDEX_MODEL, enableX2CFunc);
        tp_MainMenu.setEnabledAt(TAB_INDEX_DASHBOARD, false);

        mntSaveX2CModel.setEnabled(enableX2CFunc);

        updateGenerateCodeElements(enableX2CFunc);
        mntDownloadAllBlocks.setEnabled(enableX2CFunc && isConnected);
        mntUploadAllBlocks.setEnabled(false);
    }

    /**
     * A style chosen for a pending restart wins; otherwise the style saved in the startup
     * configuration is used.
     */
    private void initLookAndFeel() throws Exception {
        WindowStyle style;
        if (WindowStyle.isRestartPending()) {
            style = WindowStyle.chosen();
        } else {
            style = WindowStyle.fromClassName(CommunicatorConfigFile.readWindowStyle(getStartupConfigFile()));
        }
        style.apply();
        SwingUtilities.updateComponentTreeUI(this);
    }

    /**
     * null when only the model configuration is allowed, which skips the startup load in init and
     * the style lookup.
     */
    private File getStartupConfigFile() {
        return modelConfigOnly ? null : CommunicatorConfigFile.getStartupFile(configDirectory, startupModelName);
    }

    private void setTextAreaFont() {
        if (System.getProperty("os.name").contains("Windows")) {
            ta_Log.setFont(new Font("SansSerif", Font.PLAIN, 12));
        }
    }

    /**
     * Rejects a path that is missing or not a directory, keeping the previous project directory.
     */
    public void setProjectDirectory(File projectDir) throws Exception {
        if (projectDir.exists() && projectDir.isDirectory()) {
            this.mProjectDir = projectDir;
        } else {
            throw new Exception("Invalid project directory");
        }
    }

    /**
     * The model path also becomes the config directory, so choosers and config file lookups follow
     * it.
     */
    public void setModelPath(File modelPath) {
        this.modelPath = modelPath;
        this.configDirectory = modelPath;
    }

    /**
     * When the loaded model's name differs from the one the current settings belong to, it loads
     * that model's configuration with auto-connect but without replacing the model. It does
     * nothing while connected. configModelName is updated even when no file exists, so the lookup
     * is not repeated for that name.
     */
    void loadModelConfig() {
        String modelName = getLoadedModelName();
        if (modelName == null || modelName.equals(configModelName)) {
            return;
        } else if (isConnected) {
            logger.info("Connected, settings of Model '{}' not loaded", modelName);
            return;
        }
        configModelName = modelName;

        File config = CommunicatorConfigFile.getModelArrivalFile(configDirectory, modelName);
        if (config != null && config.isFile() && !isSameFile(config, loadedConfigFile)) {
            loadConfig(config, true, false);
        }
    }

    /**
     * Compares canonical paths, so "cfg/../a.xccf" and "a.xccf" in the same folder count as one
     * file; if resolving fails it compares absolute paths, and a null second file never matches.
     */
    private static boolean isSameFile(File file1, File file2) {
        if (file2 == null) {
            return false;
        }
        try {
            return file1.getCanonicalFile().equals(file2.getCanonicalFile());
        } catch (IOException e) {
            return file1.getAbsoluteFile().equals(file2.getAbsoluteFile());
        }
    }

    @Override
    public void finalize() throws Exception {
        // Runs the full close sequence, including disconnect and auto-save, if the object is
        // finalized.
        closeGui();
    }

    public void bringToFront() {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                int state = getExtendedState();
                // Only the iconified bit is cleared, so a maximized window is restored maximized.
                state &= ~Frame.ICONIFIED;
                setExtendedState(state);
                toFront();
            }
        });
    }

    /**
     * Sends the requested state; a failure is only logged, and the radio group is not reset.
     */
    private void setDspState(DspState dspState) {
        try {
            protocol.putDspState(dspState);
        } catch (Exception ex) {
            addLogLine("Setting DSP state to " + dspState + " failed");
        }
    }

    /**
     * Logs target type, bootloader date and version, and application date and version. Dates use
     * the "yyyy-MM-dd HH:mm" pattern, and a missing application calendar shows dashes for both
     * application values.
     */
    private void logDeviceInfo() {
        DeviceInfo devInfo = protocol.getDeviceInfoData();
        ProcessorInfo targetInfo = protocol.getProcessorInfoData();

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String bootloaderDate = sdf.format(devInfo.getBootloaderCalendar().getTime());

        addLogLine("*** DEVICE INFO ***");
        addLog("Target: ");

        try {
            // A failing type lookup logs the exception message on the "Target:" line instead.
            addLogLine(targetInfo.getType());
        } catch (Exception e) {
            addLogLine(e.getMessage());
        }

        addLogLine("Bootloader date/time: " + bootloaderDate);
        int bootloaderVersion = devInfo.getBootloaderVersion();
        addLogLine("Bootloader version: " + bootloaderVersion);
        if (bootloaderVersion != BOOTLOADER_VERSION) {
            addLogLine("* Outdated Bootloader version - Please consider updating");
        }

        String strDate;
        String strVersion;

        Calendar appCal = devInfo.getApplicationCalendar();

        if (appCal == null) {
            strDate = "-----";
            strVersion = strDate;
        } else {
            strDate = sdf.format(appCal.getTime());
            strVersion = String.valueOf(devInfo.getApplicationVersion());
        }

        addLogLine("Application date/time: " + strDate);
        addLogLine("Application version: " + strVersion);
    }

    /**
     * Sets the filename of the Application Binary.
     *
     * @param appBinary
     *            path to the Application Binary
     */
    protected void setApplicatinBinary(File appBinary) {
        this.appBinary = appBinary;
    }

    /**
     * Sets the filename of the Mapfile of the Application to be downloaded.
     *
     * @param appMap
     *            path to the Mapfile of the Application
     */
    protected void setApplicationMapFile(File appMap) {
        this.appMap = appMap;
    }

    /**
     * Gets the filename of the Application Binary.
     *
     * @return path to the Application Binary
     */
    protected File getApplicationBinary() {
        return appBinary;
    }

    /**
     * Gets the filename of the Mapfile of the Application to be downloaded.
     *
     * @return path to the Mapfile of the Application
     */
    protected File getApplicationMapFile() {
        return appMap;
    }

    /**
     * Gets the Dashboard file in use.
     *
     * @return Dashboard file if loaded, {@code null} otherwise
     */
    protected File getDashboardFile() {
        return dashboardFile;
    }

    /**
     * Called with the dashboard file after loadDashboardConfig has applied it.
     */
    interface DashboardListener extends EventListener {
        void fileChanged(File file);
    }

    /** @deprecated Use {@link DashboardListener} instead */
    @Deprecated
    public interface UPCFileListener extends DashboardListener {
        @Override
        void fileChanged(File file);
    }

    /**
     * Called after a block parameter upload, so views can re-read values from the model.
     */
    interface ModelDataListener extends EventListener {
        void modelDataChanged();
    }

    interface ModelListener extends EventListener {
        void modelChanged(Model model);
    }

    interface ConnectionListener extends EventListener {
        void connected(Protocol protocol);

        void disconnected(Protocol protocol);
    }

    interface MapFileListener extends EventListener {
        void fileChanged(File mapFile);
    }

    /**
     * Polls the map file once a second for as long as the window is displayable. A changed
     * modification time is reported once on the event thread: it logs a line, re-runs checkX2C and
     * passes the file to the map file listeners.
     */
    private class MapFileChecker implements Runnable {
        /**
         * Starts at 0, so the first existing map file is reported as a change, and a newly chosen
         * file with a different time is reported too.
         */
        private long timeStamp;

        public void run() {
            while (Communicator.this.isDisplayable()) { // loop until Communicator exits
                if (appMap != null) { // skip test if no MapFileName given
                    final long timeStamp = appMap.lastModified();
                    // lastModified returns 0 for a missing file, so a deleted map file is ignored
                    // rather than reported.
                    if (timeStamp != 0) { // skip test if file does not exist
                        if (this.timeStamp != timeStamp) { // file changed since last check?
                            this.timeStamp = timeStamp;
                            // The file is captured now, so listeners get the file whose change was
                            // seen even if appMap is replaced before the event runs.
                            final File changedMap = appMap;
                            SwingUtilities.invokeLater(new Runnable() {
                                @Override
                                public void run() {
                                    addLogLine("MAP file changed - Block addresses updated");

                                    checkX2C();

                                    for (MapFileListener mapFileListener : mapFileListeners) {
                                        mapFileListener.fileChanged(changedMap);
                                    }
                                }
                            });
                        }
                    }
                }
                try {
                    Thread.sleep(1000); // check map file every second
                } catch (InterruptedException e) {
                    logger.warn(e);
                } catch (Exception e) {
                    logger.warn(e);
                }
            }
        }
    }

    /**
     * Updates visible scope windows and removes closed ones through the iterator, which is safe
     * while the list is being walked.
     */
    private void updateScopes() throws Exception {
        Iterator<ScopeGui> iterator = scopes.iterator();
        while (iterator.hasNext()) {
            ScopeGui scope = iterator.next();
            if (scope.isVisible()) {
                scope.update();
            } else // Remove scope when closed
            {
                iterator.remove();
            }
        }
    }

    /**
     * Loads the named SVG from ICONDIR at 20 by 20 pixels.
     */
    private Icon getToolbarIcon(String name) {
        return SvgIcon.load(ICONDIR + name + ".svg", 20, 20, false);
    }

    /**
     * Lets the user pick a dashboard file. A model named inside it replaces the current model. Its
     * items are then read against the current model and replace the dashboard entries, and the
     * dashboard listeners are told. Without a model the dashboard is not applied, and errors are
     * only logged.
     */
    @SuppressWarnings("unused")
    private void loadDashboardConfig() {
        JFileChooser chooser;

        if (dashboardFile != null) {
            chooser = new JFileChooser(dashboardFile);
        } else {
            chooser = new JFileChooser(".");
        }

        do {
            if (chooser.showOpenDialog(Communicator.this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
        } while (!(chooser.getSelectedFile().exists() && chooser.accept(chooser.getSelectedFile())));

        try {
            File selectedFile = chooser.getSelectedFile();

            final ConfigReader configReader = new ConfigReader(selectedFile);

            // Get Model from Config
            File modelFile = configReader.getModelFile();

            if (modelFile != null) { // Model found in Dashboard?
                final String modelFilename = modelFile.getAbsolutePath();
                final Model model = new Model();
                model.readFromXml(modelFilename);
                setModel(model);
                this.modelFile = new File(modelFilename); // Save model file for later

                addLogLine("Dashboard File: Replaced current Model by " + modelFilename);
            }
            // Check if model is available, otherwise log warning
            if (this.model == null) {
                addLogLine("No valid Model available, skipped loading Dashboard data");
                return;
            }

            configReader.readItems(this.model);

            List<Element> elements = configReader.getElements();
            // An empty item list keeps the existing entries and only logs that no valid entries
            // were found, but the file is still stored and announced.
            if (!elements.isEmpty()) {
                // Put dashboard entries in GUI
                pnlElements.clearElements();
                for (Element element : elements) {
                    pnlElements.addElement(element);
                }
                addLogLine("Dashboard File: OK");
            } else {
                addLogLine("Dashboard File: No valid entries found");
            }
            this.dashboardFile = selectedFile;

            // Notify listeners
            for (DashboardListener listener : dashboardConfigListeners) {
                listener.fileChanged(selectedFile);
            }

        } catch (Exception e) {
            addLogLine("Dashboard File: Error: " + e.getMessage());
        }
    }

    private void clearDashboardConfig() {
        pnlElements.clearElements();
        dashboardFile = null;
    }

    /**
     * Forgets the model file before clearing, so a later settings save does not point to the old
     * model.
     */
    private void clearModel() {
        modelFile = null; // So that loading another Model does not conflict with old one
        setModel(null);
    }

    private JMenu createWindowMenu() {
        JMenu mnWindow = new JMenu("Window");
        mnWindow.add(new WindowStyleMenu("Communicator"));
        return mnWindow;
    }

    /**
     * Warns when the target's model ID matches neither the local model ID nor its auxiliary ID.
     * For target 0x1A2B, local 0x1A2C and auxiliary 0x1A2B the auxiliary ID matches and nothing is
     * reported. If either the target or the local ID is null, no comparison is made.
     */
    private void checkModelIdentifiers() {
        if (targetModelId == null || localModelId == null) {
            return;
        } else if (!targetModelId.equals(localModelId) && !targetModelId.equals(localAuxModelId)) {
            logger.warn("Model ID mismatch: Target = 0x{} | Model = 0x{} | Aux = {}",
                    Long.toHexString(targetModelId),
                    Long.toHexString(localModelId),
                    localAuxModelId == null ? "None" : "0x" + Long.toHexString(localAuxModelId));

            final String commonErrMsg = "Target Model and Communicator Model do not match";

            addLogLine("*** " + commonErrMsg);

            // The log line is always written on a mismatch; the dialog appears only if the setting
            // allows it.
            if (settings.showModelIdWarning) {
                JOptionPane.showMessageDialog(this, commonErrMsg + ".\n"
                        + "Problems may occur when up- or downloading Block parameters or when using the Scope.\n"
                        + "\n" + "Possible solutions to solve this issue:\n"
                        + "- Update the Application of the connected target\n" + "- Verify that the correct Model is used\n" + "\n" + "This warning can be disabled in the Communicator settings.",
                        "Warning", JOptionPane.WARNING_MESSAGE);
            }
        }
    }

    /**
     * Uses this window as the dialog parent once it is visible, and its parent before that. The
     * code is shown as eight hex digits, so 0x1003 reads "0x00001003".
     */
    private void showInitError(int errorCode) {
        // Use different parent depending on if init already finished
        Component parent;
        if (isVisible())
            parent = this;
        else
            parent = getParent();

        JOptionPane.showMessageDialog(parent, String.format("Initialization error 0x%08X.\nThe Application will now exit.", errorCode),
                "Communicator Startup Error", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * FAILED always replaces the current state; any other value applies only while the state is
     * IN_PROGRESS. So COMPLETE after FAILED is ignored, while FAILED after COMPLETE still takes
     * effect.
     */
    private synchronized void updateInitState(int initState) {
        if (initState == INITSTATE_FAILED || this.initState == INITSTATE_IN_PROGRESS) {
            this.initState = initState;
        }
    }

    /**
     * Logs the code with the environment description, then the exception with its stack trace at
     * error level.
     */
    private void logInitError(int initErr, Exception e) {
        logger.error("Init Error: {} | Environment: {}", initErr, LogUtils.getEnvironment());
        logger.catching(Level.ERROR, e);
    }

}
