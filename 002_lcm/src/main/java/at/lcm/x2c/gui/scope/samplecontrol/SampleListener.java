/*
 * Callbacks for a sample run's start, abort, error and completion.
 */
package at.lcm.x2c.gui.scope.samplecontrol;

public interface SampleListener {

	void sampleStarted();
	
	void sampleAborted();
	
	void sampleError(String error);
	
	void sampleDone();
	
}
