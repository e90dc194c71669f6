/*
 * Shows a ControlBlock's type, name and mask parameters in a table, with static id and
 * conversion-on-target controls in an advanced section. setBlock moves one shared
 * MaskParameterListener from the old block's mask parameters to the new block's, so parameter
 * value updates repaint the table, and installs a fresh ParameterTableModel. Cells of type
 * MaskDataType render their raw value and use MaskDataTypeCellEditor, while mouse movement sets a
 * per-cell tooltip. As with the static id controls elsewhere, enableListeners suppresses
 * write-backs and repaints while a block is being loaded.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * GUI component that displays information about and allows the configuration
 * of a selected block.
 */
class JBlockParameter extends JPanel {
	private static final Logger logger = LogManager.getLogger();
	private static final long serialVersionUID = 1L;

	private JLabel lblBlockType;
	private JLabel lblBlockName;
	private JTable tblParameters;
	JPanel pnlAdvanced;

	private Communicator	gui;
	private ControlBlock	block;

	private JCheckBox chcConversionOnTarget;
	private JCheckBox chcStaticId;
	private JSpinner spnStaticId;

	// disabled while loading block information, since updating the
	// controls fires the listeners
	volatile boolean enableListeners = true;

	/**
	 * A single instance is kept so the exact listener added to one block's parameters can be
	 * removed again when another block is set.
	 */
	private final MaskParameter.MaskParameterListener mpListener;

	JBlockParameter(Communicator gui) {
		// The two growing rows at the end are taken by the parameter table's scroll pane.
		this.setLayout(new MigLayout("wrap 2, fill", "[][grow,fill]", "[]10[]10[][grow,fill]10[grow,fill]"));
		this.gui = gui;

		this.add(new JLabel("Type:"));
		lblBlockType = new JLabel();
		this.add(lblBlockType);

		this.add(new JLabel("Name:"));
		lblBlockName = new JLabel();
		this.add(lblBlockName);

		this.add(new JLabel("Parameters:"), "span 2");

		tblParameters = new JTable();
		// The tooltip assumes column 1 holds a MaskDataType, shown formatted, and column 2 a
		// Boolean editable flag; any other column shows the cell's toString.
		tblParameters.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				JTable table = (JTable)e.getSource();
				Point p = e.getPoint();
				int row = table.rowAtPoint(p);
				int col = table.columnAtPoint(p);
				String tooltip;
				if (col == 1) {
					tooltip = ((MaskDataType) table.getValueAt(row, col)).getFormattedValue();
				} else if (col == 2) {
					if ((Boolean) table.getValueAt(row, col))
						tooltip = "Parameter value can be modified";
					else
						tooltip = "Parameter value cannot be modified";
				} else {
					tooltip = table.getValueAt(row, col).toString();
				}
				table.setToolTipText(tooltip);
			}
		});
		tblParameters.setDefaultRenderer(MaskDataType.class, new DefaultTableCellRenderer() {
			private static final long serialVersionUID = 1L;

			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				// The raw value goes to the default renderer, so the cell shows getValue while the
				// tooltip shows getFormattedValue.
				Component comp = super.getTableCellRendererComponent(table, ((MaskDataType)value).getValue(), isSelected, hasFocus, row, column);
				int prefHeight = (int) comp.getPreferredSize().getHeight();
				// setRowHeight applies to every row, so all rows follow the preferred height of
				// the last rendered cell. For example, a 20-pixel cell in a 16-pixel table sets
				// all rows to 20. The inequality check avoids resizing the table on every paint.
				if (table.getRowHeight() != prefHeight)
					table.setRowHeight(prefHeight);
				return comp;
			}
		});
		tblParameters.setDefaultEditor(MaskDataType.class, new MaskDataTypeCellEditor());
		JScrollPane sp_Parameters = new JScrollPane(tblParameters);
		this.add(sp_Parameters, "span 2, grow");

		// setup advanced panel
		pnlAdvanced = new JPanel(new MigLayout("wrap 1,fill"));
		chcConversionOnTarget = new JCheckBox("Enable conversion on target");
		chcConversionOnTarget.setToolTipText("When enabled, conversion from mask parameter to implementation parameters will be executed directly on the target.");
		// This listener is not gated by enableListeners, so when the setSelected call in setBlock
		// changes the box's state, setCoT receives the value that was just read from the block.
		chcConversionOnTarget.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (block != null) {
					if (e.getStateChange() == ItemEvent.SELECTED)
						block.setCoT(true);
					else
						block.setCoT(false);
				}
			}
		});

		chcStaticId = new JCheckBox("Use Static ID:");
		chcStaticId.setToolTipText("Use static Parameter identifier");
		chcStaticId.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (enableListeners) {
					// When state was changed to deselected clear the static
					// parameter id.
					if (e.getStateChange() == ItemEvent.DESELECTED) {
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

		pnlAdvanced.add(chcConversionOnTarget);

		pnlAdvanced.setVisible(false);
		this.add(pnlAdvanced, "dock south");

		// Repaints are skipped while setBlock is still swapping the table model.
		mpListener = new MaskParameter.MaskParameterListener() {
			@Override
			public void valueUpdated(MaskParameter parameter) {
				if (enableListeners)
					tblParameters.repaint();
			}
		};
	}

	void setBlock(ControlBlock block) {
		// block is null before the first call; the new block must not be null, as its mask is read
		// right after.
		if(this.block != null) {
			for(MaskParameter mp : this.block.getMask().getParameters()) {
				mp.removeMaskParameterListener(mpListener);
			}
		}
		this.block = block;
		for(MaskParameter mp : this.block.getMask().getParameters()) {
			mp.addMaskParameterListener(mpListener);
		}

		enableListeners = false;

		lblBlockType.setText(block.getName());
		lblBlockName.setText(block.getMaskName());
		// A new model per block, so the table never shows parameters of the previous one.
		tblParameters.setModel(new ParameterTableModel(gui, block));

		chcConversionOnTarget.setSelected(block.isCoT());

		boolean isStaticId = block.isStaticParameterId();
		chcStaticId.setSelected(isStaticId);
		spnStaticId.setEnabled(isStaticId);
		// Without a static id the spinner keeps the previous block's number, which is applied if
		// the user then checks the box.
		if (block.isStaticParameterId()) {
			spnStaticId.setValue(block.getParameterId());
		}

		enableListeners = true;
	}

	/**
	 * Errors are only logged, and the controls keep showing the rejected id.
	 */
	private void setStaticParameterId(int id) {
		try {
			block.setStaticParamId(id);
		} catch (Exception e) {
			logger.error("Error setting static Parameter ID", e);
		}
	}
}
