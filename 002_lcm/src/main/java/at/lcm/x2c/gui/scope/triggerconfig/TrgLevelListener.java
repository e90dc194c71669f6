/*
 * Commits the trigger level by calling the pane's updateLevel on every action event and on every
 * focus loss. A NumberFormatException from that call is shown as an error dialog over the pane
 * instead of propagating.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JOptionPane;

class TrgLevelListener implements ActionListener, FocusListener {

	//attributes
	
	private TrgConfigPane gui;
	
	//construction
	
	TrgLevelListener(TrgConfigPane gui) {
		this.gui=gui;
	}
	
	//operations
	
	public void actionPerformed(ActionEvent e) {
		doWork(e);
	}

	/**
	 * Gaining focus commits nothing; only leaving the field or an action event does.
	 */
	public void focusGained(FocusEvent e) {
		
	}

	public void focusLost(FocusEvent e) {
		doWork(e);
	}

	private void doWork(AWTEvent e){
		try {
			gui.updateLevel();
		} catch (NumberFormatException nfex) {
			JOptionPane.showMessageDialog(gui, "Invalid trigger level value", "ERROR", JOptionPane.ERROR_MESSAGE);
		}
	}
	
}
