/*
 * Checked exception carrying a message and an optional cause, for failures with model files.
 */
package at.lcm.x2c.core.structure;

public class ModelFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public ModelFileException(String message) {
		super(message);
	}

	public ModelFileException(String message, Throwable cause) {
		super(message, cause);
	}

}
