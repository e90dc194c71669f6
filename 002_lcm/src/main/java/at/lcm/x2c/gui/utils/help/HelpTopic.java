package at.lcm.x2c.gui.utils.help;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

/**
 * The help topics of the X2C offline help.
 * 
 * A topic names one documentation page, optionally with an anchor. Widgets
 * register their topic via a client property, and "What's This?" resolves the
 * clicked widget by walking up the component hierarchy to the nearest
 * registered topic.
 */
public enum HelpTopic {
	
	/**
	 * Several constants share one page and differ only by anchor. Anchors must match element ids
	 * in the generated pages.
	 */
	GETTING_STARTED   ("getting-started.html",    null),
	
	COMMUNICATOR      ("communicator/index.html", null),
	COMMUNICATOR_TOOLBAR("communicator/index.html", "toolbar"),
	COMMUNICATOR_STATUS("communicator/status.html", null),
	COMMUNICATOR_STATUS_BAR("communicator/status.html", "status-bar"),
	COMMUNICATOR_SETUP("communicator/setup.html", null),
	COMMUNICATOR_MODEL("communicator/model.html", null),
	COMMUNICATOR_DASHBOARD("communicator/dashboard.html", null),
	
	KEYBOARD_SHORTCUTS("shortcuts.html",          null),
	
	SCOPE             ("scope/index.html",        null),
	SCOPE_TOOLBAR     ("scope/index.html",        "toolbar"),
	SCOPE_CHANNELS    ("scope/channels.html",     "channel-configuration"),
	SCOPE_ENABLE_CHANNEL("scope/channels.html",   "enable-channel"),
	SCOPE_CHOOSE_SOURCE("scope/channels.html",    "choose-source"),
	SCOPE_TRIGGER     ("scope/trigger.html",      null),
	SCOPE_TIME_VIEW   ("scope/views/time.html",   null),
	SCOPE_XY_VIEW     ("scope/views/xy.html",     null),
	SCOPE_FFT_VIEW    ("scope/views/fft.html",    null),
	SCOPE_POWER_VIEW  ("scope/views/power-meter.html", null),
	
	ETE               ("ete/index.html",          null),
	ETE_TOOLBAR       ("ete/index.html",          "toolbar"),
	ETE_TIME          ("ete/time.html",           null),
	ETE_CYCLES        ("ete/cycles.html",         null),
	ETE_CYCLES_PER_BLOCK("ete/cycles-per-block.html", null),
	ETE_BLOCKS_COVERAGE("ete/blocks-coverage.html", null);
	
	/** Client property used to register a widget's topic. */
	public static final String CLIENT_PROPERTY = "x2c.helpTopic";
	
	private final String page;
	private final String anchor;

	private HelpTopic(String page, String anchor) {
		this.page = page;
		this.anchor = anchor;
	}

	/** Page path relative to the help site root. */
	public String getPage() {
		return page;
	}
	
	/** href fragment id within the page, or null for the whole page. */
	public String getAnchor() {
		return anchor;
	}
	
	/** Registers a topic on a widget. */
	public static void set(JComponent component, HelpTopic topic) {
		// Passing null removes the widget's registration.
		component.putClientProperty(CLIENT_PROPERTY, topic);
	}
	
	/**
	 * Resolves the topic of a widget: the nearest registered topic walking up
	 * the parent chain, or null if none applies.
	 * A menu item is a child of the JPopupMenu it is added to, so popups
	 * redirect to their invoker.
	 */
	public static HelpTopic of(Component component) {
		// The first registered topic going up wins, so an inner widget overrides its container. A
		// null component yields null.
		for (Component c = component; c != null; c = parentOf(c)) {
			if (c instanceof JComponent) {
				Object topic = ((JComponent) c)
						.getClientProperty(CLIENT_PROPERTY);
				// Values of another type under this key are ignored, and the walk goes on.
				if (topic instanceof HelpTopic) {
					return (HelpTopic) topic;
				}
			}
		}
		return null;
	}
	
	/** Parent in the topic hierarchy - popups redirect to their invoker. */
	private static Component parentOf(Component c) {
		// A popup with no invoker returns null, which ends the walk.
		return c instanceof JPopupMenu ? ((JPopupMenu) c).getInvoker()
				: c.getParent();
	}
	
}
