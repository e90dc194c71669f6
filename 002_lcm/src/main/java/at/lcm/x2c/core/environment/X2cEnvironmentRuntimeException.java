/*
 * Unchecked environment failure, thrown with the cause wrapped when the Scilab environment cannot
 * start its Javasci session, so callers need no throws clause.
 */
package at.lcm.x2c.core.environment;

public class X2cEnvironmentRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public X2cEnvironmentRuntimeException() {

	}

	public X2cEnvironmentRuntimeException(Throwable cause) {
		super(cause);
	}

	public X2cEnvironmentRuntimeException(String message) {
		super(message);
	}

	public X2cEnvironmentRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}

}
