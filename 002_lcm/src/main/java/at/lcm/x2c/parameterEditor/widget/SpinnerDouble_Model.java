/*
 * Abstract Swing spinner model for double values that carries a count of fraction digits for
 * display and requires subclasses to step the value and export their settings as XML.
 */
package at.lcm.x2c.parameterEditor.widget;

import javax.swing.SpinnerNumberModel;

public abstract class SpinnerDouble_Model extends SpinnerNumberModel {
	private static final long serialVersionUID = 1L;
	protected int fractionDigits = 3;
	
	public SpinnerDouble_Model() {
		super();
	}

	public SpinnerDouble_Model(Double value, Double minimum, Double maximum, Double stepSize) {
		super(value, minimum, maximum, stepSize);
	}

	public abstract void spinnValue(int increments);
	public abstract String getConfigAsXML();


	public int getFractionDigits() {
		return fractionDigits;
	}

	public void setFractionDigits(int fractionDigits) {
		this.fractionDigits = fractionDigits;
	}

}
