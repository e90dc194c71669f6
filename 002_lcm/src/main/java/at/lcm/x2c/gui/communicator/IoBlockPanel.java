/*
 * Shows an IoBlock's type, name and data type as labels, and offers a static parameter id checkbox
 * and spinner in an advanced section. setBlock loads the block into the controls with
 * enableListeners cleared, so the checkbox and spinner listeners, which write straight back to the
 * block, ignore changes made by the load itself. Checking the box applies the spinner's current
 * value, unchecking clears the id and disables the spinner, and spinner changes apply the new
 * value.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.IoBlock;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI component that displays information about (and allows the
 * configuration of) a selected I/O block.
 */
class IoBlockPanel extends JPanel {
	private static final Logger logger = LogManager.getLogger();
	private static final long serialVersionUID = 1L;

	private JLabel lblBlockType;
	private JLabel lblBlockName;
	private JLabel lblDataType;
	/**
	 * Package-private and hidden here; nothing in this class makes it visible.
	 */
	JPanel pnlAdvanced;

	private IoBlock block;

	private JCheckBox chcStaticId;
	private JSpinner spnStaticId;

	// disabled while loading block information, since updating the
	// controls fires the listeners
	volatile boolean enableListeners = true;

	IoBlockPanel() {
		// Two columns: a fixed label column and a growing value column.
		this.setLayout(new MigLayout("wrap 2, fill", "[][grow,fill]", "[]10[]10[][grow,fill]"));

		this.add(new JLabel("Type:"));
		lblBlockType = new JLabel();
		this.add(lblBlockType);

		this.add(new JLabel("Name:"));
		lblBlockName = new JLabel();
		this.add(lblBlockName);

		this.add(new JLabel("Data type:"));
		lblDataType = new JLabel();
		this.add(lblDataType);

		// setup advanced panel
		pnlAdvanced = new JPanel(new MigLayout("wrap 1, fill"));

		chcStaticId = new JCheckBox("Use Static ID:");
		chcStaticId.setToolTipText("Use static Parameter identifier");
		chcStaticId.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (enableListeners) {
					// When state was changed to deselected clear the static
					// parameter id.
					if (e.getStateChange() == ItemEvent.DESELECTED) {
						// Both listeners dereference block, so they rely on setBlock having been
						// called first.
						block.clearStaticParamId();
						spnStaticId.setEnabled(false);
					}
					// When state was changed to selected try to use the value 
					// which is currently displayed.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						setStaticParameterId(((SpinnerNumberModel) spnStaticId.getModel()).getNumber().intValue());
						spnStaticId.setEnabled(true);
					}
				}
			}
		});
		// Ids range from 1 to 65535 in steps of 1, starting at 1.
		spnStaticId = new JSpinner(new SpinnerNumberModel(1, 1, 65535, 1));
		spnStaticId.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if (enableListeners) {
					JSpinner spinner = (JSpinner) e.getSource();
					SpinnerNumberModel mdl = (SpinnerNumberModel) spinner.getModel();
					setStaticParameterId(mdl.getNumber().intValue());
				}
			}
		});

		pnlAdvanced.add(chcStaticId, "split 2");
		pnlAdvanced.add(spnStaticId);

		pnlAdvanced.setVisible(false);
		this.add(pnlAdvanced, "dock south");
	}

	void setBlock(IoBlock block) {
		this.block = block;

		// Cleared before any control is touched and restored only at the end, so setSelected and
		// setValue below do not write back to the block.
		enableListeners = false;

		lblBlockType.setText(block.getName());
		lblBlockName.setText(block.getMaskName());
		lblDataType.setText(block.getDataType().getName());

		boolean isStaticId = block.isStaticParameterId();
		chcStaticId.setSelected(isStaticId);
		spnStaticId.setEnabled(isStaticId);
		// When the block has no static id, the spinner keeps the previous block's value, and
		// checking the box later applies that number. For example, if it shows 42, checking gives
		// this block id 42.
		if (block.isStaticParameterId()) {
			spnStaticId.setValue(block.getParameterId());
		}

		enableListeners = true;
	}

	/**
	 * A failing setStaticParamId is only logged, and the checkbox and spinner keep showing the
	 * value that was rejected.
	 */
	private void setStaticParameterId(int id) {
		try {
			block.setStaticParamId(id);
		} catch (Exception e) {
			logger.error("Error setting static Parameter ID", e);
		}
	}
}
