package at.lcm.x2c.core.structure;

/**
 * Thrown when a block file cannot be read as a block: wrong version, invalid content or an unknown
 * root element.
 */
public class BlockFileException extends Exception {

	private static final long serialVersionUID = 1L;

	public BlockFileException(String message) {
		super(message);
	}

	/**
	 * Keeps the stream or conversion error as the cause for callers to inspect.
	 */
	public BlockFileException(String message, Throwable cause) {
		super(message, cause);
	}
}
