package at.lcm.x2c.scope;

import java.io.Serializable;

/**
 * One sample of a channel: the time stamp in base sample ticks and the raw value.
 */
public class ChannelData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Time stamp in base sample ticks. ChannelConfig turns it into seconds by multiplying with ts.
	 */
	private final double timestamp;
	private final double value;

	public ChannelData(double timestamp, double value) {
		this.timestamp = timestamp;
		this.value = value;
	}

	public double getTimestamp() {
		return timestamp;
	}

	public double getValue() {
		return value;
	}

}
