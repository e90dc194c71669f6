package at.lcm.x2c.gui.utils;

import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatLightLaf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.UIDefaults;
import javax.swing.UIManager;

/**
 * Visual design of the whole application: Swing's system look and feel (classic) or the light or
 * dark flat look. A newly chosen style takes effect with the next start.
 */
public enum WindowStyle {
  CLASSIC("Classic"),
  FLATLAF_LIGHT("Light"),
  FLATLAF_DARK("Dark");

  /** Default visual style of the application. */
  public static final WindowStyle DEFAULT = FLATLAF_LIGHT;

  /**
   * Volatile so that a style applied or chosen on one thread is seen by the menu on the event
   * thread.
   */
  private static volatile boolean applied = false;
  private static volatile WindowStyle chosen = null;

  /** UIManager overrides removed for the flat look, to be put back with the system look. */
  private static final Map<Object, Object> hostSettings = new LinkedHashMap<>();

  private final String text;

  WindowStyle(final String text) {

    this.text = text;
  }

  /**
   * @return caption of the style, one word
   */
  public String getText() {

    return text;
  }

  /**
   * @return class name of the look and feel implementing the style
   */
  public String getClassName() {

    switch (this) {
      case FLATLAF_LIGHT:
        return FlatLightLaf.class.getName();

      case FLATLAF_DARK:
        return FlatDarkLaf.class.getName();

      case CLASSIC:
      default:
        // Reaches CLASSIC by comparing against the system look and feel's class name, so on a
        // platform where that class is itself a flat look, lookup returns CLASSIC first.
        return UIManager.getSystemLookAndFeelClassName();
    }
  }

  /**
   * Finds the style of a look and feel class name.
   *
   * @param className class name of a look and feel
   * @return implemented style, otherwise {@link #DEFAULT} for an unknown look and feel
   */
  public static WindowStyle fromClassName(final String className) {

    final var style = lookup(className);

    return style != null ? style : DEFAULT;
  }

  /**
   * Style of the currently active look and feel.
   *
   * @return implemented style or null for an unknown look and feel
   */
  public static WindowStyle current() {

    return lookup(UIManager.getLookAndFeel().getClass().getName());
  }

  private static WindowStyle lookup(final String className) {

    for (final var style : WindowStyle.values()) {
      if (style.getClassName().equals(className)) {
        return style;
      }
    }

    return null;
  }

  /**
   * Whether a visual style was put on by the program itself.
   *
   * @return true if {@link #apply()} succeeded
   */
  public static boolean isApplied() {

    return applied;
  }

  /**
   * Puts the visual style on for the whole VM.
   *
   * @throws Exception if the look and feel cannot be set up
   */
  public void apply() throws Exception {

    switch (this) {
      case FLATLAF_LIGHT:
        UIManager.setLookAndFeel(new FlatLightLaf());
        takeHostSettings();
        break;

      case FLATLAF_DARK:
        UIManager.setLookAndFeel(new FlatDarkLaf());
        takeHostSettings();
        break;

      default:
        UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        giveBackHostSettings();
    }

    // Set only after setLookAndFeel did not throw; an earlier choice is dropped because the
    // applied style is now current.
    applied = true;
    chosen = null;
  }

  /**
   * Saves and clears the UIManager overrides of all keys the new look and feel defines itself, so
   * that its own values show. The first saved value of a key is kept.
   */
  private static void takeHostSettings() {

    final UIDefaults flat = UIManager.getLookAndFeelDefaults();
    final UIDefaults defaults = UIManager.getDefaults();

    synchronized (hostSettings) {
      // A copy of the key set, because UIManager.put below changes the defaults while it is
      // iterated.
      for (final var key : new ArrayList<Object>(defaults.keySet())) {
        if (flat.get(key) != null) {
          final var own = defaults.get(key);

          // putIfAbsent keeps the value from before the first flat apply, so switching between
          // light and dark does not store flat values as host settings.
          hostSettings.putIfAbsent(key, own);
          UIManager.put(key, null);
        }
      }
    }
  }

  /**
   * Counterpart to {@link #takeHostSettings()}: puts the saved settings back and forgets them.
   */
  private static void giveBackHostSettings() {

    synchronized (hostSettings) {
      for (final var e : hostSettings.entrySet()) {
        UIManager.put(e.getKey(), e.getValue());
      }

      hostSettings.clear();
    }
  }

  /**
   * Remembers the style as choice; it becomes active only with the next start. Choosing the
   * current style clears the choice.
   */
  public void choose() {

    // current() may be null with an unknown look and feel, and then any choice counts as pending.
    chosen = (this == current()) ? null : this;
  }

  /**
   * Chosen or otherwise current style.
   *
   * @return chosen, if available, otherwise current style
   */
  public static WindowStyle chosen() {

    final var selection = chosen;

    return selection != null ? selection : current();
  }

  /**
   * Whether a style change is waiting for the next start.
   *
   * @return whether a style other than the active one was chosen
   */
  public static boolean isRestartPending() {

    return chosen != null;
  }

  /**
   * Class name of the {@linkplain #chosen() chosen} style, otherwise of the look and feel in use.
   *
   * @return class name of the look and feel to use
   */
  public static String chosenClassName() {

    final var style = chosen();

    // chosen() is null only when neither a choice exists nor the active look and feel is a known
    // style.
    return style != null ? style.getClassName() : UIManager.getLookAndFeel().getClass().getName();
  }

  static void forgetHostSettings() {

    synchronized (hostSettings) {
      hostSettings.clear();
    }
  }

  static void forgetChoice() {

    chosen = null;
  }
}
