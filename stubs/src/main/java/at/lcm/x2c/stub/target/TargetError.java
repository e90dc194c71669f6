/*
 * Stand-in for the target microcontroller (see TargetDevice): the error code its firmware answers
 * a request with.
 */
package at.lcm.x2c.stub.target;

/**
 * A request the target refuses; the code goes back in the answer frame.
 */
class TargetError extends Exception {

	private static final long serialVersionUID = 1L;

	static final int UNKNOWN_SERVICE = 1;
	static final int BAD_LENGTH = 2;
	static final int UNKNOWN_PARAM = 3;
	static final int BAD_ADDRESS = 4;
	static final int WRONG_STATE = 5;
	static final int FLASH_ERROR = 6;
	static final int BUSY = 7;

	final int code;

	TargetError(int code) {
		super("Target error " + code);
		this.code = code;
	}
}
