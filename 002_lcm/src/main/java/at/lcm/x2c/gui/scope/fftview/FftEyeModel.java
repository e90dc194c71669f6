package at.lcm.x2c.gui.scope.fftview;

import at.lcm.x2c.gui.scope.channelconfig.EyeModel;

/**
 * Show/hide model behind the channel config panel's eye toggles in the
 * FFT viewer. Only display indices of the 12 channels are toggled.
 */
public final class FftEyeModel implements EyeModel {

    /** Notified after a visibility change. */
    public interface Listener {
        void eyeToggled();
    }

    static final String TOOL_TIP = "Show/hide spectrum";

    private final FftSettings settings;
    private final Listener listener;

    public FftEyeModel(FftSettings settings, Listener listener) {
        this.settings = settings;
        this.listener = listener;
    }

    /** Whether {@code displayIndex} is one of the channels. */
    private static boolean isChannel(int displayIndex) {
        return displayIndex >= 0 && displayIndex < 12;
    }

    @Override
    public boolean isOpen(int displayIndex) {
        return isChannel(displayIndex) && !settings.hiddenChannels[displayIndex];
    }

    @Override
    public boolean toggle(int displayIndex) {
        if (isChannel(displayIndex)) {
            settings.hiddenChannels[displayIndex] = !settings.hiddenChannels[displayIndex];
            listener.eyeToggled();
        }
        return isOpen(displayIndex);
    }

    @Override
    public String getToolTip() {
        return TOOL_TIP;
    }
}
