package at.lcm.x2c.gui.scope.xyview;

import at.lcm.x2c.gui.scope.common.ReadoutTablePane;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.geom.Point2D;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.plot.XYPlot;

/**
 * The cursor readout of the X-Y view: one pane with a single cursor ("Cursor")
 * or a P1/P2 pair ("Cursors"), each moved by a slider over the recorded time,
 * together with the rings the cursors draw on the plot.
 */
final class XyCursorPane extends JPanel {

    private static final long serialVersionUID = 1L;

    /** Initial distance B starts at behind A, as a fraction of the history. */
    static final double B_START_FRACTION = 0.25;

    /** Share of the whole history one page key press moves a cursor. */
    static final double PAGE_FRACTION = 0.1;

    static final double GRAB_TOLERANCE = 5.0;

    /** Distance (px) beyond the closest sample within which a drag prefers the sample nearest the old index. */
    static final double CONTINUITY_TOLERANCE = 4.0;

    static final String SINGLE_TITLE = "Cursor";
    static final String AB_TITLE = "Cursors";
    private static final String SINGLE_LABEL = "t";
    private static final String SINGLE_TOOL_TIP = "Moves the cursor along the recorded time";
    private static final String A_TOOL_TIP = "Moves cursor P1 along the recorded time";
    private static final String B_TOOL_TIP = "Moves cursor P2 along the recorded time";

    /** Longest time line, for sizing the value column. */
    private static final String TIME_PROTOTYPE = "00000.000 ms";

    /** Which cursor is on screen. {@link #OFF}, {@link #SINGLE} or the A/B pair. */
    enum Mode { OFF, SINGLE, AB }

    /** The two cursor positions A/B. */
    enum Handle {
        A("P1"), B("P2");

        private final String label;

        Handle(String label) { this.label = label; }

        String getLabel() { return label; }
    }

    /** Something the mouse may act on: one cursor ring, by its point on a trace. */
    static final class Grab {
        final Handle handle;
        final int trace;

        Grab(Handle handle, int trace) {
            this.handle = handle;
            this.trace = trace;
        }
    }

    interface Listener {
        /**
         * A cursor moved, the reference point changed, the data changed, or this
         * pane appeared or went away.
         *
         * @param dialogChanged true when the cursor mode was changed
         */
        void cursorsChanged(boolean dialogChanged);
    }

    /** Maps data points to the panel's pixels. */
    interface ScreenMapper {
        /** The pixel of the data point, or null when it is clipped. */
        Point2D toScreen(double x, double y);
    }

    private final XySettings settings;
    private final Listener listener;

    private Mode mode = Mode.OFF;
    private XyTraceData data = XyTraceData.EMPTY;

    /** Which cursor the keyboard moves in A/B mode and whose ring is tried first. */
    private Handle lastMoved = Handle.A;

    private Grab dragged;

    private final XyCursorAnnotation singleRings;
    private final XyCursorAnnotation aRings;
    private final XyCursorAnnotation bRings;

    private final TitledBorder frame;
    private final JLabel labelA;
    private final JSlider sliderA;
    private final JLabel timeA;
    private final JLabel labelB;
    private final JSlider sliderB;
    private final JLabel timeB;
    private final ReadoutTablePane readout;

    private boolean updatingSliders;

    /** Scale the tick labels are valid for; they are rebuilt only when it changes. */
    private String timeScaleKey = "";

    private String cellTemplate = XyCursorReadout.cellTemplate(XyTraceData.EMPTY);

    /** The origin of the polar readout, in data units; not stored in the settings. */
    private double referenceX;
    private double referenceY;

    XyCursorPane(XySettings settings, Listener listener) {
        // Column 0 holds the labels, column 1 the growing sliders and column 2 the times;
        // "hidemode 3" lets the hidden B row take no space at all in single mode.
        super(new MigLayout("insets 0, fillx, hidemode 3", "[][grow][]", "[][][]"));
        this.settings = settings;
        this.listener = listener;

        singleRings = new XyCursorAnnotation(null);
        aRings = new XyCursorAnnotation(Handle.A.getLabel());
        bRings = new XyCursorAnnotation(Handle.B.getLabel());

        frame = BorderFactory.createTitledBorder(SINGLE_TITLE);
        labelA = new JLabel(SINGLE_LABEL);
        sliderA = new JSlider(JSlider.HORIZONTAL, 0, 0, 0);
        timeA = new JLabel("", SwingConstants.RIGHT);
        labelB = new JLabel(Handle.B.getLabel());
        sliderB = new JSlider(JSlider.HORIZONTAL, 0, 0, 0);
        timeB = new JLabel("", SwingConstants.RIGHT);
        readout = new ReadoutTablePane(SINGLE_TITLE);

        setBorder(frame);
        readout.setBorder(null);

        //fixed minimum width of the time labels, so changing times do not move the sliders
        int timeWidth = timeA.getFontMetrics(timeA.getFont()).stringWidth(TIME_PROTOTYPE);
        add(labelA);
        add(sliderA, "growx");
        add(timeA, "wmin " + timeWidth + "px, wrap");
        add(labelB);
        add(sliderB, "growx");
        add(timeB, "wmin " + timeWidth + "px, wrap");
        add(readout, "span 3, growx");

        // Both listeners go through setIndex, so a slider move also becomes the cursor moved last.
        sliderA.addChangeListener(sliderListener(Handle.A, sliderA));
        sliderB.addChangeListener(sliderListener(Handle.B, sliderB));
        //the tick labels depend on the slider width
        ComponentAdapter resizeListener = new ComponentAdapter() {
            @Override
            public void componentResized(ComponentEvent e) {
                updateTimeScale();
            }
        };
        sliderA.addComponentListener(resizeListener);
        sliderB.addComponentListener(resizeListener);

        // The B row's tool-tip never changes; only the A row switches between single and pair
        // wording in applyMode.
        setToolTip(B_TOOL_TIP, labelB, sliderB, timeB);

        //start in the mode the settings remember
        if(settings.twoCursors) {
            mode = Mode.AB;
        } else if(settings.cursor) {
            mode = Mode.SINGLE;
        }
        // No notification here, since the listener should not be called while the pane is still
        // being built.
        applyMode(false);
    }

    private ChangeListener sliderListener(final Handle handle, final JSlider slider) {
        return e -> {
            //ignore the changes refresh() makes itself while syncing the sliders
            if(!updatingSliders) {
                setIndex(handle, slider.getValue());
            }
        };
    }

    private static void setToolTip(String toolTip, JComponent... components) {
        for(JComponent component : components) {
            component.setToolTipText(toolTip);
        }
    }

    void setMode(Mode newMode) {
        if(newMode == mode) {
            return;
        }

        //B is placed anew behind A by refresh()
        if(newMode == Mode.AB) {
            settings.cursorIndexB = -1;
            lastMoved = Handle.A;
        }
        mode = newMode;
        // A drag that began in the old mode may point at a handle that is no longer shown.
        dragged = null;
        applyMode(true);
    }

    Mode getMode() {
        return mode;
    }

    String getTitle() {
        return frame.getTitle();
    }

    private void applyMode(boolean notify) {
        boolean ab = (mode == Mode.AB);

        // The settings always mirror the mode, so OFF clears both flags.
        settings.cursor = (mode == Mode.SINGLE);
        settings.twoCursors = ab;

        frame.setTitle(ab ? AB_TITLE : SINGLE_TITLE);
        labelA.setText(ab ? Handle.A.getLabel() : SINGLE_LABEL);
        setToolTip(ab
                       ? A_TOOL_TIP
                       : SINGLE_TOOL_TIP,
                   labelA, sliderA, timeA);
        labelB.setVisible(ab);
        sliderB.setVisible(ab);
        timeB.setVisible(ab);
        setVisible(mode != Mode.OFF);

        // refresh() runs before updateTimeScale() because the mode decides which slider is the
        // lowest and so sets the scale's width.
        refresh();
        updateTimeScale();

        revalidate();
        repaint();
        if(notify) {
            listener.cursorsChanged(true);
        }
    }

    /**
     * Takes new data. The time scale is rebuilt here as well, since the
     * componentResized event only fires when a slider changed size.
     */
    void setData(XyTraceData drawn) {
        data = drawn;
        cellTemplate = XyCursorReadout.cellTemplate(drawn);
        refresh();
        updateTimeScale();

        if(mode != Mode.OFF) {
            listener.cursorsChanged(false);
        }
    }

    void setIndex(Handle handle, int index) {
        if(handle == Handle.B) {
            settings.cursorIndexB = index;
        } else {
            settings.cursorIndex = index;
        }
        lastMoved = handle;
        refresh();

        if(mode != Mode.OFF) {
            listener.cursorsChanged(false);
        }
    }

    int getIndex(Handle handle) {
        // A B that is not placed yet (-1) reads as index 0, so callers never get a negative index.
        return handle == Handle.B ? Math.max(0, settings.cursorIndexB)
                                  : settings.cursorIndex;
    }

    Handle getLastMoved() {
        return lastMoved;
    }

    /** Sets the X-Y reference point the polar columns measure from. */
    void setReference(double x, double y) {
        if(x == referenceX && y == referenceY) {
            return;
        }
        referenceX = x;
        referenceY = y;
        refresh();

        if(mode != Mode.OFF) {
            listener.cursorsChanged(false);
        }
    }

    double getReferenceX() {
        return referenceX;
    }

    double getReferenceY() {
        return referenceY;
    }

    /** Moves the keyboard-controlled cursor by whole samples, clamped to the range. */
    void step(int samples) {
        // With no samples there is nothing to step over, and the index is left untouched.
        if(mode == Mode.OFF || data.getMaxSize() == 0) {
            return;
        }
        Handle handle = (mode == Mode.AB) ? lastMoved : Handle.A;
        // The sum is clamped here, so stepping past either end stops at the first or last sample.
        setIndex(handle, clamp(getIndex(handle) + samples, data.getMaxSize()));
    }

    /** A fixed share of the history, at least one sample. */
    int pageStep() {
        // For example 1000 samples give 100 per page, while 4 samples give round(0.4) = 0, raised
        // to 1.
        return Math.max(1, (int) Math.round(data.getMaxSize() * PAGE_FRACTION));
    }

    /** Puts the rings of the current mode onto the plot, removing any earlier ones. */
    void installAnnotations(XYPlot plot) {
        // All three are removed first so switching modes never leaves rings of the old mode
        // behind.
        plot.removeAnnotation(singleRings);
        plot.removeAnnotation(aRings);
        plot.removeAnnotation(bRings);
        if(mode == Mode.SINGLE) {
            plot.addAnnotation(singleRings);
        } else if(mode == Mode.AB) {
            plot.addAnnotation(aRings);
            plot.addAnnotation(bRings);
        }
    }

    private void refresh() {
        int max = data.getMaxSize();
        // The clamped index is written back, so the settings never hold an index beyond the
        // current data.
        int a = clamp(settings.cursorIndex, max);
        settings.cursorIndex = a;

        //-1 marks a B that is not placed yet; it is placed behind A once the
        //pair is shown and there is data
        int b = settings.cursorIndexB;
        if(b == -1) {
            if(mode == Mode.AB && max > 0) {
                b = startOfB(a, max);
                settings.cursorIndexB = b;
            }
        } else {
            b = clamp(b, max);
            settings.cursorIndexB = b;
        }
        // An unplaced B is drawn and shown at sample 0 but stays -1 in the settings.
        int bDisplay = Math.max(0, b);

        // The flag stops the slider listeners from feeding these programmatic values back into
        // setIndex.
        updatingSliders = true;
        try {
            // setSlider sets the maximum before the value; in the reverse order JSlider would
            // clamp the value to the old, smaller range.
            setSlider(sliderA, a, max);
            setSlider(sliderB, bDisplay, max);
        } finally {
            updatingSliders = false;
        }

        singleRings.setCursor(data, a);
        aRings.setCursor(data, a);
        bRings.setCursor(data, bDisplay);

        timeA.setText(XyCursorReadout.timeText(data, a));
        timeB.setText(XyCursorReadout.timeText(data, bDisplay));

        if(mode == Mode.AB) {
            readout.setContent(XyCursorReadout.AB_HEADER, null,
                               XyCursorReadout.abRows(data, a, bDisplay, referenceX, referenceY),
                               cellTemplate);
        } else {
            readout.setContent(XyCursorReadout.SINGLE_HEADER, null,
                               XyCursorReadout.singleRows(data, a),
                               cellTemplate);
        }
    }

    private void updateTimeScale() {
        boolean ab = (mode == Mode.AB);
        JSlider lowest = ab ? sliderB : sliderA;

        double[] timeBase = timeBase(data);
        // The key holds the mode, the width, the sample count and the first and last time, so the
        // costly rebuild runs only when one of them changes.
        String key = mode + "/" + lowest.getWidth() + "/" + timeBase.length + "/"
                         + (timeBase.length == 0 ? "" : timeBase[0] + "/" + timeBase[timeBase.length - 1]);
        if(key.equals(timeScaleKey)) {
            return;
        }
        timeScaleKey = key;

        XyTimeScale.Scale scale = XyTimeScale.scaleFor(timeBase, lowest.getWidth(),
                                                       lowest.getFontMetrics(XyTimeScale.font(lowest)));
        XyTimeScale.install(sliderA, scale, !ab);
        XyTimeScale.install(sliderB, ab ? scale : XyTimeScale.Scale.NONE, ab);
    }

    /** The time axis of a trace with the most samples, or an empty one when there is no data. */
    static double[] timeBase(XyTraceData drawn) {
        int max = drawn.getMaxSize();
        for(XyTraceData.Trace trace : drawn.getTraces()) {
            // The max > 0 check keeps an empty trace from being picked when every trace is empty.
            if(max > 0 && trace.size() == max) {
                return trace.t;
            }
        }
        return new double[0];
    }

    private static void setSlider(JSlider slider, int index, int max) {
        slider.setMaximum(Math.max(0, max - 1));
        slider.setValue(index);
        slider.setEnabled(max > 0);
    }

    private static int clamp(int index, int max) {
        // With no data the index is only kept from going negative, so the position survives until
        // data arrives; otherwise it ends up in [0, max-1].
        return max == 0 ? Math.max(0, index) : Math.max(0, Math.min(max - 1, index));
    }

    /** Where B starts: a fraction of the history behind A, clamped to the range. */
    static int startOfB(int a, int max) {
        if(max == 0) {
            return 0;
        }
        // For example a = 10 and max = 100 give 10 + 25 = 35; a = 90 gives 115, clamped to 99.
        return clamp(clamp(a, max) + (int) Math.round(max * B_START_FRACTION), max);
    }

    // --- dragging the cursor rings ---

    /**
     * The cursor ring under the given pixel, the cursor moved last in front of
     * the other one; null when no ring is within reach.
     */
    Grab ringAt(Point2D point, ScreenMapper mapper) {
        if(mode == Mode.OFF || point == null) {
            return null;
        }

        // In A/B mode the cursor moved last is tried first, so it wins when both rings lie at the
        // same distance.
        Handle other = (lastMoved == Handle.A) ? Handle.B : Handle.A;
        Handle[] order = (mode == Mode.AB)
                             ? new Handle[]{lastMoved, other}
                             : new Handle[]{Handle.A}; //A is the only handle on the single pane
        Grab best = null;
        // Only rings within 9 pixels of the pointer can be grabbed.
        double bestDistance = 9.0;
        for(Handle handle : order) {
            for(int t = 0; t < data.getTraces().size(); t++) {
                XyTraceData.Trace trace = data.getTraces().get(t);
                if(trace.size() == 0) {
                    continue;
                }
                // Traces may be shorter than the longest one, so the ring sits on their last
                // sample, as the readout shows it.
                int i = Math.min(getIndex(handle), trace.size() - 1);
                Point2D ring = mapper.toScreen(trace.x[i], trace.y[i]);
                if(ring == null) {
                    continue;
                }
                double distance = point.distance(ring);
                // A later ring must be strictly closer to win, so on a tie the handle and trace
                // tried first keep the grab; the second term only admits a first ring at exactly 9
                // pixels.
                if(distance < bestDistance || (best == null && distance <= bestDistance)) {
                    bestDistance = distance;
                    best = new Grab(handle, t);
                }
            }
        }
        return best;
    }

    /** Grabs the cursor the press hit, if {@link #ringAt} can name it, and makes it the last moved one. */
    boolean startDrag(Point2D point, ScreenMapper mapper) {
        Grab grab = ringAt(point, mapper);
        if(grab == null) {
            return false;
        }
        dragged = grab;
        lastMoved = grab.handle;
        return true;
    }

    boolean isDragging() {
        return (dragged != null);
    }

    /**
     * Moves the grabbed cursor to the sample of the grabbed trace under the
     * pointer; among near-ties the one closest to the old position wins.
     */
    void drag(Point2D point, ScreenMapper mapper) {
        if(dragged == null) {
            return;
        }
        //the data may have changed since the press
        if(dragged.trace >= data.getTraces().size()) {
            dragged = null;
            return;
        }

        XyTraceData.Trace trace = data.getTraces().get(dragged.trace);
        // Clipped samples get an infinite distance, so they can never be chosen.
        double[] distances = new double[trace.size()];
        for(int i = 0; i < trace.size(); i++) {
            Point2D sample = mapper.toScreen(trace.x[i], trace.y[i]);
            distances[i] = (sample == null) ? Double.POSITIVE_INFINITY : point.distance(sample);
        }

        int index = pickContinuous(distances, getIndex(dragged.handle), CONTINUITY_TOLERANCE);
        // When the whole trace is off screen the cursor stays where it is.
        if(index >= 0) {
            setIndex(dragged.handle, index);
        }
    }

    void endDrag() {
        dragged = null;
    }

    /**
     * Among all samples within {@code tolerance} of the smallest distance, picks
     * the one closest to the current index.
     *
     * @return the chosen index, or -1 when no sample is on screen
     */
    static int pickContinuous(double[] distances, int current, double tolerance) {
        double best = Double.POSITIVE_INFINITY;
        for(double distance : distances) {
            best = Math.min(best, distance);
        }
        if(Double.isInfinite(best)) {
            return -1; //no part of the trace is on screen
        }
        int chosen = -1;
        for(int i = 0; i < distances.length; i++) {
            // For example distances {3, 10, 3.5, 20} with current 3 and tolerance 4 allow indices
            // 0 and 2 (within 7), and 2 wins as it is nearer to 3. On equal index gaps the lower
            // index is kept.
            if(distances[i] <= best + tolerance && (chosen < 0 || Math.abs(i - current) < Math.abs(chosen - current))) {
                chosen = i;
            }
        }
        return chosen;
    }

    // --- print and copy ---

    /** Whether the readout is shown and has been laid out with a size. */
    boolean hasReadout() {
        return (mode != Mode.OFF) && (readout.getWidth() > 0) && (readout.getHeight() > 0);
    }

    Dimension getReadoutImageSize() {
        // The border insets are added so the printed image has room for the title frame around the
        // table.
        Insets insets = frame.getBorderInsets(this);
        return new Dimension(readout.getWidth() + insets.left + insets.right,
                             readout.getHeight() + insets.top + insets.bottom);
    }

    /** Paints the readout table together with the titled border around it. */
    void paintReadout(Graphics2D g2, int x, int y) {
        Insets insets = frame.getBorderInsets(this);
        Dimension size = getReadoutImageSize();
        frame.paintBorder(this, g2, x, y, size.width, size.height);

        // A child graphics clipped to the table keeps the print from spilling over the border; it
        // is disposed even if printing throws.
        Graphics2D readoutGraphics = (Graphics2D) g2.create(x + insets.left, y + insets.top,
                                                            readout.getWidth(), readout.getHeight());
        try {
            readout.printAll(readoutGraphics);
        } finally {
            readoutGraphics.dispose();
        }
    }
}
