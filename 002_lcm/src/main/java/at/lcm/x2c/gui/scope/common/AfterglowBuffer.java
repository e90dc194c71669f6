package at.lcm.x2c.gui.scope.common;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.XYPlot;

/**
 * Buffer of the most recent plotted frames for the CRT-style phosphor trail.
 *
 * <p>Generic over the frame type; it knows nothing about JFreeChart renderers or dataset
 * contents. {@link #push(Object)} stores a frame as the youngest one, {@link #clear()} drops
 * all stored frames.
 *
 * <p>At display time {@link #install(JFreeChart, SlotFiller)} fills the plot's afterglow
 * dataset slots (starting at {@link #AFTERGLOW_BASE_DATASET_INDEX}) most recent first: slot
 * {@code AFTERGLOW_BASE_DATASET_INDEX + 0} is the most recent stored frame, increasing
 * indices are progressively older. Each slot gets an alpha that fades linearly towards the
 * oldest frame. Slots filled before but holding no frame now have their dataset reset to
 * {@code null}.
 *
 * <p>Not thread-safe.
 *
 * @param <T>
 *            frame type (scope-specific, eg. retained sample arrays)
 */
public final class AfterglowBuffer<T> {

    /** Dataset index of the most recent afterglow trail (older trails follow above it). */
    public static final int AFTERGLOW_BASE_DATASET_INDEX = 2;

    /**
     * Number of frames kept when no count has been set; also the initial value of the count field.
     */
    public static final int DEFAULT_AFTERGLOW_COUNT = 8;

    public static final int MIN_AFTERGLOW_COUNT = 1;

    public static final int MAX_AFTERGLOW_COUNT = 50;

    /** Alpha scale of the afterglow trails; older trails fade linearly towards zero. */
    public static final float AFTERGLOW_ALPHA = 0.4f;

    /**
     * Writes one scope-specific plot cycle onto a frame's afterglow dataset slot.
     */
    public interface SlotFiller<T> {

        /**
         * @param slot
         *            dataset index of the afterglow slot, starting at
         *            {@link AfterglowBuffer#AFTERGLOW_BASE_DATASET_INDEX} for the most recent
         *            frame
         * @param frame
         *            the frame stored in this slot
         * @param alpha
         *            alpha of the trail line
         */
        void fill(int slot, T frame, float alpha);
    }

    private final LinkedList<T> frames = new LinkedList<T>();

    private int count = DEFAULT_AFTERGLOW_COUNT;

    /** Number of slots filled during the last install; higher slots must be cleared. */
    private int slotsInUse;

    /**
     * Sets the number of retained frames, clipped to
     * {@link #MIN_AFTERGLOW_COUNT}..{@link #MAX_AFTERGLOW_COUNT}.
     *
     * @return <code>true</code> if the clipped count differs from the current value
     */
    public boolean setCount(final int newCount) {
        // Clamps to the allowed range, e.g. 0 becomes 1 and 80 becomes 50.
        final int limited = Math.max(MIN_AFTERGLOW_COUNT, Math.min(MAX_AFTERGLOW_COUNT, newCount));
        if (limited == count) {
            return false;
        }
        count = limited;
        // Shrinking the count drops the oldest frames at once, so the next install fills fewer
        // slots.
        trim();
        return true;
    }

    public int getCount() {
        return count;
    }

    /**
     * Stores a frame as the youngest trail; the oldest frames are dropped beyond the count.
     */
    public void push(final T frame) {
        // Youngest first, so list index equals age and equals the slot offset used by install.
        frames.addFirst(frame);
        trim();
    }

    /**
     * Stored frames go at once, but slotsInUse is kept, so the next install nulls the old slots.
     */
    public void clear() {
        frames.clear();
    }

    public boolean isEmpty() {
        return frames.isEmpty();
    }

    public List<T> getFrames() {
        return Collections.unmodifiableList(frames);
    }

    /** Linear fade scaled by {@link #AFTERGLOW_ALPHA}: the youngest trail is the most opaque. */
    public float alpha(final int age) {
        // Uses count + 1 steps so even the oldest kept frame stays visible: with count 8, age 0
        // gets 0.4 * 8/9 (about 0.356) and age 7 gets 0.4 * 1/9 (about 0.044).
        final float steps = (count + 1f);
        return AFTERGLOW_ALPHA * (steps - age - 1f) / steps;
    }

    /**
     * Fills all afterglow dataset slots of the plot, most recent frame first, and clears
     * slots that hold no frame. Notifications are suppressed during the fill and restored.
     */
    public void install(final JFreeChart chart, final SlotFiller<T> filler) {
        final XYPlot plot = chart.getXYPlot();
        // The previous notify state is restored in the finally block, so a caller that had already
        // suppressed notifications keeps it suppressed.
        final boolean notify = chart.isNotify();
        // One redraw after all slots change instead of one per setDataset call.
        chart.setNotify(false);
        try {
            int slot = 0;
            for (final T frame : frames) {
                filler.fill(AFTERGLOW_BASE_DATASET_INDEX + slot, frame, alpha(slot));
                slot++;
            }
            // Slots filled by the previous install but beyond the current frame count are reset to
            // null, so no stale trails remain after clear or a shrink.
            for (int i = slot; i < slotsInUse; i++) {
                plot.setDataset(AFTERGLOW_BASE_DATASET_INDEX + i, null);
            }
            // Recorded after clearing so the next install knows which higher slots to reset.
            slotsInUse = slot;
        } finally {
            chart.setNotify(notify);
        }
    }

    private void trim() {
        while (frames.size() > count) {
            frames.removeLast();
        }
    }
}
