package at.lcm.x2c.gui.scope.plotview;

import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.MathChannelConfig;
import at.lcm.x2c.scope.Measurement;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.TriggerConfig;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.Block;
import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.ValueMarker;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.AbstractRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.renderer.xy.XYStepRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

public class PlotViewPane extends JPanel {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LogManager.getLogger();

	private static final Font SAMPLE_COUNT_FONT = new Font("SansSerif", Font.PLAIN, 11);
	private static final DecimalFormat GAIN_OFFSET_FORMAT = new DecimalFormat("0.0###");
	private static final DecimalFormat TIME_FORMAT = new DecimalFormat("#.###");

	private Scope scope;
	private ChartPanel drawPane;
	private MultiCursorOverlay multiCursor;
	private boolean multiCursorActive;
	private Point multiCursorPoint;
	private boolean markerMode;
	private PlotCursors cursors;
	private CursorLegendBlock verticalTile;
	private CursorLegendBlock horizontalTile;
	// The measurements and the cursor readouts each own a table pane;
	// `readoutPanes` stacks them below the chart and is shown only while at
	// least one of them is visible.
	private ReadoutTablePane measurePane;
	// Whether the cursor readouts are shown as bordered table panes below the
	// chart. When false they stay in the chart's legend strip.
	private boolean cursorReadoutsInPane;
	private ReadoutTablePane verticalPane;
	private ReadoutTablePane horizontalPane;
	private JPanel readoutPanes;
	// Groups the vertical/horizontal cursor tables side by side.
	private JPanel cursorPanes;
	private boolean measure;
	// The measurements shown in the measurement table; an empty set hides
	// the table.
	private final EnumSet<Measurement> measurements = EnumSet.allOf(Measurement.class);
	private PlotCursors.Handle draggedCursor;
	// The cursor type the chart is currently showing: 0 = default arrow (no
	// interactive item under the pointer), otherwise the move or resize
	// cursor constant from java.awt.Cursor.
	private int hoverCursorType;

	private final List<MarkerAnnotation> markers = new ArrayList<>();
	// A marker is added only on a click, and a click is anything that stays
	// within a small pixel distance: a pan drag moves the press point far
	// enough to fail this test when the button is released.
	private Point markerPressPoint;
	private MarkerAnnotation draggedMarker;
	private Point dragStartPoint;
	private double dragStartOffsetX;
	private double dragStartOffsetY;
	// Whether chart zooming is currently disabled so a press on a label or
	// cursor drags it instead of zooming.
	private boolean zoomSuspended;

	private ChannelLegendTitle legend;
	private ChannelToolTipGenerator toolTipGenerator;

	private PlotType plotType = PlotType.STEP;
	// Display-only like the plot type: the stroke width of the live traces,
	// also passed on to the math shadow.
	private int lineWidth = 1;
	private final MathTraceShadow mathShadow = new MathTraceShadow();

	public static final int DEFAULT_LINE_WIDTH = 1;
	public static final int MIN_LINE_WIDTH = 1;
	public static final int MAX_LINE_WIDTH = 4;

	private final List<Color> frozenColors = new ArrayList<>();
	// The frozen copy lives at dataset index 1 so the live dataset keeps
	// index 0.
	private static final int FROZEN_DATASET_INDEX = 1;
	private static final float FROZEN_ALPHA = 0.35f;
	// Frozen traces are drawn a little thicker than the live ones, measured
	// from the configured line width, so they stay visible behind the live
	// trace at any width.
	private static final float FROZEN_EXTRA_WIDTH = 1.5f;
	// The frozen trace is not part of the configuration, so its visibility is
	// tracked as a snapshot: the enabled channel of each frozen series.
	// Hiding a channel hides its frozen trace too.
	private final List<Integer> frozenChannels = new ArrayList<>();

	// Display-only afterglow memory: older data set views, drawn fading
	// behind the current one so shape changes over time show up as a trail.
	// Frames live in the datasets at index 2.. (1 is the frozen set); the
	// live renderer is untouched, so legend entries and colours stay exact.
	private boolean afterglow;
	public static final int DEFAULT_AFTERGLOW_COUNT = 8;
	public static final int MIN_AFTERGLOW_COUNT = 1;
	public static final int MAX_AFTERGLOW_COUNT = 50;
	private static final int AFTERGLOW_BASE_DATASET_INDEX = 2;
	private static final float AFTERGLOW_ALPHA = 0.4f;

	private int afterglowCount = DEFAULT_AFTERGLOW_COUNT;
	private final LinkedList<TraceSnapshot> afterglowFrames = new LinkedList<TraceSnapshot>();
	private int afterglowSlotsInUse;
	// The channel shape the current trail was recorded for; a changed config
	// invalidates the memory (different series, gains or sources).
	private String afterglowShape = "";

	// The data set currently on screen -- the source for frozen copies and
	// for afterglow frames.
	private TraceSnapshot displayedTrace;

	private int sampleCount;
	private TextTitle sampleCountTitle;

	public PlotViewPane(Scope scope) {
		this(scope, PlotType.STEP);
	}

	public PlotViewPane(Scope scope, PlotType plotViewType) {
		this.scope = scope;

		draw();
		// Build the series for the channels already enabled, then apply the
		// renderer for the requested plot type.
		update();
		updatePlotType(plotViewType);

		this.scope.addScopeListener(new Scope.ScopeListener() {
			@Override
			public void newDataAvailable() {
				// The new data set is shown on the event dispatch thread.
				runOnEventDispatchThread(new Runnable() {
					@Override
					public void run() {
						newDataSet();
					}
				});
			}
		});
	}

	// A new data set was just delivered: advance the sample counter and the
	// display.
	private void newDataSet() {
		sampleCount++;
		// The counter wraps from 32767 back to 1, not 0, so the title never shows 0 after the
		// first data set; 0 appears only after resetSampleCounter().
		if (sampleCount > 32767) {
			sampleCount = 1;
		}
		// New data set, new trace geometry: remove the markers and push the
		// outgoing trace into the afterglow memory before update() replaces
		// it.
		clearMarkers();
		// Must run before update(): update() replaces displayedTrace, so pushing afterwards would
		// store the new trace instead of the outgoing one.
		pushAfterglowFrame();
		update();
	}

	private void runOnEventDispatchThread(Runnable task) {
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			// Blocks the scope's delivering thread until the display has taken the data set, so
			// deliveries cannot pile up on the event queue.
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that invokeAndWait cleared; the data set may then not
			// have been shown.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// The cause is logged and swallowed, so one failed display update does not break the
			// listener for later data sets.
			logger.error("Error while showing a new data set", e.getCause());
		}
	}

	public void resetSampleCounter() {
		sampleCount = 0;
		updateSampleCountTitle();
	}

	private void updateSampleCountTitle() {
		sampleCountTitle.setText("Samples: " + sampleCount);
	}

	private void draw() {
		this.setLayout(new MigLayout("fill", "[grow]", "[grow][]"));
		this.setPreferredSize(new Dimension(640, 480));

		JFreeChart myChart = ChartFactory.createXYLineChart(null, //title
				"t [ms]", //x-axis label
				null, //y-axis label
				new XYSeriesCollection(), //empty dataset
				PlotOrientation.VERTICAL, false, //no legend
				true, //tool tips
				false //URLs
				);
		// The legend is custom-drawn: the channel name followed by the full
		// label, gain and offset -- only the visible channels.
		legend = new ChannelLegendTitle(myChart.getPlot());
		myChart.addLegend(legend);
		XYPlot xyplot = (XYPlot) myChart.getPlot();
		XYItemRenderer renderer = xyplot.getRenderer();
		// Hovering a trace shows the exact sample under the pointer.
		toolTipGenerator = new ChannelToolTipGenerator();
		renderer.setDefaultToolTipGenerator(toolTipGenerator);

		xyplot.setDomainCrosshairVisible(true);
		xyplot.setRangeCrosshairVisible(true);
		// Draw the live dataset (index 0) last, on top of the frozen and
		// afterglow traces.
		xyplot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);

		// The vertical and horizontal measurement cursors.
		cursors = new PlotCursors(xyplot);

		// The cursor readouts can join the chart's legend strip below the
		// data area.
		verticalTile = new CursorLegendBlock(CURSOR_READOUT_FONT, Color.BLACK, CURSOR_TILE_COLOR);
		horizontalTile = new CursorLegendBlock(CURSOR_READOUT_FONT, Color.BLACK, CURSOR_TILE_COLOR);

		// The running sample counter sits in the bottom-left corner of the
		// chart.
		sampleCountTitle = new TextTitle("");
		sampleCountTitle.setFont(SAMPLE_COUNT_FONT);
		sampleCountTitle.setPaint(Color.BLACK);
		sampleCountTitle.setPosition(RectangleEdge.BOTTOM);
		sampleCountTitle.setHorizontalAlignment(HorizontalAlignment.LEFT);
		// The negative top padding pulls the line up towards the axis.
		sampleCountTitle.setPadding(new RectangleInsets(-20, 8, 2, 0));
		myChart.addSubtitle(sampleCountTitle);

		drawPane = new ChartPanel(myChart);
		// Let the chart draw at any panel size instead of scaling it
		drawPane.setMaximumDrawHeight(Integer.MAX_VALUE);
		drawPane.setMaximumDrawWidth(Integer.MAX_VALUE);
		multiCursor = new MultiCursorOverlay();
		drawPane.addOverlay(multiCursor);
		drawPane.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				setMultiCursorPoint(e.getPoint());
				updateLabelHover(e.getPoint());
			}

			@Override
			public void mouseDragged(MouseEvent e) {
				// A drag that started on a cursor moves that cursor only; the
				// multi cursor is hidden for its duration.
				if (draggedCursor != null) {
					setMultiCursorPoint(null);
					dragCursor(e.getPoint());
					return;
				}
				// Otherwise the multi cursor follows the pointer and a grabbed
				// label is moved along.
				setMultiCursorPoint(e.getPoint());
				dragLabel(e.getPoint());
			}
		});
		drawPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseExited(MouseEvent e) {
				setMultiCursorPoint(null);
				updateLabelHover(null);
			}

			@Override
			public void mousePressed(MouseEvent e) {
				// Grabbing a value label takes precedence over starting a
				// marker; such a press is excluded from the click detection.
				if (SwingUtilities.isLeftMouseButton(e) && startLabelDrag(e.getPoint())) {
					markerPressPoint = null;
					return;
				}
				// A cursor grab starts a cursor-only drag -- check it before
				// recording a marker press.
				if (SwingUtilities.isLeftMouseButton(e) && startCursorDrag(e.getPoint())) {
					markerPressPoint = null;
					return;
				}
				markerPressPoint = SwingUtilities.isLeftMouseButton(e) ? e.getPoint() : null;
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				Point pressed = markerPressPoint;
				markerPressPoint = null;
				// Releasing a cursor drag is not a click and adds no marker.
				if (draggedCursor != null) {
					endCursorDrag();
					return;
				}
				// Releasing a label drag is not a click and adds no marker.
				if (draggedMarker != null) {
					draggedMarker = null;
					dragStartPoint = null;
					return;
				}
				if (pressed != null && pressed.distance(e.getPoint()) <= CLICK_TOLERANCE) {
					markerClicked(e.getPoint());
				}
			}
		});
		this.add(drawPane, "grow");

		// Each readout block gets its own table pane, stacked below the
		// drawing area. Panes stay hidden until they are needed.
		measurePane = new ReadoutTablePane(MEASURE_PANE_TITLE);
		verticalPane = new ReadoutTablePane(VERTICAL_PANE_TITLE);
		horizontalPane = new ReadoutTablePane(HORIZONTAL_PANE_TITLE);
		// hidemode 3: hidden panes take no space in the layout.
		readoutPanes = new JPanel(new MigLayout("ins 0, hidemode 3, wrap 1"));
		cursorPanes = new JPanel(new MigLayout("ins 0, hidemode 3", "", "[top]"));
		for (ReadoutTablePane pane : Arrays.asList(measurePane, verticalPane, horizontalPane)) {
			pane.setVisible(false);
		}
		readoutPanes.add(measurePane);
		cursorPanes.add(verticalPane);
		cursorPanes.add(horizontalPane);
		cursorPanes.setVisible(false);
		readoutPanes.add(cursorPanes);
		readoutPanes.setVisible(false);
		this.add(readoutPanes, "newline, hidemode 3");
	}

	// Switches between STEP/LINE/DOTS by replacing the renderer of the live
	// series (the dots variant draws shapes without connecting lines). The
	// frozen and afterglow renderers are rebuilt for the new type as well.
	public void updatePlotType(PlotType type) {
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		// Carry the tooltip generator over to the new renderer.
		XYToolTipGenerator ttGenerator = xyPlot.getRenderer().getDefaultToolTipGenerator();

		plotType = type;
		// The current renderer is passed as fallback; an unlisted plot type keeps it.
		XYItemRenderer renderer = createRenderer(type, xyPlot.getRenderer(), mathShadow);
		renderer.setDefaultToolTipGenerator(ttGenerator);
		if (renderer instanceof AbstractRenderer) {
			// Every series uses the default stroke set below.
			((AbstractRenderer) renderer).setAutoPopulateSeriesStroke(false);
		}
		renderer.setDefaultStroke(createLineStroke(lineWidth));

		// Series indices count only the enabled and visible channels, as in
		// update().
		int curPlot = 0;
		// Series indices must match the order update() adds the series: only enabled and visible
		// channels, in channel order.
		for (int i = 0; i < scope.getDisplayChannelSize(); i++) {
			ChannelConfig curConfig = scope.getDisplayChannel(i);
			if (curConfig.isEnabled() && curConfig.isVisible()) {
				renderer.setSeriesPaint(curPlot, curConfig.getColor());
				curPlot++;
			}
		}
		xyPlot.setRenderer(renderer);

		// The frozen dataset follows the new plot type too.
		if (xyPlot.getDataset(FROZEN_DATASET_INDEX) != null) {
			xyPlot.setRenderer(FROZEN_DATASET_INDEX, createFrozenRenderer(xyPlot.getDataset(FROZEN_DATASET_INDEX).getSeriesCount()));
		}
		refreshAfterglowDatasets();
	}

	// Width of the drawn traces (live, math-shadow, frozen, afterglow).
	// Display-only; re-renders the traces when changed.
	public void setLineWidth(int width) {
		// Clamped to 1..4, so the stroke never gets thinner than one pixel.
		lineWidth = Math.max(MIN_LINE_WIDTH, Math.min(MAX_LINE_WIDTH, width));
		mathShadow.setLineWidth(lineWidth);
		// Rebuilds all renderers so the live, frozen and afterglow strokes pick up the new width.
		updatePlotType(plotType);
	}

	private static Stroke createLineStroke(float width) {
		return new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
	}

	// Renderer mapping for the plot types without a math shadow; other types
	// yield the fallback renderer.
	private static XYItemRenderer createRenderer(PlotType type, XYItemRenderer fallback) {
		return createRenderer(type, fallback, null);
	}

	private static XYItemRenderer createRenderer(PlotType type, XYItemRenderer fallback, MathTraceShadow shadow) {
		switch (type) {
			case STEP:
				return shadow == null ? new XYStepRenderer()
						: new MathTraceShadow.StepRenderer(shadow);
			case LINE:
				return shadow == null ? new XYLineAndShapeRenderer(true, false)
						: new MathTraceShadow.LineAndShapeRenderer(shadow, true, false);
			case DOTS:
				return shadow == null ? new XYLineAndShapeRenderer(false, true)
						: new MathTraceShadow.LineAndShapeRenderer(shadow, false, true);
		}
		return fallback;
	}

	public void setFrozen(boolean frozen) {
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		frozenColors.clear();
		frozenChannels.clear();
		if (!frozen) {
			xyPlot.setDataset(FROZEN_DATASET_INDEX, null);
			return;
		}
		// Read once into a local so the rest of the method works on one trace.
		TraceSnapshot snapshot = displayedTrace;
		// With no data shown yet the frozen state is only cleared; no copy is made.
		if (snapshot == null) {
			return;
		}
		frozenColors.addAll(snapshot.colors);
		frozenChannels.addAll(snapshot.channels);
		// A deep copy: later data sets do not change the frozen trace.
		DefaultXYDataset frozenDataset = snapshot.copyDataset("F");
		xyPlot.setDataset(FROZEN_DATASET_INDEX, frozenDataset);
		xyPlot.setRenderer(FROZEN_DATASET_INDEX, createFrozenRenderer(frozenDataset.getSeriesCount()));
	}

	// The frozen set is drawn in the current plot type in a faded channel
	// colour and a slightly wider stroke, without legend entries or tooltips.
	private XYItemRenderer createFrozenRenderer(int seriesCount) {
		// XYStepRenderer is the fallback for a plot type without a mapping.
		XYItemRenderer renderer = createRenderer(plotType, new XYStepRenderer());
		Stroke stroke = createLineStroke(lineWidth + FROZEN_EXTRA_WIDTH);
		for (int i = 0; i < seriesCount; i++) {
			// Series without a recorded colour are drawn grey.
			Color color = i < frozenColors.size() ? frozenColors.get(i) : Color.GRAY;
			renderer.setSeriesPaint(i, fade(color, FROZEN_ALPHA));
			// The false flag sets visibility without firing a change event while the renderer is
			// still being built.
			renderer.setSeriesVisible(i, isFrozenSeriesVisible(i), false);
			renderer.setSeriesStroke(i, stroke);
		}
		renderer.setDefaultSeriesVisibleInLegend(false);
		renderer.setDefaultToolTipGenerator(null);
		return renderer;
	}

	// A frozen series is visible while its channel is.
	private boolean isFrozenSeriesVisible(int series) {
		return isSnapshotSeriesVisible(frozenChannels, series);
	}

	// Visibility of a series whose channel is remembered from the capture
	// (frozen traces, afterglow frames, the displayed trace): series without
	// a known channel and channels outside the current configuration stay
	// visible.
	private boolean isSnapshotSeriesVisible(List<Integer> channels, int series) {
		// A series with no recorded channel index counts as visible.
		if (series >= channels.size()) {
			return true;
		}
		int channel = channels.get(series);
		// A channel index beyond the current configuration also counts as visible, so a shrunk
		// configuration never hides old traces.
		if (channel < 0 || channel >= scope.getDisplayChannelSize()) {
			return true;
		}
		ChannelConfig config = scope.getDisplayChannel(channel);
		return config.isEnabled() && config.isVisible();
	}

	// Re-syncs the frozen traces with the current channel visibility.
	private void updateFrozenVisibility() {
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		XYDataset frozenDataset = xyPlot.getDataset(FROZEN_DATASET_INDEX);
		XYItemRenderer frozenRenderer = xyPlot.getRenderer(FROZEN_DATASET_INDEX);
		if (frozenDataset == null || frozenRenderer == null) {
			return;
		}
		for (int series = 0; series < frozenDataset.getSeriesCount(); series++) {
			boolean visible = isFrozenSeriesVisible(series);
			// Only changed series are set, since each call fires a renderer change event.
			if (frozenRenderer.isSeriesVisible(series) != visible) {
				frozenRenderer.setSeriesVisible(series, visible);
			}
		}
	}

	// Re-syncs every afterglow frame with the current channel visibility.
	private void updateAfterglowVisibility() {
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		int slot = 0;
		for (TraceSnapshot frame : afterglowFrames) {
			XYItemRenderer renderer = xyPlot.getRenderer(AFTERGLOW_BASE_DATASET_INDEX + slot);
			if (renderer != null) {
				// Each frame keeps its own channel list, so hidden channels are looked up per
				// frame.
				for (int series = 0; series < frame.dataset.getSeriesCount(); series++) {
					boolean visible = isSnapshotSeriesVisible(frame.channels, series);
					if (renderer.isSeriesVisible(series) != visible) {
						renderer.setSeriesVisible(series, visible);
					}
				}
			}
			slot++;
		}
	}

	// Turning afterglow off drops the stored frames.
	public void setAfterglow(boolean afterglow) {
		// Repeated calls with the same value do nothing, so turning afterglow on twice keeps the
		// stored frames.
		if (this.afterglow == afterglow) {
			return;
		}
		this.afterglow = afterglow;
		if (!afterglow) {
			clearAfterglow();
		}
	}

	public boolean isAfterglow() {
		return afterglow;
	}

	public void setAfterglowCount(int count) {
		// Clamped to 1..50, e.g. 0 becomes 1 and 80 becomes 50.
		int limited = Math.max(MIN_AFTERGLOW_COUNT, Math.min(MAX_AFTERGLOW_COUNT, count));
		if (afterglowCount == limited) {
			return;
		}
		afterglowCount = limited;
		// Lowering the count drops the oldest frames from the end of the list.
		while (afterglowFrames.size() > afterglowCount) {
			afterglowFrames.removeLast();
		}
		refreshAfterglowDatasets();
	}

	public int getAfterglowCount() {
		return afterglowCount;
	}

	private void clearAfterglow() {
		afterglowFrames.clear();
		refreshAfterglowDatasets();
	}

	// Called before each display update: a changed channel shape invalidates
	// the stored frames and drops the whole trail.
	private void dropAfterglowOnConfigChange() {
		String shape = getChannelShape();
		// The first update always differs from the initial empty shape and stores it; with no
		// frames nothing is cleared.
		if (shape.equals(afterglowShape)) {
			return;
		}
		afterglowShape = shape;
		if (!afterglowFrames.isEmpty()) {
			clearAfterglow();
		}
	}

	// Called after update() stored the incoming data set: a changed sample
	// step makes the stored frames incomparable with the new trace, so the
	// trail starts over. Small relative differences are tolerated.
	private void dropAfterglowOnTimeBaseChange() {
		if (afterglowFrames.isEmpty() || displayedTrace == null) {
			return;
		}
		double live = displayedTrace.getSampleStep();
		// The first frame is the newest stored one; all older frames share its step because each
		// push was checked the same way.
		double faded = afterglowFrames.getFirst().getSampleStep();
		// NaN means a trace with fewer than two samples or no series; such a trace cannot be
		// compared and keeps the trail.
		if (Double.isNaN(live) || Double.isNaN(faded)) {
			return;
		}
		// The tolerance is relative to the larger step, e.g. steps of 0.1 ms and 0.1000001 ms
		// still count as equal.
		if (Math.abs(live - faded) > TIMEBASE_TOLERANCE * Math.max(Math.abs(live), Math.abs(faded))) {
			clearAfterglow();
		}
	}

	// A fingerprint of everything that must match between the frames of a
	// trail: the enabled channels with their sources, gains, offsets and
	// integer modes.
	private String getChannelShape() {
		StringBuilder shape = new StringBuilder();
		for (int i = 0; i < scope.getDisplayChannelSize(); i++) {
			ChannelConfig config = scope.getDisplayChannel(i);
			if (!config.isEnabled()) {
				continue;
			}
			// The channel index is part of the key, so moving the same setup to another channel
			// changes the shape.
			shape.append(i).append(':');
			if (config instanceof MathChannelConfig) {
				MathChannelConfig math = (MathChannelConfig) config;
				shape.append(math.getFunction().name()).append(',')
						.append(math.getSourceA()).append(',')
						.append(math.getSourceB());
			} else {
				SourceConfigType source = config.getSource();
				// A channel without a source adds an empty text but still its gain, offset and
				// integer mode.
				shape.append(source != null ? source.getLabel() : "");
			}
			shape.append(':').append(config.getGain())
					.append(':').append(config.getOffset())
					.append(':').append(config.isIntegerMode())
					.append(';');
		}
		return shape.toString();
	}

	// Pushes the trace that is about to be replaced into the afterglow
	// memory.
	private void pushAfterglowFrame() {
		if (!afterglow) {
			return;
		}
		TraceSnapshot snapshot = displayedTrace;
		// An empty trace adds nothing worth keeping and would only take a slot.
		if (snapshot == null || snapshot.dataset.getSeriesCount() == 0) {
			return;
		}
		// Newest frame first: slot 0 gets the highest alpha in refreshAfterglowDatasets.
		afterglowFrames.addFirst(snapshot);
		while (afterglowFrames.size() > afterglowCount) {
			afterglowFrames.removeLast();
		}
		refreshAfterglowDatasets();
	}

	// Rebuilds the afterglow datasets/renderers from the stored frames:
	// newest frame first (most opaque); slots of removed frames are cleared
	// so no stale trace lingers.
	private void refreshAfterglowDatasets() {
		JFreeChart chart = drawPane.getChart();
		XYPlot xyPlot = (XYPlot) chart.getPlot();
		boolean notify = chart.isNotify();
		// Each dataset/renderer swap would fire its own change event;
		// notification is suspended while they are made.
		chart.setNotify(false);
		try {
			int slot = 0;
			for (TraceSnapshot frame : afterglowFrames) {
				int index = AFTERGLOW_BASE_DATASET_INDEX + slot;
				xyPlot.setDataset(index, frame.dataset);
				xyPlot.setRenderer(index, createAfterglowRenderer(frame, getAfterglowAlpha(slot)));
				slot++;
			}
			// Only the slots beyond the current frame count are cleared, up to the highest slot
			// filled last time.
			for (int i = slot; i < afterglowSlotsInUse; i++) {
				xyPlot.setDataset(AFTERGLOW_BASE_DATASET_INDEX + i, null);
			}
			afterglowSlotsInUse = slot;
		} finally {
			// Restores the previous notify state rather than forcing true, so an outer suspension
			// is kept.
			chart.setNotify(notify);
		}
	}

	// Linear fade ramp towards the oldest frame.
	private float getAfterglowAlpha(int age) {
		// steps is one more than the count so the oldest stored frame still has a positive alpha.
		float steps = afterglowCount + 1;
		// Age 0 is the newest frame; with count 8, steps is 9, so alphas run 0.4*8/9 (about 0.36)
		// down to 0.4*1/9 (about 0.044) for age 7, and never reach zero.
		return AFTERGLOW_ALPHA * (steps - age - 1) / steps;
	}

	// An afterglow frame renders like the frozen trace, but at the normal
	// line width and the frame's own fade alpha.
	private XYItemRenderer createAfterglowRenderer(TraceSnapshot frame, float alpha) {
		XYItemRenderer renderer = createRenderer(plotType, new XYStepRenderer());
		Stroke stroke = createLineStroke(lineWidth);
		for (int i = 0; i < frame.dataset.getSeriesCount(); i++) {
			Color color = i < frame.colors.size() ? frame.colors.get(i) : Color.GRAY;
			renderer.setSeriesPaint(i, fade(color, alpha));
			renderer.setSeriesVisible(i, isSnapshotSeriesVisible(frame.channels, i), false);
			renderer.setSeriesStroke(i, stroke);
		}
		renderer.setDefaultSeriesVisibleInLegend(false);
		renderer.setDefaultToolTipGenerator(null);
		return renderer;
	}

	private static Color fade(Color color, float alpha) {
		// alpha is expected in 0..1; the cast truncates, e.g. 0.35 gives 89.
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), (int) (255 * alpha));
	}

	public void setMultiCursor(boolean active) {
		if (multiCursorActive == active) {
			return;
		}
		multiCursorActive = active;
		// The cursor and the hover tooltips point at the same spot -- show
		// one at a time.
		drawPane.setDisplayToolTips(!active);
		if (active) {
			refreshMultiCursor();
		} else {
			multiCursor.clear();
		}
	}

	public boolean isMultiCursor() {
		return multiCursorActive;
	}

	public void setVerticalCursors(boolean active) {
		if (cursors.isVerticalActive() == active) {
			return;
		}
		cursors.setVerticalActive(active);
		refreshCursorReadouts();
		// The measurement interval follows the vertical cursors -- re-evaluate.
		refreshMeasurements();
		// Draw the cursor lines immediately, with or without a trace.
		drawPane.getChart().fireChartChanged();
	}

	public boolean isVerticalCursors() {
		return cursors.isVerticalActive();
	}

	public void setHorizontalCursors(boolean active) {
		if (cursors.isHorizontalActive() == active) {
			return;
		}
		cursors.setHorizontalActive(active);
		refreshCursorReadouts();
		drawPane.getChart().fireChartChanged();
	}

	public boolean isHorizontalCursors() {
		return cursors.isHorizontalActive();
	}

	public void setMarkerMode(boolean active) {
		if (markerMode == active) {
			return;
		}
		markerMode = active;
		if (!active) {
			clearMarkers();
			updateLabelHover(null);
		}
	}

	public boolean isMarkerMode() {
		return markerMode;
	}

	public void clearMarkers() {
		if (markers.isEmpty()) {
			return;
		}
		draggedMarker = null;
		dragStartPoint = null;
		// Nothing is "over" a label any longer -- a stale move cursor would
		// otherwise linger over the chart.
		updateLabelHover(null);
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		for (MarkerAnnotation marker : markers) {
			xyPlot.removeAnnotation(marker, false);
		}
		markers.clear();
		drawPane.getChart().fireChartChanged();
	}

	// Click handling in marker mode while the scope is stopped: a click on a
	// marker removes it, a click near a trace adds one.
	private void markerClicked(Point point) {
		// Markers are placed only while the scope is stopped; a running scope replaces the trace
		// and clears them with each data set.
		if (!markerMode || scope.isActive()) {
			return;
		}
		Rectangle2D dataArea = drawPane.getScreenDataArea();
		if (dataArea == null || !dataArea.contains(point)) {
			return;
		}
		MarkerAnnotation hit = markerAt(point, dataArea);
		if (hit != null) {
			markers.remove(hit);
			((XYPlot) drawPane.getChart().getPlot()).removeAnnotation(hit);
		} else {
			addMarker(point, dataArea);
		}
	}

	// Pixel distance within which a cursor line can be grabbed.
	private static final double CURSOR_HIT_DISTANCE = 5;
	private static final DecimalFormat VALUE_FORMAT = new DecimalFormat("#.#####");

	// Pixel distance between press and release that still counts as a click.
	private static final double CLICK_TOLERANCE = 3.0;

	// A displayed label under the pointer (marker mode only), or null.
	private MarkerAnnotation labelAt(Point point) {
		if (point == null || !markerMode) {
			return null;
		}
		// Searched from the newest marker back, so the label drawn last, on top, wins when labels
		// overlap.
		for (int i = markers.size() - 1; i >= 0; i--) {
			MarkerAnnotation marker = markers.get(i);
			// Markers of hidden channels are not on screen and cannot be grabbed.
			if (!isChannelDisplayed(marker.getChannel())) {
				continue;
			}
			Rectangle2D bounds = marker.getLabelBounds();
			if (bounds != null && bounds.contains(point)) {
				return marker;
			}
		}
		return null;
	}

	// Starts a drag of the vertical/horizontal cursor under the pointer, or
	// returns false for a non-cursor press. Labels are checked first, so a
	// press that already grabbed a label never reaches here.
	private boolean startCursorDrag(Point point) {
		// The hit test uses the current data area; which null handling cursorAt has is decided by
		// PlotCursors.
		PlotCursors.Handle handle = cursors.cursorAt(point, drawPane.getScreenDataArea(), CURSOR_HIT_DISTANCE);
		if (handle == null) {
			return false;
		}
		draggedCursor = handle;
		return true;
	}

	// Moves the grabbed cursor to the value under the pointer. A vertical
	// cursor snaps to the nearest sample time.
	private void dragCursor(Point point) {
		if (draggedCursor == null) {
			return;
		}
		Rectangle2D dataArea = drawPane.getScreenDataArea();
		if (dataArea == null || dataArea.isEmpty()) {
			return;
		}
		double value = cursors.valueAt(draggedCursor, point, dataArea);
		if (draggedCursor.isVertical()) {
			// Only vertical cursors snap; horizontal cursors keep the exact value under the
			// pointer.
			value = snapToSample(value);
		}
		cursors.setValue(draggedCursor, value);
		// Recompute the readout values while dragging.
		refreshCursorReadouts();
		refreshMeasurements();
	}

	// Drops a grabbed cursor.
	private void endCursorDrag() {
		draggedCursor = null;
	}

	// The sample time of the first visible series closest to a time
	// position. Falls back to the position itself when no trace shows.
	private double snapToSample(double time) {
		TraceSnapshot trace = displayedTrace;
		if (trace == null) {
			return time;
		}
		// The first visible series with data decides; others are not consulted.
		for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
			if (!isSnapshotSeriesVisible(trace.channels, series)) {
				continue;
			}
			int item = nearestItem(trace.dataset, series, time);
			if (item >= 0) {
				return trace.dataset.getXValue(series, item);
			}
		}
		return time;
	}

	// Switches the pointer cursor and zooming while the pointer hovers an
	// interactive item: the move cursor over a label, a resize cursor over a
	// scope cursor, the default arrow elsewhere. Zooming is suspended exactly
	// while a grabbable item is hovered, so a press there moves it instead of
	// zooming.
	private void updateLabelHover(Point point) {
		// Returning here keeps the move or resize cursor and the zoom suspension for the whole
		// drag.
		if (draggedMarker != null || draggedCursor != null) {
			// A drag keeps its grab cursor and zoom stays suspended until it
			// ends.
			return;
		}
		boolean overLabel = labelAt(point) != null;
		// A label over a cursor line wins: the cursor test is skipped.
		PlotCursors.Handle overCursor = overLabel ? null
				: cursors.cursorAt(point, drawPane.getScreenDataArea(), CURSOR_HIT_DISTANCE);
		boolean suspend = overLabel || overCursor != null;
		int wantedCursorType;
		if (overLabel) {
			wantedCursorType = Cursor.MOVE_CURSOR;
		} else if (overCursor != null) {
			wantedCursorType = overCursor.isVertical() ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR;
		} else {
			wantedCursorType = Cursor.DEFAULT_CURSOR;
		}
		// Nothing changes while the same item stays hovered, so the zoom flags and cursor are not
		// set on every mouse move.
		if (suspend == zoomSuspended && wantedCursorType == hoverCursorType) {
			return;
		}
		zoomSuspended = suspend;
		hoverCursorType = wantedCursorType;
		// Suspending zoom makes a press on the item a drag of that item; JFreeChart would
		// otherwise start a zoom rectangle.
		drawPane.setDomainZoomable(!suspend);
		drawPane.setRangeZoomable(!suspend);
		drawPane.setCursor(Cursor.getPredefinedCursor(wantedCursorType));
	}

	// Starts a drag when the press hits a label; returns false if not.
	private boolean startLabelDrag(Point point) {
		MarkerAnnotation marker = labelAt(point);
		if (marker == null) {
			return false;
		}
		Rectangle2D dataArea = drawPane.getScreenDataArea();
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		ValueAxis domainAxis = xyPlot.getDomainAxis();
		ValueAxis rangeAxis = xyPlot.getRangeAxis();
		Rectangle2D bounds = marker.getLabelBounds();
		// Without a data area, axes or drawn label bounds the press is not a label grab and falls
		// through to the cursor and marker checks.
		if (dataArea == null || domainAxis == null || rangeAxis == null || bounds == null) {
			return false;
		}
		// Offset of the label box top-left relative to the data point, so the
		// label follows the pointer keeping its grab position.
		double dotX = domainAxis.valueToJava2D(marker.getX(), dataArea, xyPlot.getDomainAxisEdge());
		double dotY = rangeAxis.valueToJava2D(marker.getY(), dataArea, xyPlot.getRangeAxisEdge());
		// The label offset is kept relative to the data point, so the label stays attached to its
		// marker when the axes rescale.
		dragStartOffsetX = bounds.getMinX() - dotX;
		dragStartOffsetY = bounds.getMinY() - dotY;
		dragStartPoint = point;
		draggedMarker = marker;
		return true;
	}

	private void dragLabel(Point point) {
		if (draggedMarker == null || dragStartPoint == null) {
			return;
		}
		// Offset at grab time plus the pointer movement since the press, e.g. a grab offset of (8,
		// -20) and a move of (5, 3) gives (13, -17).
		draggedMarker.setLabelOffset(
				dragStartOffsetX + (point.getX() - dragStartPoint.getX()),
				dragStartOffsetY + (point.getY() - dragStartPoint.getY()));
		drawPane.getChart().fireChartChanged();
	}

	// A marker dot within reach of the click (markers being single points on
	// the trace, the hit has to be forgiving), preferring the closest hit.
	private static final double MARKER_HIT_DISTANCE = 10;

	private MarkerAnnotation markerAt(Point point, Rectangle2D dataArea) {
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		ValueAxis domainAxis = xyPlot.getDomainAxis();
		ValueAxis rangeAxis = xyPlot.getRangeAxis();
		if (domainAxis == null || rangeAxis == null) {
			return null;
		}
		MarkerAnnotation nearest = null;
		// The start value is the hit radius, so only markers within 10 pixels qualify; the <=
		// keeps the later marker on equal distance.
		double smallestDistance = MARKER_HIT_DISTANCE;
		for (MarkerAnnotation marker : markers) {
			if (!isChannelDisplayed(marker.getChannel())) {
				continue;
			}
			double markerX = domainAxis.valueToJava2D(marker.getX(), dataArea, xyPlot.getDomainAxisEdge());
			double markerY = rangeAxis.valueToJava2D(marker.getY(), dataArea, xyPlot.getRangeAxisEdge());
			double distance = point.distance(markerX, markerY);
			if (distance <= smallestDistance) {
				smallestDistance = distance;
				nearest = marker;
			}
		}
		return nearest;
	}

	// Vertical pixel distance within which the pointer counts as near a
	// trace, so picking a sample does not require a pixel-exact aim.
	private static final double NEAR_CHANNEL_DISTANCE = 12;

	private void addMarker(Point point, Rectangle2D dataArea) {
		TraceSnapshot trace = displayedTrace;
		if (trace == null) {
			return;
		}
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		ValueAxis domainAxis = xyPlot.getDomainAxis();
		ValueAxis rangeAxis = xyPlot.getRangeAxis();
		if (domainAxis == null || rangeAxis == null) {
			return;
		}
		// Only the x position picks the sample; y only decides which trace is near.
		double time = domainAxis.java2DToValue(point.getX(), dataArea, xyPlot.getDomainAxisEdge());
		int nearestSeries = -1;
		int nearestItem = -1;
		double smallestDistance = NEAR_CHANNEL_DISTANCE;
		for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
			if (!isSnapshotSeriesVisible(trace.channels, series)) {
				continue;
			}
			int item = nearestItem(trace.dataset, series, time);
			if (item < 0) {
				continue;
			}
			double valuePixel = rangeAxis.valueToJava2D(
					trace.dataset.getYValue(series, item), dataArea, xyPlot.getRangeAxisEdge());
			// The distance is vertical only: each series has a sample at this time, so the nearest
			// trace is the one closest in y.
			double distance = Math.abs(valuePixel - point.getY());
			if (distance <= smallestDistance) {
				smallestDistance = distance;
				nearestSeries = series;
				nearestItem = item;
			}
		}
		if (nearestSeries < 0) {
			// The click was not near any trace.
			return;
		}

		// A series found here always has a recorded channel index, since the snapshot lists one
		// per series.
		int channel = trace.channels.get(nearestSeries);
		double sampleTime = trace.dataset.getXValue(nearestSeries, nearestItem);
		double value = trace.dataset.getYValue(nearestSeries, nearestItem);
		Color color = nearestSeries < trace.colors.size()
				? trace.colors.get(nearestSeries) : Color.GRAY;
		String unit = getSnapshotUnit(trace.channels, nearestSeries);

		// Multi-line label -- the channel on top makes the marker recognisable
		// at a glance.
		List<String> lines = new ArrayList<String>(3);
		lines.add(getChannelText(channel));
		lines.add(VALUE_FORMAT.format(value) + (unit.length() > 0 ? " " + unit : ""));
		lines.add("t = " + TIME_FORMAT.format(sampleTime) + " ms");
		MarkerAnnotation marker = new MarkerAnnotation(sampleTime, value, channel, color, lines);
		markers.add(marker);
		xyPlot.addAnnotation(marker);
	}

	// The channel name with its label, e.g. "A3: MyName".
	private String getChannelText(int channel) {
		String channelName = scope.getDisplayChannelName(channel);
		// The name is looked up before the range check, so getDisplayChannelName must cope with
		// the index itself.
		if (channel < 0 || channel >= scope.getDisplayChannelSize()) {
			return channelName;
		}
		String label = scope.getDisplayChannel(channel).getDisplayLabel();
		return label.length() > 0 ? channelName + ": " + label : channelName;
	}

	private boolean isChannelDisplayed(int channel) {
		if (channel < 0 || channel >= scope.getDisplayChannelSize()) {
			return false;
		}
		ChannelConfig config = scope.getDisplayChannel(channel);
		return config.isEnabled() && config.isVisible();
	}

	// Hides the annotations of channels which are hidden in the chart; the
	// trace disappears with its series, the marker has to follow.
	private void updateMarkerVisibility() {
		if (markers.isEmpty()) {
			return;
		}
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		for (MarkerAnnotation marker : markers) {
			// Removed and re-added without notifying the plot.
			xyPlot.removeAnnotation(marker, false);
			if (isChannelDisplayed(marker.getChannel())) {
				xyPlot.addAnnotation(marker, false);
			}
		}
	}

	// Stores the pointer position for the multi cursor (null when the
	// pointer is gone) and redraws it.
	private void setMultiCursorPoint(Point point) {
		multiCursorPoint = point;
		refreshMultiCursor();
	}

	// Places the multi cursor at the sample nearest to the pointer's x
	// position, with a value readout for every visible trace, but only when a
	// trace lies within a few pixels of the pointer in y. Far from any trace,
	// outside the data area or without a data set the cursor is cleared.
	private void refreshMultiCursor() {
		if (!multiCursorActive) {
			return;
		}
		TraceSnapshot trace = displayedTrace;
		Rectangle2D dataArea = drawPane.getScreenDataArea();
		if (multiCursorPoint == null || trace == null || dataArea == null
				|| !dataArea.contains(multiCursorPoint)) {
			multiCursor.clear();
			return;
		}
		XYPlot xyPlot = (XYPlot) drawPane.getChart().getPlot();
		ValueAxis domainAxis = xyPlot.getDomainAxis();
		ValueAxis rangeAxis = xyPlot.getRangeAxis();
		if (domainAxis == null || rangeAxis == null) {
			multiCursor.clear();
			return;
		}
		// Time value (ms) under the pointer.
		double time = domainAxis.java2DToValue(multiCursorPoint.getX(), dataArea, xyPlot.getDomainAxisEdge());
		List<MultiCursorOverlay.Reading> readings = new ArrayList<MultiCursorOverlay.Reading>();
		double cursorTime = time;
		// Screen distance (pixels) in y from the pointer to the nearest
		// visible trace.
		double nearestDistance = Double.MAX_VALUE;
		for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
			if (!isSnapshotSeriesVisible(trace.channels, series)) {
				continue;
			}
			// The nearest sample of this series by x.
			int item = nearestItem(trace.dataset, series, time);
			if (item < 0) {
				continue;
			}
			double sampleTime = trace.dataset.getXValue(series, item);
			double value = trace.dataset.getYValue(series, item);
			Color color = series < trace.colors.size() ? trace.colors.get(series) : Color.GRAY;
			String unit = getSnapshotUnit(trace.channels, series);
			String text = VALUE_FORMAT.format(value) + (unit.length() > 0 ? " " + unit : "");
			readings.add(new MultiCursorOverlay.Reading(sampleTime, value, color, text));
			if (readings.size() == 1) {
				// The first reading's sample time places the cursor line.
				cursorTime = sampleTime;
			}
			double valuePixel = rangeAxis.valueToJava2D(value, dataArea, xyPlot.getRangeAxisEdge());
			nearestDistance = Math.min(nearestDistance, Math.abs(valuePixel - multiCursorPoint.getY()));
		}
		// The cursor shows only within 12 pixels in y of some trace, while every visible trace
		// contributes a reading.
		if (readings.isEmpty() || nearestDistance > NEAR_CHANNEL_DISTANCE) {
			multiCursor.clear();
			return;
		}
		multiCursor.setReadings(cursorTime, "t = " + TIME_FORMAT.format(cursorTime) + " ms", readings);
	}

	private String getSnapshotUnit(List<Integer> channels, int series) {
		if (series >= channels.size()) {
			return "";
		}
		int channel = channels.get(series);
		if (channel < 0 || channel >= scope.getDisplayChannelSize()) {
			return "";
		}
		return scope.getDisplayChannel(channel).getUnit();
	}

	// Index of the item of a series closest to x (linear scan); -1 only if
	// the series holds no item.
	private static int nearestItem(XYDataset dataset, int series, double x) {
		int itemCount = dataset.getItemCount(series);
		int nearest = -1;
		double smallestDistance = Double.MAX_VALUE;
		for (int item = 0; item < itemCount; item++) {
			// The strict < keeps the earlier item when two samples are equally close.
			double distance = Math.abs(dataset.getXValue(series, item) - x);
			if (distance < smallestDistance) {
				smallestDistance = distance;
				nearest = item;
			}
		}
		return nearest;
	}

	private static double valueAt(XYDataset dataset, int series, double x) {
		int item = nearestItem(dataset, series, x);
		// NaN for an empty series; the readout formatters turn it into the dash.
		return item < 0 ? Double.NaN : dataset.getYValue(series, item);
	}

	// Engineering notation: a fixed-width mantissa, "E", a "-" for negative
	// exponents, an exponent of at least two digits that is a multiple of
	// three, and the optional unit.
	static String formatEngineering(double value, String unit) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return NO_VALUE;
		}
		ScaledValue scaled = scale(value);
		StringBuilder text = new StringBuilder(scaled.mantissa);
		text.append('E').append(scaled.exponent < 0 ? "-" : "");
		int digits = Math.abs(scaled.exponent);
		// Pads the exponent to two digits, e.g. exponent -3 gives "E-03".
		if (digits < 10) {
			text.append('0');
		}
		text.append(digits);
		if (unit != null && unit.length() > 0) {
			text.append(' ').append(unit);
		}
		return text.toString();
	}

	// The SI prefix matching the engineering exponents -12..+12, optionally
	// with a unit, e.g. "2.3450 mA" for 2.345e-3; without a matching prefix
	// the value is formatted in engineering notation instead.
	private static final String[] SI_PREFIXES = { "p", "n", "µ", "m", "", "k", "M", "G", "T" };
	private static final int SI_PREFIX_OF_ONE = 4;

	static String formatSiPrefix(double value, String unit) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return NO_VALUE;
		}
		ScaledValue scaled = scale(value);
		// Integer division truncates towards zero, which is exact here because the exponent is
		// always a multiple of three; e.g. -3 / 3 + 4 = 3 selects "m".
		int prefix = scaled.exponent / 3 + SI_PREFIX_OF_ONE;
		// Outside -12..+12 there is no prefix in the table, so the engineering form is used
		// instead.
		if (prefix < 0 || prefix >= SI_PREFIXES.length) {
			return formatEngineering(value, unit);
		}
		String symbol = SI_PREFIXES[prefix] + (unit == null ? "" : unit);
		// With neither a prefix nor a unit only the mantissa is returned, without a trailing
		// space.
		return symbol.length() == 0 ? scaled.mantissa : scaled.mantissa + " " + symbol;
	}

	static String formatPercent(double value) {
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return NO_VALUE;
		}
		return PERCENT_FORMAT.format(value) + " %";
	}

	// Engineering scaling itself -- mantissa precision depends on where
	// within the engineering decade the value falls, so the mantissa
	// occupies a constant display width.
	private static final class ScaledValue {
		private final String mantissa;
		private final int exponent;

		ScaledValue(String mantissa, int exponent) {
			this.mantissa = mantissa;
			this.exponent = exponent;
		}
	}

	private static ScaledValue scale(double value) {
		double mantissa = value;
		int exponent = 0;
		// Zero keeps exponent 0 because log10(0) is negative infinity.
		if (mantissa != 0) {
			// Rounds the decimal exponent down to a multiple of three, e.g. 0.002345 gives log10
			// about -2.63, floor(-0.877) = -1, exponent -3 and mantissa 2.345.
			exponent = (int) Math.floor(Math.log10(Math.abs(mantissa)) / 3) * 3;
			mantissa /= Math.pow(10, exponent);
		}
		// A mantissa that would round up to 1000 moves on to the next
		// exponent.
		double magnitude = Math.abs(mantissa);
		DecimalFormat format;
		// The thresholds are the rounding limits of each format: 9.99995 would print as "10.0000"
		// with four decimals, so it already takes the two-digit format.
		if (magnitude < 9.99995) {
			format = ENG_MANTISSA_1;
		} else if (magnitude < 99.9995) {
			format = ENG_MANTISSA_2;
		} else if (magnitude < 999.995) {
			format = ENG_MANTISSA_3;
		} else {
			// Only a mantissa of 999.995 or more reaches here, e.g. 999.997 would print "1000.00";
			// it becomes 1.0000 at the next exponent so the width stays fixed.
			mantissa /= 1000;
			exponent += 3;
			format = ENG_MANTISSA_1;
		}
		return new ScaledValue(format.format(mantissa), exponent);
	}

	private static final DecimalFormat ENG_MANTISSA_1 = new DecimalFormat("0.0000");
	private static final DecimalFormat ENG_MANTISSA_2 = new DecimalFormat("00.000");
	private static final DecimalFormat ENG_MANTISSA_3 = new DecimalFormat("000.00");
	private static final DecimalFormat PERCENT_FORMAT = new DecimalFormat("0.00");

	static final String NO_VALUE = "\u2014";

	// The longest possible cell ("-000.00E-00") -- the readout columns
	// are sized against it so they do not jitter between the digits of
	// the shown values.
	private static final String CURSOR_CELL_TEMPLATE = "-000.00E-00";

	private static final String MEASURE_PANE_TITLE = "Measurements";
	private static final String VERTICAL_PANE_TITLE = "Vertical cursors";
	private static final String HORIZONTAL_PANE_TITLE = "Horizontal cursors";
	private static final String TIME_ROW_LABEL = "t";
	private static final String VALUE_ROW_LABEL = "y";
	private static final String DELTA_COLUMN_LABEL = "\u0394";
	private static final String SLOPE_COLUMN_LABEL = "\u0394/\u0394t";
	private static final double MILLISECONDS_PER_SECOND = 1000;
	private static final Color CURSOR_TILE_COLOR = Color.DARK_GRAY;

	// The small text of the cursor readouts in the legend strip.
	private static final Font CURSOR_READOUT_FONT = new Font("SansSerif", Font.PLAIN, 11);

	// Rebuilds the cursor readouts of the active cursors and shows them
	// either in the legend strip or in the readout panes.
	private void refreshCursorReadouts() {
		// Without the pane option the tables go into the legend strip (below
		// the data area); with it, into the bordered table panes and nothing
		// extra into the strip.
		List<Block> extras = new ArrayList<Block>();
		if (cursors.isVerticalActive()) {
			buildVerticalTile();
			if (!cursorReadoutsInPane) {
				extras.add(verticalTile);
			}
		}
		if (cursors.isHorizontalActive()) {
			buildHorizontalTile();
			if (!cursorReadoutsInPane) {
				extras.add(horizontalTile);
			}
		}
		legend.setExtraTiles(extras);
		// Both panes are hidden whenever pane mode is off, whatever the cursor state.
		setReadoutPaneVisible(verticalPane, cursorReadoutsInPane && cursors.isVerticalActive());
		setReadoutPaneVisible(horizontalPane, cursorReadoutsInPane && cursors.isHorizontalActive());
		// Alignment depends on the visibility just set, so it runs last.
		alignReadoutPanes();
	}

	// Moves the cursor readouts between the legend strip (below the data
	// area) and the bordered table panes, and redraws the chart.
	public void setCursorReadoutsInPane(boolean inPane) {
		if (cursorReadoutsInPane == inPane) {
			return;
		}
		cursorReadoutsInPane = inPane;
		refreshCursorReadouts();
		drawPane.getChart().fireChartChanged();
	}

	public boolean isCursorReadoutsInPane() {
		return cursorReadoutsInPane;
	}

	// Aligns the columns of the measurement and vertical cursor tables while
	// both are shown, and clears the minimum column widths otherwise.
	private void alignReadoutPanes() {
		if (measurePane == null || verticalPane == null) {
			return;
		}
		// Both tables must be shown for the columns to be aligned against each other.
		if (measurePane.isVisible() && verticalPane.isVisible()) {
			ReadoutTablePane.alignColumns(measurePane, verticalPane);
		} else {
			measurePane.setMinimumColumnWidths(null);
			verticalPane.setMinimumColumnWidths(null);
		}
	}

	// Switches the measurement table on or off; it shows only while at
	// least one measurement is selected.
	public void setMeasure(boolean active) {
		if (measure == active) {
			return;
		}
		measure = active;
		refreshMeasurements();
	}

	public boolean isMeasure() {
		return measure;
	}

	// Restricts the measurement table to a subset of the measurements;
	// null or an empty set hides the table.
	public void setMeasurements(Set<Measurement> selected) {
		measurements.clear();
		if (selected != null) {
			measurements.addAll(selected);
		}
		refreshMeasurements();
	}

	// A defensive copy in the canonical enum order.
	public Set<Measurement> getMeasurements() {
		return EnumSet.copyOf(measurements);
	}

	// Recomputes the measurement table from the current dataset, limited to
	// the V1-V2 interval while the vertical cursors are active.
	private void refreshMeasurements() {
		// measurePane stays null until the panel is drawn -- early updates must
		// not touch the not-yet-built tables.
		if (measurePane == null) {
			return;
		}
		// An empty selection hides the table just like turning measuring off.
		if (!measure || measurements.isEmpty()) {
			setReadoutPaneVisible(measurePane, false);
			alignReadoutPanes();
			return;
		}
		MeasurementTable table = MeasurementTable.build(getMeasureChannels(), measurements,
				cursors.isVerticalActive(), cursors.getValue(PlotCursors.Handle.V1),
				cursors.getValue(PlotCursors.Handle.V2));
		measurePane.setContent(table.getHeader(), table.getHeaderPaints(), table.getRows());
		setReadoutPaneVisible(measurePane, true);
		alignReadoutPanes();
	}

	// Shows or hides a readout table pane and keeps the pane group and the
	// readout panel visibility consistent.
	private void setReadoutPaneVisible(ReadoutTablePane pane, boolean visible) {
		// Does nothing before draw() built the panes or when the state already matches, so
		// revalidation only runs on a change.
		if (pane == null || readoutPanes == null || pane.isVisible() == visible) {
			return;
		}
		pane.setVisible(visible);
		// The groups are recomputed from the pane states, so a group is visible exactly while one
		// of its panes is.
		cursorPanes.setVisible(verticalPane.isVisible() || horizontalPane.isVisible());
		readoutPanes.setVisible(measurePane.isVisible() || cursorPanes.isVisible());
		revalidate();
		repaint();
	}

	// The measurable channels of the current dataset, in chart order
	// (display names with units).
	private List<MeasurementTable.Channel> getMeasureChannels() {
		List<MeasurementTable.Channel> channels = new ArrayList<MeasurementTable.Channel>();
		TraceSnapshot trace = displayedTrace;
		if (trace == null) {
			return channels;
		}
		for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
			if (!isSnapshotSeriesVisible(trace.channels, series)) {
				continue;
			}
			// -1 marks a series with no recorded channel; the name lookup must handle it.
			int channel = series < trace.channels.size() ? trace.channels.get(series) : -1;
			Color color = series < trace.colors.size() ? trace.colors.get(series) : Color.GRAY;
			int count = trace.dataset.getItemCount(series);
			double[] time = new double[count];
			double[] values = new double[count];
			for (int item = 0; item < count; item++) {
				time[item] = trace.dataset.getXValue(series, item);
				values[item] = trace.dataset.getYValue(series, item);
			}
			channels.add(new MeasurementTable.Channel(scope.getDisplayChannelName(channel),
					color, getSnapshotUnit(trace.channels, series), time, values));
		}
		return channels;
	}

	// Fills the vertical cursor readouts: a t row with V1, V2 and Δ, then one
	// row per visible channel with its values at V1/V2, Δ and Δ/Δt. The
	// values are those of the samples nearest to the cursor times. The same
	// cells also fill the readout pane, transposed.
	private void buildVerticalTile() {
		double t1 = cursors.getValue(PlotCursors.Handle.V1);
		double t2 = cursors.getValue(PlotCursors.Handle.V2);
		// Cursor times are in ms, so the slope is per second, e.g. V1 = 2 ms and V2 = 7 ms give
		// 0.005 s.
		double deltaSeconds = (t2 - t1) / MILLISECONDS_PER_SECOND;

		List<String> tileHeader = new ArrayList<String>();
		tileHeader.add("");
		tileHeader.add(PlotCursors.Handle.V1.getLabel());
		tileHeader.add(PlotCursors.Handle.V2.getLabel());
		tileHeader.add(DELTA_COLUMN_LABEL);
		tileHeader.add(SLOPE_COLUMN_LABEL);

		List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
		rows.add(new CursorLegendBlock.Row(TIME_ROW_LABEL, Color.BLACK,
				Arrays.asList(TIME_FORMAT.format(t1) + " ms", TIME_FORMAT.format(t2) + " ms",
						TIME_FORMAT.format(t2 - t1) + " ms", "")));

		// The cell template is sized for the longest slope unit.
		String longestUnit = "";
		List<String> paneHeader = new ArrayList<String>();
		List<Paint> panePaints = new ArrayList<Paint>();
		paneHeader.add("");
		panePaints.add(null);
		List<String> paneV1 = new ArrayList<String>();
		List<String> paneV2 = new ArrayList<String>();
		List<String> paneDelta = new ArrayList<String>();
		List<String> paneSlope = new ArrayList<String>();

		TraceSnapshot trace = displayedTrace;
		if (trace != null) {
			for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
				if (!isSnapshotSeriesVisible(trace.channels, series)) {
					continue;
				}
				int channel = series < trace.channels.size() ? trace.channels.get(series) : -1;
				Color color = series < trace.colors.size() ? trace.colors.get(series) : Color.GRAY;
				String unit = getSnapshotUnit(trace.channels, series);
				double v1 = valueAt(trace.dataset, series, t1);
				double v2 = valueAt(trace.dataset, series, t2);
				String slopeUnit = slopeUnit(unit);
				List<String> cells = Arrays.asList(
						formatEngineering(v1, unit),
						formatEngineering(v2, unit),
						formatEngineering(v2 - v1, unit),
						formatEngineering((v2 - v1) / deltaSeconds, slopeUnit));
				rows.add(new CursorLegendBlock.Row(scope.getDisplayChannelName(channel), color, cells));
				// The longest slope unit sizes the template so every row fits the same column
				// width.
				longestUnit = slopeUnit.length() > longestUnit.length() ? slopeUnit : longestUnit;

				paneHeader.add(scope.getDisplayChannelName(channel));
				panePaints.add(color);
				paneV1.add(cells.get(0));
				paneV2.add(cells.get(1));
				paneDelta.add(cells.get(2));
				paneSlope.add(cells.get(3));
			}
		}
		verticalTile.setContent(tileHeader, rows, cellTemplate(longestUnit));

		if (verticalPane != null) {
			// The t column comes after the channel columns in the pane.
			List<String> time = rows.get(0).getCells();
			paneHeader.add(TIME_ROW_LABEL);
			panePaints.add(null);
			paneV1.add(time.get(0));
			paneV2.add(time.get(1));
			paneDelta.add(time.get(2));
			// The t row has an empty slope cell, which fills the slope row here.
			paneSlope.add(time.get(3));
			verticalPane.setContent(paneHeader, panePaints, Arrays.asList(
					new CursorLegendBlock.Row(tileHeader.get(1), Color.BLACK, paneV1),
					new CursorLegendBlock.Row(tileHeader.get(2), Color.BLACK, paneV2),
					new CursorLegendBlock.Row(tileHeader.get(3), Color.BLACK, paneDelta),
					new CursorLegendBlock.Row(tileHeader.get(4), Color.BLACK, paneSlope)));
		}
	}

	// The Δ/Δt unit of a channel -- its value unit per second, or "1/s"
	// without a value unit.
	static String slopeUnit(String unit) {
		return unit == null || unit.length() == 0 ? "1/s" : unit + "/s";
	}

	// Fills the horizontal cursor readouts: one y row with H1, H2 and Δ, in
	// the unit shared by all visible channels (none if they differ).
	private void buildHorizontalTile() {
		double h1 = cursors.getValue(PlotCursors.Handle.H1);
		double h2 = cursors.getValue(PlotCursors.Handle.H2);
		String unit = displayedTrace == null ? "" : getCommonUnit(displayedTrace);

		// Shared horizontal cursors carry no per-channel identity: y readouts
		// and a single Δ, all in black.
		List<String> tileHeader = new ArrayList<String>();
		tileHeader.add("");
		tileHeader.add(PlotCursors.Handle.H1.getLabel());
		tileHeader.add(PlotCursors.Handle.H2.getLabel());
		tileHeader.add(DELTA_COLUMN_LABEL);

		List<CursorLegendBlock.Row> rows = new ArrayList<CursorLegendBlock.Row>();
		rows.add(new CursorLegendBlock.Row(VALUE_ROW_LABEL, Color.BLACK,
				Arrays.asList(formatEngineering(h1, unit), formatEngineering(h2, unit),
						formatEngineering(h2 - h1, unit))));
		horizontalTile.setContent(tileHeader, rows, cellTemplate(unit));

		if (horizontalPane != null) {
			// A single y column -- every shared cursor has exactly one value.
			List<String> values = rows.get(0).getCells();
			// A null paint list: all headers in the default colour.
			horizontalPane.setContent(Arrays.asList("", VALUE_ROW_LABEL), null, Arrays.asList(
					new CursorLegendBlock.Row(tileHeader.get(1), Color.BLACK,
							Arrays.asList(values.get(0))),
					new CursorLegendBlock.Row(tileHeader.get(2), Color.BLACK,
							Arrays.asList(values.get(1))),
					new CursorLegendBlock.Row(tileHeader.get(3), Color.BLACK,
							Arrays.asList(values.get(2)))));
		}
	}

	// The unit shared by all visible series, or "" if any has none or they
	// differ.
	private String getCommonUnit(TraceSnapshot trace) {
		String common = null;
		for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
			if (!isSnapshotSeriesVisible(trace.channels, series)) {
				continue;
			}
			String unit = getSnapshotUnit(trace.channels, series);
			// A visible series without a unit means no common unit at all.
			if (unit.length() == 0) {
				return "";
			}
			if (common == null) {
				common = unit;
			} else if (!common.equals(unit)) {
				return "";
			}
		}
		return common == null ? "" : common;
	}

	private static String cellTemplate(String unit) {
		return unit == null || unit.length() == 0
				? CURSOR_CELL_TEMPLATE : CURSOR_CELL_TEMPLATE + " " + unit;
	}

	// Exports the chart plus the visible readout panes to an image file in
	// the given format. The panes are placed below the chart at their
	// relative layout offsets.
	public void saveChartImage(File file, String format) throws IOException {
		// At least 100 pixels each way, so a not yet laid out panel still gives a usable image.
		int chartWidth = Math.max(drawPane.getWidth(), MIN_IMAGE_SIZE);
		int chartHeight = Math.max(drawPane.getHeight(), MIN_IMAGE_SIZE);
		boolean withReadouts = readoutPanes != null && readoutPanes.isVisible()
				&& readoutPanes.getWidth() > 0 && readoutPanes.getHeight() > 0;
		// The readout panes start below the drawn chart, keeping their gap to
		// the chart bottom but never overlapping it.
		int readoutsX = withReadouts ? Math.max(readoutPanes.getX() - drawPane.getX(), 0) : 0;
		int readoutsY = withReadouts
				? chartHeight + Math.max(readoutPanes.getY() - (drawPane.getY() + drawPane.getHeight()), 0)
				: chartHeight;
		int width = withReadouts ? Math.max(chartWidth, readoutsX + readoutPanes.getWidth()) : chartWidth;
		int height = withReadouts ? readoutsY + readoutPanes.getHeight() : chartHeight;

		// The off-screen drawing must not overwrite the on-screen label bounds
		// used for hit testing.
		for (MarkerAnnotation marker : markers) {
			// Label bounds are switched back on in the finally block even if drawing fails.
			marker.setTrackLabelBounds(false);
		}
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = image.createGraphics();
		try {
			g2.setColor(getBackground());
			g2.fillRect(0, 0, width, height);
			// The chart is pure Java2D; the readout panes are Swing
			// components and are printed as such.
			drawPane.getChart().draw(g2, new Rectangle2D.Double(0, 0, chartWidth, chartHeight), null, null);
			if (withReadouts) {
				Graphics2D readoutGraphics = (Graphics2D) g2.create(
						readoutsX, readoutsY, readoutPanes.getWidth(), readoutPanes.getHeight());
				try {
					readoutPanes.printAll(readoutGraphics);
				} finally {
					readoutGraphics.dispose();
				}
			}
		} finally {
			g2.dispose();
			for (MarkerAnnotation marker : markers) {
				marker.setTrackLabelBounds(true);
			}
		}
		// ImageIO.write returns false when no writer exists for the format; the file is then not
		// written.
		if (!ImageIO.write(image, format, file)) {
			throw new IOException("No image writer available for format '" + format + "'");
		}
	}

	private static final int MIN_IMAGE_SIZE = 100;

	// The samples of a channel as a [time, values] vector, with the time
	// axis converted to milliseconds.
	private double[][] getChannelData(ChannelConfig config) {
		double[][] data = config.getDataVector(scope.getModel().getSampleTime());
		for (int j = 0; j < data[0].length; j++) {
			// The data vector's time is scaled by 1000 in place, so the axis reads in ms, e.g.
			// 0.0005 s becomes 0.5 ms.
			data[0][j] *= 1000.0; // s -> ms
		}
		return data;
	}

	private static String getGainOffsetText(ChannelConfig config) {
		// Exact comparison: only the unscaled setting hides the text; any other value, however
		// close, shows it.
		if (config.getGain() == 1.0 && config.getOffset() == 0.0) {
			return "";
		}
		return "Gain: " + GAIN_OFFSET_FORMAT.format(config.getGain())
				+ "  Offset: " + GAIN_OFFSET_FORMAT.format(config.getOffset());
	}

	// Relative sample-step difference below which two data sets count as
	// the same timebase.
	private static final double TIMEBASE_TOLERANCE = 1e-6;

	public void update() {
		updateSampleCountTitle();

		// Clear all domain axis markers (used for trigger display)
		drawPane.getChart().getXYPlot().clearDomainMarkers();

		// The cursor markers are domain markers too -- the clear above
		// removed them, so put them back for the new data set.
		cursors.reinstallDomainMarkers();

		try {
			// A changed channel shape invalidates the afterglow memory before
			// this data set is stored as its new source.
			dropAfterglowOnConfigChange();

			// The renderer series indices follow the order the visible series
			// are added.
			int curPlot = 0;
			DefaultXYDataset dataset = new DefaultXYDataset();
			List<ChannelLegendTitle.Entry> legendEntries = new ArrayList<>();
			List<String> toolTipUnits = new ArrayList<>();
			List<Integer> mathSeries = new ArrayList<>();
			// Every enabled channel, hidden or not, goes into the snapshot so
			// a channel shown later has its data at hand.
			DefaultXYDataset enabledData = new DefaultXYDataset();
			List<Color> enabledColors = new ArrayList<>();
			List<Integer> enabledChannels = new ArrayList<>();
			// Series colours are set on the live renderer as the series are
			// added.
			XYItemRenderer liveRenderer = drawPane.getChart().getXYPlot().getRenderer();
			for (int i = 0; i < scope.getDisplayChannelSize(); i++) {
				ChannelConfig curConfig = scope.getDisplayChannel(i);
				if (!curConfig.isEnabled()) {
					continue;
				}
				double[][] curChannelData = getChannelData(curConfig);
				// The same data array is added to both datasets; the frozen copy is made
				// separately with copyDataset.
				enabledData.addSeries("A" + (i + 1), curChannelData);
				enabledColors.add(curConfig.getColor());
				enabledChannels.add(i);
				// Hidden channels stay in the snapshot but get no live series, legend entry or
				// series colour.
				if (!curConfig.isVisible()) {
					continue;
				}
				String unit = curConfig.getUnit();
				String channelName = scope.getDisplayChannelName(i);
				String labelText = curConfig.getDisplayLabel()
						+ (unit.length() > 0 ? " [" + unit + "]" : "");
				// Channel + label as the series name: tooltips then read as
				// "A3: MyName".
				String seriesKey = channelName + ": " + curConfig.getDisplayLabel();
				dataset.addSeries(seriesKey, curChannelData);
				legendEntries.add(new ChannelLegendTitle.Entry(
						channelName, labelText, getGainOffsetText(curConfig)));
				toolTipUnits.add(unit);
				if (curConfig instanceof MathChannelConfig) {
					// curPlot is the live series index, which the math shadow uses to find the
					// math traces.
					mathSeries.add(curPlot);
				}
				// Set without notifying; the dataset change below redraws the
				// chart.
				if (liveRenderer instanceof AbstractRenderer) {
					((AbstractRenderer) liveRenderer).setSeriesPaint(curPlot, curConfig.getColor(), false);
				} else {
					liveRenderer.setSeriesPaint(curPlot, curConfig.getColor());
				}
				curPlot++;
			}
			legend.setEntries(legendEntries);
			mathShadow.setShadowedSeries(mathSeries);
			toolTipGenerator.setUnits(toolTipUnits);
			// Replacing the dataset notifies the plot and redraws with the colours set above.
			drawPane.getChart().getXYPlot().setDataset(dataset);
			displayedTrace = new TraceSnapshot(enabledData, enabledColors, enabledChannels);

			// A timebase switch invalidates the stored frames before they draw.
			dropAfterglowOnTimeBaseChange();

			updateFrozenVisibility();
			updateAfterglowVisibility();
			updateMarkerVisibility();

			// The multi cursor and the readouts follow the new data set.
			refreshMultiCursor();
			refreshCursorReadouts();
			// All readouts run after displayedTrace is set, so they read the new data set.
			refreshMeasurements();

			TriggerConfig triggerConfig = scope.getTriggerConfig();

			// The trigger position is marked only in normal trigger mode
			if ((triggerConfig != null && triggerConfig.getMode() == TriggerConfig.Mode.NORMAL)
					&& scope.getEnabledChannelSize() > 0) {
				// Display the trigger configured time with respect to the
				// sample-times prescaler in use
				if (triggerConfig.getDelay() > 0) {
					// Event index times the prescaled sample step in ms: 1e6 * 0.001 is 1000,
					// turning seconds into ms; e.g. index 100, prescaler 1, sample time 50 us
					// gives 100 * 2 * 0.05 = 10 ms.
					double delay = scope.getTriggerEventIndex() * (scope.getSampleTimePrescaler()+1) * 1e6
							* scope.getModel().getSampleTime() * .001;
					ValueMarker marker = new ValueMarker(delay);
					marker.setLabel("Trigger");
					marker.setPaint(Color.BLACK);
					marker.setLabelOffset(new RectangleInsets(10, 0.0, 0.0, 0.0));
					drawPane.getChart().getXYPlot().addDomainMarker(marker);
				}
				// Otherwise the trigger lies at or before the start of the shown data
				else {
					// Placed at the current axis lower bound, i.e. the left edge of the view at
					// this moment.
					ValueMarker marker = new ValueMarker(drawPane.getChart().getXYPlot().getDomainAxis().getLowerBound());
					marker.setLabel("\u25C0Trigger");
					marker.setPaint(Color.BLACK);
					marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
					marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
					marker.setLabelOffset(new RectangleInsets(10, 5.0, 0.0, 0.0));
					drawPane.getChart().getXYPlot().addDomainMarker(marker);
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	// Hover tooltips: the exact sample under the pointer. The series name
	// carries the channel name and label; the unit is appended to the value.
	private static class ChannelToolTipGenerator implements XYToolTipGenerator {
		private final List<String> units = new ArrayList<String>();

		void setUnits(List<String> units) {
			this.units.clear();
			this.units.addAll(units);
		}

		@Override
		public String generateToolTip(XYDataset dataset, int series, int item) {
			// Units are indexed by live series, in the same order as update() built them; extra
			// series get no unit.
			String unit = series < units.size() ? units.get(series) : "";
			return "<html>" + dataset.getSeriesKey(series)
					+ "<br>t = " + TIME_FORMAT.format(dataset.getXValue(series, item))
					+ " ms | Value = " + VALUE_FORMAT.format(dataset.getYValue(series, item))
					+ (unit.length() > 0 ? " " + unit : "")
					+ "</html>";
		}
	}

	// A displayed data set as needed again later (frozen copy, afterglow
	// frames, markers, cursors and measurements): the enabled series in
	// channel order, with their colours and channel indices.
	private static class TraceSnapshot {
		private final DefaultXYDataset dataset;
		private final List<Color> colors;
		private final List<Integer> channels;

		TraceSnapshot(DefaultXYDataset dataset, List<Color> colors, List<Integer> channels) {
			this.dataset = dataset;
			this.colors = colors;
			this.channels = channels;
		}

		// The sample-step proxy: the x distance between the first two
		// samples of the first series (NaN when there is nothing to compare).
		double getSampleStep() {
			// A single sample or no series gives NaN, which the timebase check treats as "cannot
			// compare".
			if (dataset.getSeriesCount() == 0 || dataset.getItemCount(0) < 2) {
				return Double.NaN;
			}
			// Only the first series and its first step are used, assuming equally spaced samples.
			return dataset.getXValue(0, 1) - dataset.getXValue(0, 0);
		}

		// A deep copy of the dataset with series keys keyPrefix + number.
		DefaultXYDataset copyDataset(String keyPrefix) {
			DefaultXYDataset copy = new DefaultXYDataset();
			for (int series = 0; series < dataset.getSeriesCount(); series++) {
				int itemCount = dataset.getItemCount(series);
				double[][] data = new double[2][itemCount];
				for (int item = 0; item < itemCount; item++) {
					data[0][item] = dataset.getXValue(series, item);
					data[1][item] = dataset.getYValue(series, item);
				}
				copy.addSeries(keyPrefix + (series + 1), data);
			}
			return copy;
		}
	}
}
