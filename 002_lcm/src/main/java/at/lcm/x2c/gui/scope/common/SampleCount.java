package at.lcm.x2c.gui.scope.common;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.title.TextTitle;
import org.jfree.chart.ui.HorizontalAlignment;
import org.jfree.chart.ui.RectangleEdge;
import org.jfree.chart.ui.RectangleInsets;

/**
 * Sample counter shown as a chart title: wrapping count, its text and the title that shows it.
 */
public final class SampleCount {

    /** Font of the sample count title. */
    public static final Font SAMPLE_COUNT_FONT = new Font("SansSerif", Font.PLAIN, 11);

    /** Largest count before it wraps back to 1. */
    public static final int SAMPLE_COUNT_WRAP = 32767;

    private SampleCount() {
    }

    /** Wrapping successor: 1, 2, ..., {@link #SAMPLE_COUNT_WRAP}, 1, ... */
    public static int nextSampleCount(int count) {
        // Any count at or above the wrap value, including overshoots, restarts at 1; 32767 --> 1.
        return count >= SAMPLE_COUNT_WRAP ? 1 : count + 1;
    }

    /** The count text, e.g. "Samples: 127". */
    public static String sampleCountText(int count) {
        return "Samples: " + count;
    }

    /** A left-aligned, black bottom title for {@link #sampleCountText}, initially empty. */
    public static TextTitle createSampleCountTitle() {
        TextTitle title = new TextTitle("");
        title.setFont(SAMPLE_COUNT_FONT);
        title.setPaint(Color.BLACK);
        title.setPosition(RectangleEdge.BOTTOM);
        title.setHorizontalAlignment(HorizontalAlignment.LEFT);
        // Negative top padding moves the title up over the bottom of the plot area.
        title.setPadding(new RectangleInsets(-20.0, 8.0, 2.0, 0.0));
        return title;
    }
}
