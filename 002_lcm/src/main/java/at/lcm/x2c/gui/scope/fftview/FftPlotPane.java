package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.ViewPlot;
import at.lcm.x2c.gui.scope.common.AfterglowBuffer;
import at.lcm.x2c.gui.scope.common.AxisRange;
import at.lcm.x2c.gui.scope.common.ChannelLegendTitle;
import at.lcm.x2c.gui.scope.common.ChartImage;
import at.lcm.x2c.gui.scope.common.CursorLegendBlock;
import at.lcm.x2c.gui.scope.common.MarkerAnnotation;
import at.lcm.x2c.gui.scope.common.MarkerLabelDrag;
import at.lcm.x2c.gui.scope.common.MultiCursorOverlay;
import at.lcm.x2c.gui.scope.common.PlotCursors;
import at.lcm.x2c.gui.scope.common.PlotStyle;
import at.lcm.x2c.gui.scope.common.PlotTheme;
import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.gui.scope.common.ReadoutTablePane;
import at.lcm.x2c.gui.scope.common.SampleCount;
import at.lcm.x2c.gui.scope.common.SwingThreads;
import at.lcm.x2c.gui.scope.common.TraceRenderer;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.gui.scope.common.ViewChartPanel;
import at.lcm.x2c.gui.scope.fftview.dsp.Averaging;
import at.lcm.x2c.gui.scope.fftview.dsp.FftWindow;
import at.lcm.x2c.gui.scope.fftview.dsp.HarmonicAnalysis;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumAverager;
import at.lcm.x2c.gui.scope.fftview.dsp.SpectrumScale;
import at.lcm.x2c.scope.Scope;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.ChartUtils;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.chart.axis.Axis;
import org.jfree.chart.axis.LogarithmicAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.block.Block;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.TextAnchor;
import org.jfree.data.Range;
import org.jfree.data.xy.DefaultXYDataset;

/**
 * Renders the selected captures of a {@link Scope} as FFT amplitude traces.
 *
 * <p>{@link #update} copies the selected captures into an immutable
 * {@link FftTraceData} snapshot, averages it, and draws that - so the datasets
 * handed to JFreeChart can never be changed underneath the renderer by a later
 * capture.
 */
public class FftPlotPane extends JPanel implements ViewPlot
{

   private static final long serialVersionUID = 1L;

   /** Width of the dB auto-fit window below the live peak. */
   static final double DB_AUTO_SPAN = 120;

   /** Headroom above the loudest point in dB auto-fit. */
   static final double DB_HEADROOM = 5;

   /** Headroom above the loudest point in linear auto-fit: 5%. */
   static final double LINEAR_HEADROOM = 1.05;

   /**
    * Linear-auto headroom while tables are shown: 15%, so the harmonic labels
    * hovering over the loudest peaks stay on the plot.
    */
   static final double MARKER_HEADROOM_LINEAR = 1.15;

   /**
    * dB headroom while tables are shown: 10 dB (not the 5 of {@link
    * #DB_HEADROOM}), so the order labels above the loudest peaks stay on the
    * plot.
    */
   static final double MARKER_HEADROOM_DB = 10;

   /** No-data message of the plot when no spectrum can be shown. */
   public static final String NOTHING_SHOWN = "No spectrum shown";

   /** Table-marker label font. */
   private static final Font MARKER_FONT = new Font("SansSerif", Font.BOLD, 10);

   private Scope scope;
   private final Scope.ScopeListener scopeListener;

   private final FftSettings settings;

   /** Linear frequency axis. */
   private final NumberAxis linearXAxis = new NumberAxis("Frequency (Hz)");

   /** Logarithmic frequency axis. */
   private final LogarithmicAxis logXAxis = new LogarithmicAxis("Frequency (Hz)");

   private final NumberAxis yAxis = new NumberAxis("");

   private final TraceRenderer renderer = new TraceRenderer();
   private final XYPlot plot;
   private final JFreeChart chart;
   private final ChannelLegendTitle legend;

   /**
    * Bottom status title: the capture count, then the parameters the data was
    * captured with (window, gate) and the frequency resolution. Rebuilt by
    * {@link #showStatus()}; the split exists so the sample count can advance
    * per capture without redoing the resolution text.
    */
   private final TextTitle statusTitle = SampleCount.createSampleCountTitle();

   /** Everything after the capture count - see {@link #statusTitle}. */
   private String statusDetails = "";

   /**
    * Captures since the last arming or scope change. Driven by the scope
    * listener.
    */
   private int sampleCount;

   private final ViewChartPanel chartPanel;

   /** The latest captures. */
   private FftTraceData captured = FftTraceData.EMPTY;

   /** The visible part of {@link #captured}, as currently drawn. */
   private FftTraceData drawn = FftTraceData.EMPTY;

   /**
    * Per-slot accumulators, indexed by {@link FftTraceData.Trace#index}.
    * {@code null} = no history.
    */
   private final SpectrumAverager[] averagers = new SpectrumAverager[12];

   /** The averager construction inputs, to detect a changed signal path. */
   private final String[] averagerKeys = new String[12];

   /**
    * The averaged magnitude currently drawn, per slot. {@code null} per slot =
    * nothing shown.
    */
   private final double[][] shownPeak = new double[12][];

   /**
    * Per slot, the window the drawn {@link #shownPeak} was computed with;
    * {@code null} when nothing is drawn.
    */
   private final FftWindow[] shownWindow = new FftWindow[12];

   /** Gate of the passing live data. */
   private FftGate gate = FftGate.ALL;

   /** Gate of the capture being drawn - reported in the status line. */
   private FftGate capturedGate = FftGate.ALL;

   // -- Freeze: keep a snapshot of the plotted data visible -------------------

   /** Frozen amplitudes; {@code null} = live. See {@link #setFrozen}. */
   private FftTraceData frozen;

   // -- Afterglow: decaying history of the live spectra ------------------------

   /** On/off mirror of the Afterglow toolbar button. */
   private boolean afterglow;

   /**
    * Shared afterglow window bookkeeping - see {@link AfterglowBuffer}.
    * Frames are {@link FftTraceData} snapshots of the processed live spectra.
    */
   private final AfterglowBuffer<FftTraceData> afterglowFrames = new AfterglowBuffer<>();

   /** Faded slot curves per frame, for identity-preserving slot reuse. */
   private Map<FftTraceData, FadedSeries> fadedSeries = new IdentityHashMap<>();

   /** The drawn look of one faded slot: its dataset plus the curve colours. */
   private static final class FadedSeries
   {
      final String look;
      final DefaultXYDataset dataset = new DefaultXYDataset();
      final List<Color> colors = new ArrayList<>();
      /** Value range of the drawn points (NaN until a point arrives). */
      double xLow = Double.NaN, xHigh = Double.NaN;
      double yLow = Double.NaN, yHigh = Double.NaN;

      FadedSeries(String look)
      {
         this.look = look;
      }

      void extend(double x, double y)
      {
         if (!Double.isNaN(x) && !Double.isInfinite(x))
         {
            xLow = Double.isNaN(xLow) ? x : Math.min(xLow, x);
            xHigh = Double.isNaN(xHigh) ? x : Math.max(xHigh, x);
         }
         if (!Double.isNaN(y) && !Double.isInfinite(y))
         {
            yLow = Double.isNaN(yLow) ? y : Math.min(yLow, y);
            yHigh = Double.isNaN(yHigh) ? y : Math.max(yHigh, y);
         }
      }
   }

   /** Line or dots, applied by {@link #setPlotType} (live and faded). */
   private PlotType plotType = PlotType.LINE;

   /** Trace line width. */
   private int lineWidth = 1;

   /**
    * Value range of the drawn traces, gathered while {@link #showSpectra}
    * draws them; {@link #applyRanges} fits the axes to it whenever no user or
    * settings range is active. NaN = no drawn data yet.
    */
   private double xLow = Double.NaN, xHigh = Double.NaN;
   private double yLow = Double.NaN, yHigh = Double.NaN;

   /**
    * Highest value of the live traces, taken before the faded slots extend
    * the range - the anchor of the dB auto-fit.
    */
   private double liveHigh = Double.NaN;

   /** Zoom pushed the ranges out of {@link #applyRanges} until Auto-Range. */
   private boolean userZoom;

   /** Set on arming: until the next capture arrives, updates only redraw. */
   private boolean awaitingCapture;

   // -- Cursor measurement ------------------------------------------------------

   private final PlotCursors cursors;

   /**
    * The scale the horizontal cursors were last placed under. A horizontal dB
    * level means nothing once the axis switches to linear, so a change
    * resets them.
    */
   private SpectrumScale horizontalScale;

   /** The cursor being dragged, if a press landed on one. */
   private PlotCursors.Handle draggedCursor;

   // -- Table markers: numbered labels at the table's components ---------------

   /** Order labels drawn above the components listed in the table. */
   private final List<XYTextAnnotation> tableMarkers = new ArrayList<>();

   /**
    * Value ranges held across updates after a chart-panel zoom - only
    * Auto-Range clears them. Null until the first zoom.
    */
   private Range zoomX;
   private Range zoomY;

   // -- Modes that follow the mouse: markers and the multi cursor ---------------

   /** Marker mode places a point on the nearest spectrum value at a click. */
   private boolean markerMode;
   private final List<SpectrumMarker> markers = new ArrayList<>();

   /** The marker label being dragged, if a press landed on one. */
   private SpectrumMarker draggedMarker;
   /** The grip offset computed at drag start - see MarkerLabelDrag. */
   private final MarkerLabelDrag labelDrag = new MarkerLabelDrag();
   private Point pressPoint;

   /** The vertical cursor last placed or dragged - the one arrow keys step. */
   private PlotCursors.Handle lastVertical = PlotCursors.Handle.V1;

   // -- Multi cursor: one vertical guide with a value label per visible trace --

   private final MultiCursorOverlay multiCursor = new MultiCursorOverlay();
   private boolean multiCursorActive;
   private Point multiCursorPoint;

   /** The frequency and readouts of the last guide. */
   private double multiCursorFrequency = Double.NaN;
   private List<String> multiCursorTexts = new ArrayList<>();

   /** The converted values last drawn, per slot - cursor measurement reads it. */
   private final double[][] shownValues = new double[12][];

   /**
    * Cursor readout tiles for the legend. Template cells set the stable
    * content width; the cursor values live in the content.
    */
   private final CursorLegendBlock verticalTile = CursorLegendBlock.createCursorTile();
   private final CursorLegendBlock horizontalTile = CursorLegendBlock.createCursorTile();

   /** The cursor tiles the legend currently shows. */
   private List<Block> cursorTiles = new ArrayList<>();

   /** Cursor readouts as full-width panes below the plot, like the table. */
   private final ReadoutTablePane verticalPane = new ReadoutTablePane("Vertical cursors");
   private final ReadoutTablePane horizontalPane = new ReadoutTablePane("Horizontal cursors");
   private final JPanel cursorPanes = new JPanel(new MigLayout("ins 0, hidemode 3", "", "[top]"));

   /** Where the cursor readouts land: inside the chart legend or in the panes. */
   private boolean cursorReadoutsInPane;

   /** Whether zooming is switched off because a cursor or label is under the mouse. */
   private boolean zoomSuspended;

   /** The table pane below the plot; hidden with the setting. */
   private final FftTablePane tablePane;

   public FftPlotPane(Scope dataScope, FftSettings settings, PlotType initialPlotType)
   {
      super(new MigLayout("fill, hidemode 3", "[grow]", "[grow][]"));
      this.scope = dataScope;
      this.settings = settings;

      // Accept decades without explicit bounds; the 0-Hz DC bin is skipped by
      // showSpectra instead.
      logXAxis.setStrictValuesFlag(false);
      logXAxis.setAllowNegativesFlag(false);

      // Automatic Y ranges do not force the zero line in; applyRanges does its
      // own framing.
      yAxis.setAutoRangeIncludesZero(false);

      plot = new XYPlot(null, linearXAxis, yAxis, renderer);
      plot.setDatasetRenderingOrder(DatasetRenderingOrder.REVERSE);
      plot.setNoDataMessage("");
      cursors = new PlotCursors(plot);
      chart = new JFreeChart(null, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
      ChartUtils.applyCurrentTheme(chart);

      legend = new ChannelLegendTitle(plot);
      chart.addLegend(legend);
      chart.addSubtitle(statusTitle);

      chartPanel = new ViewChartPanel(chart, new ViewChartPanel.ZoomListener()
      {
         @Override
         public void zoomed()
         {
            // Hold the zoomed ranges across updates from here on (see applyRanges).
            userZoom = true;
            zoomX = plot.getDomainAxis().getRange();
            zoomY = yAxis.getRange();
            refreshMultiCursor(); // the guide straddles stale pixels
         }

         @Override
         public void autoRestored()
         {
            userZoom = false;
            applyRanges();
            refreshMultiCursor();
         }
      });
      chartPanel.setDisplayToolTips(false);
      chartPanel.addOverlay(multiCursor);
      add(chartPanel, "grow, wrap");

      // Table and cursor readouts share one row below the plot.
      verticalPane.setVisible(false);
      horizontalPane.setVisible(false);
      tablePane = new FftTablePane(settings, this::showSpectra);
      tablePane.setVisible(false);
      cursorPanes.add(tablePane);
      cursorPanes.add(verticalPane);
      cursorPanes.add(horizontalPane);
      cursorPanes.setVisible(false);
      add(cursorPanes, "growx");
      installCursorMouse();
      bindCursorKey("LEFT", -1);
      bindCursorKey("RIGHT", +1);

      scopeListener = () -> SwingThreads.runOnEventDispatchThread(() -> newDataSet());
      scope.addScopeListener(scopeListener);

      // Seed from the current theme so a pane created after PlotTheme.apply
      // paints itself correctly.
      PlotTheme.current().applyTo(chart);

      setPlotType(initialPlotType);
      update();
   }

   /** Stops listening to the scope; the panel holds no other resources. */
   @Override
   public void dispose()
   {
      scope.removeScopeListener(scopeListener);
   }

   /**
    * Re-binds this view to another {@link Scope}. Averaging restarts:
    * integrated captures of the old signal must not leak into the new one.
    *
    * @param dataScope the session data this view records
    */
   public void setDataScope(Scope dataScope)
   {
      if (dataScope == scope)
         return;
      scope.removeScopeListener(scopeListener);
      scope = dataScope;
      scope.addScopeListener(scopeListener);
      sampleCount = 0;   // the new session has its own capture history
      resetAveraging();  // captures of the old data must not leak through
   }

   /** The amplitudes currently drawn. */
   public FftTraceData getDisplayedData()
   {
      return drawn;
   }

   /**
    * Copies the selected captures out of the {@link Scope}, averages and
    * draws. This is the view-data boundary: everything below works on {@link
    * FftTraceData}.
    */
   public void update()
   {
      process(FftTraceData.fromScope(scope, settings, gate), false);
   }

   /** Settings-driven re-presentation: back to auto ranges, then re-map the data. */
   public void settingsChanged()
   {
      userZoom = false;
      update();
   }

   /** Switches the gate and redraws. */
   public void setGate(FftGate newGate)
   {
      if (gate.equals(newGate))
         return;
      gate = newGate;
      update();
   }

   /** The active gate. */
   public FftGate getGate()
   {
      return gate;
   }

   /** Data switched or averaging setting changed: drop the integration and show the change at once. */
   public void dataChanged()
   {
      resetAveraging();
   }

   /** A new arming supersedes integrated captures of the old data. */
   public void sampleStarted()
   {
      dropAveragers();
      awaitingCapture = true; // the next capture is new data, not an immediate update
      sampleCount = 0;
      showStatus();
   }

   /** Drop the integration but keep the last captures - re-push without a trigger. */
   public void resetAveraging()
   {
      dropAveragers();
      update();
   }

   private void dropAveragers()
   {
      for (int i = 0; i < 12; i++)
      {
         averagers[i] = null;
         averagerKeys[i] = null;
      }
   }

   /** New capture(s) arrived - fold them into the integration. */
   void newDataSet()
   {
      sampleCount = SampleCount.nextSampleCount(sampleCount);
      awaitingCapture = false;
      // The frame pushed is the spectrum still on screen, so the afterglow keeps the picture the
      // new capture replaces; after process it would hold the new one.
      pushAfterglowFrame(); // before the new capture replaces what is shown
      process(FftTraceData.fromScope(scope, settings, gate), true);
   }

   /**
    * Copies the snapshot into captured, feeds the per-slot averagers and redraws; newCapture tells
    * real captures from redraw-only updates.
    */
   private void process(FftTraceData data, boolean newCapture)
   {
      // While waiting for the capture of a new arming, plain updates only
      // redraw what is already there.
      if (awaitingCapture && !newCapture)
      {
         showSpectra();
         return;
      }
      captured = data;
      capturedGate = gate;

      // Feed the averagers; a changed signal path starts a new integration.
      boolean[] present = new boolean[12];
      for (FftTraceData.Trace trace : data.getTraces())
      {
         if (trace.sampleCount == 0)
            continue;
         int i = trace.index;
         present[i] = true;
         String key = averagerKey(trace);
         // Without a new capture, an averager that already has history is not fed again, so a
         // plain redraw never counts the same capture twice; with averaging OFF every call feeds,
         // since the result is only the latest spectrum.
         boolean feed = newCapture || shownPeak[i] == null
               || settings.averaging == Averaging.OFF;
         // A missing averager or a changed key (count, spacing, window, gate and so on) starts a
         // fresh integration, and the first spectrum is always fed so the slot has something to
         // draw.
         if (averagers[i] == null || !key.equals(averagerKeys[i]))
         {
            averagers[i] = new SpectrumAverager(settings.averaging, settings.averageCount);
            averagerKeys[i] = key;
            feed = true;
         }
         if (feed)
         {
            shownPeak[i] = averagers[i].add(trace.peak);
            shownWindow[i] = settings.window;
         }
      }
      // Traces that vanished lose their accumulation and their drawn spectrum.
      for (int i = 0; i < 12; i++)
         if (!present[i])
         {
            averagers[i] = null;
            averagerKeys[i] = null;
            shownPeak[i] = null;
            shownWindow[i] = null;
         }
      showSpectra();
   }

   /** The full signal path of an average - any difference is a new integration. */
   private String averagerKey(FftTraceData.Trace trace)
   {
      // Each part of the key changes the meaning of the magnitudes, so averaging across a change
      // would mix incompatible spectra, for example 1024-sample captures with 2048-sample ones.
      return settings.averaging + "|" + settings.averageCount + "|" + trace.sampleCount + "|" + trace.dt + "|"
            + settings.window + "|" + settings.dcRemoval + "|" + gate;
   }

   /**
    * Maps the averaged magnitudes through the amplitude scale, draws them into
    * one dataset and frames the axes. Log plots skip the 0-Hz DC bin.
    */
   private void showSpectra()
   {
      // Suspend notification so the whole redraw fires one change event.
      boolean notify = chart.isNotify();
      chart.setNotify(false);
      try
      {
         // Cleared first so slots that are not drawn this time leave no stale values for the
         // cursors, markers or export.
         Arrays.fill(shownValues, null);
         // drawn is set before the loop; everything below reads drawn and shownValues, never
         // captured.
         drawn = captured.visibleIn(settings, ViewChannels.channelsOf(scope));
         DefaultXYDataset dataset = new DefaultXYDataset();
         List<ChannelLegendTitle.Entry> entries = new ArrayList<>();
         xLow = Double.NaN;   // the drawn range is gathered anew below
         xHigh = Double.NaN;
         yLow = Double.NaN;
         yHigh = Double.NaN;
         String status = "";

         for (FftTraceData.Trace trace : drawn.getTraces())
         {
            double[] peak = shownPeak[trace.index];
            if (peak == null)
               continue;
            double[] shown = settings.yScale.apply(peak, trace.sampleCount);
            shownValues[trace.index] = shown;

            // A log axis has no position for 0 Hz, so bin 0 is left out; count then is length - 1,
            // and never below 0 for an empty spectrum.
            int first = settings.xLog ? 1 : 0; // the DC bin has no log position
            int count = Math.max(0, shown.length - first);
            double[][] series = new double[2][count];
            for (int k = 0; k < count; k++)
            {
               series[0][k] = trace.frequencies[k + first];
               series[1][k] = shown[k + first];
               extend(series[0][k], series[1][k]);
            }
            int index = dataset.getSeriesCount();
            dataset.addSeries(trace.channelName, series);
            renderer.setSeriesPaint(index, trace.color, false);
            entries.add(new ChannelLegendTitle.Entry(trace.channelName, trace.label, ""));

            if (status.isEmpty())
               status = FftLabels.status(trace.sampleCount, trace.df(), drawn.isTimeKnown(), settings.window, capturedGate.label());
         }
         plot.setDataset(0, dataset);
         // Taken before showFadedSlots widens yHigh with the faded frames, so an old loud frame
         // cannot lift the top of the dB auto-fit window.
         liveHigh = yHigh; // the live peak, before slot datasets change the range
         // Faded slots take dataset indices 1 and up on top of the live dataset 0; with REVERSE
         // rendering order the live traces are painted last, over them.
         showFadedSlots(); // after liveHigh: slot traces must not anchor dB fit
         legend.setEntries(entries);

         String message = captured.getMessage();
         // A message from the capture wins; otherwise the standard text appears only when no trace
         // is visible, and an empty string hides it.
         plot.setNoDataMessage(message != null ? message : (drawn.isEmpty() ? NOTHING_SHOWN : ""));

         statusDetails = status;
         showStatus();

         // The axis is switched before applyRanges, so the ranges land on the axis that is
         // actually shown.
         Object axis = settings.xLog ? logXAxis : linearXAxis;
         if (plot.getDomainAxis() != axis)
            plot.setDomainAxis((ValueAxis) axis);
         // Theme the axis before setting its label.
         PlotTheme.current().applyTo((Axis) axis);
         ((ValueAxis) axis).setLabel(FftLabels.xAxisLabel(drawn.isTimeKnown()));
         yAxis.setLabel(FftLabels.yAxisLabel(settings.yScale, drawn.commonUnit()));
         // The axes are framed before the cursors are re-snapped and before the markers and the
         // multi cursor are placed, since those read the axis ranges and pixel positions.
         applyRanges();
         keepCursorsOnTheAxis();
         refreshCursorReadouts();
         refreshTable();
         showMarkers();
         refreshMultiCursor();
      } finally
      {
         chart.setNotify(notify);
      }
   }

   /** Sets the status title - the dynamic holder, so the count can advance per capture. */
   private void showStatus()
   {
      statusTitle.setText(FftLabels.statusLine(sampleCount, statusDetails));
   }

   /** Folds one drawn point into the held value ranges (see {@link #xLow}). */
   private void extend(double x, double y)
   {
      if (!Double.isNaN(x) && !Double.isInfinite(x))
      {
         xLow = Double.isNaN(xLow) ? x : Math.min(xLow, x);
         xHigh = Double.isNaN(xHigh) ? x : Math.max(xHigh, x);
      }
      if (!Double.isNaN(y) && !Double.isInfinite(y))
      {
         yLow = Double.isNaN(yLow) ? y : Math.min(yLow, y);
         yHigh = Double.isNaN(yHigh) ? y : Math.max(yHigh, y);
      }
   }

   /**
    * Puts both axes where they belong: user zoom first, then the settings
    * ranges, then the drawn range. On a log axis only positive lower bounds
    * are applied.
    */
   void applyRanges()
   {
      ValueAxis x = plot.getDomainAxis();
      // After a zoom the zoom ranges win over the settings and the data fit until autoRestored
      // clears userZoom; a zoom range with a lower bound at or below 0 is not put on a log axis.
      if (userZoom)
      {
         if (zoomX != null && (!settings.xLog || zoomX.getLowerBound() > 0))
            x.setRange(zoomX);
         if (zoomY != null)
            yAxis.setRange(zoomY);
         return; // the zoom outranks the settings
      }
      AxisRange xRange = settings.xAxis;
      // A fixed settings range applies only when it is valid, and on a log axis only with a
      // positive minimum; otherwise the axis falls back to the drawn range, which needs xHigh >
      // xLow.
      if (!xRange.auto && AxisRange.isValid(xRange.min, xRange.max) && (!settings.xLog || xRange.min > 0))
         x.setRange(xRange.min, xRange.max);
      else if (!Double.isNaN(xLow) && xHigh > xLow)
         x.setRange(xLow, xHigh);
      AxisRange yRange = settings.yAxis;
      if (!yRange.auto && AxisRange.isValid(yRange.min, yRange.max))
         yAxis.setRange(yRange.min, yRange.max);
      else if (!Double.isNaN(yHigh))
      {
         double top, bottom;
         if (settings.yScale == SpectrumScale.DB || settings.yScale == SpectrumScale.DBC)
         {
            // The fit anchors on the live peak, not the range widened by the
            // faded slots, and shows at most DB_AUTO_SPAN below it.
            top = yHigh + (settings.table ? MARKER_HEADROOM_DB : DB_HEADROOM);
            double anchor = Double.isNaN(liveHigh) ? yHigh : liveHigh;
            bottom = Math.max(yLow, anchor - DB_AUTO_SPAN) - DB_HEADROOM;
         } else
         {
            // Zero stays in range; pure zero spectra get a fixed unit range.
            // While tables are shown the top leaves room for the order labels.
            top = yHigh > 0 ? yHigh * (settings.table ? MARKER_HEADROOM_LINEAR : LINEAR_HEADROOM) : 1.0;
            bottom = Math.min(0, yLow);
         }
         // When the values would give an empty or inverted range, the axis keeps its previous
         // range.
         if (top > bottom)
            yAxis.setRange(bottom, top);
      }
   }

   // -- Freeze: keep a snapshot of the plotted data visible -------------------

   /**
    * Freezes the current traces as a faded overlay while live captures keep
    * arriving; {@code false} drops the overlay.
    */
   @Override
   public void setFrozen(boolean on)
   {
      // A freeze without curves is nothing.
      FftTraceData shown = captured.withPeaks(shownPeak);
      // The snapshot is taken from the averaged peaks as drawn, not the raw capture; a freeze with
      // no curves stays null, so isFrozen reports false.
      frozen = on && !shown.getTraces().isEmpty() ? shown: null;
      showSpectra();
   }

   @Override
   public boolean isFrozen()
   {
      return frozen != null;
   }

   // -- Afterglow: decaying history of the live spectra -----------------------

   /** Switches the afterglow on/off; switching off clears the history. */
   @Override
   public void setAfterglow(boolean on)
   {
      afterglow = on;
      if (!on)
         clearAfterglow();
   }

   /** Drops the faded frames and redraws. */
   public void clearAfterglow()
   {
      afterglowFrames.clear();
      showSpectra();
   }

   /** Sets the history length. */
   @Override
   public void setAfterglowCount(int count)
   {
      // setCount reports whether anything changed; only then is the view redrawn, so shrinking
      // drops the extra frames at once.
      if (afterglowFrames.setCount(count))
         showSpectra(); // shrinking must drop the runs now, not at next update
   }

   @Override
   public int getAfterglowCount()
   {
      return afterglowFrames.getCount();
   }

   /**
    * Pushes the frame the incoming data replaces - the processed live
    * spectrum. A capture without curves pushes nothing.
    */
   private void pushAfterglowFrame()
   {
      if (!afterglow)
         return;
      FftTraceData shown = captured.withPeaks(shownPeak);
      if (shown.getTraces().isEmpty())
         return;
      afterglowFrames.push(shown);
   }

   /**
    * Installs the faded layers on top of the live dataset: the frozen
    * snapshot in slot 1, then the afterglow frames. Faded datasets are reused
    * while their look is unchanged.
    */
   private void showFadedSlots()
   {
      // A new map is filled per redraw and replaces fadedSeries, so frames that dropped out of the
      // history also drop their cached series.
      Map<FftTraceData, FadedSeries> shown = new IdentityHashMap<>();
      if (frozen == null)
         plot.setDataset(1, null);
      else
         showFaded(1, frozen, 0.35f, PlotStyle.frozenStroke(lineWidth), shown);
      afterglowFrames.install(chart,
            (index, frame, alpha) -> showFaded(index, frame, alpha, PlotStyle.afterglowStroke(lineWidth), shown));
      fadedSeries = shown;
   }

   /** Draws one faded frame - visible channels only. */
   private void showFaded(int slot, FftTraceData frame, float alpha, Stroke stroke, Map<FftTraceData, FadedSeries> shown)
   {
      FftTraceData visible = frame.visibleIn(settings, ViewChannels.channelsOf(scope));

      String look = fadedLook(visible);
      // The cache is keyed by frame identity and kept only while the look string is the same; a
      // change of scale, axis kind or visible slots rebuilds the series.
      FadedSeries series = fadedSeries.get(frame);
      if (series == null || !series.look.equals(look))
         series = makeFaded(visible, look);
      shown.put(frame, series);
      // The faded range widens the axis fit through the cached bounds; extend skips NaN, so an
      // empty faded series adds nothing.
      extend(series.xLow, series.yLow);
      extend(series.xHigh, series.yHigh);
      plot.setDataset(slot, series.dataset);
      plot.setRenderer(slot, TraceRenderer.createFaded(plotType == PlotType.DOTS, series.colors, alpha, stroke));
   }

   /** The key a faded series is reused under: scale, axis kind and the visible slots. */
   private String fadedLook(FftTraceData visible)
   {
      StringBuilder look = new StringBuilder();
      look.append(settings.yScale).append('|').append(settings.xLog);
      for (FftTraceData.Trace trace : visible.getTraces())
         look.append('|').append(trace.index);
      return look.toString();
   }

   /** Builds one faded series with the geometry of the live traces. */
   private FadedSeries makeFaded(FftTraceData visible, String look)
   {
      FadedSeries faded = new FadedSeries(look);
      int first = settings.xLog ? 1 : 0;
      for (FftTraceData.Trace trace : visible.getTraces())
      {
         double[] values = settings.yScale.apply(trace.peak, trace.sampleCount);
         // The shorter of values and frequencies bounds the copy, so a frame with mismatched
         // arrays cannot index past either one.
         int count = Math.max(0, Math.min(values.length, trace.frequencies.length) - first);
         double[][] series = new double[2][count];
         for (int k = 0; k < count; k++)
         {
            series[0][k] = trace.frequencies[k + first];
            series[1][k] = values[k + first];
            faded.extend(series[0][k], series[1][k]);
         }
         faded.dataset.addSeries(trace.channelName + "@faded", series);
         faded.colors.add(trace.color);
      }
      return faded;
   }

   // -- Data export: the visible curves as text or script -----------------------
   // Values are exactly what is drawn (scale applied).

   /** True when there are curves to export (at least one converted trace). */
   public boolean hasExportData()
   {
      for (FftTraceData.Trace trace : drawn.getTraces())
         if (shownValues[trace.index] != null)
            return true;
      return false;
   }

   /** Writes the visible curves as text data or a ready-to-run script. */
   public void writeExport(Scope.ExportLanguage language, File directory, String scriptName, String varName) throws IOException
   {
      FftExport.write(language, directory, scriptName, varName, drawn, shownValues, settings.yScale, statusDetails);
   }

   /** The data script, for the preview - see {@link #writeExport}. */
   String exportScript(Scope.ExportLanguage language, String varName)
   {
      return FftExport.toScript(language, varName, drawn, shownValues, settings.yScale, statusDetails);
   }

   // -- Cursor measurement -----------------------------------------------------

   /**
    * Vertical cursors snap to the spectrum bins. Activation seeds the pair
    * within the visible axis - on the log axis in the exponent domain.
    */
   public void setVerticalCursors(boolean on)
   {
      if (on == cursors.isVerticalActive())
         return;
      cursors.setVerticalActive(on);
      if (on)
      {
         ValueAxis axis = plot.getDomainAxis();
         double lower = axis.getLowerBound();
         double upper = axis.getUpperBound();
         for (PlotCursors.Handle handle : new PlotCursors.Handle[] { PlotCursors.Handle.V1, PlotCursors.Handle.V2 })
         {
            boolean first = handle == PlotCursors.Handle.V1;
            // On a log axis the seed is spread in the log domain, so both cursors land at sensible
            // decades; this needs lower > 0, and a non-positive lower bound falls back to linear
            // spacing.
            double seed = settings.xLog && lower > 0
                  ? Math.exp(PlotCursors.seedValue(Math.log(lower), Math.log(upper), first))
                  : PlotCursors.seedValue(lower, upper, first);
            cursors.setValue(handle, snapToBin(seed));
         }
         lastVertical = PlotCursors.Handle.V1;
      }
      cursorsChanged();
   }

   public boolean isVerticalCursors()
   {
      return cursors.isVerticalActive();
   }

   /** Horizontal cursors remember the scale they were placed under. */
   public void setHorizontalCursors(boolean on)
   {
      if (on == cursors.isHorizontalActive())
         return;
      cursors.setHorizontalActive(on);
      horizontalScale = settings.yScale;
      cursorsChanged();
   }

   public boolean isHorizontalCursors()
   {
      return cursors.isHorizontalActive();
   }

   /** Selects where the cursor readouts land - inside the chart or as panes below it. */
   @Override
   public void setCursorReadoutsInPane(boolean inPane)
   {
      if (inPane == cursorReadoutsInPane)
         return;
      cursorReadoutsInPane = inPane;
      cursorsChanged();
   }

   private void cursorsChanged()
   {
      refreshCursorReadouts();
      chart.fireChartChanged();
   }

   /** Nearest spectral bin for a domain position. */
   private double snapToBin(double frequency)
   {
      FftTraceData.Trace trace = firstWithData();
      // With no drawn data the value stays as it is instead of snapping.
      if (trace == null)
         return frequency;
      int bin = FftCursorReadout.binOf(trace, frequency);
      // On a log axis the DC bin is clamped away (at least bin 1), because it is not drawn there.
      if (settings.xLog)
         bin = Math.min(Math.max(1, bin), trace.frequencies.length - 1);
      return trace.frequencies[bin];
   }

   private FftTraceData.Trace firstWithData()
   {
      for (FftTraceData.Trace trace : drawn.getTraces())
         if (trace.sampleCount > 0 && trace.frequencies.length > 1)
            return trace;
      return null;
   }

   /**
    * Re-snaps the vertical cursors to the bins, and resets horizontal cursors
    * whose scale changed - called after every redraw.
    */
   private void keepCursorsOnTheAxis()
   {
      if (cursors.isVerticalActive() && firstWithData() != null)
         for (PlotCursors.Handle handle : new PlotCursors.Handle[] { PlotCursors.Handle.V1, PlotCursors.Handle.V2 })
            cursors.setValue(handle, snapToBin(cursors.getValue(handle)));
      if (cursors.isHorizontalActive() && settings.yScale != horizontalScale)
      {
         // Switching off and on again places the horizontal cursors anew, since a level under the
         // old scale means nothing under the new one.
         cursors.setHorizontalActive(false);
         cursors.setHorizontalActive(true);
         horizontalScale = settings.yScale;
      }
   }

   /** Steps the last vertical cursor along the bins. No-op when vertical cursors are off. */
   void stepVerticalCursor(int bins)
   {
      FftTraceData.Trace trace = firstWithData();
      if (!cursors.isVerticalActive() || trace == null)
         return;
      int first = settings.xLog ? 1 : 0;
      int bin = FftCursorReadout.binOf(trace, cursors.getValue(lastVertical)) + bins;
      // The stepped bin is clamped to the stored range, starting at 1 on a log axis, so holding an
      // arrow key stops at the ends.
      cursors.setValue(lastVertical, trace.frequencies[Math.max(first, Math.min(trace.frequencies.length - 1, bin))]);
      cursorsChanged();
   }

   /** Refills the contents of the active readout tiles for the current cursor positions. */
   private void refreshCursorReadouts()
   {
      List<Block> tiles = new ArrayList<>();
      String template = FftCursorReadout.cellTemplate(drawn, settings.yScale);
      if (cursors.isVerticalActive())
      {
         List<CursorLegendBlock.Row> rows = FftCursorReadout.verticalRows(drawn, shownValues,
               cursors.getValue(PlotCursors.Handle.V1), cursors.getValue(PlotCursors.Handle.V2), settings.yScale);
         verticalTile.setContent(FftCursorReadout.VERTICAL_HEADER, rows, template);
         verticalPane.setContent(FftCursorReadout.VERTICAL_HEADER, null, rows, template);
         tiles.add(verticalTile);
      }
      if (cursors.isHorizontalActive())
      {
         String unit = FftCursorReadout.valueUnit(settings.yScale, drawn.commonUnit());
         List<CursorLegendBlock.Row> rows = FftCursorReadout.horizontalRows(
               cursors.getValue(PlotCursors.Handle.H1), cursors.getValue(PlotCursors.Handle.H2), unit);
         horizontalTile.setContent(FftCursorReadout.HORIZONTAL_HEADER, rows, template);
         horizontalPane.setContent(FftCursorReadout.HORIZONTAL_HEADER, null, rows, template);
         tiles.add(horizontalTile);
      }
      // In pane mode the legend gets an empty list while the panes keep their content;
      // updateBelowPlot decides which panes are shown.
      cursorTiles = cursorReadoutsInPane ? new ArrayList<>() : tiles;
      legend.setExtraTiles(cursorTiles);
      updateBelowPlot();
   }

   /** Shows the table and the cursor readout panes below the plot as needed. */
   private void updateBelowPlot()
   {
      boolean vertical = cursorReadoutsInPane && cursors.isVerticalActive();
      boolean horizontal = cursorReadoutsInPane && cursors.isHorizontalActive();
      boolean table = settings.table;
      // Layout work only runs when a visibility actually changes; every redraw calls this path.
      if (verticalPane.isVisible() != vertical || horizontalPane.isVisible() != horizontal
            || tablePane.isVisible() != table)
      {
         verticalPane.setVisible(vertical);
         horizontalPane.setVisible(horizontal);
         tablePane.setVisible(table);
         cursorPanes.setVisible(vertical || horizontal || table);
         revalidate();
         repaint();
      }
   }

   /**
    * Cursor drags run alongside the zoom drag; cursors win from the click. A
    * short click elsewhere on the plot toggles a marker point - a drag over
    * empty space still rubber-bands the zoom.
    */
   private void installCursorMouse()
   {
      // Arrow keys need keyboard focus on the plot.
      chartPanel.setFocusable(true);
      chartPanel.addMouseListener(new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent e)
         {
            chartPanel.requestFocusInWindow();
            pressPoint = null;
            if (!SwingUtilities.isLeftMouseButton(e))
               return;
            // A label grab belongs to the label, wherever it sits.
            if (startLabelDrag(e.getPoint()))
               return;
            draggedCursor = cursors.cursorAt(e.getPoint(), chartPanel.getScreenDataArea(), 5);
            // pressPoint is kept only for presses on empty plot space; mouseReleased uses it to
            // tell a click from a drag.
            if (draggedCursor == null)
               pressPoint = e.getPoint();
         }

         @Override
         public void mouseReleased(MouseEvent e)
         {
            Point pressed = pressPoint;
            boolean draggedSomething = draggedMarker != null || draggedCursor != null;
            pressPoint = null;
            draggedMarker = null;
            labelDrag.stop();
            draggedCursor = null;
            // A release within 3 pixels of the press counts as a click; longer moves are zoom
            // drags and place no marker.
            if (!draggedSomething && pressed != null && pressed.distance(e.getPoint()) <= 3)
               markerClicked(e.getPoint());
            setMultiCursorPoint(e.getPoint());
            updateCursorHover(e.getPoint());
         }

         @Override
         public void mouseExited(MouseEvent e)
         {
            setMultiCursorPoint(null);
            updateCursorHover(null);
         }
      });
      chartPanel.addMouseMotionListener(new MouseMotionAdapter()
      {
         @Override
         public void mouseMoved(MouseEvent e)
         {
            setMultiCursorPoint(e.getPoint());
            updateCursorHover(e.getPoint());
         }

         @Override
         public void mouseDragged(MouseEvent e)
         {
            if (draggedMarker != null)
            {
               setMultiCursorPoint(e.getPoint());
               dragLabel(e.getPoint());
            } else
            {
               // The guide is hidden while a cursor is dragged, so it does not sit over the cursor
               // line.
               setMultiCursorPoint(draggedCursor != null ? null : e.getPoint());
               dragCursor(e.getPoint());
            }
         }
      });
   }

   private void dragCursor(Point point)
   {
      Rectangle2D area = chartPanel.getScreenDataArea();
      if (draggedCursor == null || area == null || area.isEmpty())
         return;
      double value = cursors.valueAt(draggedCursor, point, area);
      // A vertical cursor sits on a spectrum bin.
      if (draggedCursor.isVertical())
      {
         value = snapToBin(value);
         lastVertical = draggedCursor;
      }
      cursors.setValue(draggedCursor, value);
      cursorsChanged();
   }

   /** Sets the mouse cursor shape, and switches zooming off while a cursor or label is under the mouse. */
   private void updateCursorHover(Point point)
   {
      // While a drag is running, the shape and zoom state set at its start stay in place.
      if (draggedCursor != null || draggedMarker != null)
         return; // the active gesture owns the cursor shape
      // A label wins over a cursor passing underneath.
      boolean overLabel = labelAt(point) != null;
      PlotCursors.Handle over = overLabel ? null
            : cursors.cursorAt(point, chartPanel.getScreenDataArea(), 5);
      boolean suspend = overLabel || over != null;
      if (suspend != zoomSuspended)
      {
         zoomSuspended = suspend;
         // Zoom is switched off under a cursor or label so the press drags the item instead of
         // starting a rubber band.
         chartPanel.setDomainZoomable(!suspend);
         chartPanel.setRangeZoomable(!suspend);
      }
      int type = overLabel ? Cursor.MOVE_CURSOR
            : over == null ? Cursor.DEFAULT_CURSOR
               : over.isVertical() ? Cursor.E_RESIZE_CURSOR : Cursor.N_RESIZE_CURSOR;
      if (chartPanel.getCursor().getType() != type)
         chartPanel.setCursor(Cursor.getPredefinedCursor(type));
   }

   // -- Marker mode: points placed on the spectrum by clicking -----------------

   @Override
   public void setMarkerMode(boolean on)
   {
      if (markerMode == on)
         return;
      markerMode = on;
      if (!on)
      {
         clearMarkers();
         updateCursorHover(null); // label grabs end with the mode
      }
   }

   @Override
   public boolean isMarkerMode()
   {
      return markerMode;
   }

   /** Removes every marker point. */
   private void clearMarkers()
   {
      for (SpectrumMarker marker : markers)
         if (marker.annotation != null)
            plot.removeAnnotation(marker.annotation);
      markers.clear();
      draggedMarker = null;
      labelDrag.stop();
   }

   /**
    * A click on a marker point removes it; elsewhere, while in marker mode,
    * it sets a new one on the nearest spectrum value. Without a hit nothing
    * happens.
    */
   private void markerClicked(Point point)
   {
      Rectangle2D area = chartPanel.getScreenDataArea();
      // Clicks outside the data area or outside marker mode are ignored.
      if (!markerMode || area == null || !area.contains(point))
         return;
      SpectrumMarker hit = markerAt(point, area);
      if (hit != null)
      {
         markers.remove(hit);
         if (hit.annotation != null)
            plot.removeAnnotation(hit.annotation);
         return;
      }
      SpectrumMarker nearest = nearestPoint(point, area);
      if (nearest != null)
      {
         markers.add(nearest);
         showMarkers();
         chart.fireChartChanged();
      }
   }

   /** The drawn point nearest to the mouse within 12 pixels, over all visible traces. */
   private SpectrumMarker nearestPoint(Point point, Rectangle2D area)
   {
      ValueAxis xAxis = plot.getDomainAxis();
      // Only bins within ±12 pixels are checked, one extra bin on each side for rounding; low and
      // high may be swapped on an inverted axis, hence the min and max.
      double low = xAxis.java2DToValue(point.getX() - 12.0, area, plot.getDomainAxisEdge());
      double high = xAxis.java2DToValue(point.getX() + 12.0, area, plot.getDomainAxisEdge());
      SpectrumMarker nearest = null;
      double smallest = 12.0;
      for (FftTraceData.Trace trace : drawn.getTraces())
      {
         int first = Math.max(0, nearestBin(trace.frequencies, Math.min(low, high)) - 1);
         int last = Math.min(trace.frequencies.length - 1, nearestBin(trace.frequencies, Math.max(low, high)) + 1);
         for (int bin = first; bin <= last; bin++)
         {
            double value = markedValue(trace, bin);
            if (Double.isNaN(value))
               continue;
            double x = xAxis.valueToJava2D(trace.frequencies[bin], area, plot.getDomainAxisEdge());
            double y = plot.getRangeAxis().valueToJava2D(value, area, plot.getRangeAxisEdge());
            double distance = point.distance(x, y);
            // Using <= lets a later trace win a tie at the same distance.
            if (distance <= smallest)
            {
               smallest = distance;
               nearest = new SpectrumMarker(trace.index, trace.frequencies[bin]);
            }
         }
      }
      return nearest;
   }

   // -- Multi cursor: one vertical guide, a value per visible trace -------------

   public void setMultiCursor(boolean on)
   {
      if (multiCursorActive == on)
         return;
      multiCursorActive = on;
      refreshMultiCursor();
   }

   public boolean isMultiCursor()
   {
      return multiCursorActive;
   }

   private void setMultiCursorPoint(java.awt.Point point)
   {
      multiCursorPoint = point;
      refreshMultiCursor();
   }

   /** Rebuilds the guide readings at the frequency of the point nearest to the mouse. */
   private void refreshMultiCursor()
   {
      multiCursorFrequency = Double.NaN;
      multiCursorTexts = new ArrayList<>();
      Rectangle2D area = chartPanel.getScreenDataArea();
      SpectrumMarker hit = multiCursorActive && multiCursorPoint != null && area != null
            && area.contains(multiCursorPoint) ? nearestPoint(multiCursorPoint, area) : null;
      if (hit == null)
      {
         multiCursor.clear();
         return;
      }
      List<MultiCursorOverlay.Reading> readings = new ArrayList<>();
      for (FftTraceData.Trace trace : drawn.getTraces())
      {
         int bin = binOf(trace.frequencies, hit.frequency);
         double value = markedValue(trace, bin);
         if (Double.isNaN(value))
            continue;
         String text = FftCursorReadout.amplitudeText(trace, value, settings.yScale);
         readings.add(new MultiCursorOverlay.Reading(trace.frequencies[bin], value, trace.color, text));
         multiCursorTexts.add(text);
      }
      multiCursorFrequency = hit.frequency;
      multiCursor.setReadings(hit.frequency, FftCursorReadout.frequencyLine(hit.frequency, drawn.isTimeKnown()), readings);
   }

   /** Nearest stored bin to a frequency, assuming equally spaced bins. */
   static int nearestBin(double[] frequencies, double frequency)
   {
      // For one bin this returns 0, and for none it returns -1; binOf passes -1 on.
      if (frequencies.length < 2)
         return frequencies.length - 1;
      // Assumes equal spacing from the first two bins. Example: bins 0, 10, 20 Hz and 14 Hz gives
      // position 1.4, so ceil(0.9) = 1.
      double position = (frequency - frequencies[0]) / (frequencies[1] - frequencies[0]);
      // NaN comes from a zero bin spacing (0/0) or a NaN frequency; bin 0 is then used.
      if (Double.isNaN(position))
         return 0;
      // ceil(position - 0.5) rounds a tie down, for example 1.5 gives 1; the result is clamped to
      // the array.
      return (int) Math.max(0, Math.min(frequencies.length - 1, Math.ceil(position - 0.5)));
   }

   /**
    * The bin a frequency belongs to: the nearest bin, and only if it lies
    * within half a bin width; -1 otherwise.
    */
   static int binOf(double[] frequencies, double frequency)
   {
      int bin = nearestBin(frequencies, frequency);
      if (bin < 0)
         return -1;
      double width = frequencies.length > 1 ? frequencies[1] - frequencies[0] : 0;
      // Example: 10-Hz bins and 14 Hz give bin 1 (10 Hz); 4 <= 5, so it counts. A lone bin has
      // width 0 and only matches exactly.
      return Math.abs(frequencies[bin] - frequency) <= width / 2 ? bin : -1;
   }

   /**
    * The value shown at a storage bin, or NaN where there is none: the DC bin
    * drops out on a logarithmic axis, and amplitudes in dB can hold an
    * infinity for a true zero.
    */
   private double markedValue(FftTraceData.Trace trace, int bin)
   {
      double[] values = shownValues[trace.index];
      if (values == null || bin < 0 || bin >= values.length || bin >= trace.frequencies.length
            || (settings.xLog && bin == 0))
         return Double.NaN;
      double value = values[bin];
      // Infinite dB values of a true zero and NaNs count as no value, so markers and readouts skip
      // them.
      return Double.isNaN(value) || Double.isInfinite(value) ? Double.NaN : value;
   }

   /** (Re-)creates every marker point at its frequency's current amplitude, under the saved label placement. */
   private void showMarkers()
   {
      for (SpectrumMarker marker : markers)
      {
         MarkerAnnotation old = marker.annotation;
         if (old != null)
            plot.removeAnnotation(old);
         marker.annotation = null;
         // A marker stays in the list even when its slot or bin is absent now; it gets no
         // annotation and reappears when the data comes back.
         for (FftTraceData.Trace trace : drawn.getTraces())
         {
            if (trace.index != marker.channel)
               continue;
            int bin = binOf(trace.frequencies, marker.frequency);
            double value = markedValue(trace, bin);
            if (Double.isNaN(value))
               break; // no such point in the current data - place it when back
            // The bin's own frequency, not the raw click position.
            double frequency = trace.frequencies[bin];
            marker.annotation = new MarkerAnnotation(frequency, value, trace.index, trace.color,
                  FftCursorReadout.markerLines(trace, value, frequency, settings.yScale, drawn.isTimeKnown()));
            // The dragged label offset carries over to the rebuilt annotation, so redraws do not
            // undo the user's label placement.
            if (old != null)
               marker.annotation.takeLabelPlacement(old);
            plot.addAnnotation(marker.annotation);
            break;
         }
      }
   }

   /** The marker whose point sits under the mouse. */
   private SpectrumMarker markerAt(Point point, Rectangle2D area)
   {
      return markerOf(MarkerAnnotation.dotAt(getMarkerAnnotations(), point, plot, area));
   }

   /** The marker whose label sits under the mouse. */
   private SpectrumMarker labelAt(Point point)
   {
      return markerOf(MarkerAnnotation.labelAt(getMarkerAnnotations(), point));
   }

   private SpectrumMarker markerOf(MarkerAnnotation annotation)
   {
      for (SpectrumMarker marker : markers)
         if (annotation != null && marker.annotation == annotation)
            return marker;
      return null;
   }

   /** Grabs a label for dragging. */
   private boolean startLabelDrag(Point point)
   {
      SpectrumMarker marker = labelAt(point);
      if (marker != null && labelDrag.start(marker.annotation, point, plot, chartPanel.getScreenDataArea()))
      {
         draggedMarker = marker;
         return true;
      }
      return false;
   }

   private void dragLabel(Point point)
   {
      if (draggedMarker != null)
         labelDrag.move(draggedMarker.annotation, point);
   }

   /** The annotations of the markers currently placed. */
   List<MarkerAnnotation> getMarkerAnnotations()
   {
      List<MarkerAnnotation> shown = new ArrayList<>();
      for (SpectrumMarker marker : markers)
         if (marker.annotation != null)
            shown.add(marker.annotation);
      return shown;
   }

   /** Arrow key steps a vertical cursor - only while vertical cursors are on. */
   private void bindCursorKey(String key, int bins)
   {
      String name = "fftCursor" + key;
      chartPanel.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(key), name);
      chartPanel.getActionMap().put(name, new AbstractAction()
      {
         private static final long serialVersionUID = 1L;

         @Override
         public void actionPerformed(ActionEvent e)
         {
            stepVerticalCursor(bins);
         }
      });
   }

   PlotCursors getCursors()
   {
      return cursors;
   }

   /** The frequency the guide is drawn at (NaN when none). */
   double getMultiCursorFrequency()
   {
      return multiCursorFrequency;
   }

   /** The values the guide labels show. */
   List<String> getMultiCursorTexts()
   {
      return multiCursorTexts;
   }

   List<Block> getCursorTiles()
   {
      return cursorTiles;
   }

   /** Whether the selected cursor's readout is shown in the pane below the plot. */
   boolean isCursorPaneShown(boolean vertical)
   {
      return cursorPanes.isVisible() && (vertical ? verticalPane : horizontalPane).isVisible();
   }

   ViewChartPanel getChartPanel()
   {
      return chartPanel;
   }

   // -- Table: peaks or harmonics below the plot --------------------------------

   /** Shows or hides the table below the plot. */
   public void setTableShown(boolean on)
   {
      if (on == settings.table)
         return;
      settings.table = on;
      showSpectra();
   }

   public boolean isTableShown()
   {
      return settings.table;
   }

   public void setTableRows(int rows)
   {
      settings.tableRows = FftSettings.clampTableRows(rows);
      showSpectra();
   }

   public int getTableRows()
   {
      return settings.tableRows;
   }

   /**
    * Refills the table for the chosen spectrum (or the first drawn one) and
    * labels the listed components on the plot with their order.
    */
   private void refreshTable()
   {
      for (XYTextAnnotation marker : tableMarkers)
         plot.removeAnnotation(marker);
      tableMarkers.clear();
      updateBelowPlot();
      if (!settings.table)
         return;
      List<Integer> spectra = new ArrayList<>();
      List<String> names = new ArrayList<>();
      FftTraceData.Trace chosen = null;
      for (FftTraceData.Trace trace : drawn.getTraces())
      {
         spectra.add(trace.index);
         names.add(ViewChannels.shortText(trace.channelName, trace.label));
         if (trace.index == settings.tableSpectrum)
            chosen = trace;
      }
      if (chosen == null && !drawn.getTraces().isEmpty())
         chosen = drawn.getTraces().get(0);
      tablePane.setSpectra(spectra, names, chosen == null ? -1 : chosen.index);
      // The table works on the averaged magnitude before scaling, with the window it was computed
      // with, so the analysis matches the drawn data.
      double[] peak = chosen == null ? null : shownPeak[chosen.index];
      FftWindow window = chosen == null ? null : shownWindow[chosen.index];
      SpectrumScale scale = settings.yScale;
      String unit = chosen == null ? "" : chosen.unit;
      String frequencyUnit = FftCursorReadout.frequencyUnit(drawn.isTimeKnown());
      double reference = peak == null ? Double.NaN : FftTableContent.reference(peak);
      String note = null;
      List<HarmonicAnalysis.Component> components;
      List<CursorLegendBlock.Row> rows;
      if (settings.tableMode == FftSettings.TableMode.PEAKS)
      {
         components = peak == null ? new ArrayList<>()
               : HarmonicAnalysis.peaks(peak, window, chosen.df(), settings.tableRows);
         rows = FftTableContent.peakRows(components, scale, reference, unit, frequencyUnit, settings.tableRows);
      } else
      {
         HarmonicAnalysis.Result result = peak == null ? null
               : HarmonicAnalysis.harmonics(peak, window, chosen.df(), settings.tableRows);
         components = result == null ? new ArrayList<>() : result.components;
         rows = FftTableContent.harmonicRows(result, scale, reference, unit, frequencyUnit, settings.tableRows);
         note = result == null ? null : result.note;
      }
      tablePane.setContent(FftTableContent.header(settings.tableMode, scale), rows,
            FftTableContent.cellTemplate(scale, unit), note);
      for (HarmonicAnalysis.Component component : components)
      {
         // Components without a frequency get a table row but no plot label.
         if (Double.isNaN(component.frequency))
            continue;
         // The label sits on the highest drawn value within the main lobe.
         double y = markerLevel(shownValues[chosen.index], component.frequency / chosen.df(),
               window.mainLobeHalfWidth());
         if (!Double.isNaN(y) && !Double.isInfinite(y))
         {
            XYTextAnnotation marker = new XYTextAnnotation(Integer.toString(component.order), component.frequency, y);
            marker.setFont(MARKER_FONT);
            marker.setPaint(chosen.color);
            marker.setTextAnchor(TextAnchor.BOTTOM_CENTER);
            plot.addAnnotation(marker);
            tableMarkers.add(marker);
         }
      }
   }

   /** The highest non-NaN value within {@code half} bins around {@code bin}, skipping the DC bin. */
   private static double markerLevel(double[] shown, double bin, int half)
   {
      if (shown == null)
         return Double.NaN;
      long centre = Math.round(bin);
      double level = Double.NaN;
      // k starts at 1, so the DC bin never anchors a label; the bounds are longs so that centre ±
      // half cannot overflow.
      for (long k = Math.max(1L, centre - half); k <= Math.min(shown.length - 1L, centre + half); k++)
      {
         double value = shown[(int) k];
         if (!Double.isNaN(value) && (Double.isNaN(level) || value > level))
            level = value;
      }
      return level;
   }

   FftTablePane getTablePane()
   {
      return tablePane;
   }

   List<XYTextAnnotation> getTableMarkers()
   {
      return Collections.unmodifiableList(tableMarkers);
   }

   // -- Appearance ---------------------------------------------------------------

   @Override
   public void setPlotType(PlotType type)
   {
      plotType = type;
      boolean dots = type == PlotType.DOTS;
      renderer.setDefaultLinesVisible(!dots);
      renderer.setDefaultShapesVisible(dots);
      showSpectra();
   }

   @Override
   public void setLineWidth(int width)
   {
      lineWidth = PlotStyle.clampLineWidth(width);
      renderer.setLineWidth(lineWidth);
      showSpectra();
   }

   public int getLineWidth()
   {
      return lineWidth;
   }

   // -- Chart image save: the plot pixels as a file ----------------------------

   /**
    * Renders the chart at its current size, with the marker annotations, into
    * an image file; the panes below the plot join the image when shown.
    */
   @Override
   public void saveChartImage(File file, String format) throws IOException
   {
      Dimension chartSize = ChartImage.chartSize(chartPanel);
      boolean withPanes = ChartImage.isShown(cursorPanes);
      // The panes sit below the chart, and the image is as wide as the wider of the two.
      int imageWidth = withPanes ? Math.max(chartSize.width, cursorPanes.getWidth()) : chartSize.width;
      int imageHeight = withPanes ? chartSize.height + cursorPanes.getHeight() : chartSize.height;
      BufferedImage image = ChartImage.create(imageWidth, imageHeight, getBackground());
      Graphics2D g2 = image.createGraphics();
      try
      {
         ChartImage.drawChart(g2, chart, chartSize, getMarkerAnnotations());
         if (withPanes)
            ChartImage.printPane(g2, cursorPanes, 0, chartSize.height);
      } finally
      {
         // The Graphics2D is disposed even when drawing fails.
         g2.dispose();
      }
      ChartImage.write(image, file, format);
   }

   // -- Test/inspection access ------------------------------------------------

   XYPlot getPlot()
   {
      return plot;
   }

   int getAveragedCaptures(int index)
   {
      return averagers[index] == null ? 0 : averagers[index].size();
   }

   String getStatusDetails()
   {
      return statusDetails;
   }

   String getStatusText()
   {
      return statusTitle.getText();
   }

   /** A marker point: the slot and frequency it was placed at, plus its current annotation. */
   private static final class SpectrumMarker
   {
      final int channel;
      final double frequency;
      MarkerAnnotation annotation;

      SpectrumMarker(int channel, double frequency)
      {
         this.channel = channel;
         this.frequency = frequency;
      }
   }

}
