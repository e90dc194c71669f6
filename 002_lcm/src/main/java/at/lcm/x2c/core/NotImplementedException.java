package at.lcm.x2c.core;

/**
 * Unchecked, so X2cBlock can throw it for unknown block classes from methods without a throws
 * clause.
 */
public class NotImplementedException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new Exception instance.
	 */
	public NotImplementedException() {
		super();
	}

	/**
	 * Creates a new Exception instance using given parameter.
	 */
	public NotImplementedException(Exception e) {
		super(e);
	}

	/**
	 * Creates a new Exception instance using given parameter.
	 */
	public NotImplementedException(String arg0) {
		super(arg0);
	}

}
