/*
 * Shows scope channel data as a JFreeChart time plot in milliseconds and layers interactive tools
 * over it: a frozen copy, fading afterglow frames, draggable vertical and horizontal cursors,
 * click-placed markers, a multi cursor readout and a measurement table. Each scope notification is
 * moved onto the Swing event thread, where newDataSet clears the markers, keeps the previous trace
 * as afterglow and calls update. update rebuilds the live dataset and the displayedTrace snapshot.
 * Readouts, markers, measurements and cursor snapping all read that snapshot, so update must run
 * before them. Dataset 0 holds the live traces, dataset 1 the frozen copy, and the afterglow
 * renderers are looked up from index 2 on.
 */
package at.lcm.x2c.gui.scope.timeview;

import at.lcm.x2c.gui.scope.ViewPlot;
import at.lcm.x2c.gui.scope.common.AfterglowBuffer;
import at.lcm.x2c.gui.scope.common.ChannelLegendTitle;
import at.lcm.x2c.gui.scope.common.ChartImage;
import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.CursorLegendBlock.Row;
import at.lcm.x2c.gui.scope.common.MarkerAnnotation;
import at.lcm.x2c.gui.scope.common.MarkerLabelDrag;
import at.lcm.x2c.gui.scope.common.MeasurementTable;
import at.lcm.x2c.gui.scope.common.MultiCursorOverlay;
import at.lcm.x2c.gui.scope.common.PlotCursors;
import at.lcm.x2c.gui.scope.common.PlotCursors.Handle;
import at.lcm.x2c.gui.scope.common.PlotStyle;
import at.lcm.x2c.gui.scope.common.PlotTheme;
import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.gui.scope.common.ReadoutTablePane;
import at.lcm.x2c.gui.scope.common.SampleCount;
import at.lcm.x2c.gui.scope.common.SwingThreads;
import at.lcm.x2c.gui.scope.common.TraceRenderer;
import at.lcm.x2c.gui.scope.common.ValueFormat;
import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.MathChannelConfig;
import at.lcm.x2c.scope.Measurement;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.TriggerConfig;
import at.lcm.x2c.scope.TriggerConfig.Mode;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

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
import org.jfree.chart.ui.RectangleAnchor;
import org.jfree.chart.ui.RectangleInsets;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.xy.DefaultXYDataset;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYSeriesCollection;

/** Time domain plot of the measurement data using JFreeChart. */
public class TimePlotPane extends JPanel implements ViewPlot {

  private static final long serialVersionUID = 1L;

  /**
   * Used only for the legend's gain and offset text, with at least one and at most four decimals,
   * so a gain of 2 prints as 2.0 and 1.25 stays 1.25.
   */
  private static final DecimalFormat GAIN_OFFSET_FORMAT = new DecimalFormat("0.0###");

  /** Tolerance (relative to the sampling step) for comparing live and afterglow time bases. */
  private static final double SAMPLE_STEP_TOLERANCE = 1e-6;

  private static final String MEASURE_PANE_TITLE = "Measurements";
  private static final String TIME_ROW_LABEL = "t";
  private static final String VALUE_ROW_LABEL = "y";
  private static final String DELTA_COLUMN_LABEL = "\u0394";
  private static final String SLOPE_COLUMN_LABEL = "\u0394/\u0394t";
  /**
   * Cursor times are kept in milliseconds; dividing a time difference by this gives seconds for
   * the slope column.
   */
  private static final double MILLISECONDS_PER_SECOND = 1000d;

  private Scope scope;
  private final Scope.ScopeListener scopeListener;

  private ChartPanel drawPane;

  private MultiCursorOverlay multiCursor;
  /**
   * While true, the overlay follows the pointer and the chart's data tool tips are switched off.
   */
  private boolean multiCursorActive;
  /**
   * Last pointer position over the chart, or null after the pointer left or while a cursor is
   * being dragged.
   */
  private Point multiCursorPoint;

  private boolean markerMode;

  private PlotCursors cursors;
  private CursorLegendBlock verticalTile;
  private CursorLegendBlock horizontalTile;
  private ReadoutTablePane measurePane;
  /**
   * When true, cursor readouts go to the tables below the chart instead of tiles inside the chart
   * legend.
   */
  private boolean cursorReadoutsInPane;
  private ReadoutTablePane verticalPane;
  private ReadoutTablePane horizontalPane;
  private JPanel readoutPanes;
  private JPanel cursorPanes;
  private boolean measure;
  /**
   * Starts with every measurement selected; setMeasurements replaces the contents.
   */
  private final EnumSet<Measurement> measurements = EnumSet.allOf(Measurement.class);
  /**
   * Cursor handle armed on mouse press; it stays set for the whole drag and is cleared on release.
   */
  private Handle draggedCursor;
  private final List<CursorListener> cursorListeners = new ArrayList<CursorListener>();
  /**
   * Pointer shape last set by updateLabelHover; 0 equals Cursor.DEFAULT_CURSOR, the shape the
   * panel starts with.
   */
  private int hoverCursorType = 0;

  private final List<MarkerAnnotation> markers = new ArrayList<MarkerAnnotation>();

  /**
   * Left-button press position, kept to tell a click from a drag on release; null when the press
   * started a drag.
   */
  private Point markerPressPoint;

  /**
   * Marker whose label is being dragged; set by startLabelDrag, cleared on release or by
   * clearMarkers.
   */
  private MarkerAnnotation draggedMarker;
  private final MarkerLabelDrag labelDrag = new MarkerLabelDrag();

  /** Listener for vertical cursor position changes. */
  public interface CursorListener {
    /**
     * Called whenever the vertical cursors are moved or toggled.
     */
    void verticalCursorsChanged();
  }

  /** True while hovering a draggable label or cursor, which switches zooming off. */
  private boolean zoomSuspended;

  /** Channel legend, which also carries the cursor readout tiles. */
  private ChannelLegendTitle legend;
  private ChannelToolTipGenerator toolTipGenerator;

  private PlotType plotType = PlotType.STEP;
  private int lineWidth = 1;
  /**
   * Colors and channel indices of the frozen series, by series index; kept so the frozen renderer
   * can be rebuilt after a type or width change.
   */
  private final List<Color> frozenColors = new ArrayList<Color>();
  private final List<Integer> frozenChannels = new ArrayList<Integer>();

  private boolean afterglow;
  private final AfterglowBuffer<TraceSnapshot> afterglowFrames = new AfterglowBuffer<TraceSnapshot>();

  /**
   * Channel shape seen at the last update; a different shape drops the afterglow history.
   */
  private String afterglowShape = "";

  /**
   * Enabled channels of the latest update, hidden ones included; readouts, markers and snapping
   * skip hidden series through isSnapshotSeriesVisible.
   */
  private TraceSnapshot displayedTrace;

  private int sampleCount;
  private TextTitle sampleCountTitle;

  /**
   * draw runs first because the theme, update and setPlotType all work on drawPane. The listener
   * is added last, so no data event arrives before the plot exists, and each notification is
   * posted to the event dispatch thread.
   */
  public TimePlotPane(Scope scope, PlotType plotViewType) {
    this.scope = scope;
    draw();
    PlotTheme.current().applyTo(drawPane.getChart());
    update();
    setPlotType(plotViewType);
    scopeListener = () -> SwingThreads.runOnEventDispatchThread(this::newDataSet);
    this.scope.addScopeListener(scopeListener);
  }

  @Override
  public void dispose() {
    // Undoes the listener registration made in the constructor.
    scope.removeScopeListener(scopeListener);
  }

  /** Handles a new captured dataset: counts it, clears markers, keeps an afterglow frame, then refreshes. */
  private void newDataSet() {
    // Markers are cleared because they belong to the previous capture. pushAfterglowFrame runs
    // before update, so the frame it keeps is the trace still on screen; update then replaces
    // displayedTrace with the new data.
    sampleCount = SampleCount.nextSampleCount(sampleCount);
    clearMarkers();
    pushAfterglowFrame();
    update();
  }

  /** Resets the captured-waveform counter. */
  public void resetSampleCounter() {
    sampleCount = 0;
    updateSampleCountTitle();
  }

  private void updateSampleCountTitle() {
    sampleCountTitle.setText(SampleCount.sampleCountText(sampleCount));
  }

  private void draw() {
    // One growing column: the chart row grows and the readout row below takes only its preferred
    // height.
    setLayout(new MigLayout("fill", "[grow]", "[grow][]"));
    setPreferredSize(new Dimension(640, 480));

    // Starts with an empty collection that update replaces. The built-in legend is off because
    // ChannelLegendTitle is added instead; tool tips are on.
    JFreeChart myChart = ChartFactory.createXYLineChart(null, "t [ms]", null, new XYSeriesCollection(),
        PlotOrientation.VERTICAL, false, true, false);
    legend = new ChannelLegendTitle(myChart.getPlot());
    myChart.addLegend(legend);
    XYPlot xyplot = (XYPlot) myChart.getPlot();
    XYItemRenderer renderer = xyplot.getRenderer();
    toolTipGenerator = new ChannelToolTipGenerator();
    renderer.setDefaultToolTipGenerator(toolTipGenerator);
    xyplot.setDomainCrosshairVisible(true);
    xyplot.setRangeCrosshairVisible(true);
    // Live traces on top of the frozen and afterglow overlays.
    xyplot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
    // PlotCursors is bound to this plot; the two tiles stay empty until buildVerticalTile and
    // buildHorizontalTile fill them.
    cursors = new PlotCursors(xyplot);
    verticalTile = CursorLegendBlock.createCursorTile();
    horizontalTile = CursorLegendBlock.createCursorTile();
    sampleCountTitle = SampleCount.createSampleCountTitle();
    myChart.addSubtitle(sampleCountTitle);

    drawPane = new ChartPanel(myChart);
    // Raising the maximum draw size keeps ChartPanel drawing at the panel's real size instead of
    // scaling up an image capped at its default limit.
    drawPane.setMaximumDrawHeight(Integer.MAX_VALUE);
    drawPane.setMaximumDrawWidth(Integer.MAX_VALUE);
    multiCursor = new MultiCursorOverlay();
    drawPane.addOverlay(multiCursor);

    drawPane.addMouseMotionListener(new MouseMotionAdapter() {
      @Override
      public void mouseMoved(MouseEvent ev) {
        // Every move updates both the multi cursor and the hover state that decides zooming and
        // the pointer shape.
        setMultiCursorPoint(ev.getPoint());
        updateLabelHover(ev.getPoint());
      }

      @Override
      public void mouseDragged(MouseEvent ev) {
        // A cursor drag hides the multi cursor and returns before any label handling, so one
        // gesture moves only the cursor.
        if (draggedCursor != null) {
          setMultiCursorPoint(null);
          dragCursor(ev.getPoint());
          return;
        }
        // Otherwise the move goes to the label drag started on press, if any.
        setMultiCursorPoint(ev.getPoint());
        dragLabel(ev.getPoint());
      }
    });

    drawPane.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseExited(MouseEvent ev) {
        setMultiCursorPoint(null);
        updateLabelHover(null);
      }

      @Override
      public void mousePressed(MouseEvent ev) {
        // On a left press a marker label wins, then a cursor handle, and only otherwise is the
        // press kept as a possible marker click. Starting a drag clears markerPressPoint so the
        // release is not also taken as a click.
        if (SwingUtilities.isLeftMouseButton(ev) && startLabelDrag(ev.getPoint())) {
          markerPressPoint = null;
        } else if (SwingUtilities.isLeftMouseButton(ev) && startCursorDrag(ev.getPoint())) {
          markerPressPoint = null;
        } else {
          markerPressPoint = SwingUtilities.isLeftMouseButton(ev) ? ev.getPoint() : null;
        }
      }

      @Override
      public void mouseReleased(MouseEvent ev) {
        // The press is read and cleared before branching, so a stale press never reaches a later
        // release.
        final Point pressed = markerPressPoint;
        markerPressPoint = null;
        if (draggedCursor != null) {
          endCursorDrag();
        } else if (draggedMarker != null) {
          draggedMarker = null;
          labelDrag.stop();
        } else if (pressed != null && pressed.distance(ev.getPoint()) <= 3.0) {
          markerClicked(ev.getPoint());
        }
      }
    });

    add(drawPane, "grow");

    // One table per measurement/cursor pane; the cursor panes sit side by side below the measurements.
    measurePane = new ReadoutTablePane(MEASURE_PANE_TITLE);
    verticalPane = new ReadoutTablePane("Vertical cursors");
    horizontalPane = new ReadoutTablePane("Horizontal cursors");
    // hidemode 3 makes hidden panes take no space; wrap 1 stacks the measurement table above the
    // row of cursor tables.
    readoutPanes = new JPanel(new MigLayout("ins 0, hidemode 3, wrap 1"));
    cursorPanes = new JPanel(new MigLayout("ins 0, hidemode 3", "", "[top]"));
    // All three tables start hidden; setReadoutPaneVisible later shows them and their wrapping
    // panels.
    for (ReadoutTablePane pane : Arrays.asList(measurePane, verticalPane, horizontalPane)) {
      pane.setVisible(false);
    }
    readoutPanes.add(measurePane);
    cursorPanes.add(verticalPane);
    cursorPanes.add(horizontalPane);
    cursorPanes.setVisible(false);
    readoutPanes.add(cursorPanes);
    readoutPanes.setVisible(false);
    add(readoutPanes, "newline, hidemode 3");
  }

  @Override
  public void setPlotType(PlotType type) {
    final XYPlot xyPlot = drawPane.getChart().getXYPlot();
    // The tool tip generator is taken from the old renderer so the new renderer keeps the channel
    // tool tips.
    XYToolTipGenerator ttGenerator = xyPlot.getRenderer().getDefaultToolTipGenerator();
    plotType = type;
    // For a type without its own renderer the current renderer is reused.
    XYItemRenderer renderer = createRenderer(type, xyPlot.getRenderer());
    renderer.setDefaultToolTipGenerator(ttGenerator);
    // Turning off stroke auto-population lets the default stroke apply to every series, so the
    // chosen line width takes effect.
    if (renderer instanceof AbstractRenderer) {
      ((AbstractRenderer) renderer).setAutoPopulateSeriesStroke(false);
    }
    renderer.setDefaultStroke(PlotStyle.lineStroke(lineWidth));
    // Paint indices count only enabled and visible channels, in the same order update adds series
    // to the live dataset.
    int curPlot = 0;
    for (int i = 0; i < scope.getDisplayChannelSize(); i++) {
      ChannelConfig curConfig = scope.getDisplayChannel(i);
      if (curConfig.isEnabled() && curConfig.isVisible()) {
        renderer.setSeriesPaint(curPlot, PlotTheme.current().trace(curConfig.getColor()));
        curPlot++;
      }
    }
    xyPlot.setRenderer(renderer);
    // The frozen renderer is rebuilt so it follows the new type and width; afterglow renderers are
    // rebuilt by refreshAfterglowDatasets.
    if (xyPlot.getDataset(1) != null) {
      xyPlot.setRenderer(1, createFrozenRenderer(xyPlot.getDataset(1).getSeriesCount()));
    }
    refreshAfterglowDatasets();
  }

  @Override
  public void setLineWidth(int width) {
    // The width is clamped before storing, then every renderer is rebuilt with the new stroke.
    lineWidth = PlotStyle.clampLineWidth(width);
    setPlotType(plotType);
  }

  public int getLineWidth() {
    return lineWidth;
  }

  /**
   * Maps a plot type to a new renderer: steps, lines without shapes, or shapes without lines; any
   * other type returns the fallback.
   */
  private static XYItemRenderer createRenderer(PlotType type, XYItemRenderer fallback) {
    XYItemRenderer renderer;
    switch (type) {
      case STEP:
        renderer = new XYStepRenderer();
        break;
      case LINE:
        renderer = new XYLineAndShapeRenderer(true, false);
        break;
      case DOTS:
        renderer = new XYLineAndShapeRenderer(false, true);
        break;
      default:
        renderer = fallback;
        break;
    }
    return renderer;
  }

  @Override
  public boolean isFrozen() {
    // The frozen state has no flag of its own; it is the presence of dataset 1.
    return drawPane.getChart().getXYPlot().getDataset(1) != null;
  }

  @Override
  public void setFrozen(boolean frozen) {
    final XYPlot xyPlot = drawPane.getChart().getXYPlot();
    // Cleared on both paths, so unfreezing drops the stored colors and channel indices as well.
    frozenColors.clear();
    frozenChannels.clear();
    if (!frozen) {
      xyPlot.setDataset(1, null);
    } else {
      final TraceSnapshot snapshot = displayedTrace;
      // Before the first update there is no trace to freeze, and the call returns without
      // installing a dataset.
      if (snapshot == null) {
        return;
      }
      frozenColors.addAll(snapshot.colors);
      frozenChannels.addAll(snapshot.channels);
      // The copy has keys F1, F2 and so on and its own arrays, so later live data leaves the
      // frozen trace unchanged.
      DefaultXYDataset frozenDataset = snapshot.copyDataset("F");
      xyPlot.setDataset(1, frozenDataset);
      xyPlot.setRenderer(1, createFrozenRenderer(frozenDataset.getSeriesCount()));
    }
  }

  /** Creates the faded renderer of the frozen trace. */
  private XYItemRenderer createFrozenRenderer(int seriesCount) {
    // A step renderer is the fallback for other types. Series without a stored color are drawn
    // gray; each color is faded with 0.35, and the series are kept out of the legend and tool
    // tips.
    XYItemRenderer renderer = createRenderer(plotType, new XYStepRenderer());
    for (int i = 0; i < seriesCount; i++) {
      Color color = i < frozenColors.size() ? frozenColors.get(i) : Color.GRAY;
      renderer.setSeriesPaint(i, PlotStyle.fade(color, 0.35f));
      renderer.setSeriesVisible(i, isFrozenSeriesVisible(i), false);
      renderer.setSeriesStroke(i, PlotStyle.frozenStroke(lineWidth));
    }
    renderer.setDefaultSeriesVisibleInLegend(false);
    renderer.setDefaultToolTipGenerator(null);
    TraceRenderer.drawLinesAsPaths(renderer);
    return renderer;
  }

  private boolean isFrozenSeriesVisible(int series) {
    return isSnapshotSeriesVisible(frozenChannels, series);
  }

  /**
   * A series beyond the channel list, or with a channel index outside the current channels, counts
   * as visible; otherwise the channel must be enabled and visible now. A frozen series of channel
   * 3 stays shown when only two channels remain.
   */
  private boolean isSnapshotSeriesVisible(List<Integer> channels, int series) {
    if (series >= channels.size()) {
      return true;
    }
    int channel = channels.get(series);
    if (channel < 0 || channel >= scope.getDisplayChannelSize()) {
      return true;
    }
    ChannelConfig config = scope.getDisplayChannel(channel);
    return config.isEnabled() && config.isVisible();
  }

  /** Mirrors the channel visibility onto the frozen trace. */
  private void updateFrozenVisibility() {
    final XYPlot xyPlot = drawPane.getChart().getXYPlot();
    XYDataset frozenDataset = xyPlot.getDataset(1);
    XYItemRenderer frozenRenderer = xyPlot.getRenderer(1);
    if (frozenDataset == null || frozenRenderer == null) {
      return;
    }
    for (int series = 0; series < frozenDataset.getSeriesCount(); series++) {
      boolean visible = isFrozenSeriesVisible(series);
      // Only changed flags are written, since each notifying setSeriesVisible call triggers a
      // chart change event.
      if (frozenRenderer.isSeriesVisible(series) != visible) {
        frozenRenderer.setSeriesVisible(series, visible);
      }
    }
  }

  /** Mirrors the channel visibility onto the afterglow traces. */
  private void updateAfterglowVisibility() {
    final XYPlot xyPlot = drawPane.getChart().getXYPlot();
    int slot = 0;
    for (TraceSnapshot frame : afterglowFrames.getFrames()) {
      // Reads the renderer at index 2 plus the frame's position; frames without a renderer there
      // are skipped.
      XYItemRenderer renderer = xyPlot.getRenderer(2 + slot);
      if (renderer != null) {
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

  @Override
  public void setAfterglow(boolean afterglow) {
    // Repeated calls are ignored; switching off drops stored frames, while switching on only
    // starts collecting at the next dataset.
    if (this.afterglow == afterglow) {
      return;
    }
    this.afterglow = afterglow;
    if (!afterglow) {
      clearAfterglow();
    }
  }

  @Override
  public void setAfterglowCount(int count) {
    // Datasets are reinstalled only when setCount reports that the count changed.
    if (afterglowFrames.setCount(count)) {
      refreshAfterglowDatasets();
    }
  }

  @Override
  public int getAfterglowCount() {
    return afterglowFrames.getCount();
  }

  private void clearAfterglow() {
    afterglowFrames.clear();
    refreshAfterglowDatasets();
  }

  /** Drops the afterglow history when the channel configuration changed. */
  private void dropAfterglowOnConfigChange() {
    // Comparing the whole shape string means any change to the enabled channels, their sources,
    // gain, offset or integer mode clears the history.
    String shape = getChannelShape();
    if (shape.equals(afterglowShape)) {
      return;
    }
    afterglowShape = shape;
    if (!afterglowFrames.isEmpty()) {
      clearAfterglow();
    }
  }

  /** Drops the afterglow history when the time base changed. */
  private void dropAfterglowOnTimeBaseChange() {
    // Nothing to compare without stored frames or a live trace.
    if (afterglowFrames.isEmpty() || displayedTrace == null) {
      return;
    }
    // The live step is compared with that of the first stored frame. A live step of 0.01 ms
    // against 0.02 ms differs by 0.01, above 1e-6 × 0.02, so the history is cleared; a difference
    // of 1e-10 against 0.01 ms stays below 1e-8 and the frames are kept.
    double live = displayedTrace.getSampleStep();
    double faded = afterglowFrames.getFrames().get(0).getSampleStep();
    // A trace with fewer than two samples gives NaN, and then no decision is made.
    if (Double.isNaN(live) || Double.isNaN(faded)) {
      return;
    }
    if (Math.abs(live - faded) > SAMPLE_STEP_TOLERANCE * Math.max(Math.abs(live), Math.abs(faded))) {
      clearAfterglow();
    }
  }

  /** Captures the shape of the enabled channels to detect configuration changes. */
  private String getChannelShape() {
    // Each enabled channel adds index, source, gain, offset and integer mode; a channel 0 from a
    // source labelled X with gain 1 and offset 0 adds "0:X:1.0:0.0:false;". Visibility is not part
    // of the shape, so hiding a channel keeps the history.
    StringBuilder shape = new StringBuilder();
    for (int i = 0; i < scope.getDisplayChannelSize(); i++) {
      ChannelConfig config = scope.getDisplayChannel(i);
      if (!config.isEnabled()) {
        continue;
      }
      shape.append(i).append(':');
      if ((Object) config instanceof MathChannelConfig) {
        MathChannelConfig math = (MathChannelConfig) (Object) config;
        shape.append(math.getFunction().name())
            .append(',').append(math.getSourceA())
            .append(',').append(math.getSourceB());
      } else {
        SourceConfigType source = config.getSource();
        // A channel without a source adds an empty label.
        shape.append(source != null ? source.getLabel() : "");
      }
      shape.append(':').append(config.getGain())
          .append(':').append(config.getOffset())
          .append(':').append(config.isIntegerMode()).append(';');
    }
    return shape.toString();
  }

  /** Keeps the currently displayed trace as the newest afterglow frame. */
  private void pushAfterglowFrame() {
    // Frames are kept only while afterglow is on, and an empty trace is never stored.
    if (!afterglow) {
      return;
    }
    TraceSnapshot snapshot = displayedTrace;
    if (snapshot == null || snapshot.dataset.getSeriesCount() == 0) {
      return;
    }
    afterglowFrames.push(snapshot);
    refreshAfterglowDatasets();
  }

  /** Installs the afterglow frames as faded datasets of the plot. */
  private void refreshAfterglowDatasets() {
    final XYPlot xyPlot = drawPane.getChart().getXYPlot();
    // The buffer picks the dataset index and alpha of each frame and calls back once per frame to
    // install its dataset and renderer.
    afterglowFrames.install(drawPane.getChart(), (index, frame, alpha) -> {
      xyPlot.setDataset(index, frame.dataset);
      xyPlot.setRenderer(index, createAfterglowRenderer(frame, alpha));
    });
  }

  private XYItemRenderer createAfterglowRenderer(TraceSnapshot frame, float alpha) {
    // Built like the frozen renderer, but with the alpha chosen per frame and the afterglow
    // stroke.
    XYItemRenderer renderer = createRenderer(plotType, new XYStepRenderer());
    for (int i = 0; i < frame.dataset.getSeriesCount(); i++) {
      Color color = i < frame.colors.size() ? frame.colors.get(i) : Color.GRAY;
      renderer.setSeriesPaint(i, PlotStyle.fade(color, alpha));
      renderer.setSeriesVisible(i, isSnapshotSeriesVisible(frame.channels, i), false);
      renderer.setSeriesStroke(i, PlotStyle.afterglowStroke(lineWidth));
    }
    renderer.setDefaultSeriesVisibleInLegend(false);
    renderer.setDefaultToolTipGenerator(null);
    TraceRenderer.drawLinesAsPaths(renderer);
    return renderer;
  }

  public boolean isMultiCursor() {
    return multiCursorActive;
  }

  public void setMultiCursor(boolean state) {
    // Repeated calls are ignored.
    if (multiCursorActive == state) return;
    multiCursorActive = state;
    drawPane.setDisplayToolTips(!state); // data tool tips conflict with multi cursor
    if (state) {
      // Switching on shows readings at once for the last known pointer position.
      refreshMultiCursor();
    } else {
      multiCursor.clear();
    }
  }

  /** Moves the multi cursor to the mouse pointer; null hides it. */
  private void setMultiCursorPoint(Point point) {
    multiCursorPoint = point;
    refreshMultiCursor();
  }

  /** Recomputes the multi cursor readouts for the current cursor line position. */
  private void refreshMultiCursor() {
    if (!multiCursorActive) {
      return;
    }
    TraceSnapshot trace = displayedTrace;
    Rectangle2D dataArea = drawPane.getScreenDataArea();
    // Readings are cleared while the pointer is outside the data area, no trace exists yet or an
    // axis is missing.
    if (multiCursorPoint == null || trace == null || dataArea == null || !dataArea.contains(multiCursorPoint)) {
      multiCursor.clear();
      return;
    }
    XYPlot xyPlot = drawPane.getChart().getXYPlot();
    ValueAxis domainAxis = xyPlot.getDomainAxis();
    ValueAxis rangeAxis = xyPlot.getRangeAxis();
    if (domainAxis == null || rangeAxis == null) {
      multiCursor.clear();
      return;
    }
    // Converts the pointer x position into a time in milliseconds on the domain axis.
    double time = domainAxis.java2DToValue(multiCursorPoint.getX(), dataArea, xyPlot.getDomainAxisEdge());
    List<MultiCursorOverlay.Reading> readings = new ArrayList<MultiCursorOverlay.Reading>();
    double cursorTime = time;
    double nearestDistance = Double.MAX_VALUE;
    for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
      if (!isSnapshotSeriesVisible(trace.channels, series)) {
        continue;
      }
      // Each visible series contributes its sample nearest in time; the time shown on the overlay
      // is that of the first reading.
      int item = nearestItem(trace.dataset, series, time);
      if (item < 0) {
        continue;
      }
      double sampleTime = trace.dataset.getXValue(series, item);
      double value = trace.dataset.getYValue(series, item);
      Color color = series < trace.colors.size() ? trace.colors.get(series) : Color.GRAY;
      String unit = getSnapshotUnit(trace.channels, series);
      String text = ValueFormat.formatValue(value) + (unit.length() > 0 ? " " + unit : "");
      readings.add(new MultiCursorOverlay.Reading(sampleTime, value, color, text));
      if (readings.size() == 1) {
        cursorTime = sampleTime;
      }
      // Tracks the smallest vertical pixel distance between the pointer and any reading.
      double valuePixel = rangeAxis.valueToJava2D(value, dataArea, xyPlot.getRangeAxisEdge());
      nearestDistance = Math.min(nearestDistance, Math.abs(valuePixel - multiCursorPoint.getY()));
    }
    // Readings show only when the pointer is within 12 px vertically of some trace value: pointer
    // at y 200 with values drawn at y 230 and 209 gives 9 px, so they show. A NaN value makes the
    // distance NaN, which also passes this test.
    if (!readings.isEmpty() && !(nearestDistance > 12.0)) {
      multiCursor.setReadings(cursorTime, "t = " + ValueFormat.formatTime(cursorTime) + " ms", readings);
    } else {
      multiCursor.clear();
    }
  }

  public void addCursorListener(CursorListener listener) {
    cursorListeners.add(listener);
  }

  public double[] getVerticalCursorTimes() {
    // Returns null while vertical cursors are off, otherwise the V1 and V2 times in milliseconds.
    if (!cursors.isVerticalActive()) {
      return null;
    }
    return new double[] {cursors.getValue(Handle.V1), cursors.getValue(Handle.V2)};
  }

  private void fireVerticalCursorsChanged() {
    // Iterates over a copy, so a listener may add listeners while being notified.
    for (CursorListener listener : new ArrayList<CursorListener>(cursorListeners)) {
      listener.verticalCursorsChanged();
    }
  }

  public void setVerticalCursors(boolean state) {
    // A toggle refreshes readouts and measurements, since the measurement table uses the cursor
    // range, then redraws and notifies the listeners.
    if (cursors.isVerticalActive() == state) return;
    cursors.setVerticalActive(state);
    refreshCursorReadouts();
    refreshMeasurements();
    drawPane.getChart().fireChartChanged();
    fireVerticalCursorsChanged();
  }

  public boolean isVerticalCursors() {
    return cursors.isVerticalActive();
  }

  public void setHorizontalCursors(boolean state) {
    // Horizontal cursors affect only the readouts; measurements and cursor listeners are not
    // involved.
    if (cursors.isHorizontalActive() == state) return;
    cursors.setHorizontalActive(state);
    refreshCursorReadouts();
    drawPane.getChart().fireChartChanged();
  }

  public boolean isHorizontalCursors() {
    return cursors.isHorizontalActive();
  }

  @Override
  public void setMarkerMode(boolean state) {
    if (markerMode == state) {
      return;
    }
    markerMode = state;
    // Leaving marker mode removes every marker and resets the hover state.
    if (!state) {
      clearMarkers();
      updateLabelHover(null);
    }
  }

  @Override
  public boolean isMarkerMode() {
    return markerMode;
  }

  /** Removes all markers from the plot. */
  public void clearMarkers() {
    // Without markers nothing is removed and no chart change event is fired.
    if (markers.isEmpty()) {
      return;
    }
    // A running label drag is stopped first because its marker is about to be removed.
    draggedMarker = null;
    labelDrag.stop();
    updateLabelHover(null);
    XYPlot xyPlot = drawPane.getChart().getXYPlot();
    for (MarkerAnnotation marker : markers) {
      // Removed without notification; one fireChartChanged after the loop redraws once.
      xyPlot.removeAnnotation(marker, false);
    }
    markers.clear();
    drawPane.getChart().fireChartChanged();
  }

  /** Places, removes or ignores a marker depending on where the click landed. */
  private void markerClicked(Point point) {
    // Markers change only in marker mode while the scope is not active. Clicks outside the data
    // area are ignored; a click on a marker dot removes it, anywhere else adds one.
    if (!markerMode || scope.isActive()) return;
    Rectangle2D dataArea = drawPane.getScreenDataArea();
    if (dataArea != null && dataArea.contains(point)) {
      MarkerAnnotation hit = markerAt(point, dataArea);
      if (hit != null) {
        markers.remove(hit);
        drawPane.getChart().getXYPlot().removeAnnotation(hit);
      } else {
        addMarker(point, dataArea);
      }
    }
  }

  private MarkerAnnotation labelAt(Point point) {
    // Only labels of markers whose channel is displayed can be hit, and only in marker mode.
    return markerMode ? MarkerAnnotation.labelAt(shownMarkers(), point) : null;
  }

  /** Returns the markers belonging to the currently displayed channels. */
  private List<MarkerAnnotation> shownMarkers() {
    List<MarkerAnnotation> shown = new ArrayList<MarkerAnnotation>();
    for (MarkerAnnotation marker : markers) {
      if (isChannelDisplayed(marker.getChannel())) {
        shown.add(marker);
      }
    }
    return shown;
  }

  /**
   * Switches zooming off while the pointer is over a draggable marker label or cursor, and
   * back on when it leaves, and sets the matching pointer shape. Also used on exit, where no
   * pointer position exists.
   */
  private void updateLabelHover(Point point) {
    if (draggedMarker != null || draggedCursor != null) {
      return; // The active drag owns the zoom suspension and the cursor.
    }
    // Labels take precedence: over a label the pointer shows the move shape and no cursor test is
    // made. Over a vertical cursor it shows the east-resize shape, over a horizontal one the
    // north-resize shape.
    boolean overLabel = labelAt(point) != null;
    Handle overCursor =
        overLabel ? null : cursors.cursorAt(point, drawPane.getScreenDataArea(), 5.0);
    boolean suspend = overLabel || overCursor != null;
    int wantedCursorType = overLabel ? Cursor.MOVE_CURSOR
        : (overCursor == null ? Cursor.DEFAULT_CURSOR
            : (overCursor.isVertical() ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR));
    // Nothing is set when neither the zoom state nor the shape changed, so plain moves do not call
    // setCursor each time.
    if (suspend == zoomSuspended && wantedCursorType == hoverCursorType) {
      return;
    }
    zoomSuspended = suspend;
    hoverCursorType = wantedCursorType;
    drawPane.setDomainZoomable(!suspend);
    drawPane.setRangeZoomable(!suspend);
    drawPane.setCursor(Cursor.getPredefinedCursor(wantedCursorType));
  }

  /** Arms a cursor drag if a cursor is under the given point. */
  private boolean startCursorDrag(Point point) {
    // Uses the same 5 px tolerance as the hover test, so a handle that shows the resize shape can
    // also be grabbed.
    Handle handle = cursors.cursorAt(point, drawPane.getScreenDataArea(), 5.0);
    if (handle == null) {
      return false;
    }
    draggedCursor = handle;
    return true;
  }

  private void dragCursor(Point point) {
    if (draggedCursor == null) {
      return;
    }
    Rectangle2D dataArea = drawPane.getScreenDataArea();
    // Without a non-empty data area no screen point can be mapped to a value.
    if (dataArea == null || dataArea.isEmpty()) {
      return;
    }
    double value = cursors.valueAt(draggedCursor, point, dataArea);
    // Vertical cursors snap onto a sample time so their readouts read exact samples; horizontal
    // cursors move freely.
    if (draggedCursor.isVertical()) {
      value = snapToSample(value);
    }
    cursors.setValue(draggedCursor, value);
    refreshCursorReadouts();
    refreshMeasurements();
    // Only vertical moves notify listeners, matching what getVerticalCursorTimes reports.
    if (draggedCursor.isVertical()) {
      fireVerticalCursorsChanged();
    }
  }

  private void endCursorDrag() {
    draggedCursor = null;
  }

  /** Snaps a time value to the most recently captured time base. */
  private double snapToSample(double time) {
    TraceSnapshot trace = displayedTrace;
    if (trace == null) {
      return time;
    }
    // The first visible series with samples decides the snapped time; without a trace or such a
    // series the time comes back unchanged.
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

  private boolean startLabelDrag(Point point) {
    MarkerAnnotation marker = labelAt(point);
    // The drag starts only when labelDrag.start accepts the marker at the pointer.
    if (marker != null && labelDrag.start(marker, point,
        drawPane.getChart().getXYPlot(), drawPane.getScreenDataArea())) {
      draggedMarker = marker;
      return true;
    }
    return false;
  }

  private void dragLabel(Point point) {
    labelDrag.move(draggedMarker, point);
  }

  /** Returns the marker whose dot is under the given screen point, if any. */
  private MarkerAnnotation markerAt(Point point, Rectangle2D dataArea) {
    return MarkerAnnotation.dotAt(shownMarkers(), point, drawPane.getChart().getXYPlot(), dataArea);
  }

  /** Adds a marker for the nearest visible trace point to the given screen position. */
  private void addMarker(Point point, Rectangle2D dataArea) {
    // Without a trace or axes the click adds nothing.
    TraceSnapshot trace = displayedTrace;
    if (trace == null) {
      return;
    }
    XYPlot xyPlot = drawPane.getChart().getXYPlot();
    ValueAxis domainAxis = xyPlot.getDomainAxis();
    ValueAxis rangeAxis = xyPlot.getRangeAxis();
    if (domainAxis == null || rangeAxis == null) {
      return;
    }
    double time = domainAxis.java2DToValue(point.getX(), dataArea, xyPlot.getDomainAxisEdge());
    // Per visible series the sample nearest in time is taken, then the series whose value lies
    // closest vertically, within 12 px, wins; on a tie the later series wins because of the
    // less-or-equal test. A click at y 300 with values at y 305 and 310 picks the first; with none
    // within 12 px no marker is placed.
    int nearestSeries = -1;
    int nearestItem = -1;
    double smallestDistance = 12.0;
    for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
      if (!isSnapshotSeriesVisible(trace.channels, series)) {
        continue;
      }
      int item = nearestItem(trace.dataset, series, time);
      if (item < 0) {
        continue;
      }
      double valuePixel = rangeAxis.valueToJava2D(trace.dataset.getYValue(series, item), dataArea,
          xyPlot.getRangeAxisEdge());
      double distance = Math.abs(valuePixel - point.getY());
      if (distance <= smallestDistance) {
        smallestDistance = distance;
        nearestSeries = series;
        nearestItem = item;
      }
    }
    if (nearestSeries < 0) {
      return;
    }
    // The stored channel index decides later whether the marker is shown; the label has three
    // lines: channel text, value with unit, and time.
    int channel = trace.channels.get(nearestSeries);
    double sampleTime = trace.dataset.getXValue(nearestSeries, nearestItem);
    double value = trace.dataset.getYValue(nearestSeries, nearestItem);
    Color color = nearestSeries < trace.colors.size() ? trace.colors.get(nearestSeries) : Color.GRAY;
    String unit = getSnapshotUnit(trace.channels, nearestSeries);
    List<String> lines = new ArrayList<String>(3);
    lines.add(getChannelText(channel));
    lines.add(ValueFormat.formatValue(value) + (unit.length() > 0 ? " " + unit : ""));
    lines.add("t = " + ValueFormat.formatTime(sampleTime) + " ms");
    MarkerAnnotation marker = new MarkerAnnotation(sampleTime, value, channel, color, lines);
    markers.add(marker);
    xyPlot.addAnnotation(marker);
  }

  /** Returns the channel text shown in a marker label. */
  private String getChannelText(int channel) {
    // The name is fetched before the range check, so an index outside the current channels returns
    // the name alone; otherwise a non-empty label is appended after a colon.
    String channelName = scope.getDisplayChannelName(channel);
    if (channel < 0 || channel >= scope.getDisplayChannelSize()) {
      return channelName;
    }
    String label = scope.getDisplayChannel(channel).getDisplayLabel();
    return label.length() > 0 ? channelName + ": " + label : channelName;
  }

  /** Returns true if the given channel is currently enabled and visible. */
  private boolean isChannelDisplayed(int channel) {
    if (channel < 0 || channel >= scope.getDisplayChannelSize()) {
      return false;
    }
    ChannelConfig config = scope.getDisplayChannel(channel);
    return config.isEnabled() && config.isVisible();
  }

  /** Keeps only the markers of enabled and visible channels on the plot. */
  private void updateMarkerVisibility() {
    // Hidden markers stay in the list. Each marker is removed first so re-adding never duplicates
    // it, then added back only if its channel is displayed; the redraw comes from the chart change
    // that update fires.
    if (markers.isEmpty()) {
      return;
    }
    XYPlot xyPlot = drawPane.getChart().getXYPlot();
    for (MarkerAnnotation marker : markers) {
      xyPlot.removeAnnotation(marker, false);
      if (isChannelDisplayed(marker.getChannel())) {
        xyPlot.addAnnotation(marker, false);
      }
    }
  }

  /** Returns the unit of a snapshot series, or an empty string if unknown. */
  private String getSnapshotUnit(List<Integer> channels, int series) {
    // The unit is empty when the series has no channel entry or the index lies outside the current
    // channels.
    if (series >= channels.size()) {
      return "";
    }
    int channel = channels.get(series);
    if (channel < 0 || channel >= scope.getDisplayChannelSize()) {
      return "";
    }
    return scope.getDisplayChannel(channel).getUnit();
  }

  /** Returns the index of the item nearest to the given x position in a series or -1. */
  private static int nearestItem(XYDataset dataset, int series, double x) {
    // A linear scan over all samples; the strict comparison keeps the earliest of equally close
    // items. Times 0, 1 and 2 with x 1.5 give item 1; an empty series gives -1.
    int itemCount = dataset.getItemCount(series);
    int nearest = -1;
    double smallestDistance = Double.MAX_VALUE;
    for (int item = 0; item < itemCount; item++) {
      double distance = Math.abs(dataset.getXValue(series, item) - x);
      if (distance < smallestDistance) {
        smallestDistance = distance;
        nearest = item;
      }
    }
    return nearest;
  }

  /** Returns the series y value nearest to the given time or NaN. */
  private static double valueAt(XYDataset dataset, int series, double x) {
    // Takes the nearest sample without interpolation; an empty series gives NaN.
    int item = nearestItem(dataset, series, x);
    return item < 0 ? Double.NaN : dataset.getYValue(series, item);
  }

  /** Common unit for the Value row, empty if the visible trace channels do not share one unit. */
  private String getCommonUnit(TraceSnapshot trace) {
    // Two visible series in V give V; V and A give an empty unit, as do any visible series without
    // unit or no visible series at all.
    String common = null;
    for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
      if (!isSnapshotSeriesVisible(trace.channels, series)) {
        continue;
      }
      String unit = getSnapshotUnit(trace.channels, series);
      if (unit.length() == 0) {
        return "";
      } else if (common == null) {
        common = unit;
      } else if (!common.equals(unit)) {
        return "";
      }
    }
    return common == null ? "" : common;
  }

  /** Rebuilds all cursor tiles and adds the visible ones to the legend. */
  private void refreshCursorReadouts() {
    // Tiles are rebuilt for every active cursor pair even in pane mode, because the build methods
    // also fill the panes. They go into the legend only outside pane mode, and an empty list takes
    // them out.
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
    setReadoutPaneVisible(verticalPane, cursorReadoutsInPane && cursors.isVerticalActive());
    setReadoutPaneVisible(horizontalPane, cursorReadoutsInPane && cursors.isHorizontalActive());
    alignReadoutPanes();
  }

  @Override
  public void setCursorReadoutsInPane(boolean state) {
    // A redraw follows because the legend tiles appear or vanish.
    if (cursorReadoutsInPane == state) {
      return;
    }
    cursorReadoutsInPane = state;
    refreshCursorReadouts();
    drawPane.getChart().fireChartChanged();
  }

  /** Aligns the value columns of the measurement and vertical cursor panes. */
  private void alignReadoutPanes() {
    // Both panes are null until draw has created them.
    if (measurePane == null || verticalPane == null) {
      return;
    }
    // Columns are aligned only while both tables show; otherwise the minimum widths are reset so
    // each table sizes itself.
    if (measurePane.isVisible() && verticalPane.isVisible()) {
      ReadoutTablePane.alignColumns(measurePane, verticalPane);
    } else {
      measurePane.setMinimumColumnWidths(null);
      verticalPane.setMinimumColumnWidths(null);
    }
  }

  public void setMeasure(boolean state) {
    if (measure == state) {
      return;
    }
    measure = state;
    refreshMeasurements();
  }

  /**
   * A copy of the selection is stored, so the caller cannot change the pane afterwards. The table
   * only shows when measurements are actually enabled.
   */
  public void setMeasurements(Set<Measurement> selected) {
    measurements.clear();
    // A null selection clears every measurement, which hides the table.
    if (selected != null) {
      measurements.addAll(selected);
    }
    refreshMeasurements();
  }

  /**
   * Rebuilds the measurement table pane from the current selection. The pane is therefore only
   * shown when measurements are enabled and at least one measurement is chosen.
   */
  private void refreshMeasurements() {
    if (measurePane == null) {
      return; // Setup is not complete.
    }
    if (measure && !measurements.isEmpty()) {
      // Cursor times are passed even while the cursors are off; the flag tells the table whether
      // to use them.
      MeasurementTable table = MeasurementTable.build(getMeasureChannels(), measurements,
          cursors.isVerticalActive(), cursors.getValue(Handle.V1), cursors.getValue(Handle.V2));
      measurePane.setContent(table.getHeader(), table.getHeaderPaints(), table.getRows());
      setReadoutPaneVisible(measurePane, true);
      alignReadoutPanes();
    } else {
      setReadoutPaneVisible(measurePane, false);
      alignReadoutPanes();
    }
  }

  /** Shows or hides a pane and re-layouts only when something actually changed. */
  private void setReadoutPaneVisible(ReadoutTablePane pane, boolean visible) {
    // An unchanged pane causes no re-layout; the visibility of both wrapping panels is derived
    // from the panes inside them.
    if (pane == null || readoutPanes == null || pane.isVisible() == visible) {
      return;
    }
    pane.setVisible(visible);
    // The wrapper is only reachable while the enclosing group is visible too.
    cursorPanes.setVisible(verticalPane.isVisible() || horizontalPane.isVisible());
    readoutPanes.setVisible(measurePane.isVisible() || cursorPanes.isVisible());
    revalidate();
    repaint();
  }

  /** Builds the measurement channel list from the currently displayed traces. */
  private List<MeasurementTable.Channel> getMeasureChannels() {
    // One entry per visible series, with copies of its times and values and channel -1 when no
    // index is known; without a trace the list is empty.
    List<MeasurementTable.Channel> channels = new ArrayList<MeasurementTable.Channel>();
    TraceSnapshot trace = displayedTrace;
    if (trace == null) {
      return channels;
    }
    for (int series = 0; series < trace.dataset.getSeriesCount(); series++) {
      if (!isSnapshotSeriesVisible(trace.channels, series)) {
        continue;
      }
      int channel = (series < trace.channels.size()) ? trace.channels.get(series) : -1;
      Color color = (series < trace.colors.size()) ? trace.colors.get(series) : Color.GRAY;
      int count = trace.dataset.getItemCount(series);
      double[] time = new double[count];
      double[] values = new double[count];
      for (int item = 0; item < count; item++) {
        time[item] = trace.dataset.getXValue(series, item);
        values[item] = trace.dataset.getYValue(series, item);
      }
      channels.add(
          new MeasurementTable.Channel(scope.getDisplayChannelName(channel), color,
              getSnapshotUnit(trace.channels, series), time, values));
    }
    return channels;
  }

  /** Builds the vertical cursor tile from the captured snapshot. */
  private void buildVerticalTile() {
    double t1 = cursors.getValue(Handle.V1);
    double t2 = cursors.getValue(Handle.V2);

    // With t1 1 ms and t2 3 ms this is 0.002 s; values of 0.5 V and 1.5 V then give a difference
    // of 1 V and a slope of 500 V/s. Equal cursor times make this zero, and the slope becomes
    // infinite or NaN.
    double deltaSeconds = (t2 - t1) / MILLISECONDS_PER_SECOND;

    List<String> header = new ArrayList<String>();
    header.add("");
    header.add(Handle.V1.getLabel());
    header.add(Handle.V2.getLabel());
    header.add(DELTA_COLUMN_LABEL);
    header.add(SLOPE_COLUMN_LABEL);

    List<Row> rows = new ArrayList<Row>();
    // The time cells are shared by the chart tile and the pane column.
    rows.add(
        new Row(TIME_ROW_LABEL, null, Arrays.asList(ValueFormat.formatTime(t1) + " ms",
            ValueFormat.formatTime(t2) + " ms", ValueFormat.formatTime(t2 - t1) + " ms", "")));

    // The longest slope unit of any row goes to cellTemplate; units V and mA give mA/s.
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
        int channel = (series < trace.channels.size()) ? trace.channels.get(series) : -1;
        Color color = (series < trace.colors.size()) ? trace.colors.get(series) : Color.GRAY;
        String unit = getSnapshotUnit(trace.channels, series);
        double v1 = valueAt(trace.dataset, series, t1);
        double v2 = valueAt(trace.dataset, series, t2);
        String slopeUnit = slopeUnit(unit);
        List<String> cells = Arrays.asList(ValueFormat.formatWithUnit(v1, unit),
            ValueFormat.formatWithUnit(v2, unit), ValueFormat.formatWithUnit(v2 - v1, unit),
            ValueFormat.formatWithUnit((v2 - v1) / deltaSeconds, slopeUnit));
        rows.add(new Row(scope.getDisplayChannelName(channel), color, cells));
        longestUnit = slopeUnit.length() > longestUnit.length() ? slopeUnit : longestUnit;

        // The pane shows the channels transposed: one column per channel, one row per value.
        paneHeader.add(scope.getDisplayChannelName(channel));
        panePaints.add(color);
        paneV1.add(cells.get(0));
        paneV2.add(cells.get(1));
        paneDelta.add(cells.get(2));
        paneSlope.add(cells.get(3));
      }
    }
    verticalTile.setContent(header, rows, CursorLegendBlock.cellTemplate(longestUnit));

    if (verticalPane != null) {
      // Row 0 is the time row added above; it becomes the last column of the transposed pane.
      List<String> time = rows.get(0).getCells();
      paneHeader.add(TIME_ROW_LABEL);
      panePaints.add(null);
      paneV1.add(time.get(0));
      paneV2.add(time.get(1));
      paneDelta.add(time.get(2));
      paneSlope.add(time.get(3));
      verticalPane.setContent(paneHeader, panePaints,
          Arrays.asList(new Row(header.get(1), null, paneV1), new Row(header.get(2), null, paneV2),
              new Row(header.get(3), null, paneDelta), new Row(header.get(4), null, paneSlope)));
    }
  }

  /** Unit of the slope column, the value units divided by a second. */
  static String slopeUnit(String unit) {
    // A null or empty unit gives 1/s; V gives V/s.
    return (unit == null || unit.length() == 0) ? "1/s" : unit + "/s";
  }

  /** Builds the horizontal cursor tile from the captured snapshot. */
  private void buildHorizontalTile() {
    double h1 = cursors.getValue(Handle.H1);
    double h2 = cursors.getValue(Handle.H2);
    // Both horizontal cursor values use the common unit of the visible traces, empty when they
    // differ.
    String unit = (displayedTrace == null) ? "" : getCommonUnit(displayedTrace);

    List<String> header = new ArrayList<String>();
    header.add("");
    header.add(Handle.H1.getLabel());
    header.add(Handle.H2.getLabel());
    header.add(DELTA_COLUMN_LABEL);

    List<Row> rows = new ArrayList<Row>();
    rows.add(new Row(VALUE_ROW_LABEL, null, Arrays.asList(ValueFormat.formatWithUnit(h1, unit),
        ValueFormat.formatWithUnit(h2, unit), ValueFormat.formatWithUnit(h2 - h1, unit))));
    horizontalTile.setContent(header, rows, CursorLegendBlock.cellTemplate(unit));

    // The pane shows the values transposed: one row per cursor and the difference.
    if (horizontalPane != null) {
      List<String> values = rows.get(0).getCells();
      // The transposed pane uses no header paints.
      horizontalPane.setContent(Arrays.asList("", VALUE_ROW_LABEL), null,
          Arrays.asList(new Row(header.get(1), null, Arrays.asList(values.get(0))),
              new Row(header.get(2), null, Arrays.asList(values.get(1))),
              new Row(header.get(3), null, Arrays.asList(values.get(2)))));
    }
  }

  @Override
  public void saveChartImage(File file, String format) throws IOException {
    Dimension chartSize = ChartImage.chartSize(drawPane);

    // The readout panes live inside this component below the chart, so they are composed onto the
    // chart image instead of being captured from the chart panel itself.
    boolean withReadouts = ChartImage.isShown(readoutPanes);
    // Offsets are taken relative to the chart panel and never negative. A 640×480 chart at y 0
    // with readouts at y 490 and 120 px high gives readoutsY 490 and an image height of 610.
    int readoutsX = withReadouts ? Math.max(readoutPanes.getX() - drawPane.getX(), 0) : 0;
    int readoutsY = withReadouts ? chartSize.height
        + Math.max(readoutPanes.getY() - (drawPane.getY() + drawPane.getHeight()), 0) : chartSize.height;

    // The image spans the wider of the chart and the readout panels.
    int width = withReadouts ? Math.max(chartSize.width, readoutsX + readoutPanes.getWidth()) : chartSize.width;
    int height = withReadouts ? readoutsY + readoutPanes.getHeight() : chartSize.height;
    BufferedImage image = ChartImage.create(width, height, getBackground());
    Graphics2D g2 = image.createGraphics();
    // The graphics context is disposed even if drawing fails, and the image is written only after
    // drawing succeeded.
    try {
      ChartImage.drawChart(g2, drawPane.getChart(), chartSize, markers);
      if (withReadouts) {
        ChartImage.printPane(g2, readoutPanes, readoutsX, readoutsY);
      }
    } finally {
      g2.dispose();
    }
    ChartImage.write(image, file, format);
  }


  private double[][] getChannelData(ChannelConfig config) {
    // The time row is multiplied by 1000 in place to match the t [ms] axis; the value row is left
    // as it is.
    double[][] data = config.getDataVector(scope.getModelSampleTime());
    for (int j = 0; j < data[0].length; j++) data[0][j] *= 1e3;
    return data;
  }

  private static String getGainOffsetText(ChannelConfig config) {
    // Exact comparison: gain 1 with offset 0 shows no text.
    if (config.getGain() == 1d && config.getOffset() == 0d) {
      return "";
    }
    return "Gain: " + GAIN_OFFSET_FORMAT.format(config.getGain()) + "  Offset: "
        + GAIN_OFFSET_FORMAT.format(config.getOffset());
  }

  public void update() {
    updateSampleCountTitle();
    // Clearing all domain markers removes the trigger marker of the previous pass before a new one
    // is added below.
    drawPane.getChart().getXYPlot().clearDomainMarkers();
    cursors.reinstallDomainMarkers();
    // An exception is printed and ends the pass, leaving the remaining steps undone for this call.
    try {
      // Runs before the new snapshot is built, so a configuration change removes the old frames
      // first.
      dropAfterglowOnConfigChange();
      int curPlot = 0;
      DefaultXYDataset dataset = new DefaultXYDataset();
      List<ChannelLegendTitle.Entry> legendEntries = new ArrayList<ChannelLegendTitle.Entry>();
      List<String> toolTipUnits = new ArrayList<String>();
      DefaultXYDataset enabledData = new DefaultXYDataset();
      List<Color> enabledColors = new ArrayList<Color>();
      List<Integer> enabledChannels = new ArrayList<Integer>();
      XYItemRenderer liveRenderer = drawPane.getChart().getXYPlot().getRenderer();
      for (int i = 0; i < scope.getDisplayChannelSize(); i++) {
        ChannelConfig curConfig = scope.getDisplayChannel(i);
        // Every enabled channel goes into the snapshot with key A plus its one-based number, while
        // only visible ones go into the live dataset; both get the same data array.
        if (curConfig.isEnabled()) {
          double[][] curChannelData = getChannelData(curConfig);
          enabledData.addSeries("A" + (i + 1), curChannelData);
          enabledColors.add(PlotTheme.current().trace(curConfig.getColor()));
          enabledChannels.add(i);
          if (curConfig.isVisible()) {
            String unit = curConfig.getUnit();
            String channelName = scope.getDisplayChannelName(i);
            String labelText = curConfig.getDisplayLabel()
                + (unit.length() > 0 ? " [" + unit + "]" : "");
            // The key "name: label" is what the tool tip shows on its first line.
            String seriesKey = channelName + ": " + curConfig.getDisplayLabel();
            dataset.addSeries(seriesKey, curChannelData);
            legendEntries
                .add(new ChannelLegendTitle.Entry(channelName, labelText, getGainOffsetText(curConfig)));
            toolTipUnits.add(unit);
            // Paints are set without notification; setDataset below triggers the redraw.
            if (liveRenderer instanceof AbstractRenderer) {
              ((AbstractRenderer) liveRenderer).setSeriesPaint(curPlot,
                  PlotTheme.current().trace(curConfig.getColor()), false);
            } else {
              liveRenderer.setSeriesPaint(curPlot,
                  PlotTheme.current().trace(curConfig.getColor()));
            }
            curPlot++;
          }
        }
      }
      legend.setEntries(legendEntries);
      toolTipGenerator.setUnits(toolTipUnits);
      drawPane.getChart().getXYPlot().setDataset(dataset);

      // The snapshot is built before the refresh steps below because each of them reads
      // displayedTrace.
      displayedTrace = new TraceSnapshot(enabledData, enabledColors, enabledChannels);
      dropAfterglowOnTimeBaseChange();
      updateFrozenVisibility();
      updateAfterglowVisibility();
      updateMarkerVisibility();
      refreshMultiCursor();
      refreshCursorReadouts();
      refreshMeasurements();

      TriggerConfig triggerConfig = scope.getTriggerConfig();
      // A trigger marker appears only in NORMAL mode with at least one enabled channel.
      if (triggerConfig != null && triggerConfig.getMode() == Mode.NORMAL
          && scope.getEnabledChannelSize() > 0) {
        if (triggerConfig.getDelay() > 0) {
          // Event index × (prescaler + 1) × model sample time gives seconds, and × 1e6 × 1e-3
          // turns that into milliseconds. Index 100, prescaler 0 and a sample time of 1e-5 s give
          // 1 ms.
          double delay =
              scope.getTriggerEventIndex() * (scope.getSampleTimePrescaler() + 1) * 1e6
                  * scope.getModelSampleTime() * 1e-3;
          ValueMarker marker = new ValueMarker(delay);
          marker.setLabel("Trigger");
          marker.setPaint(PlotTheme.current().getTextColor());
          marker.setLabelPaint(PlotTheme.current().getTextColor());
          marker.setLabelOffset(new RectangleInsets(10, 0, 0, 0));
          drawPane.getChart().getXYPlot().addDomainMarker(marker);
        } else {
          // Without a delay the marker sits at the axis lower bound, with a left-pointing arrow
          // label anchored top right and drawn to the right of the line.
          ValueMarker marker =
              new ValueMarker(drawPane.getChart().getXYPlot().getDomainAxis().getLowerBound());
          marker.setLabel("\u25C0Trigger");
          marker.setPaint(PlotTheme.current().getTextColor());
          marker.setLabelPaint(PlotTheme.current().getTextColor());
          marker.setLabelAnchor(RectangleAnchor.TOP_RIGHT);
          marker.setLabelTextAnchor(TextAnchor.TOP_LEFT);
          marker.setLabelOffset(new RectangleInsets(10, 5, 0, 0));
          drawPane.getChart().getXYPlot().addDomainMarker(marker);
        }
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /** Snapshot of the displayed traces with their colors and channel indices. */
  private static class TraceSnapshot {
    /**
     * The lists are held as passed; update creates new lists each pass, so a stored snapshot does
     * not change with later captures.
     */
    private final DefaultXYDataset dataset;
    private final List<Color> colors;
    private final List<Integer> channels;

    TraceSnapshot(DefaultXYDataset dataset, List<Color> colors, List<Integer> channels) {
      this.dataset = dataset;
      this.colors = colors;
      this.channels = channels;
    }

    /** Time step between the first two samples of the first series, or NaN. */
    double getSampleStep() {
      // NaN with no series or fewer than two samples. Only the first series is used, so times 0.00
      // and 0.01 give 0.01.
      if (dataset.getSeriesCount() == 0 || dataset.getItemCount(0) < 2) {
        return Double.NaN;
      }
      return dataset.getXValue(0, 1) - dataset.getXValue(0, 0);
    }

    /**
     * Copies every value into new arrays under keys made of the prefix and the one-based series
     * number.
     */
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

  /** Tool tip for a single trace data point. */
  private static class ChannelToolTipGenerator implements XYToolTipGenerator {
    private final List<String> units = new ArrayList<String>();

    void setUnits(List<String> units) {
      // The units are copied, so later changes to the caller's list do not reach the tool tips.
      this.units.clear();
      this.units.addAll(units);
    }

    @Override
    public String generateToolTip(XYDataset dataset, int series, int item) {
      // The unit is looked up by series index, which follows the order update adds the visible
      // series; a missing entry shows no unit. The HTML break puts the series key on its own line
      // above time and value.
      String unit = series < units.size() ? units.get(series) : "";
      return "<html>" + dataset.getSeriesKey(series) + "<br>t = "
          + ValueFormat.formatTime(dataset.getXValue(series, item)) + " ms | Value = "
          + ValueFormat.formatValue(dataset.getYValue(series, item)) + (unit.length() > 0 ? " " + unit : "")
          + "</html>";
    }
  }
}
