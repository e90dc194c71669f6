/*
 * Base Swing panel for one implementation parameter: it keeps the parameter for subclasses and
 * supplies a shared logger. updateGUI logs and throws NotImplementedException, so any subclass
 * that gets refreshed must override it.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.NotImplementedException;
import at.lcm.x2c.core.structure.ImplementationParameter;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterWidgetControllerParam extends JPanel {
	private static final long serialVersionUID = 1L;

	protected static final Logger logger = LogManager.getLogger(X2cParameterWidgetControllerParam.class);

	protected ImplementationParameter controllerParameter;

	/**
	 * Create the panel.
	 */
	public X2cParameterWidgetControllerParam(ImplementationParameter controllerParameter) {
		this.controllerParameter = controllerParameter;
	}

	/**
	 * Subclasses call or receive this to redraw from controllerParameter; the base version always
	 * fails.
	 */
	public void updateGUI() {
		NotImplementedException e = new NotImplementedException("not implemented");
		throw logger.throwing(e);
	}

}
