/*
 * Panel that edits the scope's trigger configuration. Each widget writes its change straight into
 * scope.getTriggerConfig(), and updateGui copies the whole configuration back into the widgets. A
 * mode change or a source change refreshes the pane, because the mode decides which fields are
 * enabled. The level and delay fields apply on Enter or when focus leaves them, and the delay is
 * edited in percent but stored as a fraction.
 */
package at.lcm.x2c.gui.scope.triggerconfig;

import at.lcm.x2c.gui.scope.JSourcePane;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.TriggerConfig;

import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/**
 * The trigger configuration: mode, edge, level (normalized or native), delay in percent of the
 * buffer and the trigger source.
 */
public class TrgConfigPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private final Scope scope;
	private final JComboBox<TriggerConfig.Mode> cmbMode;
	private final JComboBox<TriggerConfig.EdgeType> cmbEdge;
	private final JTextField txtLevel = new JTextField(8);
	private final JCheckBox chkNative = new JCheckBox("Native");
	private final JTextField txtDelay = new JTextField(5);
	private final JSourcePane srcPane;
	/**
	 * True only while updateGui fills the widgets; setting the edge combo fires its action
	 * listener, and this flag keeps that event from writing the value back into the configuration.
	 */
	private boolean updating = false;

	public TrgConfigPane(Scope scope) {
		this.scope = scope;
		setLayout(new MigLayout("ins 2, gapx 5px"));

		cmbMode = new JComboBox<>(new TrgModeModel(scope));
		cmbMode.addActionListener(e -> updateGui());
		add(new JLabel("Mode:"));
		add(cmbMode, "wrap");

		cmbEdge = new JComboBox<>(TriggerConfig.EdgeType.values());
		cmbEdge.addActionListener(e -> {
			if (!updating) {
				scope.getTriggerConfig().setEdgeType((TriggerConfig.EdgeType) cmbEdge.getSelectedItem());
			}
		});
		add(new JLabel("Edge:"));
		add(cmbEdge, "wrap");

		// One listener object handles Enter, focus loss and toggling Native, so the level is
		// applied again whenever its interpretation changes.
		TrgLevelListener levelListener = new TrgLevelListener(this);
		txtLevel.addActionListener(levelListener);
		txtLevel.addFocusListener(levelListener);
		txtLevel.setToolTipText("Normalized level -1..1, or the value as stored on the target if 'Native' is set");
		chkNative.setToolTipText("Level is the native target value instead of a normalized one");
		chkNative.addActionListener(levelListener);
		add(new JLabel("Level:"));
		add(txtLevel, "split 2");
		add(chkNative, "wrap");

		txtDelay.setToolTipText("Samples before the trigger event in percent of the buffer (-100..100)");
		txtDelay.addActionListener(e -> updateDelay());
		txtDelay.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				updateDelay();
			}
		});
		add(new JLabel("Delay [%]:"));
		add(txtDelay, "wrap");

		srcPane = new JSourcePane(scope);
		srcPane.addConfigChangedListener(id -> updateGui());
		add(new JLabel("Source:"), "top, gaptop 8");
		add(srcPane, "growx");

		// Fills every widget from the current configuration; the listeners are already attached,
		// so this depends on the updating flag.
		updateGui();
	}

	/**
	 * Applies the level field to the trigger.
	 *
	 * @throws NumberFormatException if the field holds no number
	 */
	void updateLevel() throws NumberFormatException {
		if (updating) {
			return;
		}
		// The finally block runs whether parsing fails or setLevel throws, so the field always
		// falls back to the level the trigger holds; the exception still reaches the caller.
		try {
			double level = Double.parseDouble(txtLevel.getText().trim());
			scope.getTriggerConfig().setLevel(level, chkNative.isSelected());
		} finally {
			showLevel();
		}
	}

	private void updateDelay() {
		try {
			// The field holds percent and the configuration holds a fraction: "25" becomes 0.25.
			scope.getTriggerConfig().setDelay(Double.parseDouble(txtDelay.getText().trim()) / 100);
		} catch (NumberFormatException e) {
			JOptionPane.showMessageDialog(this, "Invalid trigger delay value", "ERROR", JOptionPane.ERROR_MESSAGE);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "ERROR", JOptionPane.ERROR_MESSAGE);
		}
		// Runs after success and after either error alike, so an invalid entry is replaced by the
		// delay in effect, e.g. 0.25 is shown as "25.0".
		txtDelay.setText(String.valueOf(scope.getTriggerConfig().getDelay() * 100));
	}

	private void showLevel() {
		TriggerConfig trg = scope.getTriggerConfig();
		txtLevel.setText(String.valueOf(trg.getEffectiveLevel()));
		chkNative.setSelected(trg.isNativeLevel());
	}

	public void updateGui() {
		updating = true;
		try {
			TriggerConfig trg = scope.getTriggerConfig();
			boolean normal = trg.getMode() == TriggerConfig.Mode.NORMAL;
			cmbMode.repaint();
			cmbEdge.setSelectedItem(trg.getEdgeType());
			cmbEdge.setEnabled(normal);
			showLevel();
			// A boolean source triggers on its edge alone: no level
			txtLevel.setEnabled(normal && !trg.isBooleanSource());
			chkNative.setEnabled(normal && !trg.isBooleanSource());
			txtDelay.setText(String.valueOf(trg.getDelay() * 100));
			txtDelay.setEnabled(normal);
			srcPane.updateGui();
		} finally {
			updating = false;
		}
	}

}
