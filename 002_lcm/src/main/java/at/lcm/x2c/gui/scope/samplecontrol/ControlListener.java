/*
 * Handles the pane's SAMPLE and ABORT buttons: SAMPLE starts a background sampling worker, ABORT
 * asks the scope to stop sampling.
 */
package at.lcm.x2c.gui.scope.samplecontrol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JOptionPane;

public class ControlListener implements ActionListener {
	
	protected SampleControlPane scopeGui;
	protected SampleThread sampleWorker;

	protected ControlListener(SampleControlPane gui) {
		scopeGui = gui;
	}

	@Override
	public void actionPerformed(ActionEvent ev) {
		try {
			if (ev.getSource() == scopeGui.mStartSample) {
				// A new worker is made for each click, since a SwingWorker runs only once; its
				// constructor already switches the pane's controls to running state.
				sampleWorker = new SampleThread(scopeGui);
				sampleWorker.execute();
			} else if (ev.getSource() == scopeGui.mAbortSample) {
				scopeGui.mScope.stopSampling();
			}
		} catch (Exception ex) {
			// Any failure returns the controls to idle and notifies listeners of an abort before
			// showing the message.
			scopeGui.fireSampleAbort();
			JOptionPane.showMessageDialog(scopeGui, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
		}
	}

}
