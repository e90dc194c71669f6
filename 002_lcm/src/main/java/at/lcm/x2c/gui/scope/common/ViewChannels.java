package at.lcm.x2c.gui.scope.common;

import at.lcm.x2c.scope.ChannelConfig;
import at.lcm.x2c.scope.Scope;

import java.util.ArrayList;
import java.util.List;

/**
 * Channel helpers shared by the scope views.
 * Channel indexes 0-11 span the eight acquired channels, then the four math channels.
 */
public final class ViewChannels {

    public static final int MAX_CHANNEL_INDEX = 11;

    /** Marker values for "no channel" and "use the view's own sampling". */
    public static final int NO_CHANNEL = -1;
    public static final int OWN_SAMPLING = -1;

    /** Display text when no channel is selected. */
    public static final String NO_CHANNEL_TEXT = "No channel selected";

    private static final int ACQUIRED_CHANNELS = 8;

    private ViewChannels() {
    }

    public static boolean isValidChannel(int channel) {
        return (channel >= 0) && (channel <= MAX_CHANNEL_INDEX);
    }

    /**
     * The configs of all channel indexes (acquired first, then math), null where the scope has no
     * such channel.
     */
    public static List<ChannelConfig> channelsOf(Scope scope) {
        List<ChannelConfig> channels = new ArrayList<>();
        for (int channel = 0; channel <= MAX_CHANNEL_INDEX; channel++) {
            if (channel < ACQUIRED_CHANNELS) {
                // Missing channels are added as null so list index always equals channel index.
                channels.add(channel < scope.getChannelSize() ? scope.getChannelConfig(channel) : null);
            } else {
                int mathChannel = channel - ACQUIRED_CHANNELS;
                channels.add(mathChannel < scope.getMathChannelSize() ? scope.getMathChannelConfig(mathChannel) : null);
            }
        }
        return channels;
    }

    /** The short channel name: "C1".."C8" acquired, "M1".."M4" math. */
    public static String channelName(int channel) {
        // Indexes 8 to 11 map to M1..M4; no range check, so -1 gives "C0".
        if (channel < ACQUIRED_CHANNELS) {
            return "C" + (channel + 1);
        }
        return "M" + (channel - ACQUIRED_CHANNELS + 1);
    }

    /** "C3 (PowerIn_P)". */
    public static String shortText(String name, String alias) {
        // A null or empty alias yields the name alone.
        return (alias == null) || (alias.length() == 0) ? name : name + " (" + alias + ")";
    }

    /** "C3 (PowerIn_P) [W]". */
    public static String channelText(String name, String alias, String unit) {
        String text = shortText(name, alias);
        return (unit == null) || (unit.length() == 0) ? text : text + " [" + unit + "]";
    }

}
