package at.lcm.x2c.gui.communicator;

/**
 * Protocol types the Communicator can be allowed to use. The name is compared with
 * {@code Protocol.getType()} of a loaded protocol.
 */
public enum ProtocolType {
	/**
	 * ProtocolPanel.update only selects a type whose name equals Protocol.getType().
	 */
	LNET("LNet");

	private final String name;

	ProtocolType(String name) {
		this.name = name;
	}

	/**
	 * @return the protocol type name, as returned by {@code Protocol.getType()}
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
