package at.lcm.x2c.communication.dsp;

/**
 * The target reported a processor that is not known (no ProcessorInfo for its processor id).
 */
public class InvalidDeviceException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Thrown by ProcessorInfo.fromProcessorId; the message gives the id in hex.
	 */
	public InvalidDeviceException(String message)
	{
		super(message);
	}
}
