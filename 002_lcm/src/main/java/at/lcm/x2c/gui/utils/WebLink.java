package at.lcm.x2c.gui.utils;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URI;
import java.util.function.BiConsumer;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Opens web links of the user interface {@linkplain Browser through the system browser}.
 * <p>
 * Links are offered as components via {@link #clickable(JComponent, URI, String)} or opened
 * directly via {@link #open(Component, URI)}.
 */
public final class WebLink {

  /**
   * Opens an address with the browser registered in the system. Mail addresses ({@code mailto:})
   * open the mail program instead.
   */
  public static final Browser DESKTOP = uri -> {
    // The scheme check ignores case, so "MAILTO:" also goes to the mail program.
    if ("mailto".equalsIgnoreCase(uri.getScheme())) {
      Desktop.getDesktop().mail(uri);
    } else {
      Desktop.getDesktop().browse(uri);
    }
  };

  // Replaceable for tests
  static Browser browser = DESKTOP;
  /**
   * Shows a modal dialog, so it has to be called on the Swing event thread.
   */
  static BiConsumer<Component, String> errors = (parent, message) -> JOptionPane.showMessageDialog(
      parent, message, "Error", JOptionPane.ERROR_MESSAGE);

  private WebLink() {}

  /**
   * Opens an address; on failure an error message is shown instead.
   *
   * @param parent component for the error dialog
   * @param uri address to open
   */
  public static void open(final Component parent, final URI uri) {
    try {
      browser.browse(uri);
    } catch (IOException | RuntimeException e) {
      errors.accept(parent, "The link could not be opened:\n" + uri + "\n" + e.getMessage());
    }
  }

  /**
   * Marks a component as a link: it opens the address when clicked, and hovering shows the hand
   * cursor.
   *
   * @param component any display component, typically a label
   * @param uri address to open
   * @param description tool tip of the component
   * @return the component, for chained setup
   */
  public static <T extends JComponent> T clickable(final T component, final URI uri,
      final String description) {

    component.setToolTipText(description);
    component.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    // Each call adds another listener, so marking a component twice opens the address twice per
    // click.
    component.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(final MouseEvent e) {
        open(component, uri);
      }
    });

    return component;
  }

  /**
   * Instrument for opening addresses, implemented by {@link #DESKTOP}.
   */
  public interface Browser {

    /**
     * @param uri address to open
     * @throws IOException if the address cannot be opened
     */
    void browse(URI uri) throws IOException;
  }
}
