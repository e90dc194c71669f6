/*
 * An exported RMI listener whose droppingConnection callback does nothing. Its constructor is
 * protected and exports the object through UnicastRemoteObject, so creating one can throw
 * RemoteException.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.gui.communicator.IRmiConnectionListener;
import at.lcm.x2c.gui.communicator.RmiConnectionEvent;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public class RmiConnectionAdapter extends UnicastRemoteObject implements IRmiConnectionListener{

	private static final long serialVersionUID = 1L;

	protected RmiConnectionAdapter() throws RemoteException {
		super();
	}

	@Override
	public void droppingConnection(RmiConnectionEvent event) throws RemoteException {
	}

}
