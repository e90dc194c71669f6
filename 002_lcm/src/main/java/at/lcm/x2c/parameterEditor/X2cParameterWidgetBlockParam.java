/*
 * Base Swing panel that ties one mask parameter and its block parameter to the editor that owns
 * them. The constructor only stores the three references and adds no child components, so
 * subclasses build the visible controls and work through these protected fields. LISTENER_MARKER
 * is a shared log4j marker named LISTENER that log calls can carry.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.MaskParameter;

import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

public class X2cParameterWidgetBlockParam extends JPanel{
	private static final long serialVersionUID = 1L;
	/** Generate logger */
	protected static final Logger logger = LogManager.getLogger(X2cParameterWidgetBlockParam.class);
	protected static final Marker LISTENER_MARKER = MarkerManager.getMarker("LISTENER");

	protected MaskParameter maskParameter;
	protected X2cBlockParameterSimple blockParameter;
	
	protected X2cParameterEditor x2cParameterEditor;
	
	/**
	 * The arguments are stored as given, with no null checks. The same editor can be shared by
	 * many widgets.
	 */
	public X2cParameterWidgetBlockParam(X2cParameterEditor x2cParameterEditor, MaskParameter maskParameter, X2cBlockParameterSimple blockParameter) {
		logger.entry(maskParameter);
		
		this.x2cParameterEditor = x2cParameterEditor;
		
		this.maskParameter = maskParameter;
		this.blockParameter = blockParameter;

		
		logger.exit();
	}
}
