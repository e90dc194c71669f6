package at.lcm.x2c.gui.scope;

/**
 * Kind of plot a scope view shows; written to the settings with {@link #name()}.
 */
public enum ViewType {
	TIME, XY, FFT, POWER;

	/** @return the type of the name, TIME for null or an unknown name */
	public static ViewType parse(String name) {
		for (ViewType type : values()) {
			if (type.name().equals(name)) {
				return type;
			}
		}
		// Matching is case-sensitive. An unknown or null name gives a time view, so a settings
		// file with an unknown type still loads.
		return TIME;
	}
}
