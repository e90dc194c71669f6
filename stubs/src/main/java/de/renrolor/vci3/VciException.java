/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3), which needs the vendor driver:
 * the error of a VCI call.
 */
package de.renrolor.vci3;

/**
 * Error of a VCI call.
 */
public class VciException extends Exception {

	private static final long serialVersionUID = 1L;

	public VciException(String message) {
		super(message);
	}

	/**
	 * @return the error as text
	 */
	public String VciFormatError() {
		return getMessage();
	}
}
