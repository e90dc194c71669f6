/*
 * Reports that the target scope is busy sampling for another owner, whose name callers can read.
 */
package at.lcm.x2c.scope;

public class ScopeBusyException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String ownerName;

	public ScopeBusyException(String ownerName) {
		super("The target scope is busy: " + ownerName + " is sampling");
		this.ownerName = ownerName;
	}

	public String getOwnerName() {
		return ownerName;
	}
}
