package at.lcm.x2c.dashboard;

import at.lcm.x2c.communication.protocol.Protocol;

/**
 * <b>DEPRECATED:</b> Writable dashboard element.
 */
@Deprecated
public abstract class Editor extends Element implements Writeable {

	/**
	 * Writes data using a dedicated protocol. throws Exceptions on errors
	 */
	@Override
	public abstract void writeData(Protocol prot, String data) throws Exception;

}
