/*
 * Builds a Swing panel for a numeric block mask parameter, pairing an expression text field with a
 * double spinner and a switch button. The forceIsEnabled flag decides the source: when forced, the
 * spinner value is stored as the parameter value, otherwise the value is cleared and only the
 * expression counts. Every commit goes through updateParameter, which also stores the spinner's
 * format, evaluates the parameter and, when valid, updates the mask parameter, the spinner, block
 * conversion and the remote communicator before updateStatus colours the expression field. The
 * constructor must finish building both inputs before the closing updateForceStatus() call, which
 * reads them.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.parameterEditor.widget.SpinnerDouble;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * 
 * Enter a double value. The parameter is an expression. Double-clicking the
 * value field forces the value, double-clicking the expression field removes
 * the force.
 * 
 */
public class X2cParameterWidgetBlockParam_Double extends X2cParameterWidgetBlockParam {
	private static final long serialVersionUID = 1L;

	/**
	 * True when the spinner, not the expression, supplies the value; rederived from
	 * blockParameter's stored value by updateForceStatus().
	 */
	private boolean forceIsEnabled = false;
	private JTextField wgParameterExpression;
	private SpinnerDouble wgParameterValue;
	/**
	 * False only for the "ts_fact" mask parameter; then no listeners are added and both inputs
	 * stay disabled.
	 */
	private final boolean enabled;

	/**
	 * Create the panel.
	 * 
	 * @throws Exception
	 */
	public X2cParameterWidgetBlockParam_Double(X2cParameterEditor x2cParameterEditor,
			MaskParameter maskParameter,
			X2cBlockParameterSimple blockParameter) throws Exception
	{
		super(x2cParameterEditor, maskParameter, blockParameter);
		if (this.maskParameter.getName().equals("ts_fact")) {
			enabled = false;
		} else {
			enabled = true;
		}
		
		String txt;
		setLayout(new MigLayout("fill"));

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
		
		wgParameterExpression = new JTextField(this.blockParameter.getExpression());
		add(wgParameterExpression, "split 3, growx");

		// Enter, focus loss and double-click listeners exist only when enabled; a double-click
		// leaves forced mode.
		if (enabled) {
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
			wgParameterExpression.addMouseListener(new MouseAdapter() {
				@Override
				public void mouseClicked(MouseEvent event) {
					logger.debug(LISTENER_MARKER,event);					
					if (event.getClickCount() == 2) {
						logger.debug("parameterExpression double clicked, removing force");
						updateForceStatus(false);
					}
				}
			});
		}
	    
	    final JButton bttSwitchSelection = new JButton("\u2194");
	    bttSwitchSelection.setToolTipText("Switch between expression- and value input selection");
	    add(bttSwitchSelection);
	    if (enabled) {
			bttSwitchSelection.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					logger.debug("Switch button action performed");
					// Each press flips between expression and value input and re-evaluates at
					// once.
					updateForceStatus(! forceIsEnabled);
				}
			});	    	
	    }
	    
	    // The spinner is built from the stored format string, which updateParameter writes back on
	    // every commit.
	    wgParameterValue = new SpinnerDouble(this.blockParameter.getFormat());
	    TData val = this.blockParameter.getParameterValue();
		// Only a numeric current value is shown, using its element (0,0); any other type leaves
		// the spinner at its default.
		if (val instanceof TNumeric) {
			TNumeric valN = (TNumeric) val; 
			double v = valN.getReal(0,0);
			wgParameterValue.getModel().setValue(v);
		}
	    add(wgParameterValue,"width 100px");
	    
	    if (enabled) {
			wgParameterValue.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					logger.debug(LISTENER_MARKER,e);					
					// Spinner changes commit only in forced mode, so turning the spinner while the
					// expression rules does not overwrite the parameter.
					if (forceIsEnabled) {
						updateParameter();
					}
				}
			});
			((JSpinner.DefaultEditor) wgParameterValue.getEditor()).getTextField().addFocusListener(new FocusListener() {
				public void focusGained(FocusEvent e) {
					logger.debug(LISTENER_MARKER,e);
				}
				// Leaving the spinner's text field commits in either mode.
				public void focusLost(FocusEvent e) {
					logger.debug(LISTENER_MARKER,e);
					updateParameter();
				}
			});
			
			((JSpinner.DefaultEditor) wgParameterValue.getEditor()).getTextField().addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent event) {
					logger.debug(LISTENER_MARKER,event);
					// A double-click on the spinner text switches into forced mode.
					if (event.getClickCount() == 2) {
						logger.debug("parameterValue double clicked, setting force");
						updateForceStatus(true);
					}
				}
			});
	    }
	    
		// Must precede updateForceStatus() below, since updateForceStatus(boolean) uses
		// isEnabled() to choose which inputs to enable.
		setEnabled(enabled);
		bttSwitchSelection.setEnabled(enabled);
		
		updateForceStatus();
		}
	
	/**
	 * Public re-sync: a non-empty stored value means forced, anything else means expression mode;
	 * then applies it and re-evaluates.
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
	 * Unlike the choice widget there is no "DataType" exception: an enabled panel always enables
	 * exactly one input.
	 */
	private void updateForceStatus(boolean force) {
		forceIsEnabled = force;
		if (isEnabled()) {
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
		blockParameter.setExpression(expr);
		if (forceIsEnabled) {
			// The forced value is stored as text via Double.toString, e.g. 2.5 becomes "2.5".
			Double v = (Double) wgParameterValue.getModel().getValue(); 
			blockParameter.setValue(v.toString());
		} else {
			blockParameter.setValue(null);
		}
		
		String valFmt = wgParameterValue.getConfigAsXML();
		blockParameter.setFormat(valFmt);
		
		blockParameter.eval();

		if (blockParameter.isValid()) {
			String evalParameterValueStr = blockParameter.getParameterValueStr();
			// The spinner is reset to element (0,0) of the evaluated result, so a value typed as
			// an expression is reflected in the spinner; an exception from any later step skips
			// the rest and becomes the status text.
			double evalParameterValue = ((TNumeric)blockParameter.getParameterValue()).getReal(0,0);
			try {
				maskParameter.setValue(evalParameterValueStr);
				wgParameterValue.getModel().setValue(evalParameterValue);
				convertParameters();
				sendChange2Communicator(evalParameterValueStr);
			} catch (Exception e) {
				statusText = e.getMessage();
			}
		} else {
			statusText = blockParameter.getEvaluationErrorMessage();
		}
		updateStatus(statusText);
	}

	private void updateStatus(String statusMsg) {
		String fullStatusMsg;
		String 	fullTooltipMsg;
		Color bgColor;
		
		// Empty message means success with the result in the tooltip; otherwise the field turns
		// red and the bar shows the parameter name, a colon and the message.
		if (statusMsg.isEmpty()) {
			fullStatusMsg = "";
			fullTooltipMsg = "Value = " + blockParameter.getEvaluationResultStr();
			bgColor = UIManager.getColor("TextField.background");
		} else {
			fullStatusMsg = blockParameter.getName() + ": " + statusMsg;
			fullTooltipMsg = "Invalid value";
			bgColor = Color.RED;
		}
		// A disabled expression field always shows the disabled background and no tooltip.
		if (wgParameterExpression.isEnabled()) {
			wgParameterExpression.setBackground(bgColor);
			wgParameterExpression.setToolTipText(fullTooltipMsg);
		} else {
			wgParameterExpression.setBackground(UIManager.getColor("TextField.disabledBackground"));
			wgParameterExpression.setToolTipText(null);
		}
		
		if (x2cParameterEditor.gui != null) {
			x2cParameterEditor.gui.setStatusText(fullStatusMsg);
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
	 * Sends a parameter handle to remote client.
	 * 
	 * @param evalParameterValueStr
	 * @throws Exception 
	 */
	private void sendChange2Communicator(String evalParameterValueStr) throws Exception {
		// Only sends while the communicator is online, identifying the block by name, system path
		// and mask name.
		if (x2cParameterEditor.isCommunicatorOnline()) {
			Block block = maskParameter.getDedicatedBlock();
			x2cParameterEditor.x2cManager.notifyLocalChange2Remote_BlockMaskParameter(
					block.getName(), 
					block.getSystem().asSystemNames(true), 
					block.getMaskName(), 
					maskParameter.getName(), 
					evalParameterValueStr);
		}
	}

	/**
	 * Produces a label such as "Mask::gain (Lib.Block.double)" from mask name, parameter name,
	 * library and block name.
	 */
	public String identifyParameter() {
		StringBuilder str = new StringBuilder();
		Block block = maskParameter.getDedicatedBlock();
		
		str.append(block.getMaskName());
		str.append("::");
		str.append(maskParameter.getName());
		str.append(" (");
		str.append(block.getLibraryName());
		str.append(".");
		str.append(block.getName());
		str.append(".double)");
		
		return str.toString();
	}
	
	@Override
	public String toString() {
		return "X2cParameterWidgetBlockParam_Double "+identifyParameter()+" [wgParameterExpression=" + wgParameterExpression
				+ ", wgParameterValue=" + wgParameterValue + ", wgParameterValue_model=" + wgParameterValue.getModel()
				+ ", forceIsEnabled=" + forceIsEnabled + "]";
	}
}
