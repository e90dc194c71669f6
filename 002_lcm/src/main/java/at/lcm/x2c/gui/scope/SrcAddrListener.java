/*
 * Commits the hexadecimal address typed into a text field to the panel's address source, both when
 * Enter fires an action and when the field loses focus. The data type of the current source is
 * kept, and nothing happens unless the current source is an address source.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.utils.ControllerDataType;

import java.awt.AWTEvent;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.math.BigInteger;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SrcAddrListener implements ActionListener, FocusListener {
	  /** Logger */
    private static final Logger logger = LogManager.getLogger();
	
	private JSourcePane srcPanel;
	
	
	protected SrcAddrListener(JSourcePane srcPanel) {
		// Keep reference to calling form
		this.srcPanel = srcPanel;	
	}	

	public void focusGained(FocusEvent e) {
		
	}

	public void focusLost(FocusEvent e) {
		doWork(e);
	}

	public void actionPerformed(ActionEvent e) {		
		doWork(e);
	}
	
	private void doWork(AWTEvent ev) {
		SourceConfigType src = srcPanel.getSource();
		// The event source is cast to JTextField, so this listener may only be registered on text
		// fields.
		JTextField txtAddress = (JTextField) ev.getSource();
		if (src != null && src instanceof AddressSource) {
			ControllerDataType datatype = ((AddressSource)src).getDataType();
			try {
				// The text is read as base 16, so "1A2F" gives 6703. Empty or non-hex text throws
				// NumberFormatException, and the field is then reset to the current address in
				// hex.
				BigInteger address = new BigInteger(txtAddress.getText(), 16);
				srcPanel.setSource(new AddressSource(address, datatype));
			} catch (NumberFormatException nfEx) {
				// Reset old value of text field
				txtAddress.setText(src.getAddress().toString(16));
			} catch (Exception e) {
				logger.error(e);
				JOptionPane.showMessageDialog(srcPanel, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			}
		}
		
	}
}
