package at.lcm.x2c.gui.scope;

import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.gui.scope.common.ViewSources;
import at.lcm.x2c.gui.scope.powerview.PowerQuantity;
import at.lcm.x2c.gui.utils.CompanyLogo;
import at.lcm.x2c.gui.utils.GuiUtils;
import at.lcm.x2c.gui.utils.SvgIcon;
import at.lcm.x2c.gui.utils.help.HelpMenu;
import at.lcm.x2c.gui.utils.help.HelpMode;
import at.lcm.x2c.gui.utils.help.HelpTopic;
import at.lcm.x2c.scope.Measurement;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.ScopeConfigFile;
import at.lcm.x2c.scope.ScopeTargetLock;
import at.lcm.x2c.utils.ConfigArchive;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.Version;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.GeneralPath;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultSingleSelectionModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI part of the Oscilloscope.
 * Creates and maintains the views a Scope window shows, one per tab. The
 * toolbar and the menu belong to that window and command the view which is
 * selected.
 */
@SuppressWarnings("squid:MaximumInheritanceDepth")
public class ScopeGui extends JFrame {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	/* Configuration file types */
	private static final String LEGACY_CONFIGFILE_SUFFIX = "xml";
	private static final String LEGACY_CONFIGFILE_DESCRIPTION = "Scope Configuration File, older versions";
	/** Previous configuration file name */
	private static final String LEGACY_CONFIGFILE_NAME = "ScopeGuiConfig.xml";

	private static final String ICONDIR = "/at/lcm/x2c/gui/scope/resource/";

	/** Help mode of the window, also providing the toolbar button */
	private HelpMode helpMode;

	private static final String FREEZE_TOOLTIP = "Freeze currently displayed data set";
	private static final String UNFREEZE_TOOLTIP = "Release the frozen data set";
	private static final String AFTERGLOW_TOOLTIP = "Enable afterglow mode";
	private static final String AFTERGLOW_OFF_TOOLTIP = "Switch the afterglow off";
	private static final String CURSOR_PANE_MENU_TEXT = "Cursor read-outs below the plot";
	private static final String CURSOR_PANE_TOOLTIP = "<html>Show the <b>cursor read-outs</b> in panes below the plot instead of in the legend</html>";
	private static final String LINE_WIDTH_TOOLTIP = "<html>Line width of the traces in <b>all views</b></html>";
	private static final String MEASURE_TOOLTIP = "Show measurements of the visible channels";
	private static final String MEASURE_OFF_TOOLTIP = "Hide the measurements";
	private static final String FFT_MEASURE_TOOLTIP = "Show measurements of the visible spectra";
	private static final String MEASURE_MENU_TOOLTIP = "<html><b>Measurements</b> shown below the plot</html>";
	private static final String FFT_MEASURE_MENU_TOOLTIP = "<html><b>Measurements</b>: number of harmonics or peaks the table lists</html>";

	private static final String POWER_MEASURE_MENU_TOOLTIP = "<html><b>Measurements</b>: rows the AC table shows, harmonics N of the THD</html>";

	private static final String SAMPLE_TOOLTIP = "Start sampling (SAMPLE)";
	private static final String SAMPLE_OFF_TOOLTIP = "Abort sampling (ABORT)";
	private static final String MATH_TOOLTIP = "Switch the math channels on";
	private static final String MATH_OFF_TOOLTIP = "Switch the math channels off";
	private static final String MULTI_CURSOR_TOOLTIP = "<html>Read every channel out at the time or frequency the mouse points at"
			+ "<br><i>Move the mouse onto one of the traces</i></html>";
	private static final String MULTI_CURSOR_OFF_TOOLTIP = "Switch the multi channel cursor off";
	private static final String MARKER_TOOLTIP = "<html>Mark samples of the traces by clicking them"
			+ "<br><i>Click a trace to mark it, click a marker to remove it</i></html>";
	private static final String CURSOR_V_TOOLTIP = "<html>Measure with two vertical cursors"
			+ "<br><i>Drag a cursor line to move it</i></html>";
	private static final String CURSOR_V_OFF_TOOLTIP = "Switch the vertical cursors off";
	private static final String CURSOR_H_TOOLTIP = "<html>Measure with two horizontal cursors"
			+ "<br><i>Drag a cursor line to move it</i></html>";
	private static final String CURSOR_H_OFF_TOOLTIP = "Switch the horizontal cursors off";
	private static final String MARKER_OFF_TOOLTIP = "Switch the markers off and remove them";
	private static final String MARKER_SAMPLING_TOOLTIP = "Markers can only be placed while no sample run is going on";
	private static final String AFTERGLOW_MENU_TEXT = "Afterglow...";
	private static final String AFTERGLOW_MENU_TOOLTIP = "<html>Number of faded data sets the <b>afterglow</b> keeps</html>";

	/** Tip appended when a feature does not apply to the selected view type */
	static final String NOT_FOR_VIEW_TYPE_TEXT = "Does not apply to this view type";

	private static final String MEASURE_MENU_TEXT = "Measurements...";
	private static final String MEASURE_TYPE_FORCED_TOOLTIP =
			"Needed to tell how Mean, RMS, Std Dev, Freq, Period and Duty are computed";
	private static final String SETTINGS_HINT = "Right click for settings";
	private static final int AFTERGLOW_SPINNER_WIDTH = 50;
	private static final String PLOT_IMAGE_TOOLTIP = "Write the plot to an image file";
	private static final String PLOT_IMAGE_MENU_TEXT = "Plot image...";
	private static final String EXPORT_TOOLTIP = "Write the sampled data to a script file";
	private static final String EXPORT_MENU_TEXT = "Export...";
	private static final String RESET_GUI_MENU_TEXT = "Reset GUI settings";
	private static final String RESET_GUI_TOOLTIP = "<html>Resets the <b>Scope GUI settings</b> and the window layout to their defaults"
			+ "<br>(Scope settings like trigger and channels are kept)</html>";

	/** Number of zeros a consecutive file name is padded to */
	private static final int FILE_INDEX_DIGITS = 4;

	/** Highest consecutive number a file name is given; higher numbers are not tried */
	private static final int FILE_MAX_INDEX = (int) Math.pow(10, FILE_INDEX_DIGITS) - 1;

	/** Format of the timestamp appended to the file name */
	private static final String FILE_TIMESTAMP_FORMAT = "yyyyMMdd_HHmmss";

	/**
	 * Scope object doing the operations.
	 */
	private Scope scope;

	/** One view per tab, the sort order is the tab order */
	private final List<ScopeView> views = new ArrayList<>();

	/** Tabs of the Scope, the last one is a dummy holding the [+]-button */
	private JTabbedPane tabs;

	/** Scopes of the views which still have to be created, see loadConfig */
	private final List<Scope> pendingScopes = new ArrayList<>();

	/** Reason the configuration file in use could not be loaded as-is */
	private String defaultFileKept;

	/** The "Load settings" menu item, disabled while a view samples */
	private JMenuItem mntLoadSettings;

	private static final String ADD_VIEW_TOOLTIP = "Add a view";
	private static final String NEW_PLOT_MENU_TEXT = "New time plot";
	private static final String NEW_XY_PLOT_MENU_TEXT = "New XY plot";
	private static final String XY_OF_VIEW_MENU_TEXT = "XY plot of this view";
	private static final String NEW_FFT_PLOT_MENU_TEXT = "New FFT plot";
	private static final String FFT_OF_VIEW_MENU_TEXT = "FFT plot of this view";
	private static final String NEW_POWER_MENU_TEXT = "New power meter";
	private static final String POWER_OF_VIEW_MENU_TEXT = "Power meter of this view";
	private static final String XY_CURSOR_TOOLTIP = "Show the sample cursor of the XY plot";
	private static final String XY_CURSOR_OFF_TOOLTIP = "Hide the sample cursor of the XY plot";
	private static final String XY_CURSOR_AB_TOOLTIP = "<html>Measure with two cursors P1 and P2"
			+ "<br><i>Drag a ring to move it</i></html>";
	private static final String XY_CURSOR_AB_OFF_TOOLTIP = "Switch the cursors P1 and P2 off";
	private static final String XY_ANGLE_TOOLTIP = "<html>Measure angles with two hands A1 and A2"
			+ "<br><i>Drag a hand to turn it, the centre C to move both</i></html>";
	private static final String XY_ANGLE_OFF_TOOLTIP = "Switch the angle cursors off";
	private static final String XY_RADIUS_TOOLTIP = "<html>Measure radii with two circles R1 and R2"
			+ "<br><i>Drag a circle to resize it, the centre C to move both</i></html>";
	private static final String XY_RADIUS_OFF_TOOLTIP = "Switch the radius cursors off";
	private static final String XY_ANGLE_NOT_APPLICABLE_TOOLTIP = "<html>Measure angles with two hands A1 and A2"
			+ "<br><i>Not available: X and Y of every visible trace need the same unit</i></html>";
	private static final String XY_RADIUS_NOT_APPLICABLE_TOOLTIP = "<html>Measure radii with two circles R1 and R2"
			+ "<br><i>Not available: X and Y of every visible trace need the same unit</i></html>";
	private static final String CLOSE_VIEW_TOOLTIP = "Close this view";
	private static final String CLOSE_SAMPLING_TOOLTIP = "Stop sampling before closing this view";
	private static final String CLOSE_VIEW_TITLE = "Close view";
	private static final String CLOSE_VIEW_CONFIRM = "Close";
	private static final String CLOSE_VIEW_CANCEL = "Cancel";
	private static final String LOAD_SAMPLING_TOOLTIP = "Stop sampling in every view before loading settings";

	/** GUI settings of the window and its views */
	private ScopeGuiSettings settings = new ScopeGuiSettings();

	private ModeButton tbMath;

	/* Plot type menu */
	private JCheckBoxMenuItem cmiStep;
	private JCheckBoxMenuItem cmiLine;
	private JCheckBoxMenuItem cmiDots;

	/** Menu of the line width of the traces, applied to every view */
	private JMenu meLineWidth;

	/** Line width choices, index + 1 is the width in pixels */
	private JRadioButtonMenuItem[] rmiLineWidth;

	/** Toolbar mode freezing the displayed data */
	private ModeButton tbFreeze;

	/** Toolbar mode, shown unless the selected view is a power view */
	private ModeButton tbAfterglow;

	/** Toolbar mode, shown for time and FFT views */
	private ModeButton tbMultiCursor;

	/** Toolbar modes, shown when the selected view is the X-Y view */
	private ModeButton tbXyCursor;
	private ModeButton tbXyCursorAB;
	private ModeButton tbXyAngle;
	private ModeButton tbXyRadius;

	/** Toolbar modes for markers and cursors */
	private ModeButton tbMarker;
	private ModeButton tbCursorV;
	private ModeButton tbCursorH;

	/** Measurement tables of the time and the FFT view respectively */
	private ModeButton tbMeasure;
	private ModeButton tbHarmonics;

	/** "Measurements..." menu item, shared by the time, the FFT and the power view */
	private JMenuItem mntMeasure;

	/** "Cursor read-outs below the plot" menu item */
	private JCheckBoxMenuItem cmiCursorPane;

	/** "Afterglow..." menu item */
	private JMenuItem mntAfterglow;

	/** Old Scope configuration file, converted on the next close */
	private File legacyConfigToConvert;

	/**
	 * Constructs a new Scope GUI. All methods which interact with
	 * the GUI have to be executed in the EDT, it is invoked in a
	 * lambda expression to assure that it is not executed before
	 * the GUI is ready.
	 *
	 * @param scope Scope part of this object
	 */
	public ScopeGui(Scope scope) {
		this.scope = scope;

		// The build is deferred to the EDT. loadConfig runs before drawGui because drawGui reads
		// the settings and the pending Scopes that loadConfig fills in.
		EventQueue.invokeLater(() -> {
			updateWindowTitle();
			try {
				// loadConfig prepares the Scopes of further views from the configuration file
				loadConfig();
			} catch (Exception e) {
				logger.catching(Level.WARN, e);
			}
			// helpMode has to exist before initToolbar and addMenuBar, which both use it.
			helpMode = HelpMode.install(getRootPane(), HelpTopic.SCOPE);
			drawGui();
			initToolbar();
			addMenuBar();
			if (this.scope.getModel().getSampleTime() == 0) {
				JOptionPane.showMessageDialog(this, "WARNING: Model has no sampling time", "Warning",
						JOptionPane.WARNING_MESSAGE);
			}
			// updateComponentLayout comes after pack so that stored bounds override the packed
			// size.
			pack();
			updateComponentLayout();
			setVisible(true);
			// The busy state is refreshed once the toolbar and the menus exist, because
			// refreshToolbar returns early without them.
			updateBusyState();

			if (defaultFileKept != null) {
				JOptionPane.showMessageDialog(this, defaultFileKept, "Warning", JOptionPane.WARNING_MESSAGE);
			}
			// The conversion comes last so that it saves the views the GUI has just built.
			convertLegacyConfig();
		});
	}

	/**
	 * Writes the old Scope configuration file into the new format.
	 * The Scope is already running on the data of the old file, so nothing
	 * has to be loaded again.
	 */
	private void convertLegacyConfig() {
		if (legacyConfigToConvert == null) {
			return;
		}
		try {
			// The new file is written first; the old one is deleted only if that write succeeded.
			// A failed write leaves the old file in place.
			saveConfig();
			if (!legacyConfigToConvert.delete()) {
				logger.warn("Could not delete converted configuration file {}", legacyConfigToConvert);
			}
		} catch (Exception e) {
			logger.warn("Could not convert configuration file {}", legacyConfigToConvert);
			logger.catching(Level.WARN, e);
		}
		// Cleared in every case, so the conversion is tried only once per start.
		legacyConfigToConvert = null;
	}

	/**
	 * Returns the Scopes of the views.
	 * One Scope per view, as long as the views are not created yet
	 * the loaded Scope is returned.
	 *
	 * @return Scopes
	 */
	public List<Scope> getScopes() {
		List<Scope> scopes = new ArrayList<>();
		// Before drawGui builds the views, only the loaded Scope exists, so it stands for all of
		// them.
		if (views.isEmpty()) {
			scopes.add(scope);
		} else {
			for (ScopeView v : views) {
				scopes.add(v.getScope());
			}
		}
		return scopes;
	}

	/**
	 * Returns the selected view.
	 *
	 * @return Selected view, null if no view is created yet
	 */
	private ScopeView selectedView() {
		if (views.isEmpty()) {
			return null;
		}
		// Before tabs exist the first view counts as selected. A selection of -1 or one out of
		// range also falls back to view 0.
		int index = tabs == null ? 0 : tabs.getSelectedIndex();
		return index >= 0 && index < views.size() ? views.get(index) : views.get(0);
	}

	/**
	 * Draws the Graphical User Interface.
	 */
	// Warning "Layout managers should not pass 'this' to 'add(Component, Object)'"
	// suppressed, not a constructor and the layout does not take references.
	@SuppressWarnings("squid:S3010")
	private void drawGui() {
		try {
			// Set icons
			setIconImages(Utils.getApplicationIconImages());

			// Tabs with a dummy off the end, its tab is the [+]-button
			tabs = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
			// The [+]-tab can not be selected
			tabs.setModel(new DefaultSingleSelectionModel() {
				private static final long serialVersionUID = 1L;

				// Index views.size() is the [+] dummy tab. It is refused here, so neither a click
				// nor a programmatic call can select it. Index -1 still passes through, which
				// allows the selection to be cleared.
				@Override
				public void setSelectedIndex(int index) {
					if (index >= 0 && index == views.size()) {
						return;
					}
					super.setSelectedIndex(index);
				}
			});

			// One view per stored one, the loaded Scope belongs to the first view
			for (int i = 0; i < settings.views.size(); i++) {
				Scope viewScope;
				if (i == 0) {
					viewScope = scope;
				} else if (i - 1 < pendingScopes.size()) {
					viewScope = pendingScopes.get(i - 1);
				} else {
					viewScope = createScope();
				}
				insertViewTab(createView(viewScope, settings.views.get(i)));
			}
			// The pending Scopes are used up here and cleared, so a later load starts with an
			// empty list.
			pendingScopes.clear();
			// Sources are resolved once all views exist, for the same reason as in loadConfig: a
			// source may follow the view that uses it.
			resolveSources();

			// The dummy tab is added last, so the tab index of every view equals its index in
			// views.
			tabs.addTab("+", new JPanel());
			// views.size() is the index of the dummy tab that was just added.
			tabs.setToolTipTextAt(views.size(), ADD_VIEW_TOOLTIP);
			tabs.setEnabledAt(views.size(), false);
			// Adding views is not available in this edition
			tabs.setToolTipTextAt(views.size(), notAvailable(ADD_VIEW_TOOLTIP));

			// Selecting before the change listener is added keeps the toolbar and title from
			// refreshing while the toolbar does not exist yet.
			selectView(settings.selectedView);
			tabs.addChangeListener(e -> {
				refreshToolbar();
				updateWindowTitle();
			});
			tabs.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					tabMouseEvent(e);
				}

				@Override
				public void mouseReleased(MouseEvent e) {
					tabMouseEvent(e);
				}

				@Override
				public void mouseClicked(MouseEvent e) {
					int index = tabs.indexAtLocation(e.getX(), e.getY());
					// Double clicks on the [+] dummy tab are ignored through the index <
					// views.size() bound.
					if (e.getClickCount() == 2 && index >= 0 && index < views.size()) {
						renameView(views.get(index));
					}
				}
			});
			ScopeTargetLock.addListener(lockListener);
			// Closing goes through close(), which saves the configuration and unregisters the lock
			// listener before the window is disposed.
			setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
			addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent ev) {
						ScopeGui.this.close();
				}
			});
			addComponentListener(new ComponentAdapter() {
				@Override
				public void componentMoved(ComponentEvent ev) {
					updateNormalBounds();
				}

				@Override
				public void componentResized(ComponentEvent ev) {
					updateNormalBounds();
				}

				@Override
				public void componentShown(ComponentEvent ev) {
					updateNormalBounds();
				}
			});

			add(tabs, BorderLayout.CENTER);
		} catch (IOException ioe) {
			logger.catching(Level.ERROR, ioe);
		} catch (Exception e) {
			logger.catching(Level.ERROR, e);
		}
	}

	/**
	 * Adds a toolbar to speed up the operation of the Scope.
	 */
	private void initToolbar() {
		// Button to perform actions
		JToolBar tb = new JToolBar();
		tb.setFloatable(false);
		tb.setRollover(true);

		// SAMPLE / ABORT toggle button
		tbSample = new JToggleButton(getToolbarIcon("Scope_Sample"));
		tbSample.setSelectedIcon(getToolbarIcon("Scope_SampleOff"));
		tbSample.setRolloverSelectedIcon(getToolbarIcon("Scope_SampleOff"));
		tbSample.addActionListener(e -> {
			// The toggle has already flipped when this runs, so "not selected" means a run was
			// going on and the click asks for an abort.
			boolean sampling = !tbSample.isSelected();
			// The button is updated right away; the view reports the real state later through
			// refreshToolbar.
			updateSampleButton(sampling, null);
			if (sampling) {
				selectedView().abortSampling();
			} else {
				selectedView().startSampling();
			}
		});
		tb.add(tbSample);
		tb.addSeparator();

		tbFreeze = createModeButton("Scope_Freeze", FREEZE_TOOLTIP, UNFREEZE_TOOLTIP, false, null, null,
				on -> selectedView().setFrozen(on));
		tb.add(tbFreeze);

		tbAfterglow = createModeButton("Scope_Afterglow", AFTERGLOW_TOOLTIP, AFTERGLOW_OFF_TOOLTIP, false,
				AFTERGLOW_MENU_TEXT, e -> showAfterglowSettings(), on -> selectedView().setAfterglow(on));
		tb.add(tbAfterglow);

		tbMarker = createModeButton("Scope_Marker", MARKER_TOOLTIP, MARKER_OFF_TOOLTIP, false, null, null,
				on -> selectedView().setMarkerMode(on));
		tb.add(tbMarker);

		tbMultiCursor = createModeButton("Scope_MultiCursor", MULTI_CURSOR_TOOLTIP, MULTI_CURSOR_OFF_TOOLTIP,
				false, null, null, on -> selectedView().setMultiCursor(on));
		tb.add(tbMultiCursor);

		// Cursors of the X-Y view, only shown there
		tbXyCursor = createModeButton("Scope_XyCursor", XY_CURSOR_TOOLTIP, XY_CURSOR_OFF_TOOLTIP,
				false, null, null, on -> selectedView().setXyCursor(on));
		tb.add(tbXyCursor);
		tbXyCursorAB = createModeButton("Scope_XyCursorAB", XY_CURSOR_AB_TOOLTIP, XY_CURSOR_AB_OFF_TOOLTIP,
				false, null, null, on -> selectedView().setXyTwoCursors(on));
		tb.add(tbXyCursorAB);
		tbXyAngle = createModeButton("Scope_XyAngle", XY_ANGLE_TOOLTIP, XY_ANGLE_OFF_TOOLTIP,
				false, null, null, on -> selectedView().setXyAngleCursors(on));
		tb.add(tbXyAngle);
		tbXyRadius = createModeButton("Scope_XyRadius", XY_RADIUS_TOOLTIP, XY_RADIUS_OFF_TOOLTIP,
				false, null, null, on -> selectedView().setXyRadiusCursors(on));
		tb.add(tbXyRadius);

		tbCursorV = createModeButton("Scope_CursorV", CURSOR_V_TOOLTIP, CURSOR_V_OFF_TOOLTIP,
				false, null, null, on -> selectedView().setVerticalCursors(on));
		tb.add(tbCursorV);
		tbCursorH = createModeButton("Scope_CursorH", CURSOR_H_TOOLTIP, CURSOR_H_OFF_TOOLTIP,
				false, null, null, on -> selectedView().setHorizontalCursors(on));
		tb.add(tbCursorH);

		tbMeasure = createModeButton("Scope_Measure", MEASURE_TOOLTIP, MEASURE_OFF_TOOLTIP,
				false, MEASURE_MENU_TEXT, e -> showMeasurementSettings(), on -> selectedView().setMeasure(on));
		tb.add(tbMeasure);
		tbHarmonics = createModeButton("Scope_Measure", FFT_MEASURE_TOOLTIP, MEASURE_OFF_TOOLTIP,
				false, MEASURE_MENU_TEXT, e -> showHarmonicsSettings(), on -> selectedView().setFftTable(on));
		tb.add(tbHarmonics);

		tbMath = createModeButton("Scope_Math", MATH_TOOLTIP, MATH_OFF_TOOLTIP,
				false, null, null, on -> selectedView().setMathChannels(on));
		tb.add(tbMath);
		tb.addSeparator();

		JButton tbPlotImage = new JButton(getToolbarIcon("Scope_PlotImage"));
		tbPlotImage.setToolTipText(withSettingsHint(PLOT_IMAGE_TOOLTIP));
		tbPlotImage.addActionListener(e -> savePlotImage());
		tbPlotImage.setComponentPopupMenu(createSettingsPopup(PLOT_IMAGE_MENU_TEXT, e -> showPlotImageSettings()));
		tb.add(tbPlotImage);

		JButton tbExport = new JButton(getToolbarIcon("Scope_Export"));
		tbExport.setToolTipText(withSettingsHint(EXPORT_TOOLTIP));
		tbExport.addActionListener(e -> exportData());
		tbExport.setComponentPopupMenu(createSettingsPopup(EXPORT_MENU_TEXT, e -> showExportSettings()));
		tb.add(tbExport);

		CompanyLogo.addToToolbarEnd(tb, helpMode.createToolbarButton(20));
		HelpTopic.set(tb, HelpTopic.SCOPE_TOOLBAR);

		add(tb, BorderLayout.NORTH);
		refreshToolbar();
	}

	/**
	 * Creates a toggle button of the toolbar.
	 *
	 * @param iconName icon name
	 * @param toolTip tool tip with the feature switched off
	 * @param offToolTip tool tip with the feature switched on
	 * @param available false if the feature is not part of the edition
	 * @param settingsLabel popup item switching to the settings, null for none
	 * @param settingsAction settings of the feature
	 * @param listener listener told about the new state
	 * @return button
	 */
	private ModeButton createModeButton(String iconName, String toolTip, String offToolTip, boolean available,
			String settingsLabel, ActionListener settingsAction, ModeListener listener) {
		// The settings popup and hint are added only for features of this edition that have
		// settings. Every call here passes available = false, so no popup is attached.
		boolean withSettings = available && settingsAction != null;
		ModeButton button = new ModeButton(getToolbarIcon(iconName),
				withSettings ? withSettingsHint(toolTip) : toolTip,
				withSettings ? withSettingsHint(offToolTip) : offToolTip,
				available, listener);
		if (withSettings) {
			button.setComponentPopupMenu(createSettingsPopup(settingsLabel, settingsAction));
		}
		return button;
	}

	/**
	 * Tells whether the "Measurements..." menu item has to be enabled.
	 * It opens exactly the measurement settings matching the visible view,
	 * so it is disabled when there is nothing to pick.
	 *
	 * @param time time view
	 * @param fft FFT view
	 * @param power power view
	 * @param measureFeature edition carries the signal measurements
	 * @param fftFeature edition carries the FFT measurements
	 * @param powerFeature edition carries the power rows
	 * @return whether the menu item has to be enabled
	 */
	static boolean isMeasureMenuEnabled(boolean time, boolean fft, boolean power, boolean measureFeature,
			boolean fftFeature, boolean powerFeature) {
		return (time && measureFeature) || (fft && fftFeature) || (power && powerFeature);
	}

	/**
	 * Returns the tool tip of the "Measurements..." menu item of a view type.
	 *
	 * @param fft FFT view
	 * @param power power view
	 * @return tool tip naming the settings opened for the view type
	 */
	static String measureMenuToolTip(boolean fft, boolean power) {
		if (power) {
			return POWER_MEASURE_MENU_TOOLTIP;
		}
		return fft ? FFT_MEASURE_MENU_TOOLTIP : MEASURE_MENU_TOOLTIP;
	}

	/**
	 * Marks a button as not part of the running edition.
	 *
	 * @param button button
	 * @param toolTip tool tip of the feature
	 */
	private static void disableFeature(AbstractButton button, String toolTip) {
		button.setSelected(false);
		button.setEnabled(false);
		button.setComponentPopupMenu(null);
		button.setToolTipText(notAvailable(toolTip));
	}

	/**
	 * Appends the "Feature not available in this edition" tip.
	 *
	 * @param toolTip tool tip of the feature
	 * @return tool tip for disabled features
	 */
	private static String notAvailable(String toolTip) {
		// The html tags of the tip are stripped before it is wrapped again, because Swing renders
		// a tip as HTML only when the text starts with "<html>", and nested tags would break that.
		String text = toolTip.replace("<html>", "").replace("</html>", "");
		return "<html>" + text + "<br><b>" + "Feature not available in this edition" + "</b></html>";
	}

	/**
	 * Returns the tip of a button or a menu item for the view types it does not apply to.
	 *
	 * @param toolTip tool tip of the feature
	 * @param applies whether the selected view supports the feature
	 * @return tip
	 */
	static String viewTypeToolTip(String toolTip, boolean applies) {
		if (applies) {
			return toolTip;
		}
		if (toolTip == null) {
			return NOT_FOR_VIEW_TYPE_TEXT;
		}
		// Stripped for the same reason as in notAvailable. A null tip yields the bare text.
		String text = toolTip.replace("<html>", "").replace("</html>", "");
		return "<html>" + text + "<br><b>" + NOT_FOR_VIEW_TYPE_TEXT + "</b></html>";
	}

	/**
	 * Returns an icon for the trace toolbar.
	 *
	 * @param name Icon name without directory and extension
	 * @return The required icon
	 */
	private Icon getToolbarIcon(String name) {
		return SvgIcon.load(ICONDIR + name + ".svg", 20, 20, false);
	}

	/** SAMPLE / ABORT toggle button */
	private JToggleButton tbSample;

	/** Listener refreshing the busy state when the target lock changes */
	private final ScopeTargetLock.Listener lockListener = target -> SwingUtilities.invokeLater(this::updateBusyState);

	/** Bounds of the window while it was last shown not iconified, null until known */
	private Rectangle normalBounds;

	/**
	 * Updates the SAMPLE / ABORT button.
	 *
	 * @param sampling whether a sample run is going on in the selected view
	 * @param busyReason why sampling can not be started, null if it can be
	 */
	private void updateSampleButton(boolean sampling, String busyReason) {
		if (tbSample == null) {
			return;
		}
		tbSample.setSelected(sampling);
		// An abort stays possible while sampling, whatever the busy reason
		tbSample.setEnabled(sampling || busyReason == null);
		if (sampling || busyReason == null) {
			tbSample.setToolTipText(sampling ? SAMPLE_OFF_TOOLTIP : SAMPLE_TOOLTIP);
		} else {
			tbSample.setToolTipText(busyReason);
		}
	}

	/**
	 * Updates the markers button.
	 * Markers can not be placed while a sample run is going on.
	 *
	 * @param sampling whether a sample run is going on in the selected view
	 */
	private void updateMarkerButton(boolean sampling) {
		// Buttons of features that are not in this edition keep the disabled state and tip that
		// disableFeature gave them.
		if (tbMarker == null || !tbMarker.isAvailable()) {
			return;
		}
		tbMarker.setEnabled(!sampling);
		if (sampling) {
			tbMarker.setToolTipText(MARKER_SAMPLING_TOOLTIP);
		} else {
			tbMarker.updateToolTip();
		}
	}

	/**
	 * Called when the view selection changed or the selected view was
	 * reconfigured. Keeps the state of the toggle buttons of the toolbar in line
	 * with the selected view.
	 */
	private void refreshToolbar() {
		// Before the views and the toolbar exist there is nothing to mirror.
		if (selectedView() == null || tbSample == null) {
			return;
		}
		ScopeView current = selectedView();
		tbFreeze.setMode(current.isFrozen());
		tbAfterglow.setMode(current.isAfterglow());
		tbMarker.setMode(current.isMarkerMode());
		tbMultiCursor.setMode(current.isMultiCursor());
		tbCursorV.setMode(current.isVerticalCursors());
		tbCursorH.setMode(current.isHorizontalCursors());
		tbMeasure.setMode(current.isMeasure());
		tbHarmonics.setMode(current.isFftTable());
		tbMath.setMode(current.isMathChannels());

		// Which toolbar buttons apply depends on the data the view shows
		boolean xy = current.isXyView();
		boolean time = current.isTimeView();
		boolean fft = current.isFftView();
		boolean power = current.isPowerView();
		// Afterglow and markers do not apply to power views
		tbAfterglow.setVisible(!power);
		tbMarker.setVisible(!power);
		// Multi channel read-out works on time or frequency data alike
		tbMultiCursor.setVisible(time || fft);
		tbCursorV.setVisible(time || fft);
		tbCursorH.setVisible(time || fft);
		tbMeasure.setVisible(time);
		tbHarmonics.setVisible(fft);
		if (mntMeasure != null) {
			mntMeasure.setEnabled(isMeasureMenuEnabled(time, fft, power, false, false, false));
			String measureTip = measureMenuToolTip(fft, power);
			// The tip always names the settings opened for this view type
			boolean measureFeature = power
					? false
					: (fft ? false : false);
			if (!(time || fft || power)) {
				mntMeasure.setToolTipText(viewTypeToolTip(measureTip, false));
			} else {
				mntMeasure.setToolTipText(measureFeature ? measureTip : notAvailable(measureTip));
			}
		}
		tbXyCursor.setVisible(xy);
		tbXyCursorAB.setVisible(xy);
		tbXyCursor.setMode(current.isXyCursor());
		tbXyCursorAB.setMode(current.isXyTwoCursors());
		tbXyAngle.setVisible(xy);
		tbXyRadius.setVisible(xy);
		tbXyAngle.setMode(current.isXyAngleCursors());
		tbXyRadius.setMode(current.isXyRadiusCursors());
		tbXyAngle.setApplicable(current.isXyPolarApplicable(), XY_ANGLE_NOT_APPLICABLE_TOOLTIP);
		tbXyRadius.setApplicable(current.isXyPolarApplicable(), XY_RADIUS_NOT_APPLICABLE_TOOLTIP);
		// Math channels can not be switched in a linked view
		tbMath.setApplicable(!current.isLinked());
		updateSampleButton(current.isSampling(), current.getBusyReason());
		// Markers in an FFT view stay usable while sampling runs.
		updateMarkerButton(current.isSampling() && !fft);
		updatePlotTypeMenuItems();
		if (cmiStep != null) {
			cmiStep.setEnabled(time);
			cmiStep.setToolTipText(viewTypeToolTip(null, time));
			cmiLine.setEnabled(!power);
			cmiLine.setToolTipText(viewTypeToolTip(null, !power));
			cmiDots.setEnabled(!power);
			cmiDots.setToolTipText(viewTypeToolTip(null, !power));
		}
		if (meLineWidth != null) {
			meLineWidth.setEnabled(!power);
			meLineWidth.setToolTipText(viewTypeToolTip(LINE_WIDTH_TOOLTIP, !power));
		}
		if (cmiCursorPane != null) {
		}
		if (mntAfterglow != null) {
		}
	}

	/**
	 * Refreshes the busy state of every view and the toolbar.
	 */
	private void updateBusyState() {
		for (ScopeView v : views) {
			v.updateBusyState();
		}
		refreshToolbar();
	}

	/**
	 * Adds a menu bar.
	 */
	private void addMenuBar() {
		// -- Menu bar
		JMenuBar menubar = new JMenuBar();

		// -- File menu
		JMenu me_File = new JMenu("File");

		// -- Plot menu
		JMenu mePlot = new JMenu("Plot");

		// -- Settings menu
		JMenu meSettings = new JMenu("Settings");

		/* MenuItems */
		mntLoadSettings = new JMenuItem("Load settings");
		mntLoadSettings.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(getConfigDirectory());

			FileNameExtensionFilter filter = new FileNameExtensionFilter("Scope Configuration File (.xscf)",
					"xscf");
			FileNameExtensionFilter legacyFilter = new FileNameExtensionFilter(
					LEGACY_CONFIGFILE_DESCRIPTION + " (." + LEGACY_CONFIGFILE_SUFFIX + ")",
					LEGACY_CONFIGFILE_SUFFIX);
			chooser.setAcceptAllFileFilterUsed(false);
			chooser.addChoosableFileFilter(filter);
			chooser.addChoosableFileFilter(legacyFilter);
			chooser.setFileFilter(filter);

			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File loadFile;
				// The chooser returns the name as typed. When it lacks the suffix of the chosen
				// filter, that suffix is appended. Example: "run1" with the new filter becomes
				// "run1.xscf".
				if (chooser.accept(chooser.getSelectedFile())) {
					loadFile = chooser.getSelectedFile();
				} else {
					String suffix = chooser.getFileFilter() == legacyFilter
							? LEGACY_CONFIGFILE_SUFFIX : "xscf";
					loadFile = new File(chooser.getSelectedFile() + "." + suffix);
				}
				try {
					loadConfig(loadFile);
				} catch (Exception ex) {
					logger.warn("Could not load configuration file {}", loadFile, ex);
					String msg = new String("Error loading settings from file."
							+ "\nPossible reasons:"
							+ "\n- Not a valid settings file"
							+ "\n- X2C Model in settings file does not match the currently loaded Model");
					JOptionPane.showMessageDialog(this,
							msg + "\n\n" + ex.getMessage(), "ERROR",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		JMenuItem mntSaveSettings = new JMenuItem("Save settings");
		mntSaveSettings.addActionListener(e -> {
			File saveFile = chooseSaveFile();
			if (saveFile != null) {
				try {
					saveConfig(saveFile);
				} catch (Exception ex) {
					JOptionPane.showMessageDialog(this, "Error saving settings", "ERROR",
							JOptionPane.ERROR_MESSAGE);
				}
			}
		});

		// Close
		JMenuItem mi_Close = new JMenuItem("Close");
		mi_Close.addActionListener(e -> this.close());

		// -- Plot menu

		JMenu mePlotType = new JMenu("Type");

		cmiStep = new JCheckBoxMenuItem("Step", false);
		cmiStep.addActionListener(e -> selectedView().setPlotType(PlotType.STEP));

		cmiLine = new JCheckBoxMenuItem("Line", false);
		cmiLine.addActionListener(e -> selectedView().setPlotType(PlotType.LINE));

		cmiDots = new JCheckBoxMenuItem("Dots", false);
		cmiDots.addActionListener(e -> selectedView().setPlotType(PlotType.DOTS));

		mePlotType.add(cmiStep);
		// Dots is listed before Line; the order is only about display.
		mePlotType.add(cmiDots);
		mePlotType.add(cmiLine);

		mePlot.add(mePlotType);

		// Line width, applied to every view
		meLineWidth = new JMenu("Line width");
		meLineWidth.setToolTipText(LINE_WIDTH_TOOLTIP);
		ButtonGroup lineWidthGroup = new ButtonGroup();
		rmiLineWidth = new JRadioButtonMenuItem[4];
		for (int i = 0; i < rmiLineWidth.length; i++) {
			// Copied into a final local so each lambda captures its own width. Item i sets a width
			// of i + 1 pixels, so 1 to 4 px.
			final int width = 1 + i;
			rmiLineWidth[i] = new JRadioButtonMenuItem(width + " px", false);
			rmiLineWidth[i].addActionListener(e -> {
				settings.lineWidth = width;
				applyLineWidth();
			});
			lineWidthGroup.add(rmiLineWidth[i]);
			meLineWidth.add(rmiLineWidth[i]);
		}
		mePlot.addSeparator();
		mePlot.add(meLineWidth);
		updateLineWidthMenuItems();

		/* Settings menu */
		mntAfterglow = new JMenuItem(AFTERGLOW_MENU_TEXT);
		mntAfterglow.setToolTipText(AFTERGLOW_MENU_TOOLTIP);
		mntAfterglow.addActionListener(e -> showAfterglowSettings());
		disableFeature(mntAfterglow, AFTERGLOW_MENU_TOOLTIP);
		meSettings.add(mntAfterglow);

		mntMeasure = new JMenuItem(MEASURE_MENU_TEXT);
		mntMeasure.setToolTipText(MEASURE_MENU_TOOLTIP);
		mntMeasure.addActionListener(e -> {
			if (selectedView().isFftView()) {
				showHarmonicsSettings();
			} else if (selectedView().isPowerView()) {
				showPowerRowSettings();
			} else {
				showMeasurementSettings();
			}
		});
		meSettings.add(mntMeasure);

		// selectedView() is not null here because addMenuBar runs after drawGui, which builds at
		// least the stored views.
		cmiCursorPane = new JCheckBoxMenuItem(CURSOR_PANE_MENU_TEXT, selectedView().isCursorReadoutsInPane());
		cmiCursorPane.setToolTipText(CURSOR_PANE_TOOLTIP);
		cmiCursorPane.addActionListener(
				e -> selectedView().setCursorReadoutsInPane(cmiCursorPane.isSelected()));
		disableFeature(cmiCursorPane, CURSOR_PANE_TOOLTIP);
		meSettings.add(cmiCursorPane);
		meSettings.addSeparator();

		JMenuItem mntPlotImage = new JMenuItem(PLOT_IMAGE_MENU_TEXT);
		mntPlotImage.setToolTipText("<html>Directory, file name and format of the <b>plot images</b></html>");
		mntPlotImage.addActionListener(e -> showPlotImageSettings());
		meSettings.add(mntPlotImage);

		JMenuItem mntExport = new JMenuItem(EXPORT_MENU_TEXT);
		mntExport.setToolTipText(
				"<html>Directory, file name and language of the <b>data export</b></html>");
		mntExport.addActionListener(e -> showExportSettings());
		meSettings.add(mntExport);

		JMenuItem mntResetGui = new JMenuItem(RESET_GUI_MENU_TEXT);
		mntResetGui.setToolTipText(RESET_GUI_TOOLTIP);
		mntResetGui.addActionListener(e -> {
			if (JOptionPane.showConfirmDialog(this,
					"Reset the Scope GUI settings and the window layout to their defaults?",
					RESET_GUI_MENU_TEXT, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				resetGuiSettings();
			}
		});
		meSettings.addSeparator();
		meSettings.add(mntResetGui);

		// Structure the menu bar
		me_File.add(mntLoadSettings);
		me_File.add(mntSaveSettings);
		me_File.addSeparator();
		me_File.add(mi_Close);

		menubar.add(me_File);

		menubar.add(mePlot);
		menubar.add(meSettings);
		menubar.add(HelpMenu.create(this, helpMode));

		setJMenuBar(menubar);

		updatePlotTypeMenuItems();
		updateTabs();
	}

	/**
	 * Saves a screen shot of the plot of the selected view under the chosen
	 * name, in the chosen format. Another click saves the next consecutive file.
	 */
	private void savePlotImage() {
		File dir = new File(settings.plotImageDir);
		if (!dir.isDirectory()) {
			JOptionPane.showMessageDialog(this,
					"The plot image directory does not exist:\n" + dir.getAbsolutePath()
							+ "\n\nChange it under Settings -> " + PLOT_IMAGE_MENU_TEXT,
					"Plot image", JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Names are chosen by checking existence on disk, so nothing the Scope wrote earlier is
		// overwritten.
		File file = nextFreeFile(dir, settings.plotImageName, settings.plotImageFormat,
				settings.plotImageSuffix);
		if (file == null) {
			JOptionPane.showMessageDialog(this,
					"No free file name left in\n" + dir.getAbsolutePath() + "\nfor base name '"
							+ settings.plotImageName + "'.",
					"Plot image", JOptionPane.ERROR_MESSAGE);
			return;
		}
		try {
			selectedView().savePlotImage(file, settings.plotImageFormat);
			logger.info("Plot image written to {}", file.getAbsolutePath());
		} catch (Exception ex) {
			logger.catching(Level.WARN, ex);
			JOptionPane.showMessageDialog(this, "Error writing plot image to\n" + file.getAbsolutePath(),
					"Plot image", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Exports the sampled data of the selected view to a script file.
	 * Another click exports the next consecutive file.
	 */
	private void exportData() {
		File dir = new File(settings.exportDir);
		if (!dir.isDirectory()) {
			JOptionPane.showMessageDialog(this,
					"The export directory does not exist:\n" + dir.getAbsolutePath()
							+ "\n\nChange it under Settings -> " + EXPORT_MENU_TEXT,
					"Export", JOptionPane.ERROR_MESSAGE);
			return;
		}
		File file = nextFreeFile(dir, settings.exportName, settings.exportLanguage.getFileSuffix(),
				settings.exportSuffix);
		if (file == null) {
			JOptionPane.showMessageDialog(this,
					"No free file name left in\n" + dir.getAbsolutePath() + "\nfor base name '"
							+ settings.exportName + "'.",
					"Export", JOptionPane.ERROR_MESSAGE);
			return;
		}
		if (!selectedView().hasExportData()) {
			JOptionPane.showMessageDialog(this, "The view shows no data to export.",
					"Export", JOptionPane.INFORMATION_MESSAGE);
			return;
		}
		// Script name and data symbol follow the chosen file name
		String scriptName = stripExtension(file.getName(), settings.exportLanguage.getFileSuffix());
		try {
			// The free name is only a guide; the view writes its files into dir under scriptName.
			selectedView().exportData(settings.exportLanguage, dir, scriptName,
					toSymbolName(scriptName) + "_var");
			logger.info("Data exported to {}", file.getAbsolutePath());
		} catch (Exception ex) {
			logger.catching(Level.WARN, ex);
			JOptionPane.showMessageDialog(this, "Error exporting data to\n" + file.getAbsolutePath(),
					"Export", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Removes the file suffix if present.
	 *
	 * @param fileName file name
	 * @param extension extension without dot
	 * @return name without extension part
	 */
	private static String stripExtension(String fileName, String extension) {
		String tail = "." + extension;
		return fileName.endsWith(tail) ? fileName.substring(0, fileName.length() - tail.length()) : fileName;
	}

	/**
	 * Turns an arbitrary file name into a valid programming language symbol.
	 *
	 * @param fileName file name
	 * @return symbol name
	 */
	private static String toSymbolName(String fileName) {
		StringBuilder symbol = new StringBuilder(Utils.getCName(fileName));
		// A symbol must not be empty or start with a digit. Example: "2024run" becomes "_2024run".
		if (symbol.length() == 0 || Character.isDigit(symbol.charAt(0))) {
			symbol.insert(0, '_');
		}
		return symbol.toString();
	}

	/**
	 * Opens the dialog choosing where the sampled data is exported to.
	 */
	private void showExportSettings() {
		JTextField txtDir = new JTextField(settings.exportDir, 24);
		JTextField txtName = new JTextField(settings.exportName, 12);
		JComboBox<Scope.ExportLanguage> cmbLanguage = new JComboBox<>(Scope.ExportLanguage.values());
		cmbLanguage.setSelectedItem(settings.exportLanguage);
		JComboBox<ScopeGuiSettings.NameSuffix> cmbSuffix = new JComboBox<>(ScopeGuiSettings.NameSuffix.values());
		cmbSuffix.setSelectedItem(settings.exportSuffix);
		JButton btnBrowse = new JButton("...");
		btnBrowse.setToolTipText("Select directory");
		btnBrowse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(txtDir.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				txtDir.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});

		JPanel content = new JPanel(new MigLayout("insets 0", "[]rel[]rel[]", "[]unrel[]unrel[]unrel[]"));
		content.add(new JLabel("Directory:"));
		content.add(txtDir, "growx");
		content.add(btnBrowse, "wrap");
		content.add(new JLabel("File name:"));
		content.add(txtName, "growx, wrap");
		content.add(new JLabel("Language:"));
		content.add(cmbLanguage, "wrap");
		content.add(new JLabel("Append:"));
		content.add(cmbSuffix, "wrap");
		content.add(new JLabel("<html><i>Appended to the file name so that no export overwrites an earlier one,"
				+ "<br>e.g. _" + String.format("%0" + FILE_INDEX_DIGITS + "d", 1) + " or _"
				+ new SimpleDateFormat(FILE_TIMESTAMP_FORMAT).format(new Date()) + "</i></html>"), "span");

		if (JOptionPane.showConfirmDialog(this, content, "Export",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		String dir = txtDir.getText().trim();
		String name = txtName.getText().trim();
		// Empty input falls back to the working directory and a default base name, so a later
		// export never builds a path from an empty string.
		settings.exportDir = dir.length() > 0 ? dir : ".";
		settings.exportName = name.length() > 0 ? name : "Data";
		settings.exportLanguage = (Scope.ExportLanguage) cmbLanguage.getSelectedItem();
		settings.exportSuffix = (ScopeGuiSettings.NameSuffix) cmbSuffix.getSelectedItem();
	}

	/**
	 * Returns the file of the next consecutive export, already occupied file
	 * names are skipped. A timestamp is appended if the NameSuffix is set to
	 * timestamp, the plain timestamped name is used while it is free.
	 * Without the timestamp the names are numbered from _0001.
	 *
	 * @param dir directory the file is in
	 * @param base base name of the file, without number or suffix
	 * @param extension file extension
	 * @param suffix whether to append a timestamp
	 * @return file or null if all numbered names are taken
	 */
	private static File nextFreeFile(File dir, String base, String extension, ScopeGuiSettings.NameSuffix suffix) {
		// With a timestamp the plain stamped name is used first, and numbering starts only when
		// two exports share a second. Example: Data_20240101_120000.m, then
		// Data_20240101_120000_0001.m.
		if (suffix == ScopeGuiSettings.NameSuffix.TIMESTAMP) {
			String stamp = new SimpleDateFormat(FILE_TIMESTAMP_FORMAT).format(new Date());
			return freeFile(dir, base + "_" + stamp, extension, true);
		} else {
			return freeFile(dir, base, extension, false);
		}
	}

	/**
	 * Returns the next consecutive file of a base name, already occupied file
	 * names are skipped.
	 *
	 * @param dir directory the file is in
	 * @param base base name of the file, without number or suffix
	 * @param extension file extension
	 * @param plainFirst use the plain name if it is free, only the numbered
	 *            names from 0001 are tried otherwise
	 * @return file or null if all numbered names are taken
	 */
	private static File freeFile(File dir, String base, String extension, boolean plainFirst) {
		if (plainFirst) {
			File plain = new File(dir, base + "." + extension);
			if (!plain.exists()) {
				return plain;
			}
		}
		// At most FILE_MAX_INDEX names are tried. With 4 digits the range is _0001.._9999; after
		// that null is returned.
		for (int index = 1; index <= FILE_MAX_INDEX; index++) {
			// Zero padding is built from FILE_INDEX_DIGITS, giving for example "%s_%04d.%s", so
			// index 7 becomes Scope_0007.png.
			String name = String.format("%s_%0" + FILE_INDEX_DIGITS + "d.%s", base, index, extension);
			File candidate = new File(dir, name);
			if (!candidate.exists()) {
				return candidate;
			}
		}
		return null;
	}

	/**
	 * Opens the dialog choosing where the plot images are written to.
	 */
	private void showPlotImageSettings() {
		JTextField txtDir = new JTextField(settings.plotImageDir, 24);
		JTextField txtName = new JTextField(settings.plotImageName, 12);
		JComboBox<String> cmbFormat = new JComboBox<>(ScopeGuiSettings.PLOT_IMAGE_FORMATS);
		cmbFormat.setSelectedItem(settings.plotImageFormat);
		JComboBox<ScopeGuiSettings.NameSuffix> cmbSuffix = new JComboBox<>(ScopeGuiSettings.NameSuffix.values());
		cmbSuffix.setSelectedItem(settings.plotImageSuffix);
		JButton btnBrowse = new JButton("...");
		btnBrowse.setToolTipText("Select directory");
		btnBrowse.addActionListener(e -> {
			JFileChooser chooser = new JFileChooser(txtDir.getText());
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				txtDir.setText(chooser.getSelectedFile().getAbsolutePath());
			}
		});

		JPanel content = new JPanel(new MigLayout("insets 0", "[]rel[]rel[]", "[]unrel[]unrel[]"));
		content.add(new JLabel("Directory:"));
		content.add(txtDir, "growx");
		content.add(btnBrowse, "wrap");
		content.add(new JLabel("File name:"));
		content.add(txtName, "growx, wrap");
		content.add(new JLabel("Format:"));
		content.add(cmbFormat, "wrap");
		content.add(new JLabel("Append:"));
		content.add(cmbSuffix, "wrap");
		content.add(new JLabel("<html><i>Appended to the file name so that no plot image overwrites an earlier one,"
				+ "<br>e.g. _" + String.format("%0" + FILE_INDEX_DIGITS + "d", 1) + " or _"
				+ new SimpleDateFormat(FILE_TIMESTAMP_FORMAT).format(new Date()) + "</i></html>"), "span");

		if (JOptionPane.showConfirmDialog(this, content, "Plot image",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		String dir = txtDir.getText().trim();
		String name = txtName.getText().trim();
		settings.plotImageDir = dir.length() > 0 ? dir : ".";
		settings.plotImageName = name.length() > 0 ? name : "Scope";
		settings.plotImageFormat = (String) cmbFormat.getSelectedItem();
		settings.plotImageSuffix = (ScopeGuiSettings.NameSuffix) cmbSuffix.getSelectedItem();
	}

	/**
	 * Appends the "settings hint" to a tool tip.
	 *
	 * @param text tool tip of the button
	 * @return tool tip telling about the settings
	 */
	private static String withSettingsHint(String text) {
		return "<html>" + text + "<br><i>" + SETTINGS_HINT + "</i></html>";
	}

	/**
	 * Creates the popup menu of a button holding the settings of the feature.
	 *
	 * @param label menu item label
	 * @param action menu item action
	 * @return popup menu
	 */
	private static JPopupMenu createSettingsPopup(String label, ActionListener action) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(action);
		popup.add(item);
		return popup;
	}

	/**
	 * Opens a dialog choosing how many harmonics or peaks the FFT table lists.
	 */
	private void showHarmonicsSettings() {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(
				selectedView().getFftTableRows(), 2, 20, 1));
		spinner.setToolTipText("THD sums the harmonics listed");

		JPanel content = new JPanel(new MigLayout("insets 0", "[]rel[]", "[]"));
		content.add(new JLabel("Number of harmonics or peaks (2..20):"));
		content.add(spinner, "w " + AFTERGLOW_SPINNER_WIDTH + "!");
		if (JOptionPane.showConfirmDialog(this, content, "Measurements",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		selectedView().setFftTableRows(((Number) spinner.getValue()).intValue());
	}

	/**
	 * Opens the dialog choosing the rows of the AC table and the harmonic count of the THD.
	 */
	private void showPowerRowSettings() {
		PowerQuantity[] all = PowerQuantity.values();
		JCheckBox[] boxes = new JCheckBox[all.length];
		EnumSet<PowerQuantity> shown = selectedView().getPowerRows();

		JPanel content = new JPanel(new MigLayout("insets 0, wrap 2", "[]unrel[]", ""));
		content.add(new JLabel("Rows shown in the AC table:"), "span 2");
		for (int i = 0; i < all.length; i++) {
			boxes[i] = new JCheckBox(all[i].getLabel(), shown.contains(all[i]));
			content.add(boxes[i]);
			content.add(new JLabel(all[i].getDescription()));
		}
		JSpinner harmonics = new JSpinner(new SpinnerNumberModel(
				selectedView().getPowerHarmonicCount(), 2, 100, 1));
		harmonics.setToolTipText("THD sums the harmonics 2 \u2026 N");
		JLabel harmonicsLabel = new JLabel("Harmonics N (2..100):");
		JPanel harmonicsRow = new JPanel(new MigLayout("insets 0", "[]rel[]", "[]"));
		harmonicsRow.add(harmonicsLabel);
		harmonicsRow.add(harmonics, "w " + AFTERGLOW_SPINNER_WIDTH + "!");
		content.add(harmonicsRow, "span 2, gaptop para");
		// The harmonic count is only enabled while a ticked row needs it
		ActionListener thdListener = e -> {
			EnumSet<PowerQuantity> ticked = EnumSet.noneOf(PowerQuantity.class);
			for (int k = 0; k < all.length; k++) {
				if (boxes[k].isSelected()) {
					ticked.add(all[k]);
				}
			}
			boolean used = PowerQuantity.needsHarmonicCount(ticked);
			harmonicsLabel.setEnabled(used);
			harmonics.setEnabled(used);
		};
		for (int i = 0; i < all.length; i++) {
			if (all[i].isThd()) {
				boxes[i].addActionListener(thdListener);
			}
		}
		// Passing null is allowed because the listener never reads its event.
		thdListener.actionPerformed(null);

		if (JOptionPane.showConfirmDialog(this, content, "Measurements",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		EnumSet<PowerQuantity> selected = EnumSet.noneOf(PowerQuantity.class);
		for (int i = 0; i < all.length; i++) {
			if (boxes[i].isSelected()) {
				selected.add(all[i]);
			}
		}
		selectedView().setPowerRows(selected);
		selectedView().setPowerHarmonicCount(((Number) harmonics.getValue()).intValue());
	}

	/**
	 * Opens a dialog choosing how many faded data sets the afterglow keeps.
	 */
	private void showAfterglowSettings() {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(
				selectedView().getAfterglowCount(), 1, 50, 1));

		JPanel content = new JPanel(new MigLayout("insets 0", "[]rel[]", "[]"));
		content.add(new JLabel("Number of faded data sets (1..50):"));
		content.add(spinner, "w " + AFTERGLOW_SPINNER_WIDTH + "!");
		if (JOptionPane.showConfirmDialog(this, content, "Afterglow",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		selectedView().setAfterglowCount(((Number) spinner.getValue()).intValue());
	}

	/**
	 * Opens a dialog choosing which measures the view reads out of the channels.
	 */
	private void showMeasurementSettings() {
		Measurement[] all = Measurement.values();
		JCheckBox[] boxes = new JCheckBox[all.length];

		JPanel content = new JPanel(new MigLayout("insets 0, wrap 2", "[]unrel[]", ""));
		content.add(new JLabel("Measurements shown for every visible channel:"), "span 2");
		for (int i = 0; i < all.length; i++) {
			boxes[i] = new JCheckBox(all[i].getLabel(), selectedView().getMeasurements().contains(all[i]));
			content.add(boxes[i]);
			content.add(new JLabel(all[i].getDescription()));
		}
		// The signal type box is looked up by ordinal, so boxes must stay in values() order.
		final JCheckBox typeBox = boxes[Measurement.SIGNAL_TYPE.ordinal()];
		// The user's own choice is kept apart from the box, because the box is forced on while a
		// measurement needs the signal type. Unticking that measurement then restores the choice.
		final boolean[] typeChoice = { typeBox.isSelected() };
		typeBox.addActionListener(e -> typeChoice[0] = typeBox.isSelected());
		ActionListener linkedListener = e -> updateTypeBox(typeBox, boxes, all, typeChoice[0]);
		for (int i = 0; i < all.length; i++) {
			if (all[i].requiresSignalType()) {
				boxes[i].addActionListener(linkedListener);
			}
		}
		updateTypeBox(typeBox, boxes, all, typeChoice[0]);

		if (JOptionPane.showConfirmDialog(this, content, "Measurements",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION) {
			return;
		}
		EnumSet<Measurement> selected = EnumSet.noneOf(Measurement.class);
		for (int i = 0; i < all.length; i++) {
			// The stored choice is used, not the box, so a forced tick is not saved as the user's
			// own choice.
			boolean ticked = (boxes[i] == typeBox) ? typeChoice[0] : boxes[i].isSelected();
			if (ticked) {
				selected.add(all[i]);
			}
		}
		selectedView().setMeasurements(selected);
	}

	/**
	 * Keeps the signal type box disabled and switched on while another
	 * measurement needs the signal type to compute its value.
	 *
	 * @param typeBox signal type box
	 * @param boxes all measurement boxes
	 * @param all all measurements
	 * @param typeChoice choice of the signal type box as the user made it
	 */
	private static void updateTypeBox(JCheckBox typeBox, JCheckBox[] boxes, Measurement[] all, boolean typeChoice) {
		boolean forced = false;
		for (int i = 0; i < all.length; i++) {
			if (all[i].requiresSignalType() && boxes[i].isSelected()) {
				forced = true;
				break;
			}
		}
		typeBox.setEnabled(!forced);
		// Forced on while any dependent measurement is ticked; otherwise it returns to the user's
		// choice.
		typeBox.setSelected(forced || typeChoice);
		typeBox.setToolTipText(forced ? MEASURE_TYPE_FORCED_TOOLTIP : null);
	}

	/**
	 * Applies the line width chosen in the settings menu to every open view.
	 */
	private void applyLineWidth() {
		for (ScopeView v : views) {
			v.setLineWidth(settings.lineWidth);
		}
		updateLineWidthMenuItems();
	}

	/**
	 * Shows the line width of the settings in the menu choices.
	 */
	private void updateLineWidthMenuItems() {
		if (rmiLineWidth == null) {
			return;
		}
		// Widths outside 1..4 leave every menu choice unticked instead of failing.
		int index = settings.lineWidth - 1;
		if (index >= 0 && index < rmiLineWidth.length) {
			rmiLineWidth[index].setSelected(true);
		}
	}

	/**
	 * Called when view is changed, updates the checkboxes of the
	 * plot type settings menu.
	 */
	private void updatePlotTypeMenuItems() {
		if (cmiStep == null || selectedView() == null) {
			return;
		}

		// The current ticks are kept for plot types the switch does not know, and a warning is
		// logged.
		boolean isStepActive = cmiStep.isSelected();
		boolean isLineActive = cmiLine.isSelected();
		boolean isDotsActive = cmiDots.isSelected();

		switch (selectedView().getPlotType()) {
			case STEP:
				isStepActive = true;
				isLineActive = false;
				isDotsActive = false;
				break;

			case LINE:
				isStepActive = false;
				isLineActive = true;
				isDotsActive = false;
				break;

			case DOTS:
				isStepActive = false;
				isLineActive = false;
				isDotsActive = true;
				break;

			default:
				logger.warn("Invalid plot type '{}'", selectedView().getPlotType().toString());
				break;
		}
		cmiStep.setSelected(isStepActive);
		cmiLine.setSelected(isLineActive);
		cmiDots.setSelected(isDotsActive);
	}

	/**
	 * Closes the Scope GUI.
	 * Saves the settings and closes every used Scope object.
	 */
	public void close() {
		try {
			for (ScopeView v : views) {
				v.close();
			}
			// A set defaultFileKept means only some views of the file were opened, so writing
			// would drop the rest from the file.
			if (defaultFileKept == null) {
				saveConfig();
			} else {
				logger.warn("Default configuration file not written: {}", defaultFileKept);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// The listener is removed even if saving failed, so the static lock does not keep this
		// window alive.
		ScopeTargetLock.removeListener(lockListener);
		setVisible(false);
		dispose();
	}

	/**
	 * Updates the GUI and the Scope object.
	 *
	 * @throws Exception on problems with running Scope
	 */
	public void update() throws Exception {
		for (Scope s : getScopes()) {
			s.update();
		}
	}

	/**
	 * Opens a dialog where the user chooses the name of the configuration file.
	 *
	 * @return File to save the configuration to
	 */
	private File chooseSaveFile() {
		JFileChooser chooser = new JFileChooser(getConfigDirectory());
		FileNameExtensionFilter filter = new FileNameExtensionFilter("Scope Configuration File (.xscf)",
				"xscf");
		chooser.setFileFilter(filter);
		chooser.setAcceptAllFileFilterUsed(false);
		chooser.setSelectedFile(ScopeConfigFile
				.getDefaultFile(scope.getConfigDirectory(), scope.getModel()).getAbsoluteFile());

		if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return null;
		}
		if (chooser.accept(chooser.getSelectedFile())) {
			return chooser.getSelectedFile();
		}
		return new File(chooser.getSelectedFile() + "." + "xscf");
	}

	/**
	 * Saves the configuration to the default configuration file of the loaded model.
	 *
	 * @throws IOException on file exceptions
	 * @throws XMLStreamException on exceptions during writing the xml
	 * @throws Exception on exceptions during writing the model configuration
	 */
	private void saveConfig() throws IOException, XMLStreamException, Exception {
		saveConfig(ScopeConfigFile.getDefaultFile(scope.getConfigDirectory(), scope.getModel()));
	}

	/**
	 * Saves configuration file of ScopeGui and every used Scope object
	 *
	 * @param file config file
	 * @throws IOException on file operations
	 * @throws XMLStreamException on exceptions during writing the gui configuration
	 * @throws Exception on exceptions during writing the scope configuration
	 */
	private void saveConfig(File file) throws IOException, XMLStreamException, Exception {
		// Existing entries are read first, so entries this class does not write survive the
		// rewrite.
		Map<String, byte[]> entries = ConfigArchive.readExisting(file);

		if (views.isEmpty()) {
			// Tabs are only created with the GUI, so store the unused Scope as-is
			ByteArrayOutputStream scopeOutStream = new ByteArrayOutputStream();
			scope.saveXML(scopeOutStream);
			// Before any view exists only the first Scope entry is replaced. Removing with count 1
			// clears the Scope entries after the first.
			ScopeConfigFile.removeScopeEntries(entries, 1);
			entries.put("ScopeConfig.xml", scopeOutStream.toByteArray());
		} else {
			// Removes the Scope entries beyond the current view count, so a file that held more
			// views does not keep stale ones.
			ScopeConfigFile.removeScopeEntries(entries, views.size());
			for (int i = 0; i < views.size(); i++) {
				entries.put(ScopeConfigFile.getScopeEntryName(i), views.get(i).saveScope());
			}
		}

		ByteArrayOutputStream guiOutStream = new ByteArrayOutputStream();
		saveGuiXML(guiOutStream);
		entries.put("ScopeGuiConfig.xml", guiOutStream.toByteArray());

		ConfigArchive.write(file, entries);
	}

	/**
	 * Saves the Scope GUI configuration to an output stream.
	 *
	 * @param outStream config output stream
	 * @throws XMLStreamException With xml exceptions in saving
	 */
	private void saveGuiXML(OutputStream outStream) throws XMLStreamException {
		// Initialize the writing
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		XMLStreamWriter xmlWriter;
		xmlWriter = factory.createXMLStreamWriter(outStream, "utf-8");
		xmlWriter.writeStartDocument("utf-8", "1.0");

		if (!views.isEmpty()) {
			settings.views.clear();
			for (ScopeView v : views) {
				// The layout and the source index are captured right before writing, because view
				// settings do not follow the live components.
				v.captureLayout();
				v.storeSourceIndex(views);
				settings.views.add(v.getSettings());
			}
			// Stored as 0 when nothing is selected.
			settings.selectedView = Math.max(0, views.indexOf(selectedView()));
		}

		// Refreshed here because an iconified or off-screen window keeps the last good bounds.
		updateNormalBounds();
		if (normalBounds != null) {
			settings.windowWidth = normalBounds.width;
			settings.windowHeight = normalBounds.height;
			settings.windowPosX = normalBounds.x;
			settings.windowPosY = normalBounds.y;
		}

		// Write Scope settings
		settings.write(xmlWriter);

		xmlWriter.writeEndDocument();
		xmlWriter.flush();
		xmlWriter.close();
	}

	/**
	 * Remembers the bounds of the window while it is shown and not iconified.
	 * Bounds off the screen are not remembered.
	 */
	private void updateNormalBounds() {
		if (!isShowing()) {
			return;
		}
		// Iconified bounds are not real window bounds and would reopen the window wrongly.
		if ((getExtendedState() & JFrame.ICONIFIED) == 0) {
			Rectangle bounds = getBounds();
			if (!GuiUtils.isOffscreen(bounds.x, bounds.y, bounds.width, bounds.height)) {
				normalBounds = bounds;
			}
		}
	}

	/**
	 * Loads Scope GUI configuration file.
	 *
	 * @throws IOException on file operations or format incompatibility
	 * @throws XMLStreamException on format problems when parsing the config file
	 * @throws Exception on wrong Scope model in config file or problems with running Scope
	 */
	private void loadConfig() throws IOException, XMLStreamException, Exception {
		File config = ScopeConfigFile.getDefaultFile(scope.getConfigDirectory(), scope.getModel());
		File legacyConfig = ConfigArchive.getFirstExisting(
				ConfigArchive.getCandidates(scope.getConfigDirectory(), LEGACY_CONFIGFILE_NAME));

		// The new default file comes first, then the old GUI file, then an old plain Scope file.
		// Only that last one is marked for conversion on the next save.
		if (config.exists()) {
			loadConfig(config, false);
		} else if (legacyConfig != null) {
			loadConfig(legacyConfig, false);
		} else {
			File oldScopeConfig = ConfigArchive.getFirstExisting(
					ConfigArchive.getCandidates(scope.getConfigDirectory(), "ScopeConfig.xml"));
			if (oldScopeConfig != null) {
				loadConfig(oldScopeConfig, false);
				legacyConfigToConvert = oldScopeConfig;
			}
		}
	}

	/**
	 * Loads a Scope GUI configuration file.
	 *
	 * @param file config file
	 * @throws Exception on wrong Scope model in config file or on exceptions when reading the Scope settings
	 */
	private void loadConfig(File file) throws Exception {
		loadConfig(file, true);
	}

	/**
	 * Loads a Scope GUI configuration file.
	 *
	 * @param file config file
	 * @param updateGui whether the GUI components have to be updated
	 * @throws Exception on wrong Scope model in config file or on exceptions when reading the Scope settings
	 */
	private void loadConfig(File file, boolean updateGui) throws Exception {
		// Files that are not zip archives are treated as plain XML of an older Scope version, with
		// the GUI part and the Scope part in one stream, and go through a separate loader.
		if (!ConfigArchive.isZipFile(file)) {
			loadPlainConfig(file, updateGui);
			return;
		}

		Map<String, byte[]> entries = ConfigArchive.read(file);
		// An archive without a Scope part is refused before anything is changed, so no view or
		// setting is touched by such a file.
		if (entries.get("ScopeConfig.xml") == null) {
			throw new IOException("No Scope configuration in file " + file);
		}
		byte[] guiContent = entries.get("ScopeGuiConfig.xml");
		ScopeGuiSettings loaded = guiContent == null ? null : readGuiSettings(guiContent, file);

		// Configurations without GUI file hold a single view only
		int viewCount = loaded == null ? 1 : loaded.views.size();

		// Every Scope loads as far as it can, the first error is thrown at the end
		Exception firstError = null;
		// An empty view list means this runs from the constructor before drawGui; the Scopes are
		// prepared here and turned into views later, in tab order.
		if (views.isEmpty()) {
			// First load, before the GUI exists.
			// Scopes are created ahead of the views so that resolveSources
			// sees all time views while the tabs are built.
			pendingScopes.clear();
			// Counts the Scopes that could be created. It drops below viewCount only when
			// createScope fails, and the loop stops at that point.
			int opened = viewCount;
			for (int i = 0; i < viewCount; i++) {
				// Name of the view for error messages
				String viewName = loaded == null ? "Time 1" : loaded.views.get(i).name;
				Scope target;
				// The Scope passed to the constructor always belongs to the first view; only views
				// 1 and above get a freshly created Scope.
				if (i == 0) {
					target = scope;
				} else {
					try {
						target = createScope();
					} catch (Exception e) {
						if (firstError == null) {
							firstError = viewError(viewName, e);
						}
						// No further Scope is created after a failed one
						opened = i;
						break;
					}
				}
				// A failing Scope part leaves that Scope on its previous settings, but it is still
				// kept as a pending Scope so the view count matches the GUI settings.
				try {
					loadScopePart(target, ScopeConfigFile.getScopeEntry(entries, i));
				} catch (Exception e) {
					// The other views go on loading
					if (firstError == null) {
						firstError = viewError(viewName, e);
					}
				}
				// pendingScopes holds views 1..n-1 only, so drawGui reads pendingScopes.get(i - 1)
				// for view i.
				if (i > 0) {
					pendingScopes.add(target);
				}
			}
			// This branch needs loaded to be non-null. opened can only fall below viewCount inside
			// the loop for i > 0, which requires viewCount > 1, and that is only possible when GUI
			// settings were read.
			if (opened < viewCount) {
				// The file is not overwritten on close, so the views without a
				// Scope to load into have to stay in it
				while (loaded.views.size() > opened) {
					loaded.views.remove(loaded.views.size() - 1);
				}
				// The selection is reset because it could point at a view that was just dropped.
				if (loaded.selectedView >= opened) {
					loaded.selectedView = 0;
				}
				// A non-null defaultFileKept stops close() from writing the default file, so the
				// views that could not be opened stay in that file. The constructor shows this
				// text once the window is visible.
				defaultFileKept = "Only " + opened + " of the " + viewCount + " views of " + file.getName()
						+ " could be opened:\n" + firstError.getMessage()
						+ "\n\nThe file is not overwritten when the Scope is closed,"
						+ " so the other views stay in it.";
			}
		} else {
			// Scopes are created before any old view is removed, so a failing
			// creation aborts the load with the setup untouched
			List<Scope> created = new ArrayList<>();
			// Every extra Scope is created before any existing view is removed. If one creation
			// throws, the load aborts and the current views stay exactly as they were.
			for (int i = 1; i < viewCount; i++) {
				try {
					created.add(createScope());
				} catch (Exception e) {
					// With viewCount > 1, loaded is non-null here, because without GUI settings
					// viewCount is 1 and this loop never runs.
					throw viewError(loaded.views.get(i).name, e);
				}
			}
			// Mirroring a live setup: one view per loaded one
			while (views.size() > 1) {
				removeView(views.get(views.size() - 1));
			}
			for (int k = 0; k < viewCount; k++) {
				// created.get(k - 1) matches view k, because the list was filled starting at i =
				// 1.
				ScopeView target = (k == 0) ? views.get(0) : createView(created.get(k - 1), loaded.views.get(k));
				if (k > 0) {
					insertViewTab(target);
				}
				// The GUI settings are applied below
				try {
					// A broken Scope part only marks the error; the remaining views still load and
					// receive their GUI settings below.
					target.loadScope(ScopeConfigFile.getScopeEntry(entries, k));
				} catch (Exception e) {
					if (firstError == null) {
						firstError = viewError(loaded == null ? target.getViewName() : loaded.views.get(k).name, e);
					}
				}
			}
		}

		// Apply the loaded GUI settings to the window and its views
		if (loaded != null) {
			// The loaded GUI settings replace the window settings even if a Scope part failed, so
			// the view layout stays in step with the views that were built.
			settings = loaded;
			if (!views.isEmpty()) {
				for (int i = 0; i < views.size(); i++) {
					// On the first load the views list is still empty, so drawGui applies these
					// settings later when it creates the views. On a later load it holds exactly
					// viewCount views, one per entry of loaded.views.
					views.get(i).setSettings(loaded.views.get(i));
				}
				// Sources are resolved only after every view exists, because a view may point at a
				// time view that comes after it in tab order.
				resolveSources();
				selectView(loaded.selectedView);
				if (updateGui) {
					updateComponentLayout();
				}
			}
			applyLineWidth();
		}
		if (updateGui) {
			updateBusyState();
		}
		// The first error is thrown last, so partial results are already in place and the caller
		// can report which view failed.
		if (firstError != null) {
			throw firstError;
		}
	}

	/**
	 * Loads a plain text configuration file of an older Scope version.
	 *
	 * @param file config file
	 * @param updateGui whether the GUI components have to be updated
	 * @throws Exception on wrong Scope model in config file or on exceptions when reading
	 */
	private void loadPlainConfig(File file, boolean updateGui) throws Exception {
		// A plain file holds a single view, so every view but the first is closed before the file
		// is read.
		while (views.size() > 1) {
			removeView(views.get(views.size() - 1));
		}
		Exception loadException = null;
		ScopeGuiSettings loaded = null;
		try (InputStream inStream = new BufferedInputStream(new FileInputStream(file))) {
			// First create XML reader
			XMLInputFactory factory = newInputFactory();
			XMLStreamReader xmlReader = factory.createXMLStreamReader(inStream, "utf-8");

			try {
				// The reader has to be moved onto the first element before isStartElement and
				// getLocalName can be asked about it.
				xmlReader.next(); // read first tag so that isStartElement() works
				if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ScopeGui")) {
					// Load gui settings
					loaded = ScopeGuiSettings.read(xmlReader);
				}
				// The Scope part follows in the same file
				if (!views.isEmpty()) {
					views.get(0).loadScope(xmlReader);
				} else {
					scope.loadXML(xmlReader);
				}
			} finally {
				xmlReader.close();
			}
		} catch (Exception e) {
			loadException = e;
		}
		// GUI settings are applied only when the whole file read without error.
		if (loadException == null && loaded != null) {
			settings = loaded;
			if (!views.isEmpty()) {
				// Assumes the loaded settings list at least one view.
				views.get(0).setSettings(settings.views.get(0));
				if (updateGui) {
					updateComponentLayout();
				}
			}
			applyLineWidth();
		}
		if (updateGui) {
			updateBusyState();
		}
		if (loadException != null) {
			throw loadException;
		}
	}

	/**
	 * Parses the stored GUI settings.
	 *
	 * @param guiContent GUI settings of the configuration file
	 * @param file configuration file
	 * @return settings
	 * @throws Exception on format problems
	 */
	private static ScopeGuiSettings readGuiSettings(byte[] guiContent, File file) throws Exception {
		XMLStreamReader guiReader = newInputFactory()
				.createXMLStreamReader(new ByteArrayInputStream(guiContent), "utf-8");
		try {
			guiReader.next(); // read first tag so that isStartElement() works
			if (!guiReader.isStartElement() || !guiReader.getLocalName().equals("ScopeGui")) {
				throw new IOException("Invalid Scope GUI configuration in file " + file);
			}
			return ScopeGuiSettings.read(guiReader);
		} finally {
			guiReader.close();
		}
	}

	/**
	 * Loads the Scope configuration of one stored part into a Scope object.
	 *
	 * @param target Scope object
	 * @param part stored configuration, null if not present
	 * @throws Exception on wrong Scope model or on format problems
	 */
	private static void loadScopePart(Scope target, byte[] part) throws Exception {
		// A missing part is not an error; the Scope keeps its settings.
		if (part == null) {
			// Views without a stored part keep their current Scope settings
			return;
		}
		XMLStreamReader reader = newInputFactory()
				.createXMLStreamReader(new ByteArrayInputStream(part), "utf-8");
		try {
			reader.next(); // read first tag so that isStartElement() works
			target.loadXML(reader);
		} finally {
			reader.close();
		}
	}

	/**
	 * Creates an XML input factory which does not resolve external entities.
	 *
	 * @return factory
	 */
	private static XMLInputFactory newInputFactory() {
		XMLInputFactory factory = XMLInputFactory.newInstance();
		// External entities are switched off, so parsing a configuration file never fetches
		// outside resources.
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/**
	 * Creates the view loading exception showing which view failed.
	 *
	 * @param viewName name of the failed view
	 * @param cause original exception
	 * @return exception
	 */
	private static Exception viewError(String viewName, Exception cause) {
		// The cause is kept, so the full stack trace still shows where loading failed.
		return new Exception("View \"" + viewName + "\": " + cause.getMessage(), cause);
	}

	/**
	 * Resets the Scope GUI settings of every view to the defaults.
	 * The Scope settings like trigger or channels are untouched.
	 */
	private void resetGuiSettings() {
		settings = new ScopeGuiSettings();
		List<ScopeViewSettings> fresh = new ArrayList<>();
		for (ScopeView v : views) {
			// Each view keeps what resetOf carries over from its old settings. The Scope settings,
			// such as the trigger and the channels, are not touched.
			ScopeViewSettings viewSettings = ScopeViewSettings.resetOf(v.getSettings());
			v.setSettings(viewSettings);
			v.switchOffDataModes();
			fresh.add(viewSettings);
		}
		settings.views.clear();
		settings.views.addAll(fresh);
		applyLineWidth();
		// pack comes before resetLayout so each view lays out against the packed window size.
		pack();
		for (ScopeView v : views) {
			v.resetLayout();
		}
		updateComponentLayout();
		refreshToolbar();
	}

	/**
	 * Applies the loaded GUI components layout to the actual components.
	 */
	private void updateComponentLayout() {
		ScopeGuiSettings layout = settings;
		// Zero sizes count as unknown, the case of a default settings object, and are treated like
		// an off-screen window.
		boolean onScreen = !GuiUtils.isOffscreen(layout.windowPosX, layout.windowPosY,
				layout.windowWidth, layout.windowHeight)
				&& layout.windowWidth != 0 && layout.windowHeight != 0;
		if (onScreen) {
			setSize(layout.windowWidth, layout.windowHeight);
		} else {
			// Windows that would open off the screen are placed relative to the parent
			setLocationRelativeTo(this.getParent());
		}
		// Views apply their layout after setSize and before setLocation, and get told whether the
		// stored window size was used.
		for (ScopeView v : views) {
			v.applyLayout(onScreen);
		}
		if (onScreen) {
			setLocation(layout.windowPosX, layout.windowPosY);
		}
	}

	/**
	 * Toggle button of the toolbar.
	 * Its tooltip follows the state of the feature, and names the reason
	 * when the feature can not be used for the data the view shows.
	 */
	static final class ModeButton extends JToggleButton {
		private static final long serialVersionUID = 1L;

		private final String toolTip;
		private final String offToolTip;
		private final boolean available;

		/** Why the feature does not apply to the selected view */
		private String notApplicableToolTip;

		/**
		 * @param icon icon
		 * @param toolTip tool tip of the enabled feature
		 * @param offToolTip tool tip while the feature is switched on
		 * @param available false if the feature is not part of the edition
		 * @param listener listener told about the new state
		 */
		ModeButton(Icon icon, String toolTip, String offToolTip, boolean available,
				ModeListener listener) {
			super(icon);
			this.toolTip = toolTip;
			this.offToolTip = offToolTip;
			this.available = available;
			addActionListener(e -> {
				updateToolTip();
				listener.modeSwitched(isSelected());
			});
			if (available) {
				updateToolTip();
			} else {
				disableFeature(this, toolTip);
			}
		}

		/**
		 * @return false if the feature is not part of the edition
		 */
		boolean isAvailable() {
			return available;
		}

		/**
		 * Marks the button as applying or not applying to the selected view.
		 *
		 * @param applicable whether the feature can be used
		 */
		void setApplicable(boolean applicable) {
			setApplicable(applicable, null);
		}

		/**
		 * Marks the button as not applying to the selected view, the tool tip
		 * names the reason for the restriction.
		 *
		 * @param applicable whether the feature can be used
		 * @param reason why it can not be used, null to keep the normal tip
		 */
		void setApplicable(boolean applicable, String reason) {
			// Features of other editions ignore every state change, so they stay disabled and
			// unselected.
			if (!available) {
				return;
			}
			setEnabled(applicable);
			notApplicableToolTip = applicable ? null : reason;
			updateToolTip();
		}

		/**
		 * Sets the state of the button without telling the listener, so
		 * an automatic switch off does not switch the feature off again.
		 *
		 * @param on whether the feature is enabled
		 */
		void setMode(boolean on) {
			if (!available) {
				return;
			}
			setSelected(on);
			updateToolTip();
		}

		/**
		 * Keeps the tool tip in line with the enabled feature.
		 */
		void updateToolTip() {
			if (notApplicableToolTip != null) {
				setToolTipText(notApplicableToolTip);
				return;
			}
			setToolTipText(isSelected() ? offToolTip : toolTip);
		}
	}

	/** Listener told about a switched toolbar mode */
	interface ModeListener {
		void modeSwitched(boolean on);
	}

	/**
	 * Creates a view on a Scope object.
	 * All views of the GUI are created here.
	 *
	 * @param viewScope Scope object the view shows
	 * @param viewSettings settings the view loads after its creation
	 * @return view
	 * @throws Exception on problems creating the view
	 */
	private ScopeView createView(Scope viewScope, ScopeViewSettings viewSettings) throws Exception {
		ScopeView created = new ScopeView(viewScope, viewSettings);
		// Every view takes the window's line width, because that width applies to all views.
		created.setLineWidth(settings.lineWidth);
		created.addViewListener(viewListener);
		// The view is appended to views before insertViewTab, which reads its index from that
		// list.
		views.add(created);
		return created;
	}

	/**
	 * Listener reconfiguring the window with its views.
	 */
	private final ScopeView.ViewListener viewListener = new ScopeView.ViewListener() {
		@Override
		public void viewChanged(ScopeView changed) {
			updateTabs();
			ScopeView selected = selectedView();
			// A linked view depends on its source, so a change of the source also refreshes the
			// toolbar.
			if (changed == selected
					|| (selected != null && selected.getSource() == changed)) {
				refreshToolbar();
			}
		}

		@Override
		public void sampleError(ScopeView failed, String error) {
			// The user learns about the stopped sampling in a pop up
			bringToFront();
			JOptionPane.showMessageDialog(ScopeGui.this,
					failed.getViewName() + ": " + error, "Sampling stopped", JOptionPane.ERROR_MESSAGE);
		}
	};

	/**
	 * Adds a view at its tab position and decorates its tab.
	 *
	 * @param shown view
	 */
	private void insertViewTab(ScopeView shown) {
		int index = views.indexOf(shown);
		// The tab index equals the view index, which keeps the [+] dummy last.
		tabs.insertTab(shown.getViewName(), null, shown, null, index);
		tabs.setTabComponentAt(index, new ViewTab(shown));
		updateTabs();
	}

	/**
	 * Closes a view and removes its tab.
	 * The caller has to make sure that no sample run is going on.
	 *
	 * @param removed view
	 */
	private void removeView(ScopeView removed) {
		int index = views.indexOf(removed);
		if (index < 0) {
			return;
		}
		// Views sourcing from the removed one own their sampling again
		for (ScopeView v : views) {
			if (v.getSource() == removed) {
				v.detachFromSource();
			}
		}
		// The selection moves off the tab that is about to go. Index 1 is chosen when the first
		// tab is removed, because after the removal the old second tab slides into index 0. The
		// [+] dummy can never be selected because of the custom selection model.
		if (tabs.getSelectedIndex() == index) {
			tabs.setSelectedIndex(index > 0 ? index - 1 : 1);
		}
		// The tab is removed before the view leaves the list, because indexOf on views still has
		// to match the tab index at that point.
		tabs.removeTabAt(index);
		views.remove(removed);
		// The removed time view must no longer appear as a choice for linking.
		refreshSourceChoices();
		try {
			removed.close();
		} catch (Exception e) {
			logger.catching(Level.WARN, e);
		}
		updateTabs();
		refreshToolbar();
	}

	/**
	 * Returns a directory the file choosers open in.
	 *
	 * @return Config directory or, if not set, the program directory
	 */
	private File getConfigDirectory() {
		File dir = scope.getConfigDirectory();
		return dir == null ? new File(".") : dir;
	}

	/**
	 * Creates a new Scope object for an additional view, on the protocol,
	 * model, map file and configuration directory of the loaded Scope.
	 *
	 * @return Scope object
	 * @throws Exception on errors creating the Scope
	 */
	private Scope createScope() throws Exception {
		Scope created = new Scope(scope.getProtocol(), scope.getModel());
		created.setMapFile(scope.getMapFile());
		created.setConfigDirectory(scope.getConfigDirectory());
		return created;
	}

	/**
	 * Adds a new view to the views of this Scope.
	 *
	 * @param template view the new one is a copy of, null for a default view
	 */
	private void addView(ScopeView template) {
		try {
			ScopeViewSettings viewSettings;
			if (template == null) {
				viewSettings = new ScopeViewSettings();
			} else {
				// Capture the current layout of the template for the copy
				template.captureLayout();
				viewSettings = template.getSettings().copy();
			}
			String prefix;
			if (viewSettings.isXyShown()) {
				prefix = "XY ";
			} else if (viewSettings.isFftShown()) {
				prefix = "FFT ";
			} else if (viewSettings.isPowerShown()) {
				prefix = "Power ";
			} else {
				prefix = "Time ";
			}
			viewSettings.name = ScopeViewNames.nextFreeName(getViewNames(), prefix);
			Scope viewScope = createScope();
			if (template != null) {
				ScopeView.copyScopeConfiguration(template.getScope(), viewScope);
			}
			ScopeView added = createView(viewScope, viewSettings);
			insertViewTab(added);
			// A copy shares the template's source, so a copied linked view stays linked.
			if (template != null) {
				added.setSource(template.getSource());
			}
			refreshSourceChoices();
			// Select only after the source is set, so the toolbar refresh sees the final link.
			tabs.setSelectedIndex(views.indexOf(added));
			added.applyLayout(true);
			added.updateBusyState();
		} catch (Exception e) {
			logger.catching(Level.WARN, e);
			JOptionPane.showMessageDialog(this, "Could not add a view:\n" + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the view a new XY, FFT or power view sources from by default.
	 *
	 * @return selected view if it is a time view, otherwise its source
	 */
	private ScopeView defaultSource() {
		ScopeView selected = selectedView();
		if (selected == null) {
			return null;
		}
		// A non-time view gives its own source, so a new view links to the time view behind the
		// selected one. This may be null.
		return selected.isTimeView() ? selected : selected.getSource();
	}

	/**
	 * Adds an XY view, sampling the channels of a time view when linked.
	 *
	 * @param source time view sampling behind it, null for a detached view
	 */
	private void addXyView(ScopeView source) {
		addLinkableView(ScopeViewSettings.newXyView(), "XY ", source);
	}

	/**
	 * Adds an FFT view, sampling the channels of a time view when linked.
	 *
	 * @param source time view sampling behind it, null for a detached view
	 */
	private void addFftView(ScopeView source) {
		addLinkableView(ScopeViewSettings.newFftView(), "FFT ", source);
	}

	/**
	 * Adds a power view, sampling the channels of a time view when linked.
	 *
	 * @param source time view sampling behind it, null for a detached view
	 */
	private void addPowerView(ScopeView source) {
		addLinkableView(ScopeViewSettings.newPowerView(), "Power ", source);
	}

	/**
	 * Adds a view which may be linked to a time view.
	 *
	 * @param viewSettings initial settings of the new view
	 * @param prefix default name prefix
	 * @param source time view sampling behind it, null for a detached view
	 */
	private void addLinkableView(ScopeViewSettings viewSettings, String prefix, ScopeView source) {
		try {
			viewSettings.name = ScopeViewNames.nextFreeName(getViewNames(), prefix);
			ScopeView added = createView(createScope(), viewSettings);
			insertViewTab(added);
			added.setSource(source);
			refreshSourceChoices();
			tabs.setSelectedIndex(views.indexOf(added));
			added.applyLayout(true);
			added.updateBusyState();
		} catch (Exception e) {
			logger.catching(Level.WARN, e);
			JOptionPane.showMessageDialog(this, "Could not add a view:\n" + e.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Returns the names of the current views.
	 *
	 * @return names
	 */
	private List<String> getViewNames() {
		List<String> names = new ArrayList<>();
		for (ScopeView v : views) {
			names.add(v.getViewName());
		}
		return names;
	}

	/**
	 * Closes a view together with its tab.
	 * The last view and a sampling view are not closed.
	 *
	 * @param closed view
	 * @param ask whether the user has to confirm the close
	 */
	private void closeView(ScopeView closed, boolean ask) {
		// The last view is never closed, and a sampling view must be stopped first.
		if (views.size() <= 1 || closed.isSampling()) {
			return;
		}
		if (ask) {
			Object[] options = { CLOSE_VIEW_CONFIRM, CLOSE_VIEW_CANCEL };
			if (JOptionPane.showOptionDialog(this, "Close the view \"" + closed.getViewName() + "\"?",
					CLOSE_VIEW_TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					null, options, CLOSE_VIEW_CANCEL) != 0) {
				return;
			}
		}
		removeView(closed);
	}

	/**
	 * Renames a view after asking the user for the new name.
	 *
	 * @param renamed view
	 */
	private void renameView(ScopeView renamed) {
		Object answer = JOptionPane.showInputDialog(this, "Name of the view:", "Rename",
				JOptionPane.PLAIN_MESSAGE, null, null, renamed.getViewName());
		// A cancelled dialog passes null on to normalize. The view is renamed only when a name
		// comes back.
		String name = ScopeViewNames.normalize(answer == null ? null : answer.toString());
		if (name != null) {
			renamed.setViewName(name);
		}
	}

	/**
	 * Selects the view at a tab index.
	 *
	 * @param index tab index, out of range yields the first view
	 */
	private void selectView(int index) {
		tabs.setSelectedIndex(index >= 0 && index < views.size() ? index : 0);
	}

	/**
	 * Shows the name of the selected view and the edition in the window title.
	 */
	private void updateWindowTitle() {
		ScopeView current = selectedView();
		String edition = "X2C " + Version.EDITION + " Edition";
		setTitle(current == null ? "Scope - " + edition : "Scope - " + current.getViewName() + " - " + edition);
	}

	/**
	 * Updates the tab titles and their sampling marks.
	 */
	private void updateTabs() {
		if (tabs == null) {
			return;
		}
		boolean anySampling = false;
		for (ScopeView v : views) {
			// Collects whether any view samples, which decides whether settings can be loaded.
			anySampling |= v.isSampling();
			int index = tabs.indexOfComponent(v);
			if (index >= 0) {
				tabs.setTitleAt(index, v.getViewName());
				Component tab = tabs.getTabComponentAt(index);
				if (tab instanceof ViewTab) {
					((ViewTab) tab).update();
				}
			}
		}
		if (mntLoadSettings != null) {
			// Settings can only be loaded while no view samples
			mntLoadSettings.setEnabled(!anySampling);
			mntLoadSettings.setToolTipText(anySampling ? LOAD_SAMPLING_TOOLTIP : null);
		}
		updateWindowTitle();
		refreshSourceChoices();
	}

	/**
	 * Gives every non-time view the time views it can link to.
	 */
	private void refreshSourceChoices() {
		List<ScopeView> timeViews = new ArrayList<>();
		for (ScopeView v : views) {
			if (v.isTimeView()) {
				timeViews.add(v);
			}
		}
		for (ScopeView v : views) {
			if (!v.isTimeView()) {
				v.setSourceChoices(timeViews);
			}
		}
	}

	/**
	 * Links the non-time views to the configured time views.
	 */
	private void resolveSources() {
		List<Boolean> timeViews = new ArrayList<>();
		for (ScopeView v : views) {
			timeViews.add(v.isTimeView());
		}
		for (int i = 0; i < views.size(); i++) {
			ScopeView v = views.get(i);
			if (v.isTimeView()) {
				continue;
			}
			int stored = v.getStoredSourceIndex();
			int resolved = ViewSources.resolve(stored, i, timeViews);
			// A stored -1 means the view has no source. A reference that changed is logged, and
			// the view then samples on its own.
			if (resolved != stored && stored != -1) {
				// Illegal references are only logged
				logger.warn("{}: source view {} is no time view, own sampling instead", v.getViewName(), stored);
			}
			// resolve returns -1 or the index of a time view.
			v.setSource(resolved == -1 ? null : views.get(resolved));
		}
		refreshSourceChoices();
	}

	/**
	 * Reacts to the mouse on the tab titles.
	 * The [+]-tab pops up the add menu on a left mouse press, the view tabs
	 * show their menu on the popup trigger.
	 *
	 * @param e mouse event
	 */
	private void tabMouseEvent(MouseEvent e) {
		int index = tabs.indexAtLocation(e.getX(), e.getY());
		if (index < 0) {
			return;
		}
		// Only a left press on an enabled [+] tab opens the add menu. The press and release
		// listeners both pass here.
		if (index == views.size()) {
			if (e.getID() == MouseEvent.MOUSE_PRESSED
					&& SwingUtilities.isLeftMouseButton(e) && tabs.isEnabledAt(index)) {
				createAddMenu().show(tabs, e.getX(), e.getY());
			}
			return;
		}
		// The popup trigger is tested on both press and release, because platforms differ on which
		// event carries it.
		if (e.isPopupTrigger()) {
			createTabMenu(views.get(index)).show(tabs, e.getX(), e.getY());
		}
	}

	/**
	 * Creates the menu adding a new view.
	 *
	 * @return menu
	 */
	private JPopupMenu createAddMenu() {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem newPlot = new JMenuItem(NEW_PLOT_MENU_TEXT);
		newPlot.addActionListener(e -> addView(null));
		menu.add(newPlot);
		JMenuItem newXyPlot = new JMenuItem(NEW_XY_PLOT_MENU_TEXT);
		newXyPlot.addActionListener(e -> addXyView(defaultSource()));
		disableFeature(newXyPlot, "Add an XY view");
		menu.add(newXyPlot);
		JMenuItem newFftPlot = new JMenuItem(NEW_FFT_PLOT_MENU_TEXT);
		newFftPlot.addActionListener(e -> addFftView(defaultSource()));
		disableFeature(newFftPlot, "Add an FFT view");
		menu.add(newFftPlot);
		JMenuItem newPower = new JMenuItem(NEW_POWER_MENU_TEXT);
		newPower.addActionListener(e -> addPowerView(defaultSource()));
		disableFeature(newPower, "Add a power meter");
		menu.add(newPower);
		ScopeView current = selectedView();
		if (current != null) {
			JMenuItem copy = new JMenuItem("Copy of \"" + current.getViewName() + "\"");
			copy.addActionListener(e -> addView(current));
			menu.add(copy);
		}
		return menu;
	}

	/**
	 * Creates the menu of a view tab.
	 *
	 * @param target view
	 * @return menu
	 */
	private JPopupMenu createTabMenu(ScopeView target) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem duplicate = new JMenuItem("Duplicate");
		duplicate.addActionListener(e -> addView(target));
		disableFeature(duplicate, "Duplicate this view");
		menu.add(duplicate);
		if (target.isTimeView()) {
			JMenuItem xyOfView = new JMenuItem(XY_OF_VIEW_MENU_TEXT);
			xyOfView.addActionListener(e -> addXyView(target));
			disableFeature(xyOfView, "Add an XY view of this view");
			menu.add(xyOfView);
			JMenuItem fftOfView = new JMenuItem(FFT_OF_VIEW_MENU_TEXT);
			fftOfView.addActionListener(e -> addFftView(target));
			disableFeature(fftOfView, "Add an FFT view of this view");
			menu.add(fftOfView);
			JMenuItem powerOfView = new JMenuItem(POWER_OF_VIEW_MENU_TEXT);
			powerOfView.addActionListener(e -> addPowerView(target));
			disableFeature(powerOfView, "Add a power meter of this view");
			menu.add(powerOfView);
		}
		JMenuItem rename = new JMenuItem("Rename...");
		rename.addActionListener(e -> renameView(target));
		menu.add(rename);
		JMenuItem closeItem = new JMenuItem("Close");
		// The last view and a sampling view can not be closed
		closeItem.setEnabled(views.size() > 1 && !target.isSampling());
		closeItem.addActionListener(e -> closeView(target, false));
		menu.add(closeItem);
		return menu;
	}

	/**
	 * Content of a view tab: name, sampling mark and close cross.
	 */
	private final class ViewTab extends JPanel {
		private static final long serialVersionUID = 1L;

		private final ScopeView view;
		private final JLabel title = new JLabel();
		private final JButton closeButton = new JButton("\u00d7");

		ViewTab(ScopeView view) {
			super(new FlowLayout(FlowLayout.LEFT, TAB_GAP, 0));
			this.view = view;
			setOpaque(false);
			closeButton.setBorder(BorderFactory.createEmptyBorder(0, 2, 0, 2));
			closeButton.setContentAreaFilled(false);
			closeButton.setFocusable(false);
			closeButton.addActionListener(e -> closeView(view, true));
			add(title);
			add(closeButton);
			update();
		}

		/**
		 * Keeps the mark and the close cross in line with the view.
		 */
		void update() {
			boolean viewSampling = view.isSampling();
			title.setText(view.getViewName());
			title.setIcon(viewSampling ? SAMPLING_ICON : null);
			// The cross is hidden while only one view is left, matching the rule that the last
			// view cannot be closed.
			closeButton.setVisible(views.size() > 1);
			closeButton.setEnabled(!viewSampling);
			closeButton.setToolTipText(viewSampling ? CLOSE_SAMPLING_TOOLTIP : CLOSE_VIEW_TOOLTIP);
		}
	}

	/** Gap between the tab title and its close button */
	private static final int TAB_GAP = 4;

	/** Height of the sampling mark */
	private static final int SAMPLING_ICON_SIZE = 9;

	/** Sampling mark next to the title of a sampling tab */
	private static final Icon SAMPLING_ICON = new SamplingIcon();

	/**
	 * A small triangle marking a view which is sampling.
	 */
	private static final class SamplingIcon implements Icon {
		@Override
		public int getIconWidth() {
			return SAMPLING_ICON_SIZE;
		}

		@Override
		public int getIconHeight() {
			return SAMPLING_ICON_SIZE;
		}

		@Override
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// Drawn on a copy of the graphics, so the antialias hint and the color do not leak to
			// the caller.
			Graphics2D g2 = (Graphics2D) g.create();
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(c.getForeground());
			GeneralPath triangle = new GeneralPath();
			triangle.moveTo(x, y);
			// Points right. Its tip is at half height, 4.5 px for the 9 px icon.
			triangle.lineTo(x + SAMPLING_ICON_SIZE, y + SAMPLING_ICON_SIZE / 2.0f);
			triangle.lineTo(x, y + SAMPLING_ICON_SIZE);
			triangle.closePath();
			g2.fill(triangle);
			g2.dispose();
		}
	}

	/**
	 * Brings the window to the front.
	 * An iconified window is restored first.
	 */
	private void bringToFront() {
		int state = getExtendedState();
		// Only the iconified bit is cleared, so a maximized window stays maximized.
		state &= ~JFrame.ICONIFIED;
		setExtendedState(state);
		toFront();
	}
}
