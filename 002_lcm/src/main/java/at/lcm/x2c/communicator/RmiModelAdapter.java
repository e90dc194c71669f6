package at.lcm.x2c.communicator;

import at.lcm.x2c.gui.communicator.IRmiModelListener;
import at.lcm.x2c.gui.communicator.RmiMaskParameterUpdateEvent;
import at.lcm.x2c.gui.communicator.RmiModelEvent;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Holds the Methods that the server will execute (i.e. callbacks)
 *
 */
public class RmiModelAdapter extends UnicastRemoteObject implements IRmiModelListener{

	private static final long serialVersionUID = 1L;

	/**
	 * Constructing this object exports it over RMI, so the server can call back into it once it
	 * has been handed over.
	 */
	protected RmiModelAdapter() throws RemoteException {
		super();
	}	
	
	/**
	 * callback is executed when a new model is set
	 * @param event
	 * @throws RemoteException
	 */
	public void setNewModel(RmiModelEvent event) throws RemoteException {
	}

	/**
	 * callback is executed when a block mask parameter is updated
	 * @param event
	 * @throws RemoteException
	 */
	@Override
	public void updatedBlockMaskParameter(RmiMaskParameterUpdateEvent event)	throws RemoteException {
	}
}
