package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.core.structure.Model;

import javax.swing.JFrame;

/**
 * State of a Communicator window shared with the panels of this package: the protocol to the
 * target, the model in use, the connection state and the options the window was opened with.
 */
abstract class CommunicationBase extends JFrame {
	private static final long serialVersionUID = 1L;

	/** Protocol to the target; also held while not connected */
	Protocol protocol;
	/** Model in use, {@code null} if none */
	Model model;
	/** Set on the event thread once a connect or disconnect has succeeded */
	volatile boolean isConnected = false;

	/** Whether the application download is offered */
	boolean allowApplicationDownload;
	/** Whether the scope is offered */
	boolean allowScope;
	/** Whether a model named in the startup settings is loaded */
	boolean allowStartupModelLoad;
	/** Whether the parameter identifiers are updated when a model is set */
	boolean optUpdateParamIdOnModelSet;
}
