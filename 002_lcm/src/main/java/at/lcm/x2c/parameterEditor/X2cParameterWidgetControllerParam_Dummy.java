/*
 * Displays an implementation parameter read-only: its name on the left with the description as
 * tooltip when non-empty, and its current value in a right-aligned label. updateGUI copies the
 * parameter's value into that label, overriding the failing base version; the constructor calls it
 * once after the label exists, and later calls refresh the shown value.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.structure.ImplementationParameter;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterWidgetControllerParam_Dummy extends X2cParameterWidgetControllerParam {
	private static final long serialVersionUID = 1L;

	/**
	 * This logger hides the base class logger, so messages from this class carry its own name.
	 */
	protected static final Logger logger = LogManager.getLogger(X2cParameterWidgetControllerParam_Dummy.class);

	private JLabel wgLblParameterValue;

	/**
	 * Create the panel.
	 */
	public X2cParameterWidgetControllerParam_Dummy(ImplementationParameter impParam) {
		super(impParam);
		
		setLayout(new MigLayout("fill"));

		JLabel wgLblParameterName = new JLabel(controllerParameter.getName());
		add(wgLblParameterName, "grow");
		String ipDesc = impParam.getDescription();
		if (! ipDesc.isEmpty())
			wgLblParameterName.setToolTipText(ipDesc);

		wgLblParameterValue = new JLabel();
		wgLblParameterValue.setHorizontalAlignment(SwingConstants.RIGHT);
		add(wgLblParameterValue, "alignx right");

		// Must come after the value label is created, since updateGUI writes into it.
		updateGUI();
	}
	
	@Override
	public void updateGUI() {
		wgLblParameterValue.setText(controllerParameter.getValue());
	}

}
