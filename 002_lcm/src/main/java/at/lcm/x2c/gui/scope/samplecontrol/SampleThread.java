/*
 * Performs one sample run off the event thread: construction switches the pane to running, the
 * background step starts sampling and in offline mode polls until the scope turns inactive, and
 * completion reports an error or success back to the pane.
 */
package at.lcm.x2c.gui.scope.samplecontrol;

import at.lcm.x2c.scope.SamplingError;
import at.lcm.x2c.scope.Scope;

import javax.swing.SwingWorker;

public class SampleThread extends SwingWorker<Void, Void> {

	private static final int POLLING_INTERVAL = 100; //ms
	
	private SampleControlPane gui;
	
	public SampleThread(SampleControlPane gui) {
		this.gui = gui;
		this.gui.fireSampleStart();
	}

	@Override
	public Void doInBackground() throws Exception {	
		gui.mScope.startSampling();
		
		//wait for polling to finish
		if (gui.mScope.getSampleMode() == Scope.SampleMode.OFFLINE) {
			while (gui.mScope.isActive()) {
				Thread.sleep(POLLING_INTERVAL);
			}
		}
	
		return null;
	}

	@Override 
	public void done() {
		try {
			get(); //see if we had an exception 
			
			// An error recorded by the scope counts as failure even when the background step
			// returned normally.
			Exception lastErr = gui.mScope.getLastError();
			
			if (lastErr != null) {
				gui.fireSampleError(SamplingError.describe(lastErr));
			} else {
				gui.fireSampleDone();
			}
		} catch (Exception e) {
			// get wraps a background failure in an ExecutionException; its cause is the failure
			// that gets described.
			Throwable cause = (e.getCause() != null) ? e.getCause() : e;
			gui.fireSampleError(SamplingError.describe(cause));
		}
	}
}
