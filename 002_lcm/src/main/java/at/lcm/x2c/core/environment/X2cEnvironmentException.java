/*
 * Checked failure during expression evaluation; the Scilab evaluator catches it internally and
 * stores its message as the result's error.
 */
package at.lcm.x2c.core.environment;

public class X2cEnvironmentException extends Exception {
	private static final long serialVersionUID = 1L;

	public X2cEnvironmentException() {

	}

	public X2cEnvironmentException(Throwable cause) {
		super(cause);
	}

	public X2cEnvironmentException(String message) {
		super(message);
	}

	public X2cEnvironmentException(String message, Throwable cause) {
		super(message, cause);
	}

}
