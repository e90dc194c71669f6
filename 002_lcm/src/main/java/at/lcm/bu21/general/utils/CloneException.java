package at.lcm.bu21.general.utils;

/**
 * This exception is thrown if an object cannot be cloned.
 * 
 */
public class CloneException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the error
	 * @param cause causing exception
	 */
	public CloneException(String message, Throwable cause) {
		// Keeps the IOException or ClassNotFoundException from Clone as the cause.
		super(message, cause);
	}
}
