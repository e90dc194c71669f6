package at.lcm.x2c.gui.utils.help;

import at.lcm.x2c.gui.utils.SvgIcon;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.KeyStroke;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;

/**
 * Per-window "What's This?" help mode.
 * 
 * The mode is toggled by a toolbar button, with {@code Shift+F1} and from the
 * menu. While armed, a glass pane covers the window. Clicking a component
 * opens the help page of the nearest registered {@link HelpTopic}, or the
 * window's fallback topic if none applies.
 * 
 * {@code F1} opens the help page for the current focused component.
 */
public final class HelpMode {
	
	/** Toolbar button icon. */
	static final String ICON =
			"/at/lcm/x2c/gui/utils/help/resource/Help_WhatsThis.svg";
	/** Used as the cursor image. */
	static final String CURSOR_ICON =
			"/at/lcm/x2c/gui/utils/help/resource/Help_WhatsThis_Cursor.svg";
	static final String TOOLTIP = "What's This? (Shift+F1)";
	
	/** Max. square edge of the cursor image. */
	static final int CURSOR_ICON_SIZE = 32;
	
	/**
	 * Opener used when a topic is clicked/requested. Defaults to the real
	 * help browser and can be replaced; it is read at each use.
	 */
	static BiConsumer<Component, HelpTopic> opener = HelpBrowser::open;
	
	private final JRootPane root;
	private final HelpTopic windowTopic;
	private final JComponent glass;
	private final List<JButton> buttons = new ArrayList<>();
	private boolean active;
	
	private HelpMode(JRootPane root, HelpTopic windowTopic) {
		this.root = root;
		this.windowTopic = windowTopic;
		// A bare JComponent is not opaque and paints nothing. The window stays visible underneath
		// while this pane takes the mouse events.
		this.glass = new JComponent() {
			private static final long serialVersionUID = 1L;
		};
		// With these listeners the visible glass pane becomes the event target, so components
		// below get no press, release or click. Only the press resolves a topic.
		MouseAdapter catcher = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				e.consume();
				clicked(e.getPoint());
			}
			@Override
			public void mouseReleased(MouseEvent e) {
				e.consume();
			}
			@Override
			public void mouseClicked(MouseEvent e) {
				e.consume();
			}
		};
		glass.addMouseListener(catcher);
		// Also takes motion events, so components below see no hover while armed.
		glass.addMouseMotionListener(catcher);
		glass.setVisible(false);
	}
	
	/**
	 * Installs the help mode on a window: glass pane, shortcuts.
	 * @param root        root pane of the window
	 * @param windowTopic fallback when a click hits no registered topic
	 */
	public static HelpMode install(JRootPane root, HelpTopic windowTopic) {
		HelpMode mode = new HelpMode(root, windowTopic);
		// Replaces any glass pane the window had before.
		root.setGlassPane(mode.glass);
		
		mode.bind(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0), "x2c.help",
				new AbstractAction() {
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) {
						// Help for the current focus owner.
						mode.showHelpFor(KeyboardFocusManager
								.getCurrentKeyboardFocusManager()
								.getFocusOwner());
					}
				});
		mode.bind(KeyStroke.getKeyStroke(KeyEvent.VK_F1,
						InputEvent.SHIFT_DOWN_MASK), "x2c.helpCursor",
				new AbstractAction() {
					private static final long serialVersionUID = 1L;
					@Override
					public void actionPerformed(ActionEvent e) {
						mode.toggle();
					}
				});
		mode.bind(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"x2c.helpCursorCancel", new AbstractAction() {
			private static final long serialVersionUID = 1L;
					
			// While disabled, the binding leaves ESC unconsumed, so other ESC bindings in the
			// window still work when help mode is off.
			@Override
			public boolean isEnabled() {
				// ESC only counts while the help cursor is active.
				return mode.active;
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				mode.cancel();
			}
		});
		return mode;
	}
	
	private void bind(KeyStroke key, String name, Action action) {
		// Window-wide map, so the keys work whichever component in the window has focus.
		root.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(key, name);
		root.getActionMap().put(name, action);
	}
	
	/** Arms the help mode: glass pane, help cursor. */
	public void start() {
		// Repeated starts are ignored, so the cursor is not rebuilt.
		if (active) {
			return;
		}
		// Close any open menu, e.g. the Help menu that started the mode.
		MenuSelectionManager.defaultManager().clearSelectedPath();
		active = true;
		glass.setCursor(helpCursor());
		glass.setVisible(true);
	}
	
	/** Disarms the help mode. */
	public void cancel() {
		if (!active) {
			return;
		}
		active = false;
		glass.setVisible(false);
		// A null cursor makes the glass pane inherit its parent's cursor again.
		glass.setCursor(null);
	}
	
	/** Toggles the help mode - also the toolbar button's action. */
	public void toggle() {
		if (active) {
			cancel();
		} else {
			start();
		}
	}
	
	public boolean isActive() {
		return active;
	}

	/**
	 * Opens the help for the given component: its nearest registered topic,
	 * or the window's fallback page.
	 */
	public void showHelpFor(Component component) {
		HelpTopic topic = HelpTopic.of(component);
		opener.accept(root, topic == null ? windowTopic : topic);
	}
	
	/**
	 * Creates the toolbar button toggling the help mode of this window.
	 * @param iconSize square edge in pixels
	 */
	public JButton createToolbarButton(int iconSize) {
		JButton button = new JButton(
				SvgIcon.load(ICON, iconSize, iconSize, false));
		button.setToolTipText(TOOLTIP);
		button.addActionListener(e -> toggle());
		// Remembered so that clicking it while armed only disarms (see isHelpButton).
		buttons.add(button);
		return button;
	}
	
	/**
	 * Resolves the help topic at a point of a container - pure hit test,
	 * independent of any glass pane or click. Falls back to the given topic.
	 */
	public static HelpTopic topicAt(Container container, Point p,
			HelpTopic fallback) {
		// Outside every component this returns null, and the fallback applies.
		HelpTopic topic = HelpTopic.of(
				SwingUtilities.getDeepestComponentAt(container, p.x, p.y));
		return topic == null ? fallback : topic;
	}
	
	/** Ends the mode and resolves the clicked component's topic. */
	private void clicked(Point p) {
		if (!active) {
			return;
		}
		// Find the component below the glass pane first, then disarm.
		Container layers = root.getLayeredPane();
		// p is in glass pane coordinates. The layered pane holds content and menu bar but not the
		// glass pane, so the hit test finds the widget underneath.
		Point inLayers = SwingUtilities.convertPoint(glass, p, layers);
		Component target = SwingUtilities.getDeepestComponentAt(layers,
				inLayers.x, inLayers.y);
		// Disarmed before the opener runs, so the mode is already off when help or an error dialog
		// appears.
		cancel();
		if (isHelpButton(target)) {
			// A click on the help button only disarms.
			return;
		}
		HelpTopic topic = HelpTopic.of(target);
		opener.accept(root, topic == null ? windowTopic : topic);
	}
	
	/** Did the click target this window's toolbar help button? */
	private boolean isHelpButton(Component c) {
		for (JButton button : buttons) {
			if (c == button
					|| (c != null && SwingUtilities.isDescendingFrom(c, button))) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * The help cursor: the "What's This?" icon as custom cursor image,
	 * with the standard hand pointer as fallback when custom cursors are not
	 * supported (e.g. headless).
	 */
	private Cursor helpCursor() {
		if (GraphicsEnvironment.isHeadless()) {
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		}
		try {
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			Dimension best = toolkit.getBestCursorSize(CURSOR_ICON_SIZE,
					CURSOR_ICON_SIZE);
			// A zero size means the toolkit does not support custom cursors.
			if (best.width <= 0 || best.height <= 0) {
				return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
			}
			// The icon edge is at most 32. Best 64x64 gives a 32 icon in the top-left of a 64x64
			// image with hotspot (16,16). Best 32x24 gives a 24 icon with hotspot (12,12).
			int size = Math.min(CURSOR_ICON_SIZE,
					Math.min(best.width, best.height));
			Icon icon = SvgIcon.load(CURSOR_ICON, size, size, false);
			// The image takes the toolkit's best size while the icon stays at its own size in the
			// top-left corner.
			BufferedImage image = new BufferedImage(best.width, best.height,
					BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = image.createGraphics();
			icon.paintIcon(null, g, 0, 0);
			g.dispose();
			return toolkit.createCustomCursor(image,
					new Point(size / 2, size / 2), "x2c.help");
		} catch (RuntimeException e) {
			// Fall back to the hand cursor.
			return Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
		}
	}
	
}
