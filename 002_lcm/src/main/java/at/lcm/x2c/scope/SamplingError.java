package at.lcm.x2c.scope;

import at.lcm.x2c.communication.protocol.LNetException;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Locale;

/**
 * Understands connection failures that occur while sampling or updating sampling data and turns
 * them into messages that tell the user what to do.
 *
 * <p>The raw message is not replaced but <i>enriched</i>: the explanation for the user comes first
 * and the technical original stays attached as "Details".
 */
public final class SamplingError {

	/** Added to the explanation of a failed sampling reported by the target as an error. */
	public static final String CHECK_MODEL =
		"Please check if X2C Model is up-to-date.";

	/** What has to be done to overcome the reason of an error. */
	public enum Reason {
		/** The target does not answer. */
		NO_ANSWER,
		/** The connection is closed. */
		CONNECTION_CLOSED,
		/** The data exchanged with the target were damaged. */
		CORRUPTED_DATA,
		/** The target reported an error - the PC-side model may be outdated. */
		TARGET_ERROR,
		/** Anything else - falls back to the exception's own message. */
		OTHER
	}

	private static final String NOT_CONNECTED = "Not connected";

	/** The target stopped answering. */
	private static final String NO_ANSWER_TEXT =
		"The target does not answer any more.\n"
		+ "Check its power supply and the connection (cable, network), then reconnect in the "
		+ "Communicator and start sampling again.";

	/** The connection to the target is closed. */
	private static final String CONNECTION_CLOSED_TEXT =
		"The connection to the target is closed.\n"
		+ "Reconnect in the Communicator and start sampling again.";

	/** A checksum or the length of a received block did not match. */
	private static final String CORRUPTED_DATA_TEXT =
		"The data received from the target were corrupted.\n"
		+ "Check the cable and the baud rate, then start sampling again.";

	/** Separates the explanation from the technical original in the enriched messages. */
	private static final String DETAILS = "\n\nDetails: ";

	/** Thrown if there is no connection. */
	private static final class ConnectionClosed extends Exception {
		private static final long serialVersionUID = 1L;

		ConnectionClosed() {
			super(NOT_CONNECTED);
		}
	}

	private SamplingError() {
	}

	/** An exception signalling there is no connection. */
	public static Exception connectionClosed() {
		return new ConnectionClosed();
	}

	/**
	 * Wraps an exception reporting a failure occurred while sampling or updating sampling data, so
	 * its message is the explanation instead of the raw message.
	 */
	public static Exception of(Exception rawException) {
		return new Exception(describe(rawException), rawException);
	}

	/**
	 * Classifies the sampling failure hidden inside the exception, searching its whole cause chain.
	 *
	 * @param rawException
	 *            Received exception
	 * @return Explanation of the reason, or OTHER if no known reason is hidden inside
	 */
	public static Reason reason(Throwable rawException) {
		// Stops at the first known reason, so an outer classification wins over one deeper in the
		// chain.
		for (Throwable ex = rawException; ex != null; ex = ex.getCause()) {
			Reason reason = reasonOf(ex);
			if (reason != Reason.OTHER) {
				return reason;
			}
			// Guards against a cause that refers back to itself, which would otherwise loop
			// forever.
			if (ex.getCause() == ex) {
				break;
			}
		}
		return Reason.OTHER;
	}

	/**
	 * Gives an explanation of a failure occurred while sampling or updating sampling data - for a
	 * failure unknown to this class, it gives back the raw message.
	 */
	public static String describe(Throwable rawException) {
		Throwable root = root(rawException);
		switch (reason(rawException)) {
			case NO_ANSWER:
				return NO_ANSWER_TEXT + DETAILS + messageOf(root);
			case CONNECTION_CLOSED:
				if (root instanceof ConnectionClosed) {
					// The bare "Not connected" adds nothing, so no details are appended.
					return CONNECTION_CLOSED_TEXT;
				}
				return CONNECTION_CLOSED_TEXT + DETAILS + messageOf(root);
			case CORRUPTED_DATA:
				return CORRUPTED_DATA_TEXT + DETAILS + messageOf(root);
			case TARGET_ERROR:
				// The target's own message is shown first, followed by the advice to check the
				// model.
				return messageOf(targetError(rawException)) + ".\n" + CHECK_MODEL;
			default:
				// An already enriched message is not enriched a second time, avoiding nested
				// "Details" sections.
				if (root == rawException || messageOf(rawException).contains(DETAILS)) {
					return messageOf(rawException);
				}
				return messageOf(rawException) + DETAILS + messageOf(root);
		}
	}

	/** Classifies a single exception by its type or its message. */
	private static Reason reasonOf(Throwable ex) {
		if (ex instanceof LNetException) {
			return Reason.TARGET_ERROR;
		} else if (ex instanceof SocketTimeoutException) {
			return Reason.NO_ANSWER;
		} else if (ex instanceof SocketException || ex instanceof ConnectionClosed) {
			return Reason.CONNECTION_CLOSED;
		}
		// Messages are compared trimmed and case-insensitively, with a fixed locale so the
		// lowering does not depend on the user's language.
		String message = ex.getMessage() == null ? "" : ex.getMessage().trim().toLowerCase(Locale.ROOT);
		if (message.equals("timeout")) {
			return Reason.NO_ANSWER;
		} else if (message.equals("not connected") || message.equals("connection not open")
			|| message.equals("connection not opened")) {
			return Reason.CONNECTION_CLOSED;
		} else if (message.equals("data crc error") || message.equals("received block length mismatch")
			|| message.equals("frame too long")) {
			return Reason.CORRUPTED_DATA;
		}
		return Reason.OTHER;
	}

	/**
	 * The first LNetException in the cause chain, or the given exception itself if there is none.
	 */
	private static Throwable targetError(Throwable rawException) {
		for (Throwable ex = rawException; ex != null; ex = ex.getCause()) {
			if (ex instanceof LNetException) {
				return ex;
			}
			if (ex.getCause() == ex) {
				break;
			}
		}
		return rawException;
	}

	private static Throwable root(Throwable ex) {
		Throwable root = ex;
		// Also stops at a self-referencing cause.
		while (root.getCause() != null && root.getCause() != root) {
			root = root.getCause();
		}
		return root;
	}

	/** An exception may carry no message at all, the reason is then its class name. */
	private static String messageOf(Throwable ex) {
		String message = ex.getMessage();
		// A blank message counts as missing, so the user never sees an empty explanation.
		return message == null || message.trim().isEmpty() ? ex.getClass().getSimpleName() : message;
	}
}
