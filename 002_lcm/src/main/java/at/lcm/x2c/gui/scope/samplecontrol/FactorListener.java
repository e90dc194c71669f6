/*
 * Applies the sample time factor typed into the pane's field, on Enter or when the field loses
 * focus, then always rewrites the field from the prescaler the scope holds.
 */
package at.lcm.x2c.gui.scope.samplecontrol;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JTextField;

public class FactorListener implements ActionListener, FocusListener {

	private SampleControlPane mGui;
	
	protected FactorListener (SampleControlPane gui) {
		mGui = gui;
	}
	
	@Override
	public void actionPerformed(ActionEvent ev) {
		doWork(ev);
	}

	@Override
	public void focusGained(FocusEvent ev) {
	}

	@Override
	public void focusLost(FocusEvent ev) {
		doWork(ev);
	}

	private void doWork(AWTEvent ev) {
		try {
			// The field shows the prescaler plus one, so a typed 4 stores prescaler 3; unparseable
			// text throws before the scope is touched.
			mGui.mScope.setSampleTimePrescaler(Integer.valueOf(((JTextField) ev.getSource()).getText()) - 1);
			mGui.updateGui();
		} catch (NumberFormatException e) {
			//ignore incomplete input while typing
		} catch (Exception e) {
			//ignore updating errors
		} finally {
			// This runs after rejected input too, so the field reverts to the scope's actual
			// value.
			mGui.mFactor.setText(String.valueOf(mGui.mScope.getSampleTimePrescaler() + 1));
		}
	}
	
}
