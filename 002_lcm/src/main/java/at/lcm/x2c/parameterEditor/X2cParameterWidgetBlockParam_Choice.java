/*
 * Builds a Swing panel for editing a block mask parameter whose value must be one of a fixed list
 * of item names. An expression text field and a combo box sit side by side, and the forceIsEnabled
 * flag picks which one drives the parameter: when forced, the selected item becomes the stored
 * value, otherwise the value is cleared and only the expression is evaluated. Every edit, toggle
 * and the final constructor step go through updateParameter, which writes to blockParameter,
 * evaluates it and, on success, feeds the result to the mask parameter, the combo box, block
 * conversion and the remote communicator. updateStatus then colours the expression field and sets
 * the editor's status bar.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.environment.ExpressionEvaluationResult;
import at.lcm.x2c.core.environment.X2cEnvironment;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class X2cParameterWidgetBlockParam_Choice extends X2cParameterWidgetBlockParam {
	private static final long serialVersionUID = 1L;

	/**
	 * True when the combo box choice, not the expression, supplies the value; it is rederived from
	 * whether blockParameter holds a non-empty value.
	 */
	private boolean forceIsEnabled;
	private JTextField wgParameterExpression;
	private JComboBox wgParameterValue;
	private ComboBoxModel wgParameterValue_model;
	/**
	 * False only for the mask parameter named "ts_fact"; such a panel gets no listeners and ends
	 * with the panel, switch button and both inputs disabled.
	 */
	private final boolean enabled;

	/**
	 * Create the panel.
	 * 
	 * @throws Exception
	 */
	public X2cParameterWidgetBlockParam_Choice(X2cParameterEditor x2cParameterEditor,
			MaskParameter maskParameter,
			X2cBlockParameterSimple blockParameter) throws Exception {
		super(x2cParameterEditor, maskParameter, blockParameter);
		if (this.maskParameter.getName().equals("ts_fact")) {
			enabled = false;
		} else {
			enabled = true;
		}
		
		String val;
		MaskDataType mdt = this.maskParameter.getMaskDataType();
		// The combo box items come from MaskComboBox, so any other data type aborts construction
		// with a logged exception.
		if (!(mdt instanceof MaskComboBox)) {
			Exception e = new Exception("Wrong MaskDataType, expected MaskComboBox but got "+mdt.getClass().getName());
			throw logger.throwing(e);
		}
		MaskComboBox maskParameterData = (MaskComboBox) mdt;
		setLayout(new MigLayout("fill"));
		
		String txt;
		String prompt = this.maskParameter.getPrompt();
		if ((prompt == null) || (prompt.isEmpty())) {
			txt = this.maskParameter.getName();
		} else {
			txt = prompt;
		}
		JLabel lblPrompt = new JLabel(txt);
		String mpDesc = maskParameter.getDescription();
		if (! mpDesc.isEmpty())
			lblPrompt.setToolTipText(mpDesc);
		add(lblPrompt, "growx, wrap");
		
		wgParameterExpression = new JTextField();
		// Listeners are attached only when enabled, so a "ts_fact" panel cannot trigger any update
		// through user input.
		if (enabled) {
			wgParameterExpression.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					logger.debug(LISTENER_MARKER,event);					
					// A double-click on the expression field leaves forced mode and re-evaluates
					// from the expression.
					if (event.getClickCount() == 2) {
						logger.debug("parameterExpression double clicked, removing force");
						updateForceStatus(false);
					}
				}
			});
			// Pressing Enter and losing focus (below) both commit the typed expression.
			wgParameterExpression.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.debug(LISTENER_MARKER,e);
					updateParameter();
				}
			});
			wgParameterExpression.addFocusListener(new FocusAdapter() {
				@Override
				public void focusLost(FocusEvent e) {
					logger.debug(LISTENER_MARKER,e);
					updateParameter();
				}
			});
		}
		wgParameterExpression.setText(this.blockParameter.getExpression());
		add(wgParameterExpression, "split 3, growx");

		final JButton bttSwitchSelection = new JButton("\u2194");
		bttSwitchSelection.setToolTipText("Switch between expression- and value input selection");
		add(bttSwitchSelection);
		if (enabled) {
			bttSwitchSelection.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.debug("Switch button action performed");
					// Each press flips the mode and immediately re-evaluates through
					// updateForceStatus(boolean).
					updateForceStatus(! forceIsEnabled);
				}
			});
		}

		// A stored non-empty value means the parameter is forced and that value is shown;
		// otherwise the expression is evaluated against the combo box type to find the item to
		// show, and a failed evaluation preselects nothing.
		val = blockParameter.getValue();
		if ((val != null) && (! val.isEmpty())) {
			forceIsEnabled = true;
		} else {
			forceIsEnabled = false;
			X2cEnvironment x2cEnvironment = X2cEnvironment.getInstance();
			ExpressionEvaluationResult res = x2cEnvironment.evaluateExpression(blockParameter.getExpression(), maskParameterData);
			if (res.isSuccessful()) {
				val = ((TString) res.getValue()).getString();
			} else {
				val = null;
			}
		}
		wgParameterValue_model = new DefaultComboBoxModel(maskParameterData.getItemNames());
		wgParameterValue = new JComboBox(wgParameterValue_model);
		
		if (enabled) {
			wgParameterValue.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2) {
						logger.debug("parameterValue double clicked, setting force");
						updateForceStatus(true);
					}
				}
			});
			wgParameterValue.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.debug(LISTENER_MARKER,e);
					updateParameter();
				}
			});
		}
		add(wgParameterValue, "alignx right");

		if (val != null) {
			// Selection needs an exact match with an item name; for items {"A","B"}, the value "B"
			// is selected while "b" is only logged and leaves the default selection.
			if (Arrays.asList(maskParameterData.getItemNames()).contains(val)) {
				wgParameterValue_model.setSelectedItem(val);
				logger.debug("setSelectedItem: {}", val);
				logger.debug("getSelectedItem: {}", wgParameterValue_model.getSelectedItem());
			} else {
				logger.debug("Value '{}' is not a valid ComboBox menu item", val);
			}
		}

		// "DataType" parameters always keep both inputs disabled, here and in
		// updateForceStatus(boolean).
		if (this.maskParameter.getName().equals("DataType")) {
			logger.debug("disable fields, use implementation");
			wgParameterValue.setEnabled(false);
			wgParameterExpression.setEnabled(false);
		} else {
			wgParameterValue.setEnabled(forceIsEnabled);
			wgParameterExpression.setEnabled(! forceIsEnabled);
		}
		
		// The panel must be enabled or disabled before the call below, because
		// updateForceStatus(boolean) reads isEnabled() to decide which inputs to enable.
		setEnabled(enabled);
		bttSwitchSelection.setEnabled(enabled);
		
		// Runs one full evaluation at construction, so the status colour, mask value, conversion
		// and remote notification are all applied before the first user edit.
		updateForceStatus();
	}

	/**
	 * Public re-sync: derives the mode from blockParameter's stored value (non-empty means
	 * forced), then applies it and re-evaluates.
	 */
	public void updateForceStatus() {
		String val = blockParameter.getValue();
		if ((val != null) && (! val.isEmpty())) {
			forceIsEnabled = true;
		} else {
			forceIsEnabled = false;
		}
		updateForceStatus(forceIsEnabled);
	}
	
	/**
	 * Enables exactly one input when the panel is enabled and not "DataType", otherwise disables
	 * both; it always ends with updateParameter, so every mode change re-evaluates.
	 */
	private void updateForceStatus(boolean force) {
		forceIsEnabled = force;
		if (isEnabled() && ! maskParameter.getName().equals("DataType")) {
			wgParameterValue.setEnabled(forceIsEnabled);
			wgParameterExpression.setEnabled(! forceIsEnabled);
		} else {
			wgParameterValue.setEnabled(false);
			wgParameterExpression.setEnabled(false);
		}
		updateParameter();
	}
	
	private String getExpression() {
		return wgParameterExpression.getText();
	}

	private void updateParameter() {
		String statusText = "";
		String expr = getExpression();
		// The expression is written even in forced mode, so switching back to expression mode
		// still finds the last typed text.
		blockParameter.setExpression(expr);

		if (forceIsEnabled) {
			String v = (String) wgParameterValue_model.getSelectedItem();
			blockParameter.setValue(v);
		} else {
			blockParameter.setValue(null);
		}
		blockParameter.eval();

		// On success the evaluated string is pushed to the mask parameter and reselected in the
		// combo box, so an expression that yields an item shows that item; an exception from any
		// of these steps skips the remaining ones and becomes the status text.
		if (blockParameter.isValid()) {
			String evalParameterValue = ((TString)blockParameter.getParameterValue()).getString();
			try {
				maskParameter.setValue(evalParameterValue);
				wgParameterValue_model.setSelectedItem(evalParameterValue);
				convertParameters();
				sendChange2Communicator(evalParameterValue);
			} catch (Exception e) {
				statusText = e.getMessage();
			}
		} else {
			statusText = blockParameter.getEvaluationErrorMessage();
		}
		updateStatus(statusText);
	}

	/**
	 * Sends a parameter handle to remote client, if the communicator is online.
	 * 
	 * @param evalParameterValue
	 * @throws Exception 
	 */
	private void sendChange2Communicator(String evalParameterValue) throws Exception {
		// Nothing is sent while the communicator is offline; the remote side receives the block
		// name, its system path, mask name, parameter name and the evaluated value.
		if (x2cParameterEditor.isCommunicatorOnline()) {
			Block block = maskParameter.getDedicatedBlock();
			x2cParameterEditor.x2cManager.notifyLocalChange2Remote_BlockMaskParameter(
					block.getName(),
					block.getSystem().asSystemNames(true), 
					block.getMaskName(), 
					maskParameter.getName(),
					evalParameterValue
					);
		}
	}

	/**
	 * Trigger conversion of block parameters
	 * @throws Exception 
	 */
	private void convertParameters() throws Exception {
		x2cParameterEditor.x2cBlock.convertParameters();
	}

	/**
	 * An empty message means success: the tooltip shows the evaluated result on the normal
	 * background; any other message turns the field red and is prefixed with the parameter name,
	 * e.g. "p1: " plus the message.
	 */
	private void updateStatus(String statusMsg) {
		String fullStatusMsg;
		String fullTooltipMsg;
		Color bgColor;
		if (statusMsg.isEmpty()) {
			fullStatusMsg = "";
			fullTooltipMsg = "Value = " + blockParameter.getEvaluationResultStr();
			bgColor = UIManager.getColor("TextField.background");
		} else {
			fullStatusMsg = blockParameter.getName() + ": " + statusMsg;
			fullTooltipMsg = "Invalid value";
			bgColor = Color.RED;
		}

		// A disabled expression field always gets the disabled background and no tooltip, whatever
		// the outcome.
		if (wgParameterExpression.isEnabled()) {
			wgParameterExpression.setBackground(bgColor);
			wgParameterExpression.setToolTipText(fullTooltipMsg);
		} else {
			wgParameterExpression.setBackground(UIManager.getColor("TextField.disabledBackground"));
			wgParameterExpression.setToolTipText(null);
		}
		
		// The status bar is only written when the editor has a GUI attached.
		if (x2cParameterEditor.gui != null) {
			x2cParameterEditor.gui.setStatusText(fullStatusMsg);
		}
	}

}
