/*
 * Contract for dashboard elements whose current value can be fetched through a protocol.
 */
package at.lcm.x2c.dashboard;

import at.lcm.x2c.communication.protocol.Protocol;

public interface Readable {
	String readData(Protocol protocol) throws Exception;
}
