package at.lcm.x2c.gui.scope;

import at.lcm.x2c.gui.scope.channelconfig.ChannelConfigPane;
import at.lcm.x2c.gui.scope.common.PlotStyle;
import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.gui.scope.fftview.FftConfigPane;
import at.lcm.x2c.gui.scope.fftview.FftGate;
import at.lcm.x2c.gui.scope.fftview.FftPlotPane;
import at.lcm.x2c.gui.scope.powerview.PowerConfigPane;
import at.lcm.x2c.gui.scope.powerview.PowerPlotPane;
import at.lcm.x2c.gui.scope.powerview.PowerQuantity;
import at.lcm.x2c.gui.scope.powerview.PowerSettings;
import at.lcm.x2c.gui.scope.samplecontrol.SampleControlPane;
import at.lcm.x2c.gui.scope.samplecontrol.SampleListener;
import at.lcm.x2c.gui.scope.timeview.TimePlotPane;
import at.lcm.x2c.gui.scope.triggerconfig.TrgConfigPane;
import at.lcm.x2c.gui.scope.xyview.XyConfigPane;
import at.lcm.x2c.gui.scope.xyview.XyExport;
import at.lcm.x2c.gui.scope.xyview.XyPlotPane;
import at.lcm.x2c.gui.utils.help.HelpTopic;
import at.lcm.x2c.scope.Measurement;
import at.lcm.x2c.scope.Scope;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamReader;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * One scope view: a time, XY, FFT or power plot together with its
 * configuration panes. A time view shows its own scope; an XY, FFT or power
 * view may be linked to a source view and then shows the data of the source's
 * scope ({@link #getDataScope()}).
 *
 * <p>
 * The configuration area below the plot has two columns: the axes/options row,
 * the sample control and the trigger pane on the left; the traces or assignment
 * pane, the channel pane and the read-only mirror of a source's channels on the
 * right.
 * </p>
 */
final class ScopeView extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	/** A configuration area lower than this counts as collapsed. */
	private static final int COLLAPSED_HEIGHT = 10;

	/** A remembered divider location leaving less configuration height than this is replaced when collapsing. */
	private static final int MIN_EXPANDED_HEIGHT = 60;

	/** This view's own scope. */
	private final Scope scope;

	/** This view's settings. */
	private ScopeViewSettings settings;

	/** Line width in pixels, applied to every plot pane of this view. */
	private int lineWidth = 1;

	/** Whole-view split: the plot on top, the configuration below. */
	private final JPanel bottomPane;

	/** Split between the plot on top and the configuration below. */
	private final JSplitPane parentPane;

	/** The time plot, when this view is a time view. */
	private TimePlotPane plotView;

	/** The XY plot, when this view is an XY view. */
	private XyPlotPane xyPlot;

	/** The configuration panes of an XY view. */
	private XyConfigPane xyConfig;

	/** The spectrum plot, when this view is an FFT view. */
	private FftPlotPane fftPlot;

	/** The configuration panes of an FFT view. */
	private FftConfigPane fftConfig;

	/** The plot of power quantities, when this view is a power view. */
	private PowerPlotPane powerPlot;

	/** The configuration panes of a power view. */
	private PowerConfigPane powerConfig;

	/** The config holders of this view; they share one height. */
	private final List<ConfigHolder> configHolders = new ArrayList<>();

	/** The traces pane of an XY view or the assignment pane of a power view. */
	private final ConfigHolder tracesHolder = new ConfigHolder();

	/** The axes pane of XY/FFT configurations; hidden in the time and power views. */
	private final ConfigHolder axesHolder = new ConfigHolder();

	/** The options pane of XY/FFT/power configurations; hidden in the time view. */
	private final ConfigHolder optionsHolder = new ConfigHolder();

	/** Row with the axes and options holders; hidden in the time view. */
	private final JPanel axesOptionsRow = new JPanel(new MigLayout("fill, hidemode 3, insets 0", "[grow][grow]", "[grow]"));

	private boolean shownAsXy;
	private boolean shownAsFft;
	private boolean shownAsPower;

	/** Snapshot of the XY polar-mode state last reported to the listeners. */
	private String xyPolarState = "";

	/** The source view of an XY/FFT/power view, or null for a time view or an unlinked view. */
	private ScopeView source;

	/** The views offered as sources. */
	private List<ScopeView> sourceChoices = new ArrayList<>();

	private final List<ConfigListener> configListeners = new ArrayList<>();

	/** Forwards the source view's events to this view's plots. */
	private final ConfigListener sourceConfigListener = new ConfigListener() {

		@Override
		public void configChanged() {
			refreshMirror();
			updatePlot();
		}

		@Override
		public void sampleStarted() {
			if (xyPlot != null) {
				xyPlot.resetSampleCounter();
			}
			if (fftPlot != null) {
				fftPlot.sampleStarted();
			}
			if (powerPlot != null) {
				powerPlot.sampleStarted();
			}
		}

		@Override
		public void gateChanged() {
			applySourceGate();
		}
	};

	/** The channel configuration pane of the own scope. */
	private final ChannelConfigPane channelConfig;

	/**
	 * Read-only mirror of the source time view's channel pane, shown only in a
	 * linked FFT view: the user sees at a glance which channels feed the
	 * transform. Created and dropped together with {@link #mirrorScope}.
	 */
	private ChannelConfigPane mirrorConfig;

	/** The source scope currently mirrored in {@link #mirrorConfig}; null when there is none. */
	private Scope mirrorScope;

	/** Holds the mirror; hidden when no mirror exists. */
	private final JPanel mirrorHolder = new JPanel(new BorderLayout());
	private final TrgConfigPane trgConfig;
	private final SampleControlPane sampleControl;

	private boolean configurationCollapsed;
	private boolean layoutPending;
	private boolean pendingDivider;
	private boolean sampling;

	private final List<ViewListener> listeners = new ArrayList<>();

	ScopeView(final Scope scope, final ScopeViewSettings settings) throws Exception {
		super(new BorderLayout());
		this.scope = scope;
		this.settings = settings;

		parentPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// Extra height on resize goes entirely to the plot; the configuration keeps its size.
		parentPane.setResizeWeight(1.0);
		this.scope.setMathChannelsActive(this.settings.mathChannels);

		channelConfig = new ChannelConfigPane(scope, 8);
		channelConfig.setBorder(BorderFactory.createTitledBorder("Channel Configuration"));
		channelConfig.addUpdatePlotListener(new ChannelConfigPane.ChannelConfigListener() {

			@Override
			public void configChanged(int channelId) {
				sampleControl.updateGui();
				updatePlot();
				fireConfigChanged();
			}
		});
		trgConfig = new TrgConfigPane(scope);
		trgConfig.setBorder(BorderFactory.createTitledBorder("Trigger Configuration"));
		HelpTopic.set(trgConfig, HelpTopic.SCOPE_TRIGGER);
		sampleControl = new SampleControlPane(scope);
		sampleControl.setBorder(BorderFactory.createTitledBorder("Sample/Timing Info"));
		sampleControl.addSampleListener(new SampleListener() {

			@Override
			public void sampleStarted() {
				if (plotView != null) {
					plotView.resetSampleCounter();
				}
				// A linked view is reset by its source's sampleStarted event through
				// sourceConfigListener, not by its own sample control.
				if (xyPlot != null && !isLinked()) {
					xyPlot.resetSampleCounter();
				}
				if (fftPlot != null && !isLinked()) {
					fftPlot.sampleStarted();
				}
				if (powerPlot != null && !isLinked()) {
					powerPlot.sampleStarted();
				}
				// The list is iterated over a copy because a listener may add or remove config
				// listeners while handling the event, for example by relinking through setSource.
				for (ConfigListener listener : new ArrayList<>(configListeners)) {
					listener.sampleStarted();
				}
				setSampling(true);
			}

			@Override
			public void sampleError(final String message) {
				setSampling(false);
				for (ViewListener listener : listeners) {
					listener.sampleError(ScopeView.this, message);
				}
			}

			@Override
			public void sampleDone() {
				// Sampling counts as still running while the scope stays active after a sample is
				// done.
				setSampling(ScopeView.this.scope.isActive());
			}

			@Override
			public void sampleAborted() {
				setSampling(false);
			}
		});

		// Left column: axes/options row, sample control and trigger pane;
		// right column: traces, channel pane and the mirror.
		final JPanel leftColumn = new JPanel(new MigLayout("flowy, fill, hidemode 3, insets 0"));
		axesOptionsRow.add(axesHolder, "grow");
		axesOptionsRow.add(optionsHolder, "grow");
		leftColumn.add(axesOptionsRow, "growx, aligny top");
		leftColumn.add(sampleControl, "grow");
		leftColumn.add(trgConfig, "grow");
		final JPanel rightColumn = new JPanel(new MigLayout("flowy, fill, hidemode 3, insets 0"));
		rightColumn.add(tracesHolder, "growx, aligny top");
		rightColumn.add(channelConfig, "grow, pushy");
		mirrorHolder.setVisible(false);
		rightColumn.add(mirrorHolder, "grow, pushy");
		bottomPane = new JPanel(new MigLayout("fill"));
		bottomPane.add(leftColumn, "grow");
		bottomPane.add(rightColumn, "grow");
		// A zero minimum size lets the divider shrink the configuration area freely.
		final JScrollPane bottomScroll = new JScrollPane(bottomPane);
		bottomScroll.setMinimumSize(new Dimension(0, 0));
		parentPane.setBottomComponent(bottomScroll);
		parentPane.setOneTouchExpandable(true);
		parentPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, evt -> updateConfigurationCollapsed());
		parentPane.addComponentListener(new ComponentAdapter() {

			@Override
			public void componentResized(final ComponentEvent e) {
				applyPendingLayout();
			}
		});
		add(parentPane, BorderLayout.CENTER);

		buildPlot();
		applySettings();
	}

	/**
	 * (Re)creates the plot pane and its configuration panes for the current
	 * view kind, disposing the previous ones.
	 */
	private void buildPlot() {
		final ViewPlot old = viewPlot();
		if (old != null) {
			old.dispose();
		}
		plotView = null;
		xyPlot = null;
		fftPlot = null;
		powerPlot = null;
		// The power config pane is disposed before its reference is cleared below; the XY and FFT
		// panes are only dropped.
		if (powerConfig != null) {
			powerConfig.dispose();
		}
		// The mirror is dropped before fftConfig is cleared, so its expansion state is not lost.
		dropMirror();
		tracesHolder.removeAll();
		axesHolder.removeAll();
		optionsHolder.removeAll();
		xyConfig = null;
		fftConfig = null;
		powerConfig = null;
		shownAsXy = settings.isXyShown();
		// Only one view kind is shown at a time. XY takes precedence over FFT, and FFT over power,
		// even when the settings enable several.
		shownAsFft = !shownAsXy && settings.isFftShown();
		// When none of the three flags holds, the view falls through to the time plot below.
		shownAsPower = !shownAsXy && !shownAsFft && settings.isPowerShown();
		if (shownAsXy) {
			xyPlot = new XyPlotPane(getDataScope(), settings.xy, settings.plotType);
			xyPlot.addUpdateListener(() -> {
				refreshXyChannels();
				reportXyPolarState();
			});
			xyConfig = new XyConfigPane(settings.xy);
			xyConfig.addConfigListener(new XyConfigPane.ConfigListener() {

				@Override
				public void settingsChanged() {
					xyPlot.settingsChanged();
				}

				@Override
				public void sourceSelected(final int index) {
					// An index outside the choices, for example -1, unlinks the view.
					setSource(index >= 0 && index < sourceChoices.size() ? sourceChoices.get(index) : null);
				}
			});
			tagHelp(HelpTopic.SCOPE_XY_VIEW, xyPlot, xyConfig.getTracesPane(),
					xyConfig.getAxesPane(), xyConfig.getTimeCuesPane());
			tracesHolder.add(xyConfig.getTracesPane(), BorderLayout.CENTER);
			axesHolder.add(xyConfig.getAxesPane(), BorderLayout.CENTER);
			optionsHolder.add(xyConfig.getTimeCuesPane(), BorderLayout.CENTER);
			xyConfig.setSourceEnabled(!sampling);
			parentPane.setTopComponent(xyPlot);
			refreshXyChannels();
			showSourceChoices();
		} else if (shownAsFft) {
			fftPlot = new FftPlotPane(getDataScope(), settings.fft, settings.plotType);
			// fftPlot is already set, so the gate is applied before the config pane exists.
			applySourceGate();
			fftConfig = new FftConfigPane(settings.fft);
			fftConfig.addConfigListener(new FftConfigPane.ConfigListener() {

				@Override
				public void settingsChanged() {
					fftPlot.settingsChanged();
				}

				@Override
				public void sourceSelected(final int index) {
					// An out-of-range index unlinks, as in the XY view.
					setSource(index >= 0 && index < sourceChoices.size() ? sourceChoices.get(index) : null);
				}

				@Override
				public void averagingReset() {
					fftPlot.resetAveraging();
				}
			});
			tagHelp(HelpTopic.SCOPE_FFT_VIEW, fftPlot, fftConfig.getAxesPane(),
					fftConfig.getProcessingPane());
			axesHolder.add(fftConfig.getAxesPane(), BorderLayout.CENTER);
			optionsHolder.add(fftConfig.getProcessingPane(), BorderLayout.CENTER);
			fftConfig.setSourceEnabled(!sampling);
			parentPane.setTopComponent(fftPlot);
			showSourceChoices();
		} else if (shownAsPower) {
			powerPlot = new PowerPlotPane(getDataScope(), settings.power);
			powerConfig = new PowerConfigPane(settings.power);
			powerConfig.addConfigListener(new PowerConfigPane.ConfigListener() {

				@Override
				public void settingsChanged() {
					powerPlot.settingsChanged();
				}

				@Override
				public void sourceSelected(final int index) {
					// An out-of-range index unlinks, as in the XY view.
					setSource(index >= 0 && index < sourceChoices.size() ? sourceChoices.get(index) : null);
				}

				@Override
				public void averagingReset() {
					powerPlot.resetAveraging();
				}
			});
			// The gate is applied after the power plot exists, because applySourceGate sets it
			// only on non-null plots.
			applySourceGate();
			tracesHolder.add(powerConfig.getAssignmentPane(), BorderLayout.CENTER);
			// Processing and motor panes side by side in one options cell.
			final JPanel powerStack = new JPanel(new MigLayout("insets 0, gapx 0, hidemode 3",
					"[grow,fill][grow,fill]", "[top]"));
			powerStack.add(powerConfig.getProcessingPane(), "growy");
			powerStack.add(powerConfig.getMotorPane(), "growy");
			tagHelp(HelpTopic.SCOPE_POWER_VIEW, powerPlot, powerConfig.getAssignmentPane(), powerStack);
			optionsHolder.add(powerStack, BorderLayout.CENTER);
			powerConfig.setSourceEnabled(!sampling);
			parentPane.setTopComponent(powerPlot);
			powerConfig.showChannels(getDataScope());
			showSourceChoices();
		} else {
			plotView = new TimePlotPane(scope, settings.plotType);
			tagHelp(HelpTopic.SCOPE_TIME_VIEW, plotView);
			// Cursor moves in a time view change the analysis window that linked FFT and power
			// views read.
			plotView.addCursorListener(this::fireGateChanged);
			// Tells views already linked that the window may have changed with the new plot.
			fireGateChanged();
			parentPane.setTopComponent(plotView);
		}
		tracesHolder.setVisible(shownAsXy || shownAsPower);
		axesHolder.setVisible(!isTimeView() && !shownAsPower);
		optionsHolder.setVisible(!isTimeView());
		axesOptionsRow.setVisible(!isTimeView());
		// Only an FFT view supplies an eye model; every other kind clears it.
		channelConfig.setEyeModel(fftConfig != null ? fftConfig.getEyeModel() : null);

		updatePaneVisibility();
	}

	private JComponent getPlotComponent() {
		return (JComponent) viewPlot();
	}

	private void updatePlot() {
		if (plotView != null) {
			plotView.update();
		}
		if (xyPlot != null) {
			xyPlot.update();
		}
		if (fftPlot != null) {
			fftPlot.dataChanged();
		}
		if (powerPlot != null) {
			powerConfig.showChannels(getDataScope());
			powerPlot.dataChanged();
		}
	}

	void addViewListener(final ViewListener listener) {
		listeners.add(listener);
	}

	Scope getScope() {
		return scope;
	}

	ScopeViewSettings getSettings() {
		return settings;
	}

	/** Replaces the whole settings; a non-time view or a change of view kind rebuilds the plot pane. */
	void setSettings(final ScopeViewSettings settings) {
		// A non-time view always rebuilds. Its plot and config panes were built from the old
		// settings' xy, fft or power objects, and this replaces the whole settings object.
		final boolean rebuild = !isTimeView()
				|| settings.isXyShown() != shownAsXy
				|| settings.isFftShown() != shownAsFft
				|| settings.isPowerShown() != shownAsPower;
		this.settings = settings;
		// The new settings describe a time view, which never links, so the link to the source is
		// dropped here before the rebuild.
		if (!settings.isXyShown() && !settings.isFftShown() && !settings.isPowerShown() && source != null) {
			source.removeConfigListener(sourceConfigListener);
			source = null;
		}
		if (rebuild) {
			buildPlot();
		}
		applySettings();
	}

	String getViewName() {
		return settings.name;
	}

	void setViewName(final String name) {
		settings.name = name;
		scope.setOwnerName(name);
		fireViewChanged();
	}

	/** Pushes the current view settings to the scope and all panes. */
	private void applySettings() {
		scope.setOwnerName(settings.name);
		channelConfig.setColumnsExpanded(settings.channelColumnsExpanded);
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.setPlotType(settings.plotType);
			plot.setLineWidth(lineWidth);
			setAfterglowCount(settings.afterglowCount);
			plot.setAfterglow(settings.afterglow);
			plot.setCursorReadoutsInPane(settings.cursorReadoutsInPane);
		}
		if (plotView != null) {
			plotView.setMeasurements(settings.measurements);
			plotView.setMeasure(settings.measure);
		} else if (xyPlot != null) {
			xyPlot.setCursorShown(settings.xy.cursor);
			xyPlot.setTwoCursorsShown(settings.xy.twoCursors);
			xyConfig.applySettings();
		} else if (fftPlot != null) {
			fftConfig.applySettings();
		} else if (powerPlot != null) {
			powerConfig.applySettings();
		}
		applyMathChannels(false);
		fireViewChanged();
	}

	boolean isSampling() {
		// A linked view reports its source's sampling state, not its own flag.
		return isLinked() ? source.isSampling() : sampling;
	}

	void startSampling() {
		if (isLinked()) {
			source.startSampling();
		} else {
			sampleControl.startSample();
		}
	}

	void abortSampling() {
		if (isLinked()) {
			source.abortSampling();
		} else {
			sampleControl.abortSample();
		}
	}

	/**
	 * Why this view's target is currently occupied by another scope, or null
	 * when a sample can be started. A linked view answers for its source.
	 */
	String getBusyReason() {
		if (isLinked()) {
			return source.getBusyReason();
		}
		final Scope owner = scope.getTargetOwner();
		if (owner != null && owner != scope) {
			// Another scope owning the target blocks sampling; the target's own scope does not.
			return "Target scope busy: " + owner.getOwnerName() + " is sampling";
		}
		return null;
	}

	/** Re-evaluates the busy gate after ownership changes from outside this view. */
	void updateBusyState() {
		sampleControl.setBlocked(getBusyReason());
		fireViewChanged();
	}

	private void setSampling(final boolean sampling) {
		this.sampling = sampling;
		if (xyConfig != null) {
			xyConfig.setSourceEnabled(!sampling);
		}
		if (fftConfig != null) {
			fftConfig.setSourceEnabled(!sampling);
		}
		if (powerConfig != null) {
			powerConfig.setSourceEnabled(!sampling);
		}
		fireViewChanged();
	}

	void setFrozen(final boolean frozen) {
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.setFrozen(frozen);
		}
		fireViewChanged();
	}

	boolean isFrozen() {
		final ViewPlot plot = viewPlot();
		return plot != null && plot.isFrozen();
	}

	void setAfterglow(final boolean afterglow) {
		settings.afterglow = afterglow;
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.setAfterglow(afterglow);
		}
		fireViewChanged();
	}

	boolean isAfterglow() {
		return settings.afterglow;
	}

	void setAfterglowCount(final int afterglowCount) {
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.setAfterglowCount(afterglowCount);
			// Reads the count back from the plot, which may adjust the requested value, so the
			// settings hold what is shown.
			settings.afterglowCount = plot.getAfterglowCount();
		}
	}

	int getAfterglowCount() {
		return settings.afterglowCount;
	}

	void setMarkerMode(final boolean markerMode) {
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.setMarkerMode(markerMode);
		}
		fireViewChanged();
	}

	boolean isMarkerMode() {
		final ViewPlot plot = viewPlot();
		return plot != null && plot.isMarkerMode();
	}

	void setMultiCursor(final boolean multiCursor) {
		if (plotView != null) {
			plotView.setMultiCursor(multiCursor);
		} else if (fftPlot != null) {
			fftPlot.setMultiCursor(multiCursor);
		}
		fireViewChanged();
	}

	boolean isMultiCursor() {
		return plotView != null ? plotView.isMultiCursor() : (fftPlot != null && fftPlot.isMultiCursor());
	}

	void setVerticalCursors(final boolean verticalCursors) {
		if (plotView != null) {
			plotView.setVerticalCursors(verticalCursors);
		} else if (fftPlot != null) {
			fftPlot.setVerticalCursors(verticalCursors);
		}
		fireViewChanged();
	}

	boolean isVerticalCursors() {
		return plotView != null ? plotView.isVerticalCursors() : (fftPlot != null && fftPlot.isVerticalCursors());
	}

	void setHorizontalCursors(final boolean horizontalCursors) {
		if (plotView != null) {
			plotView.setHorizontalCursors(horizontalCursors);
		} else if (fftPlot != null) {
			fftPlot.setHorizontalCursors(horizontalCursors);
		}
		fireViewChanged();
	}

	boolean isHorizontalCursors() {
		return plotView != null ? plotView.isHorizontalCursors() : (fftPlot != null && fftPlot.isHorizontalCursors());
	}

	void setFftTable(final boolean shown) {
		if (fftPlot != null) {
			fftPlot.setTableShown(shown);
		}
		fireViewChanged();
	}

	boolean isFftTable() {
		return fftPlot != null && fftPlot.isTableShown();
	}

	void setFftTableRows(final int rows) {
		if (fftPlot != null) {
			fftPlot.setTableRows(rows);
		}
		fireViewChanged();
	}

	int getFftTableRows() {
		// Without an FFT plot, a row count of 10 is reported.
		return fftPlot != null ? fftPlot.getTableRows() : 10;
	}

	void setPowerRows(final EnumSet<PowerQuantity> rows) {
		settings.power.shownRows = EnumSet.copyOf(rows);
		if (powerPlot != null) {
			powerPlot.shownRowsChanged();
		}
		fireViewChanged();
	}

	EnumSet<PowerQuantity> getPowerRows() {
		return EnumSet.copyOf(settings.power.shownRows);
	}

	void setPowerHarmonicCount(final int count) {
		final int clamped = PowerSettings.clampHarmonicCount(count);
		if (clamped == settings.power.harmonicCount) {
			return;
		}
		settings.power.harmonicCount = clamped;
		if (powerPlot != null) {
			powerPlot.settingsChanged();
		}
		fireViewChanged();
	}

	int getPowerHarmonicCount() {
		return settings.power.harmonicCount;
	}

	void setXyCursor(final boolean cursorShown) {
		if (xyPlot != null) {
			xyPlot.setCursorShown(cursorShown);
			fireViewChanged();
		}
	}

	boolean isXyCursor() {
		return xyPlot != null && xyPlot.isCursorShown();
	}

	void setXyTwoCursors(final boolean twoCursorsShown) {
		if (xyPlot != null) {
			xyPlot.setTwoCursorsShown(twoCursorsShown);
			fireViewChanged();
		}
	}

	boolean isXyTwoCursors() {
		return xyPlot != null && xyPlot.isTwoCursorsShown();
	}

	void setXyAngleCursors(final boolean on) {
		if (xyPlot != null) {
			xyPlot.setAngleCursors(on);
			fireViewChanged();
		}
	}

	boolean isXyAngleCursors() {
		return xyPlot != null && xyPlot.isAngleCursors();
	}

	void setXyRadiusCursors(final boolean on) {
		if (xyPlot != null) {
			xyPlot.setRadiusCursors(on);
			fireViewChanged();
		}
	}

	boolean isXyRadiusCursors() {
		return xyPlot != null && xyPlot.isRadiusCursors();
	}

	boolean isXyPolarApplicable() {
		return xyPlot != null && xyPlot.isPolarApplicable();
	}

	/** Reports the polar actions whenever data or the X/Y assignment changes them. */
	private void reportXyPolarState() {
		// Compared as a string snapshot. The initial empty value makes the first report always
		// fire.
		final String state = isXyPolarApplicable() + "/" + isXyAngleCursors() + "/" + isXyRadiusCursors();
		if (!state.equals(xyPolarState)) {
			xyPolarState = state;
			fireViewChanged();
		}
	}

	void setMeasure(final boolean measure) {
		settings.measure = measure;
		if (plotView != null) {
			plotView.setMeasure(measure);
		}
		fireViewChanged();
	}

	boolean isMeasure() {
		return settings.measure;
	}

	void setMeasurements(final EnumSet<Measurement> measurements) {
		settings.measurements = EnumSet.copyOf(measurements);
		if (plotView != null) {
			plotView.setMeasurements(settings.measurements);
		}
	}

	EnumSet<Measurement> getMeasurements() {
		return EnumSet.copyOf(settings.measurements);
	}

	void setCursorReadoutsInPane(final boolean inPane) {
		settings.cursorReadoutsInPane = inPane;
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.setCursorReadoutsInPane(inPane);
		}
		fireViewChanged();
	}

	boolean isCursorReadoutsInPane() {
		return settings.cursorReadoutsInPane;
	}

	void setMathChannels(final boolean active) {
		settings.mathChannels = active;
		applyMathChannels(true);
		fireViewChanged();
	}

	boolean isMathChannels() {
		return settings.mathChannels;
	}

	void setPlotType(final PlotType plotType) {
		settings.plotType = plotType;
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.setPlotType(plotType);
		}
		fireViewChanged();
	}

	PlotType getPlotType() {
		return settings.plotType;
	}

	/** Sets the clamped plot line width; it is not stored in the view settings. */
	void setLineWidth(final int lineWidth) {
		this.lineWidth = PlotStyle.clampLineWidth(lineWidth);
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.setLineWidth(this.lineWidth);
		}
	}

	/**
	 * Turns off freeze, marker mode and the cursor modes; an FFT view also
	 * clears its afterglow.
	 */
	void switchOffDataModes() {
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			if (plot.isFrozen()) {
				plot.setFrozen(false);
			}
			plot.setMarkerMode(false);
		}
		if (xyPlot != null) {
			xyPlot.setAngleCursors(false);
			xyPlot.setRadiusCursors(false);
		} else if (plotView != null) {
			plotView.setMultiCursor(false);
			plotView.setVerticalCursors(false);
			plotView.setHorizontalCursors(false);
		} else if (fftPlot != null) {
			fftPlot.setMultiCursor(false);
			fftPlot.clearAfterglow();
			fftPlot.setVerticalCursors(false);
			fftPlot.setHorizontalCursors(false);
		}
		fireViewChanged();
	}

	/**
	 * Applies the math-channel setting to the scope and the channel pane, then
	 * updates the plot. With keepView and an expanded configuration, the
	 * divider moves by the change of the configuration's preferred height.
	 */
	private void applyMathChannels(final boolean keepView) {
		// Measured before the math-channel change so the difference can be applied to the divider
		// afterwards.
		final int before = bottomPane.getPreferredSize().height;
		scope.setMathChannelsActive(settings.mathChannels);
		channelConfig.setMathChannelsShown(settings.mathChannels);
		channelConfig.updateGui();
		updatePlot();
		fireConfigChanged();
		if (keepView && !configurationCollapsed) {
			bottomPane.invalidate();
			final int after = bottomPane.getPreferredSize().height;
			// The divider moves by the growth in preferred height. For example, a height of 300
			// before and 380 after moves the divider up by 80, so the configuration stays fully
			// visible.
			parentPane.setDividerLocation(parentPane.getDividerLocation() + before - after);
		}
	}

	/** Whether this view shows an XY plot instead of the time plot. */
	boolean isXyView() {
		return shownAsXy;
	}

	/** Whether this view shows an FFT spectrum instead of the time plot. */
	boolean isFftView() {
		return shownAsFft;
	}

	/** Whether this view shows power quantities instead of the time plot. */
	boolean isPowerView() {
		return shownAsPower;
	}

	private ViewPlot viewPlot() {
		if (xyPlot != null) {
			return xyPlot;
		}
		if (fftPlot != null) {
			return fftPlot;
		}
		if (powerPlot != null) {
			return powerPlot;
		}
		return plotView;
	}

	/** Whether this view is a normal sampling view (neither XY nor FFT nor power). */
	boolean isTimeView() {
		return !shownAsXy && !shownAsFft && !shownAsPower;
	}

	/** The source view index stored with this view's settings for the current view kind. */
	int getStoredSourceIndex() {
		if (shownAsPower) {
			return settings.power.source;
		}
		return shownAsFft ? settings.fft.source : settings.xy.source;
	}

	/** Whether this view reads the recording of another view. */
	boolean isLinked() {
		return !isTimeView() && source != null;
	}

	/** The source view, or null for a time view or an unlinked view. */
	ScopeView getSource() {
		return source;
	}

	/** The scope holding the displayed data: the source's own scope when linked. */
	Scope getDataScope() {
		return source != null ? source.getScope() : scope;
	}

	/**
	 * Switches the data source; a non-null source turns an XY/FFT/power view
	 * into a linked one. A time view never links to a source.
	 */
	void setSource(final ScopeView newSource) {
		// A time view always ends up unlinked, whatever is passed. Passing the current source does
		// nothing.
		final ScopeView wanted = isTimeView() ? null : newSource;
		if (wanted == this.source) {
			return;
		}
		if (this.source != null) {
			this.source.removeConfigListener(sourceConfigListener);
		}
		this.source = wanted;
		if (this.source != null) {
			this.source.addConfigListener(sourceConfigListener);
		}
		if (xyPlot != null) {
			xyPlot.setDataScope(getDataScope());
		}
		if (fftPlot != null) {
			fftPlot.setDataScope(getDataScope());
			applySourceGate();
			// Cursor positions from the previous data source do not apply to the new one, so both
			// cursor modes are turned off.
			fftPlot.setVerticalCursors(false);
			fftPlot.setHorizontalCursors(false);
		}
		if (powerPlot != null) {
			powerConfig.showChannels(getDataScope());
			powerPlot.setDataScope(getDataScope());
			applySourceGate();
		}
		updatePaneVisibility();
		showSourceChoices();
		refreshXyChannels();
		fireViewChanged();
	}

	/** Sets the views offered as sources. */
	void setSourceChoices(final List<ScopeView> choices) {
		sourceChoices = new ArrayList<>(choices);
		showSourceChoices();
	}

	private void showSourceChoices() {
		if (xyConfig == null && fftConfig == null && powerConfig == null) {
			return;
		}
		final List<String> labels = new ArrayList<>();
		for (ScopeView choice : sourceChoices) {
			labels.add(choice.getViewName());
		}
		if (xyConfig != null) {
			xyConfig.setSourceChoices(labels, sourceChoices.indexOf(source));
		}
		if (fftConfig != null) {
			fftConfig.setSourceChoices(labels, sourceChoices.indexOf(source));
		}
		if (powerConfig != null) {
			powerConfig.setSourceChoices(labels, sourceChoices.indexOf(source));
		}
	}

	/**
	 * Unlinks from the source, taking over the source scope's configuration and
	 * its math-channel setting, so the plot looks the same on the own scope.
	 */
	void detachFromSource() {
		if (source == null) {
			return;
		}
		try {
			// If copying fails, the view is still unlinked below and keeps its own scope's
			// previous configuration.
			copyScopeConfiguration(source.getScope(), scope);
			channelConfig.addMissingChannels();
			// Taken over so applyMathChannels below activates the same math channels on the own
			// scope.
			settings.mathChannels = source.isMathChannels();
		} catch (Exception e) {
			logger.warn("{}: could not take over the configuration of {}", getViewName(), source.getViewName());
			logger.catching(Level.WARN, e);
		}
		// Unlinks before applyMathChannels, so the data scope is the own scope when the plot is
		// updated.
		setSource(null);
		// Pushes the math-channel setting taken over from the source onto the own scope and the
		// channel pane.
		applyMathChannels(false);
		refreshScopePanes();
	}

	/**
	 * Stores the source view's position among the given views in the settings,
	 * or -1 when unlinked. A time view stores no source.
	 *
	 * @param views all open views
	 */
	void storeSourceIndex(final List<ScopeView> views) {
		if (isTimeView()) {
			return;
		}
		// The result is -1 both when unlinked and when the source is not among the given views.
		// All three kind settings get the same index.
		final int index = source == null ? -1 : views.indexOf(source);
		settings.xy.source = index;
		settings.fft.source = index;
		settings.power.source = index;
	}

	/** Shows the data scope's channels in the XY configuration. */
	private void refreshXyChannels() {
		if (xyConfig != null) {
			xyConfig.showChannels(getDataScope());
		}
	}

	/** Shows the channel, trigger and sample control panes only when not linked. */
	private void updatePaneVisibility() {
		// A linked view samples through its source, so its own sampling, trigger and channel panes
		// are hidden.
		final boolean own = !isLinked();
		sampleControl.setVisible(own);
		trgConfig.setVisible(own);
		channelConfig.setVisible(own);
		updateMirror();
		bottomPane.revalidate();
		bottomPane.repaint();
	}

	/**
	 * Shows (or drops) the read-only mirror of the source scope's channel pane
	 * in a linked FFT view. The mirror is created for the current source scope
	 * and dropped when that scope changes, while its content follows the
	 * source's change events.
	 */
	private void updateMirror() {
		// Only a linked FFT view has a mirror. Any other state, or a new source scope, drops the
		// existing one.
		final Scope wanted = isLinked() && isFftView() ? source.getScope() : null;
		if (mirrorScope != wanted) {
			dropMirror();
		}
		if (wanted != null && mirrorConfig == null) {
			try {
				final ChannelConfigPane mirror = new ChannelConfigPane(wanted, 8);
				mirror.setBorder(BorderFactory.createTitledBorder("Channel Configuration"));
				mirror.setReadOnly(true);
				// fftConfig is non-null here, because wanted is non-null only in an FFT view.
				mirror.setEyeModel(fftConfig.getEyeModel());
				mirror.setColumnsExpanded(channelConfig.isColumnsExpanded());
				mirror.setMathChannelsShown(source.isMathChannels());
				mirrorConfig = mirror;
				mirrorScope = wanted;
				mirrorHolder.add(mirror, BorderLayout.CENTER);
			} catch (Exception e) {
				// When the mirror cannot be built, mirrorConfig stays null and the holder is
				// hidden below.
				logger.warn("{}: could not show the channels of {}", getViewName(), source.getViewName());
				logger.catching(Level.WARN, e);
			}
		}
		mirrorHolder.setVisible(mirrorConfig != null);
	}

	/** Remembers the expansion first, then removes the mirror from the view. */
	private void dropMirror() {
		if (mirrorConfig == null) {
			return;
		}
		// Copies the expansion state back first, because the mirror is the pane the user saw while
		// linked.
		channelConfig.setColumnsExpanded(mirrorConfig.isColumnsExpanded());
		mirrorHolder.removeAll();
		mirrorHolder.setVisible(false);
		mirrorConfig = null;
		mirrorScope = null;
		channelConfig.updateGui();
	}

	/** Pulls the source scope's new configuration into the mirror. */
	private void refreshMirror() {
		if (mirrorConfig != null && source != null) {
			mirrorConfig.setMathChannelsShown(source.isMathChannels());
			mirrorConfig.updateGui();
		}
	}

	void addConfigListener(final ConfigListener listener) {
		configListeners.add(listener);
	}

	void removeConfigListener(final ConfigListener listener) {
		configListeners.remove(listener);
	}

	private void fireConfigChanged() {
		// Iterates over a copy for the same reason: a handler may change configListeners during
		// the loop.
		for (ConfigListener listener : new ArrayList<>(configListeners)) {
			listener.configChanged();
		}
	}

	/**
	 * The FFT analysis window of this view as seen by linked views: the span
	 * between the time pane's two vertical cursors, or {@link FftGate#ALL} when
	 * the cursors are off or this view shows no time plot.
	 */
	FftGate getGate() {
		final double[] cursors = plotView == null ? null : plotView.getVerticalCursorTimes();
		// With the cursors on, the two returned times bound the window. Null means there are no
		// cursors.
		return cursors == null ? FftGate.ALL : FftGate.between(cursors[0], cursors[1]);
	}

	/** Sets the same context-help topic on all given panes. */
	private static void tagHelp(final HelpTopic topic, final Component... panes) {
		for (Component pane : panes) {
			if (pane instanceof JComponent) {
				HelpTopic.set((JComponent) pane, topic);
			}
		}
	}

	private void fireGateChanged() {
		// Iterates over a copy so a listener that relinks while handling the event does not
		// disturb the iteration.
		for (ConfigListener listener : new ArrayList<>(configListeners)) {
			listener.gateChanged();
		}
	}

	/** Applies the source's analysis window to the FFT or power plot; an unlinked view uses all data. */
	private void applySourceGate() {
		final FftGate gate = isLinked() ? source.getGate() : FftGate.ALL;
		if (fftPlot != null) {
			fftPlot.setGate(gate);
		}
		if (powerPlot != null) {
			powerPlot.setGate(gate);
		}
	}

	/**
	 * Saves this view's plot pane as an image.
	 *
	 * @param format the image format
	 */
	void savePlotImage(final File file, final String format) throws IOException {
		// After construction, buildPlot always leaves exactly one plot, so viewPlot is non-null
		// here.
		viewPlot().saveChartImage(file, format);
	}

	/**
	 * Writes the view's data to files of the given language: an FFT or power
	 * view exports through its plot, an XY view exports its displayed data and
	 * a time view exports its scope's data.
	 *
	 * @param format   the export language
	 * @param dir      the directory for the data files
	 * @param baseName the script name
	 * @param varName  the variable name
	 */
	void exportData(final Scope.ExportLanguage format, final File dir, final String baseName, final String varName) throws Exception {
		if (fftPlot != null) {
			fftPlot.writeExport(format, dir, baseName, varName);
		} else if (powerPlot != null) {
			powerPlot.writeExport(format, dir, baseName, varName);
		} else if (xyPlot != null) {
			XyExport.write(format, dir, baseName, varName, xyPlot.getDisplayedData());
		} else {
			scope.export(format, dir, baseName, varName);
		}
	}

	/** Whether the view currently offers data for export (an XY view may display no data). */
	boolean hasExportData() {
		if (fftPlot != null) {
			return fftPlot.hasExportData();
		}
		if (powerPlot != null) {
			return powerPlot.hasExportData();
		}
		// A time view always offers data; an XY view offers data only when something is displayed.
		return xyPlot == null || !xyPlot.getDisplayedData().isEmpty();
	}

	/** Copies the configuration of the source scope to the target scope via its XML form. */
	static void copyScopeConfiguration(final Scope source, final Scope target) throws Exception {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		source.saveXML(buffer);
		final XMLStreamReader reader = newInputFactory().createXMLStreamReader(
				new ByteArrayInputStream(buffer.toByteArray()), "utf-8");
		try {
			// Advances past the start of the document, so loadXML begins at the root element.
			reader.next();
			target.loadXML(reader);
		} finally {
			reader.close();
		}
	}

	/** A stream reader factory that resolves no DTDs and no external entities. */
	private static XMLInputFactory newInputFactory() {
		final XMLInputFactory factory = XMLInputFactory.newInstance();
		factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
		factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
		return factory;
	}

	/** Saves the scope configuration as XML. */
	byte[] saveScope() throws Exception {
		final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		scope.saveXML(buffer);
		return buffer.toByteArray();
	}

	/**
	 * Loads a scope part and refreshes the panes even when loading fails; the
	 * first exception is rethrown afterwards.
	 */
	void loadScope(final XMLStreamReader reader) throws Exception {
		Exception loadException = null;
		try {
			scope.loadXML(reader);
		} catch (Exception e) {
			loadException = e;
		}
		// The panes are refreshed even after a failed load, so they show whatever state the scope
		// was left in.
		try {
			channelConfig.addMissingChannels();
			refreshScopePanes();
		} catch (Exception e) {
			// The first failure is the one rethrown; a refresh failure after a load failure is
			// only logged.
			if (loadException == null) {
				loadException = e;
			} else {
				logger.catching(Level.WARN, e);
			}
		}
		if (loadException != null) {
			throw loadException;
		}
	}

	/** Loads a stored scope part; a null part only refreshes the panes. */
	void loadScope(final byte[] part) throws Exception {
		if (part == null) {
			channelConfig.addMissingChannels();
			refreshScopePanes();
			return;
		}
		final XMLStreamReader reader = newInputFactory().createXMLStreamReader(
				new ByteArrayInputStream(part), "utf-8");
		try {
			// Advances past the start of the document to the root element, as
			// copyScopeConfiguration does.
			reader.next();
			loadScope(reader);
		} finally {
			reader.close();
		}
	}

	private void refreshScopePanes() {
		trgConfig.updateGui();
		channelConfig.updateGui();
		sampleControl.updateGui();
		updatePlot();
	}

	/**
	 * Applies the stored layout as soon as the pane has a real height; with
	 * restoreDivider the stored divider location is used.
	 */
	void applyLayout(final boolean restoreDivider) {
		layoutPending = true;
		pendingDivider = restoreDivider;
		applyPendingLayout();
	}

	private void applyPendingLayout() {
		// Until the pane has a height, the request stays pending. It is retried from
		// componentResized.
		if (!layoutPending || parentPane.getHeight() <= 0) {
			return;
		}
		layoutPending = false;
		// A stored location of 0 or less means none was stored, so the preferred height is used
		// instead.
		if (pendingDivider && settings.dividerLocation > 0) {
			parentPane.setDividerLocation(settings.dividerLocation);
		} else {
			showConfigurationAtPreferredHeight();
		}
		if (settings.configurationCollapsed) {
			// Validates first so getBottomLimit uses the current sizes before the divider is moved
			// to the bottom.
			validate();
			collapseConfiguration();
		}
	}

	void captureLayout() {
		// While the mirror is shown, its expansion state is the current one.
		settings.channelColumnsExpanded =
				(mirrorConfig != null ? mirrorConfig : channelConfig).isColumnsExpanded();
		// Before the pane has a real height, or while a layout is still pending, the stored
		// divider values are kept unchanged.
		if (layoutPending || parentPane.getHeight() <= 0) {
			return;
		}
		settings.dividerLocation = getExpandedDividerLocation();
		settings.configurationCollapsed = configurationCollapsed;
	}

	/** Resets the divider to the preferred sizes. */
	void resetLayout() {
		parentPane.resetToPreferredSizes();
	}

	/** Unlinks from the source, disposes the plot and stops the scope's sampling. */
	void close() throws Exception {
		if (source != null) {
			source.removeConfigListener(sourceConfigListener);
		}
		final ViewPlot plot = viewPlot();
		if (plot != null) {
			plot.dispose();
		}
		// Stops the own scope even when the view was linked and never sampled on it.
		scope.stopSampling();
	}

	private void fireViewChanged() {
		for (ViewListener listener : listeners) {
			listener.viewChanged(this);
		}
	}

	private void updateConfigurationCollapsed() {
		// Before the split pane has a real height, divider positions say nothing about collapse.
		if (parentPane == null || parentPane.getHeight() <= 0) {
			return;
		}
		// Configuration height is the space between the divider and the bottom limit. For example,
		// with a limit of 500 and the divider at 495, the height is 5, which is below
		// COLLAPSED_HEIGHT and so counts as collapsed.
		final int bottomHeight = getBottomLimit() - parentPane.getDividerLocation();
		final boolean collapsed = bottomHeight < COLLAPSED_HEIGHT;
		if (collapsed == configurationCollapsed) {
			return;
		}
		configurationCollapsed = collapsed;
		if (collapsed) {
			// A remembered last position that leaves too little configuration
			// height is replaced by the preferred one.
			final int lastHeight = getBottomLimit() - parentPane.getLastDividerLocation();
			// With a limit of 500 and a preferred configuration height of 200, the replacement
			// location is 300. The result may be negative when the preferred height exceeds the
			// limit, so it is clamped at 0 below.
			final int targetLastLocation = getBottomLimit() - parentPane.getBottomComponent().getPreferredSize().height;
			if (lastHeight < MIN_EXPANDED_HEIGHT) {
				parentPane.setLastDividerLocation(Math.max(0, targetLastLocation));
			}
		}
	}

	private int getBottomLimit() {
		return parentPane.getHeight() - parentPane.getInsets().bottom - parentPane.getDividerSize();
	}

	private void showConfigurationAtPreferredHeight() {
		validate();
		// With a bottom limit of 500 and a preferred configuration height of 420, the target is
		// 80. If the plot needs 120, the divider goes to 120 and the configuration scrolls.
		final int target = getBottomLimit() - parentPane.getBottomComponent().getPreferredSize().height;
		// Never let the configuration push the plot below its minimum height.
		final int plotMinimum = parentPane.getInsets().top + getPlotComponent().getMinimumSize().height;
		parentPane.setDividerLocation(Math.max(plotMinimum, target));
	}

	private void collapseConfiguration() {
		parentPane.setDividerLocation(getBottomLimit());
		// Called directly so the collapsed flag is correct at once, even if the divider property
		// did not fire.
		updateConfigurationCollapsed();
	}

	private int getExpandedDividerLocation() {
		// While collapsed, the divider sits at the bottom, and the last divider location holds the
		// expanded position that should be stored.
		return configurationCollapsed ? parentPane.getLastDividerLocation() : parentPane.getDividerLocation();
	}

	/**
	 * Holder of a configuration pane: all holders of a view report the largest
	 * preferred height among them, so the panes of a row share one height.
	 */
	private final class ConfigHolder extends JPanel {

		private static final long serialVersionUID = 1L;

		ConfigHolder() {
			super(new BorderLayout());
			// The holder registers itself in the enclosing view's list. This works only because
			// configHolders is declared, and so initialised, before the holder fields.
			configHolders.add(this);
		}

		/** The preferred height of this holder's content. */
		private int getOwnPreferredHeight() {
			return super.getPreferredSize().height;
		}

		/** The max preferred height over all holders: the shared row height. */
		private int getCommonHeight() {
			int height = 0;
			for (ConfigHolder holder : configHolders) {
				height = Math.max(height, holder.getOwnPreferredHeight());
			}
			return height;
		}

		@Override
		public Dimension getPreferredSize() {
			return new Dimension(super.getPreferredSize().width, getCommonHeight());
		}

		@Override
		public Dimension getMinimumSize() {
			return new Dimension(super.getMinimumSize().width, getCommonHeight());
		}
	}

	interface ViewListener {

		/** Called when the state of a view changed, e.g. after (un)linking it to its source. */
		void viewChanged(ScopeView view);

		/** Called when sampling of a view failed. */
		void sampleError(ScopeView view, String message);
	}

	/** Events of a view, forwarded to the views linked to it. */
	interface ConfigListener {

		void configChanged();

		void sampleStarted();

		/** The source's time-view cursor positions, and hence the window, changed. */
		void gateChanged();
	}
}
