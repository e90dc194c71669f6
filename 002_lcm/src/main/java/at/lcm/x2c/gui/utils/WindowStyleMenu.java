package at.lcm.x2c.gui.utils;

import java.awt.Component;
import java.util.EnumMap;
import java.util.Map;
import java.util.function.BiConsumer;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

/**
 * Radio button menu for the visual style. A newly chosen style takes effect with the next start.
 */
public class WindowStyleMenu extends JMenu {

  private static final long serialVersionUID = 1L;

  static final String AFTER_RESTART = " (after restart)";

  /** Notice to the style change, overridable for tests. */
  static BiConsumer<Component, String> notifier = (parent, message) -> JOptionPane.showMessageDialog(
    parent, message, "Window Style", JOptionPane.INFORMATION_MESSAGE);

  private final ButtonGroup group = new ButtonGroup();
  private final Map<WindowStyle, JRadioButtonMenuItem> items = new EnumMap<>(WindowStyle.class);

  private final String toolName;

  /**
   * Creates the menu for the window style.
   *
   * @param toolName name of the tool, for the style notice
   */
  public WindowStyleMenu(final String toolName) {

    super("Style");

    this.toolName = toolName;

    for (final var style : WindowStyle.values()) {
      final var item = new JRadioButtonMenuItem(style.getText());

      item.addActionListener(e -> choose(style));

      group.add(item);
      items.put(style, item);
      add(item);
    }

    showChosenStyle();

    // Refresh captions and selection each time the menu opens
    addMenuListener(new MenuListener() {

      @Override
      public void menuSelected(final MenuEvent e) {

        showChosenStyle();
      }

      @Override
      public void menuDeselected(final MenuEvent e) {

        // nothing to do
      }

      @Override
      public void menuCanceled(final MenuEvent e) {

        // nothing to do
      }
    });
  }

  /**
   * Establishes the selection status and caption of the styles according to the
   * {@linkplain WindowStyle#chosen() chosen} one.
   */
  private void showChosenStyle() {

    final var chosen = WindowStyle.chosen();
    final var pending = WindowStyle.isRestartPending();

    for (final var e : items.entrySet()) {
      // Only the pending choice is captioned; the active style keeps its plain caption.
      final var mark = pending && (e.getKey() == chosen);

      e.getValue().setText(e.getKey().getText() + (mark ? AFTER_RESTART : ""));
    }

    // With an unknown active look and feel and no choice, no item is selected.
    if (chosen == null) {
      group.clearSelection();
    } else {
      items.get(chosen).setSelected(true);
    }
  }

  /**
   * Remembers the style chosen by the user and shows a notice that the change is active with the
   * next start.
   *
   * @param style selected style
   */
  private void choose(final WindowStyle style) {

    style.choose();
    showChosenStyle();

    // Choosing the active style again clears the pending choice and shows no notice.
    if (WindowStyle.isRestartPending()) {
      // The top-level ancestor may be null while the menu is detached; the dialog then has no
      // owner.
      notifier.accept(getTopLevelAncestor(), String.format(
          "The window style \"%s\" is used from the next start of the %s.", style.getText(),
          toolName));
    }
  }
}
