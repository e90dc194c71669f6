package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.ViewPlot;
import at.lcm.x2c.gui.scope.common.AfterglowBuffer;
import at.lcm.x2c.gui.scope.common.ChannelLegendTitle;
import at.lcm.x2c.gui.scope.common.ChartImage;
import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.MarkerAnnotation;
import at.lcm.x2c.gui.scope.common.MarkerLabelDrag;
import at.lcm.x2c.gui.scope.common.PlotStyle;
import at.lcm.x2c.gui.scope.common.PlotTheme;
import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.gui.scope.common.ReadoutTablePane;
import at.lcm.x2c.gui.scope.common.SampleCount;
import at.lcm.x2c.gui.scope.common.SwingThreads;
import at.lcm.x2c.gui.scope.common.TraceRenderer;
import at.lcm.x2c.gui.scope.common.ValueFormat;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.gui.scope.common.ViewChartPanel;
import at.lcm.x2c.scope.Scope;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.Block;
import org.jfree.chart.event.ChartProgressEvent;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.data.Range;
import org.jfree.data.xy.DefaultXYDataset;

/**
 * The XY view pane: X vs Y traces drawn from the scope's data, with markers,
 * cursors, polar cursors, a channel legend and freeze/afterglow.
 *
 * <p>The pane draws a <em>snapshot</em> ({@link XyTraceData}) of the scope's data.
 */
public class XyPlotPane extends JPanel implements ViewPlot {

  private static final long serialVersionUID = 1L;

  /** Dataset index of the live traces. */
  static final int LIVE_DATASET_INDEX = 0;

  /** Maximum deviation of the data area (px) that still counts as unchanged. */
  private static final double RESIZE_TOLERANCE = 1;

  // Fallback axis titles when an axis carries no traces (see XyLabels).
  private static final String X_FALLBACK = "X";
  private static final String Y_FALLBACK = "Y";

  private Scope scope;
  private final Scope.ScopeListener scopeListener;
  private final XySettings settings;

  private PlotType plotType = PlotType.LINE;
  /** Clamped by {@link PlotStyle#clampLineWidth}. */
  private int lineWidth = 1;

  private final JFreeChart chart;
  private final XYPlot plot;
  private final NumberAxis xAxis = new NumberAxis("X");
  private final NumberAxis yAxis = new NumberAxis("Y");
  private final ViewChartPanel chartPanel;
  private final ChannelLegendTitle legend;
  private final TraceRenderer liveRenderer = new TraceRenderer();
  /** The time cues (start/end markers, direction arrows). */
  private final XyTimeCueAnnotation cues = new XyTimeCueAnnotation();
  private int sampleCount;
  private final TextTitle sampleCountTitle = SampleCount.createSampleCountTitle();

  /** The snapshot last shown, before hiding invisible traces. */
  private XyTraceData displayed = XyTraceData.EMPTY;
  /**
   * The snapshot on screen: {@link #displayed} minus whatever the trace
   * selection hides. Axis ranges, cues and the cursor all see only what is drawn.
   */
  private XyTraceData drawn = XyTraceData.EMPTY;

  /** Visibility of the traces the frozen and afterglow datasets were built for. */
  private String visibilityShape = "";

  // Freeze and afterglow are display-only.
  private XyTraceData frozen;
  private final AfterglowBuffer<XyTraceData> afterglowFrames = new AfterglowBuffer<>();
  private boolean afterglow;
  /** Scope and trace setup the afterglow history was recorded for. */
  private String traceShape;

  // A user zoom holds these ranges until the auto range is restored.
  private boolean userZoom;
  private Range zoomX;
  private Range zoomY;

  /**
   * The plot area the equalized ranges were fitted to. Re-evaluated when the
   * area changes.
   */
  private Rectangle2D equalizedArea;

  /** Callbacks run after the plot shows new data. */
  private final List<UpdateListener> updateListeners = new ArrayList<>();

  private final XyCursorPane cursors;

  /** Screen position of a left press that may become a click. */
  private Point pressPoint;

  /** Whether a left click on the chart places or removes markers. */
  private boolean markerMode;

  private final List<MarkerAnnotation> markers = new ArrayList<>();
  /** The datapoint marker whose label is being dragged, if any. */
  private MarkerAnnotation draggedMarker;
  /** Moves marker labels. */
  private final MarkerLabelDrag labelDrag = new MarkerLabelDrag();
  /** Zooming is off while a marker label, cursor ring or polar handle is under the pointer. */
  private boolean zoomSuspended;

  /** The polar cursors (angle and radius around a centre). */
  private final XyPolarCursors polar = new XyPolarCursors();
  private final XyPolarAnnotation polarAnnotation = new XyPolarAnnotation(polar);
  /** The polar readouts as legend tiles. */
  private final CursorLegendBlock angleTile = CursorLegendBlock.createCursorTile();
  private final CursorLegendBlock radiusTile = CursorLegendBlock.createCursorTile();
  private final CursorLegendBlock centreTile = CursorLegendBlock.createCursorTile();
  /** The polar readouts currently on the legend. */
  private List<Block> polarTiles = new ArrayList<>();
  /** The same three readouts as panes beside the cursor pane (below the chart). */
  private final ReadoutTablePane anglePane = new ReadoutTablePane("Angle");
  private final ReadoutTablePane radiusPane = new ReadoutTablePane("Radius");
  private final ReadoutTablePane centrePane = new ReadoutTablePane("Centre");
  private final JPanel polarPanes = new JPanel(new MigLayout("ins 0, hidemode 3", "", "[top]"));
  /** Whether the polar readouts are shown in panes instead of on the legend. */
  private boolean cursorReadoutsInPane;

  public XyPlotPane(Scope dataScope, XySettings settings, PlotType plotType) {
    super(new MigLayout("fill, hidemode 3", "[grow]", "[grow][][]"));
    this.scope = dataScope;
    this.settings = settings;

    xAxis.setAutoRangeIncludesZero(false);
    yAxis.setAutoRangeIncludesZero(false);
    plot = new XYPlot(null, xAxis, yAxis, liveRenderer);
    // Reverse order: the live dataset 0 is drawn last, on top of the frozen
    // and afterglow datasets.
    plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
    plot.addAnnotation(cues);
    plot.addAnnotation(polarAnnotation);
    chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
    ChartUtils.applyCurrentTheme(chart);

    legend = new ChannelLegendTitle(plot);
    chart.addLegend(legend);
    chart.addSubtitle(sampleCountTitle);

    chartPanel = new ViewChartPanel(chart, new ViewChartPanel.ZoomListener() {
      @Override
      public void zoomed() {
        userZoomed();
      }

      @Override
      public void autoRestored() {
        userZoom = false;
        applyRanges();
      }
    });
    chartPanel.setDisplayToolTips(false);
    // When drawing has finished, re-check the equal scaling against the data area.
    chart.addProgressListener(event -> {
      if (event.getType() == ChartProgressEvent.DRAWING_FINISHED) {
        dataAreaDrawn();
      }
    });

    add(chartPanel, "grow, wrap");

    cursors = new XyCursorPane(this.settings, new XyCursorPane.Listener() {

      @Override
      public void cursorsChanged(boolean modeChanged) {
        // The cursor annotations differ per mode, so a mode change re-registers them on the plot
        // and re-lays out the pane.
        if (modeChanged) {
          // The cursor annotations depend on the mode: re-register them.
          cursors.installAnnotations(plot);
          XyPlotPane.this.revalidate();
          // Reset the pointer shape for the new mode.
          updateLabelHover(null);
        }
        chart.fireChartChanged();
      }
    });
    cursors.installAnnotations(plot);
    add(cursors, "growx");

    // The polar readouts as panes in the row below the chart.
    List.of(anglePane, radiusPane, centrePane).forEach(pane -> {
      pane.setVisible(false);
      polarPanes.add(pane);
    });
    polarPanes.setVisible(false);
    add(polarPanes, "newline");

    // Arrow and page keys move the cursors while the chart has focus.
    chartPanel.setFocusable(true);
    bindCursorKey("LEFT", -1, false);
    bindCursorKey("RIGHT", 1, false);
    bindCursorKey("PAGE_UP", 1, true);
    bindCursorKey("PAGE_DOWN", -1, true);

    // Clicks are detected from the press and release positions.
    chartPanel.addMouseListener(new MouseAdapter() {

      @Override
      public void mousePressed(MouseEvent event) {
        // A press on the chart takes the key focus for the cursor keys.
        chartPanel.requestFocusInWindow();
        updateLabelHover(event.getPoint());
        if (SwingUtilities.isLeftMouseButton(event) && startLabelDrag(event.getPoint())) {
          // Clearing pressPoint means the release that ends this drag cannot also be taken as a
          // click.
          pressPoint = null; // dragging a marker label must not place a new marker
        } else if (SwingUtilities.isLeftMouseButton(event) && !markerMode
            && cursors.startDrag(event.getPoint(), screenMapper())) {
          // A cursor ring is under the pointer: drag it.
          chartPanel.setCursor(XyHandPointers.closed());
          pressPoint = null; // dragging a cursor must not place a marker either
        } else {
          XyPolarCursors.Handle handle =
              SwingUtilities.isLeftMouseButton(event) ? polarHandleAt(event.getPoint()) : null;
          // Only a left press can reach a polar handle; polar.startDrag may still refuse, and then
          // the press falls through to a possible click.
          if (handle != null && polar.startDrag(event.getPoint(), polarMapper())) {
            // The centre marker is moved with the plain arrow cursor.
            if (handle != XyPolarCursors.Handle.CENTRE) {
              chartPanel.setCursor(XyHandPointers.closed());
            }
            pressPoint = null;
          } else {
            pressPoint = SwingUtilities.isLeftMouseButton(event) ? event.getPoint() : null;
          }
        }
      }

      @Override
      public void mouseReleased(MouseEvent event) {
        // Releases are checked in the same order as presses start drags: cursor ring, polar
        // handle, then marker label.
        if (cursors.isDragging()) {
          cursors.endDrag();
          pressPoint = null;
          updateLabelHover(event.getPoint());
        } else if (polar.isDragging()) {
          polar.endDrag();
          pressPoint = null;
          updateLabelHover(event.getPoint());
        } else if (draggedMarker != null) {
          draggedMarker = null;
          labelDrag.stop();
          pressPoint = null; // finishing a drag must not place a marker
        } else {
          Point pressed = pressPoint;
          pressPoint = null;
          // Treat press-and-release as a click unless the pointer moved
          // more than 3 pixels.
          if (pressed != null && pressed.distance(event.getPoint()) <= 3) {
            clicked(event.getPoint());
          }
        }
      }

      @Override
      public void mouseExited(MouseEvent event) {
        updateLabelHover(null); // the pointer is no longer over the chart
      }
    });
    // Moves update the pointer shape; drags move cursors, polar handles or a marker label.
    chartPanel.addMouseMotionListener(new MouseMotionAdapter() {

      @Override
      public void mouseMoved(MouseEvent event) {
        updateLabelHover(event.getPoint());
      }

      @Override
      public void mouseDragged(MouseEvent event) {
        if (cursors.isDragging()) {
          cursors.drag(event.getPoint(), screenMapper());
        } else if (polar.isDragging()) {
          polar.drag(event.getPoint(), polarMapper());
          // Only polar drags refresh the readouts here; cursor drags report their changes through
          // the cursor pane's listener.
          polarChanged();
        } else {
          dragLabel(event.getPoint());
        }
      }
    });

    // Show every new data set, on the event dispatch thread.
    scopeListener = () -> SwingThreads.runOnEventDispatchThread(() -> newDataSet());
    scope.addScopeListener(scopeListener);

    // Apply the current plot theme.
    PlotTheme.current().applyTo(chart);

    // The plot type is set before the first update, so the renderers match when data first
    // appears.
    setPlotType(plotType);
    update();
  }

  /** Register a callback that runs after the plot shows new data. */
  public void addUpdateListener(UpdateListener listener) {
    updateListeners.add(listener);
  }

  @Override
  public void dispose() {
    scope.removeScopeListener(scopeListener);
  }

  /** Follow a different data model; the sample count starts over. */
  public void setDataScope(Scope dataScope) {
    // Setting the same scope again does nothing and keeps the sample count.
    if (dataScope == this.scope) {
      return;
    }
    scope.removeScopeListener(scopeListener);
    scope = dataScope;
    scope.addScopeListener(scopeListener);
    // The counter restarts because the old count belongs to the previous model's records.
    sampleCount = 0; // different data -- the sample count starts over
    update();
  }

  /** The snapshot currently shown. */
  public XyTraceData getDisplayedData() {
    return displayed;
  }

  /** Re-read the scope's data into the chart. */
  public void update() {
    sampleCountTitle.setText(SampleCount.sampleCountText(sampleCount));

    // A changed scope or trace setup makes the afterglow history invalid.
    String shape = getTraceShape();
    if (!shape.equals(traceShape)) {
      traceShape = shape;
      dropAfterglow();
    }

    showData(XyTraceData.fromScope(scope, settings));
  }

  public void resetSampleCounter() {
    sampleCount = 0;
    sampleCountTitle.setText(SampleCount.sampleCountText(sampleCount));
  }

  /** The trace settings changed: drop the user zoom and redraw. */
  public void settingsChanged() {
    userZoom = false;
    update();
  }

  /** A fresh record is present: advance the sample count and show it. */
  void newDataSet() {
    // The markers are cleared before the afterglow push and the update, because they point at
    // samples of the record being replaced.
    sampleCount = SampleCount.nextSampleCount(sampleCount);
    // The markers belong to the previous data.
    clearMarkers();
    pushAfterglowFrame();
    update();
  }

  /**
   * Show {@code data}: swap in the series (without notifications in between),
   * update the legend and axis titles and apply the ranges. The one place the
   * displayed dataset changes.
   */
  private void showData(XyTraceData data) {
    // The previous notify state is restored rather than set to true, so a caller that has already
    // switched notifications off keeps them off.
    boolean notify = chart.isNotify();
    chart.setNotify(false);
    try {
      // Every field below is assigned before notifications come back on, so the chart redraws
      // once, with the new series, legend, labels and ranges together.
      displayed = data;
      // What is on screen follows the trace selection.
      drawn = data.visibleIn(settings);
      // The polar cursors need applicable traces: switch them off otherwise.
      if (polar.isCentreShown() && !XyPolarReadout.isApplicable(drawn)) {
        polar.setAngleActive(false, null, null);
        polar.setRadiusActive(false, null, null);
        updateLabelHover(null);
      }
      refreshPolarReadouts();
      updateCursorReference();
      List<ChannelLegendTitle.Entry> entries = new ArrayList<>();
      // Per axis, the channel names and texts for the axis titles.
      List<String> xNames = new ArrayList<>();
      List<String> xTexts = new ArrayList<>();
      List<String> yNames = new ArrayList<>();
      List<String> yTexts = new ArrayList<>();
      for (int i = 0; i < drawn.getTraces().size(); i++) {
        XyTraceData.Trace trace = drawn.getTraces().get(i);
        liveRenderer.setSeriesPaint(i, trace.color, false);
        entries.add(new ChannelLegendTitle.Entry(XyLabels.traceName(trace.index),
            ViewChannels.shortText(trace.xName, trace.xLabel) + " → "
                + ViewChannels.shortText(trace.yName, trace.yLabel),
            ""));
        xNames.add(trace.xName);
        xTexts.add(ViewChannels.channelText(trace.xName, trace.xLabel, trace.xUnit));
        yNames.add(trace.yName);
        yTexts.add(ViewChannels.channelText(trace.yName, trace.yLabel, trace.yUnit));
      }
      legend.setEntries(entries);
      xAxis.setLabel(XyLabels.axisLabel(xNames, xTexts, X_FALLBACK));
      yAxis.setLabel(XyLabels.axisLabel(yNames, yTexts, Y_FALLBACK));
      // The cues mark the drawn traces only.
      cues.setCues(drawn, settings.startEndMarkers, settings.directionArrows);
      cursors.setData(drawn);
      // A marker follows its trace's visibility.
      updateMarkerVisibility();
      // Dataset 0 is replaced only after the renderer paints for slots 0..n-1 are set, so series i
      // of the dataset and paint i refer to the same trace.
      plot.setDataset(0, toDataset(drawn));
      // Visibility changes rebuild the frozen and afterglow datasets.
      String visibility = getVisibilityShape();
      if (!visibility.equals(visibilityShape)) {
        visibilityShape = visibility;
        refreshFrozenDataset();
        refreshAfterglowDatasets();
      }
      // Ranges go last because they are computed from drawn together with the frozen and afterglow
      // datasets that were just rebuilt.
      applyRanges();
    } finally {
      chart.setNotify(notify);
    }
    // Listeners run after notifications are restored, so anything they read from the chart already
    // shows the new data.
    for (UpdateListener listener : updateListeners) {
      listener.updated();
    }
  }

  /** Convert a snapshot into a dataset for the renderer. */
  private static DefaultXYDataset toDataset(XyTraceData data) {
    DefaultXYDataset dataset = new DefaultXYDataset();
    for (XyTraceData.Trace trace : data.getTraces()) {
      dataset.addSeries(XyLabels.legendText(trace.index, trace.xName, trace.yName),
          new double[][] {trace.x, trace.y});
    }
    return dataset;
  }

  /** The scope and trace setup; a change invalidates the afterglow history. */
  private String getTraceShape() {
    StringBuilder shape = new StringBuilder();
    // Identity, not equality: a different Scope object with the same content still counts as a new
    // source.
    shape.append(System.identityHashCode(scope)).append(';');
    for (XySettings.XyTrace trace : settings.traces) {
      shape.append(trace.enabled).append(':')
          .append(trace.xChannel).append(':')
          .append(trace.yChannel).append(';');
    }
    return shape.toString();
  }

  /** Which traces are visible. */
  private String getVisibilityShape() {
    StringBuilder shape = new StringBuilder();
    for (XySettings.XyTrace trace : settings.traces) {
      shape.append(trace.visible ? '1' : '0');
    }
    return shape.toString();
  }

  /**
   * Set the axis ranges: the user zoom, or the auto range over live, frozen and
   * afterglow data; optionally equalized to the data area's aspect.
   */
  void applyRanges() {
    Range x;
    Range y;
    // A user zoom uses the ranges captured at zoom time; data changes leave them alone until auto
    // range is restored or the settings change.
    if (userZoom) {
      x = zoomX;
      y = zoomY;
    } else {
      List<double[]> xs = new ArrayList<>();
      List<double[]> ys = new ArrayList<>();
      collect(drawn, xs, ys);
      // Frozen and afterglow snapshots are filtered by the current visibility, so hidden traces
      // never widen the auto range.
      collect(frozen == null ? null : frozen.visibleIn(settings), xs, ys);
      for (XyTraceData frame : afterglowFrames.getFrames()) {
        collect(frame.visibleIn(settings), xs, ys);
      }
      x = XyAxisScaler.axisRange(settings.xAxis, xs);
      y = XyAxisScaler.axisRange(settings.yAxis, ys);
    }
    // Equal scaling also runs on a user zoom, so the stored zoom ranges are widened to the data
    // area's aspect and never used as is.
    if (settings.equalScaling) {
      Rectangle2D area = getDataArea();
      Range[] equal = XyAxisScaler.equalize(x, y, area.getWidth(), area.getHeight());
      x = equal[0];
      y = equal[1];
      // The area is remembered so dataAreaDrawn can tell whether a later paint changed its size.
      equalizedArea = area;
    }
    xAxis.setRange(x);
    yAxis.setRange(y);
  }

  private static void collect(XyTraceData data, List<double[]> xs, List<double[]> ys) {
    if (data == null) {
      return;
    }
    for (XyTraceData.Trace trace : data.getTraces()) {
      xs.add(trace.x);
      ys.add(trace.y);
    }
  }

  /** A rubber-band zoom: hold the ranges from now on. */
  private void userZoomed() {
    userZoom = true;
    zoomX = xAxis.getRange();
    zoomY = yAxis.getRange();
    if (settings.equalScaling) {
      // The captured rubber-band ranges are equalized straight away, so they match the data area's
      // aspect.
      applyRanges(); // re-equalize
    }
  }

  /** After drawing, re-apply the equal scaling if the data area changed size. */
  private void dataAreaDrawn() {
    if (!settings.equalScaling) {
      return;
    }
    Rectangle2D area = getDataArea();
    // Both sides must stay within 1 px; for example a width going from 400.0 to 400.8 is ignored,
    // while 400 to 402 re-equalizes.
    if (equalizedArea != null
        && Math.abs(area.getWidth() - equalizedArea.getWidth()) <= RESIZE_TOLERANCE
        && Math.abs(area.getHeight() - equalizedArea.getHeight()) <= RESIZE_TOLERANCE) {
      return; // nothing changed, and setting ranges would re-trigger the event
    }
    // Deferred: not inside the drawing pass.
    SwingUtilities.invokeLater(this::applyRanges);
  }

  private Rectangle2D getDataArea() {
    // Clone: the rendering info's area is reused between paints.
    return (Rectangle2D) chartPanel.getChartRenderingInfo().getPlotInfo().getDataArea().clone();
  }

  @Override
  public void setPlotType(PlotType type) {
    // Every type other than DOTS falls back to LINE, since only these two are supported here.
    plotType = type == PlotType.DOTS ? PlotType.DOTS : PlotType.LINE;
    liveRenderer.setDefaultLinesVisible(plotType == PlotType.LINE);
    liveRenderer.setDefaultShapesVisible(plotType == PlotType.DOTS);
    refreshFrozenDataset();
    refreshAfterglowDatasets();
  }

  @Override
  public void setLineWidth(int width) {
    lineWidth = PlotStyle.clampLineWidth(width);
    liveRenderer.setLineWidth(lineWidth);
    refreshFrozenDataset();
    refreshAfterglowDatasets();
  }

  public int getLineWidth() {
    return lineWidth;
  }

  /** A faded trace renderer for a snapshot. */
  private XYLineAndShapeRenderer createFadedRenderer(XyTraceData frame, float alpha,
      Stroke stroke) {
    List<Color> colors = new ArrayList<>();
    for (XyTraceData.Trace trace : frame.getTraces()) {
      colors.add(trace.color);
    }
    return TraceRenderer.createFaded(plotType == PlotType.DOTS, colors, alpha, stroke);
  }

  // --- freeze -------------------------------------------------------------------

  @Override
  public void setFrozen(boolean on) {
    // Freezing with no data leaves nothing frozen, so isFrozen reports false in that case.
    frozen = on && !displayed.isEmpty() ? displayed : null;
    refreshFrozenDataset();
    applyRanges(); // the frozen data counts into the ranges
  }

  @Override
  public boolean isFrozen() {
    return frozen != null;
  }

  private void refreshFrozenDataset() {
    if (frozen == null) {
      plot.setDataset(1, null);
      return;
    }
    XyTraceData visibleFrozen = frozen.visibleIn(settings);
    plot.setDataset(1, toDataset(visibleFrozen));
    // The frozen snapshot is drawn in slot 1 at 35% alpha with its own stroke; the REVERSE
    // rendering order keeps the live dataset 0 on top of it.
    plot.setRenderer(1, createFadedRenderer(visibleFrozen, 0.35f,
        PlotStyle.frozenStroke(lineWidth)));
  }

  // --- afterglow ----------------------------------------------------------------

  @Override
  public void setAfterglow(boolean on) {
    afterglow = on;
    if (!on) {
      dropAfterglow();
    }
  }

  @Override
  public void setAfterglowCount(int count) {
    if (afterglowFrames.setCount(count)) {
      refreshAfterglowDatasets();
    }
  }

  @Override
  public int getAfterglowCount() {
    return afterglowFrames.getCount();
  }

  private void pushAfterglowFrame() {
    // With afterglow off, or with no data, no frame is recorded; the displayed snapshot is pushed
    // before update replaces it, so the history holds only earlier records.
    if (!afterglow || displayed.isEmpty()) {
      return;
    }
    afterglowFrames.push(displayed);
    refreshAfterglowDatasets();
  }

  private void dropAfterglow() {
    afterglowFrames.clear();
    refreshAfterglowDatasets();
  }

  /** Install the recorded afterglow frames as faded datasets. */
  private void refreshAfterglowDatasets() {
    // The buffer decides the dataset indices and alpha per frame; each frame is filtered by the
    // current visibility before it is installed.
    afterglowFrames.install(chart, (index, frame, alpha) -> {
      XyTraceData visibleFrame = frame.visibleIn(settings);
      plot.setDataset(index, toDataset(visibleFrame));
      plot.setRenderer(index, createFadedRenderer(visibleFrame, alpha,
          PlotStyle.afterglowStroke(lineWidth)));
    });
  }

  // --- cursor -------------------------------------------------------------------

  /** Show or hide the single cursor. */
  public void setCursorShown(boolean on) {
    if (on) {
      // Switching on replaces any other mode; switching off only turns off SINGLE, so the A/B
      // cursors stay shown.
      cursors.setMode(XyCursorPane.Mode.SINGLE);
    } else if (cursors.getMode() == XyCursorPane.Mode.SINGLE) {
      cursors.setMode(XyCursorPane.Mode.OFF);
    }
  }

  public boolean isCursorShown() {
    return cursors.getMode() == XyCursorPane.Mode.SINGLE;
  }

  /** Show or hide the two cursors A and B. */
  public void setTwoCursorsShown(boolean on) {
    if (on) {
      // Switching off clears only the A/B mode, so a single cursor stays shown.
      cursors.setMode(XyCursorPane.Mode.AB);
    } else if (cursors.getMode() == XyCursorPane.Mode.AB) {
      cursors.setMode(XyCursorPane.Mode.OFF);
    }
  }

  public boolean isTwoCursorsShown() {
    return cursors.getMode() == XyCursorPane.Mode.AB;
  }

  /** The sample of cursor A. */
  public void setCursorIndex(int index) {
    cursors.setIndex(XyCursorPane.Handle.A, index);
  }

  public int getCursorIndex() {
    return cursors.getIndex(XyCursorPane.Handle.A);
  }

  /** Bind a key that steps the cursors while the chart has focus. */
  private void bindCursorKey(String key, int direction, boolean page) {
    // The name is made unique per key, so the four bindings do not overwrite each other in the
    // action map.
    String name = "xyCursor" + key;
    chartPanel.getInputMap(JComponent.WHEN_FOCUSED)
        .put(KeyStroke.getKeyStroke(key), name);
    chartPanel.getActionMap().put(name, new AbstractAction() {
      private static final long serialVersionUID = 1;

      @Override
      public void actionPerformed(ActionEvent event) {
        // In OFF mode the keys are consumed without effect; page keys step by the cursor pane's
        // page size.
        if (cursors.getMode() == XyCursorPane.Mode.OFF) {
          return;
        }
        cursors.step(direction * (page ? cursors.pageStep() : 1));
      }
    });
  }

  /**
   * A click places or removes a marker in marker mode, or moves the single
   * cursor to the nearest sample.
   */
  void clicked(Point point) {
    if (markerMode) {
      markerClicked(point);
    } else if (cursors.getMode() == XyCursorPane.Mode.SINGLE) {
      // Nearest in pixel distance.
      int[] nearest = nearestSample(point, Double.POSITIVE_INFINITY);
      if (nearest != null) {
        cursors.setIndex(XyCursorPane.Handle.A, nearest[1]);
      }
    }
  }

  /**
   * The nearest drawn sample to a screen position as {@code [traceSlot, sample]},
   * or {@code null} if none lies within {@code maxDistance} pixels.
   */
  int[] nearestSample(Point point, double maxDistance) {
    Rectangle2D area = chartPanel.getScreenDataArea();
    ValueAxis domain = plot.getDomainAxis();
    ValueAxis range = plot.getRangeAxis();
    int[] nearest = null;
    double smallest = maxDistance;
    // Pixel distance, not data distance: on axes with very different scales this picks the sample
    // that looks closest on screen.
    for (int t = 0; t < drawn.getTraces().size(); t++) {
      XyTraceData.Trace trace = drawn.getTraces().get(t);
      for (int i = 0; i < trace.size(); i++) {
        double x = domain.valueToJava2D(trace.x[i], area, plot.getDomainAxisEdge());
        double y = range.valueToJava2D(trace.y[i], area, plot.getRangeAxisEdge());
        double distance = point.distance(x, y);
        // The <= comparison means that on a tie the sample found later wins, so a later trace
        // beats an earlier one at the same position.
        if (distance <= smallest) {
          smallest = distance;
          nearest = new int[] {t, i};
        }
      }
    }
    return nearest;
  }

  /** The screen position of axis coordinates, or {@code null} if it cannot be mapped. */
  private XyCursorPane.ScreenMapper screenMapper() {
    Rectangle2D area = chartPanel.getScreenDataArea();
    ValueAxis domain = plot.getDomainAxis();
    ValueAxis range = plot.getRangeAxis();
    RectangleEdge domainEdge = plot.getDomainAxisEdge();
    RectangleEdge rangeEdge = plot.getRangeAxisEdge();
    // The lambda captures the data area and axes at creation time; a mapper that outlives a resize
    // maps against the old area.
    return (x, y) -> {
      double screenX = domain.valueToJava2D(x, area, domainEdge);
      double screenY = range.valueToJava2D(y, area, rangeEdge);
      // A null point tells the caller the coordinates cannot be placed on screen.
      return Double.isNaN(screenX) || Double.isNaN(screenY)
          ? null : new Point2D.Double(screenX, screenY);
    };
  }

  // --- polar cursors -------------------------------------------------------------

  /** Show or hide the angle cursors; they can only be shown on applicable traces. */
  public void setAngleCursors(boolean on) {
    // Switching to the state already set does nothing, and switching on is refused when the drawn
    // traces do not allow polar cursors.
    if (on == polar.isAngleActive() || (on && !isPolarApplicable())) {
      return;
    }
    polar.setAngleActive(on, xAxis.getRange(), yAxis.getRange());
    polarSwitched();
  }

  public boolean isAngleCursors() {
    return polar.isAngleActive();
  }

  /** Show or hide the radius cursors; they can only be shown on applicable traces. */
  public void setRadiusCursors(boolean on) {
    if (on == polar.isRadiusActive() || (on && !isPolarApplicable())) {
      return;
    }
    polar.setRadiusActive(on, xAxis.getRange(), yAxis.getRange());
    polarSwitched();
  }

  public boolean isRadiusCursors() {
    return polar.isRadiusActive();
  }

  /** Whether the polar cursors work on the drawn traces. */
  public boolean isPolarApplicable() {
    return XyPolarReadout.isApplicable(drawn);
  }

  /**
   * Where the polar readouts are shown: beside the cursor pane (below the
   * chart) or on the legend. Only their location changes.
   */
  @Override
  public void setCursorReadoutsInPane(boolean inPane) {
    if (inPane == cursorReadoutsInPane) {
      return;
    }
    cursorReadoutsInPane = inPane;
    refreshPolarReadouts();
    chart.fireChartChanged();
  }

  /** A polar cursor was switched: refresh and reset the pointer shape. */
  private void polarSwitched() {
    polarChanged();
    updateLabelHover(null);
  }

  /** The polar geometry changed: refresh the readouts and the cursor reference. */
  private void polarChanged() {
    refreshPolarReadouts();
    updateCursorReference();
    chart.fireChartChanged();
  }

  /** The cursor reference is the polar centre when shown, else the origin. */
  private void updateCursorReference() {
    boolean centre = polar.isCentreShown();
    // Without a centre the cursor readouts are measured from the origin (0, 0).
    cursors.setReference(centre ? polar.getCentreX() : 0, centre ? polar.getCentreY() : 0);
  }

  /** Rebuild the polar readouts as legend tiles and as panes beside the cursor pane. */
  private void refreshPolarReadouts() {
    String unit = XyPolarReadout.commonUnit(drawn);
    List<Block> tiles = new ArrayList<>();
    if (polar.isAngleActive()) {
      List<CursorLegendBlock.Row> rows =
          XyPolarReadout.angleRows(polar.getAngle(XyPolarCursors.Handle.A1),
              polar.getAngle(XyPolarCursors.Handle.A2));
      angleTile.setContent(XyPolarReadout.ANGLE_HEADER, rows, XyPolarReadout.cellTemplate(""));
      anglePane.setContent(XyPolarReadout.ANGLE_HEADER, null, rows,
          XyPolarReadout.cellTemplate(""));
      tiles.add(angleTile);
    }
    if (polar.isRadiusActive()) {
      List<CursorLegendBlock.Row> rows =
          XyPolarReadout.radiusRows(polar.getRadius(XyPolarCursors.Handle.R1),
              polar.getRadius(XyPolarCursors.Handle.R2), unit);
      radiusTile.setContent(XyPolarReadout.RADIUS_HEADER, rows,
          XyPolarReadout.cellTemplate(unit));
      radiusPane.setContent(XyPolarReadout.RADIUS_HEADER, null, rows,
          XyPolarReadout.cellTemplate(unit));
      tiles.add(radiusTile);
    }
    if (polar.isCentreShown()) {
      List<CursorLegendBlock.Row> rows =
          XyPolarReadout.centreRows(polar.getCentreX(), polar.getCentreY(), unit);
      centreTile.setContent(XyPolarReadout.CENTRE_HEADER, rows, XyPolarReadout.cellTemplate(unit));
      centrePane.setContent(XyPolarReadout.CENTRE_HEADER, null, rows,
          XyPolarReadout.cellTemplate(unit));
      tiles.add(centreTile);
    }
    // One location at a time: no legend tiles while the readouts are in panes.
    polarTiles = cursorReadoutsInPane ? new ArrayList<>() : tiles;
    legend.setExtraTiles(polarTiles);
    // Show only the panes of the active cursors.
    boolean inPane = cursorReadoutsInPane;
    // Visibility is touched only on a change, since revalidating on every polar drag would re-lay
    // out the pane on each move.
    boolean changed = anglePane.isVisible() != (inPane && polar.isAngleActive())
        || radiusPane.isVisible() != (inPane && polar.isRadiusActive())
        || centrePane.isVisible() != (inPane && polar.isCentreShown());
    if (changed) {
      anglePane.setVisible(inPane && polar.isAngleActive());
      radiusPane.setVisible(inPane && polar.isRadiusActive());
      centrePane.setVisible(inPane && polar.isCentreShown());
      // The row of panes is tied to the centre, since the angle and radius readouts only exist
      // while a centre is shown.
      polarPanes.setVisible(inPane && polar.isCentreShown());
      revalidate(); // the flip changes the row below the chart
      repaint();
    }
  }

  /** The polar handle under a screen position inside the data area, or {@code null}. */
  private XyPolarCursors.Handle polarHandleAt(Point point) {
    // A null point comes from calls that reset the pointer shape, and is treated as no handle.
    if (point == null || !chartPanel.getScreenDataArea().contains(point)) {
      return null;
    }
    // In marker mode a cursor ring takes precedence.
    if (markerMode && cursors.ringAt(point, screenMapper()) != null) {
      return null;
    }
    return polar.handleAt(point, polarMapper());
  }

  /**
   * Maps between axis and screen coordinates in both directions; a result that
   * cannot be mapped is {@code null}.
   */
  private XyPolarCursors.Mapper polarMapper() {
    Rectangle2D area = chartPanel.getScreenDataArea();
    ValueAxis domain = plot.getDomainAxis();
    ValueAxis range = plot.getRangeAxis();
    RectangleEdge domainEdge = plot.getDomainAxisEdge();
    RectangleEdge rangeEdge = plot.getRangeAxisEdge();
    return new XyPolarCursors.Mapper() {

      @Override
      public Point2D toScreen(double x, double y) {
        double screenX = domain.valueToJava2D(x, area, domainEdge);
        double screenY = range.valueToJava2D(y, area, rangeEdge);
        return Double.isNaN(screenX) || Double.isNaN(screenY)
            ? null : new Point2D.Double(screenX, screenY);
      }

      @Override
      public Point2D toData(double screenX, double screenY) {
        double x = domain.java2DToValue(screenX, area, domainEdge);
        double y = range.java2DToValue(screenY, area, rangeEdge);
        return Double.isNaN(x) || Double.isNaN(y) ? null : new Point2D.Double(x, y);
      }
    };
  }

  /** The polar cursors. */
  XyPolarCursors getPolarCursors() {
    return polar;
  }

  /** The polar readout tiles currently on the legend. */
  List<Block> getPolarTiles() {
    return polarTiles;
  }

  boolean isPolarPaneShown(String title) {
    // Any title other than "Angle" or "Radius" maps to the centre pane.
    ReadoutTablePane pane = "Angle".equals(title) ? anglePane
        : "Radius".equals(title) ? radiusPane : centrePane;
    return polarPanes.isVisible() && pane.isVisible();
  }

  /** The cursor reference x. */
  double getCursorReferenceX() {
    return cursors.getReferenceX();
  }

  // --- markers ------------------------------------------------------------------

  /** Enter or leave marker mode; leaving clears the markers. */
  @Override
  public void setMarkerMode(boolean on) {
    if (markerMode == on) {
      return;
    }
    markerMode = on;
    // Leaving marker mode removes all markers, so they do not come back when the mode is entered
    // again.
    if (!on) {
      clearMarkers();
      updateLabelHover(null);
    }
  }

  @Override
  public boolean isMarkerMode() {
    return markerMode;
  }

  /**
   * Place a datapoint marker at the nearest sample within 12 pixels, or remove
   * the one the click hits. Nothing happens while the scope is active.
   */
  private void markerClicked(Point point) {
    // Markers can be placed or removed only while the scope is not active; otherwise the clicked
    // sample would be replaced by the next record.
    if (scope.isActive()) {
      return;
    }
    MarkerAnnotation hit = markerAt(point);
    if (hit != null) {
      markers.remove(hit);
      plot.removeAnnotation(hit);
      chart.fireChartChanged();
      return;
    }
    // Markers snap only within 12 px, while a single-cursor click accepts any distance.
    int[] nearest = nearestSample(point, 12);
    if (nearest == null) {
      return;
    }
    XyTraceData.Trace trace = drawn.getTraces().get(nearest[0]);
    int i = nearest[1];
    List<String> lines = new ArrayList<>(4);
    lines.add(XyLabels.traceName(trace.index));
    lines.add("X: " + ValueFormat.formatValue(trace.x[i])
        + (trace.xUnit.length() > 0 ? " " + trace.xUnit : ""));
    lines.add("Y: " + ValueFormat.formatValue(trace.y[i])
        + (trace.yUnit.length() > 0 ? " " + trace.yUnit : ""));
    // The sample time is labelled in milliseconds.
    lines.add("t = " + ValueFormat.formatTime(trace.t[i]) + " ms");
    MarkerAnnotation marker = new MarkerAnnotation(trace.x[i], trace.y[i], trace.index,
        trace.color, lines);
    markers.add(marker);
    plot.addAnnotation(marker);
    chart.fireChartChanged();
  }

  /**
   * The datapoint marker whose dot is under a screen position, or {@code null}.
   * Markers of hidden traces are ignored.
   */
  private MarkerAnnotation markerAt(Point point) {
    return MarkerAnnotation.dotAt(getShownMarkers(), point, plot,
        chartPanel.getScreenDataArea());
  }

  /** The datapoint marker whose label block covers a screen position, or {@code null}. */
  private MarkerAnnotation labelAt(Point point) {
    return MarkerAnnotation.labelAt(getShownMarkers(), point);
  }

  /** All markers whose trace is drawn. */
  private List<MarkerAnnotation> getShownMarkers() {
    List<MarkerAnnotation> shown = new ArrayList<>();
    for (MarkerAnnotation marker : markers) {
      // The marker's channel holds the trace index it was placed on, as passed in markerClicked.
      if (isTraceDrawn(marker.getChannel())) {
        shown.add(marker);
      }
    }
    return shown;
  }

  /** Whether the trace with this index is drawn. */
  private boolean isTraceDrawn(int traceIndex) {
    for (XyTraceData.Trace trace : drawn.getTraces()) {
      if (trace.index == traceIndex) {
        return true;
      }
    }
    return false;
  }

  private void clearMarkers() {
    for (MarkerAnnotation marker : markers) {
      plot.removeAnnotation(marker);
    }
    markers.clear();
    // A label drag in progress is dropped along with its marker.
    draggedMarker = null;
    labelDrag.stop();
  }

  /** Keep only the markers of drawn traces on the plot. */
  private void updateMarkerVisibility() {
    // Each marker is removed first, so a marker whose trace is drawn is added back exactly once,
    // never twice.
    for (MarkerAnnotation marker : markers) {
      plot.removeAnnotation(marker);
      if (isTraceDrawn(marker.getChannel())) {
        plot.addAnnotation(marker);
      }
    }
  }

  /**
   * Update the pointer shape and suspend zooming while a marker label, cursor
   * ring or polar handle is under the pointer.
   */
  private void updateLabelHover(Point point) {
    // While a cursor, polar handle or marker label is being dragged, the pointer shape and the
    // zoom switch stay as the press set them; they are re-evaluated on release.
    if (draggedMarker != null || cursors.isDragging() || polar.isDragging()) {
      return; // the pointer belongs to the drag until the release
    }
    boolean overLabel = labelAt(point) != null;
    // Rings count only outside marker mode, because in marker mode a left press never starts a
    // cursor drag, so showing the hand over a ring would promise a drag that does not happen.
    boolean overRing = !overLabel && point != null && !markerMode
        && cursors.ringAt(point, screenMapper()) != null;
    XyPolarCursors.Handle handle = !overLabel && !overRing ? polarHandleAt(point) : null;
    boolean over = overLabel || overRing || handle != null;
    // Zooming is toggled only on a change, so ordinary pointer moves do not keep resetting the
    // chart panel's zoom flags.
    if (over != zoomSuspended) {
      zoomSuspended = over;
      chartPanel.setDomainZoomable(!over);
      chartPanel.setRangeZoomable(!over);
    }
    // The centre marker keeps the plain pointer shapes.
    Cursor pointer;
    if (overRing || (handle != null && handle != XyPolarCursors.Handle.CENTRE)) {
      pointer = XyHandPointers.open();
    } else {
      pointer = Cursor.getPredefinedCursor(over ? Cursor.MOVE_CURSOR : Cursor.DEFAULT_CURSOR);
    }
    // Predefined cursors are shared instances, so a reference comparison is enough to skip
    // redundant setCursor calls.
    if (chartPanel.getCursor() != pointer) {
      chartPanel.setCursor(pointer);
    }
  }

  /** Start dragging the marker label under {@code point}, if there is one. */
  private boolean startLabelDrag(Point point) {
    MarkerAnnotation marker = labelAt(point);
    // A label drag starts only when labelDrag accepts it; otherwise the press goes on to the
    // cursor and polar checks.
    if (marker == null || !labelDrag.start(marker, point, plot, chartPanel.getScreenDataArea())) {
      return false;
    }
    draggedMarker = marker;
    return true;
  }

  /** Move the dragged label to the pointer. */
  private void dragLabel(Point point) {
    // Mouse drags arrive here only while no cursor or polar drag is running; moving is left to
    // labelDrag, including when draggedMarker is null.
    labelDrag.move(draggedMarker, point);
  }

  /**
   * Write the chart with its markers to an image file, followed by the cursor
   * readout and the polar panes when shown.
   */
  @Override
  public void saveChartImage(File file, String format) throws IOException {
    Dimension chartSize = ChartImage.chartSize(chartPanel);
    boolean withReadout = cursors.hasReadout();
    Dimension readoutSize = cursors.getReadoutImageSize();
    // The polar panes go into the image below the readout.
    boolean withPolar = ChartImage.isShown(polarPanes);
    // Image layout: chart at the top, then the cursor readout, then the polar panes, each starting
    // at x = 0; the width is the widest part.
    int readoutHeight = withReadout ? readoutSize.height : 0;
    int width = withReadout ? Math.max(chartSize.width, readoutSize.width) : chartSize.width;
    width = withPolar ? Math.max(width, polarPanes.getWidth()) : width;
    // For example a 600x400 chart with a 500x80 readout and 300x60 panes gives a 600x540 image.
    int height = chartSize.height + readoutHeight + (withPolar ? polarPanes.getHeight() : 0);
    BufferedImage image = ChartImage.create(width, height, getBackground());
    Graphics2D g2 = image.createGraphics();
    try {
      // The markers are passed to the chart drawing along with the chart.
      ChartImage.drawChart(g2, chart, chartSize, markers);
      if (withReadout) {
        cursors.paintReadout(g2, 0, chartSize.height);
      }
      if (withPolar) {
        ChartImage.printPane(g2, polarPanes, 0, chartSize.height + readoutHeight);
      }
    } finally {
      // Disposed in finally, so a failure while painting still releases the graphics context.
      g2.dispose();
    }
    ChartImage.write(image, file, format);
  }

  /** Called after the plot shows new data. */
  public interface UpdateListener {
    void updated();
  }

}
