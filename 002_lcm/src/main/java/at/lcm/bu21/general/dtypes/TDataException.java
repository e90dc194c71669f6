package at.lcm.bu21.general.dtypes;

/**
 * This exception is thrown when a data object cannot be created or read,
 * e.g. on text that is not a valid number or matrix.
 * 
 */
public class TDataException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message description of the error
	 */
	public TDataException(String message) {
		super(message);
	}

	/**
	 * @param message description of the error
	 * @param cause causing exception
	 */
	public TDataException(String message, Throwable cause) {
		// The cause is kept, e.g. the NumberFormatException of a matrix element that is not a
		// number.
		super(message, cause);
	}
}
