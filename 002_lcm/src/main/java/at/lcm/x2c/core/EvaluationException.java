package at.lcm.x2c.core;

/**
 * Thrown when a block parameter or static parameter id expression cannot be evaluated.
 */
public class EvaluationException extends Exception {

	private static final long serialVersionUID = 1L;

	public EvaluationException(String message) {
		super(message);
	}

	/**
	 * Keeps the underlying evaluation failure as the cause so its stack trace is not lost.
	 */
	public EvaluationException(String message, Throwable cause) {
		super(message, cause);
	}
}
