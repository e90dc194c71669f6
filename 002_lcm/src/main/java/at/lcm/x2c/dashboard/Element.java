/*
 * Shared state for dashboard elements: the shown Value, a synchronized flag set by subclasses, and
 * an error text.
 */
package at.lcm.x2c.dashboard;

public abstract class Element {
	protected Value value;
	protected boolean isSync;
	private String error;
	
	public Value getValue() {
		return value;
	}
	
	public boolean isSynchronized() {
		return isSync;
	}
	public String getError() {
		return error;
	}
	public void setError(String error) {
		this.error = error;
	}
}
