package at.lcm.x2c.dashboard;

import at.lcm.x2c.communication.protocol.Protocol;

/**
 * Item whose value can be written to the target through a protocol.
 */
public interface Writeable {
	/**
	 * Writes data to the target through prot. Failures propagate as exceptions.
	 */
	void writeData(Protocol prot, String data) throws Exception;
}
