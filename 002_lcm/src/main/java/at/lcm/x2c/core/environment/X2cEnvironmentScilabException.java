/*
 * Scilab-specific subtype of the checked environment exception, so handlers catching
 * X2cEnvironmentException also receive it; its four constructors mirror the parent's.
 */
package at.lcm.x2c.core.environment;

public class X2cEnvironmentScilabException extends X2cEnvironmentException {
	private static final long serialVersionUID = 1L;

	public X2cEnvironmentScilabException() {

	}

	public X2cEnvironmentScilabException(Throwable cause) {
		super(cause);
	}

	public X2cEnvironmentScilabException(String message) {
		super(message);
	}

	public X2cEnvironmentScilabException(String message, Throwable cause) {
		super(message, cause);
	}

}
