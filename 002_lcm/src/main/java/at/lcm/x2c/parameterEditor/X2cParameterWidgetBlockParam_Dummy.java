package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.MaskParameter;

import javax.swing.JLabel;

import net.miginfocom.swing.MigLayout;

public class X2cParameterWidgetBlockParam_Dummy extends X2cParameterWidgetBlockParam {
	private static final long serialVersionUID = 1L;

	/**
	 * Create the panel.
	 */
	public X2cParameterWidgetBlockParam_Dummy(
			X2cParameterEditor x2cParameterEditor,
			MaskParameter maskParameter,
			X2cBlockParameterSimple blockParameter) {
		super(x2cParameterEditor, maskParameter, blockParameter);

		// The name column grows from 10px up to 100px; the description column stays at 100px and
		// does not shrink.
		setLayout(new MigLayout("", "[10px:100px,grow][100px:100px,shrink 0]", "[]"));
		
		JLabel lblParameterName = new JLabel(this.maskParameter.getName());
		add(lblParameterName, "");
		
		JLabel lblParameterDescription = new JLabel(this.maskParameter.getDescription());
		add(lblParameterDescription, "");
	}

}
