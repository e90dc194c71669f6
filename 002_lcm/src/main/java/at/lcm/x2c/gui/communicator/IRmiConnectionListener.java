package at.lcm.x2c.gui.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

/**
 * Interface definition for rmi connection listeners.
 * 
 */
public interface IRmiConnectionListener extends EventListener, Remote {

	/**
	 * Notification method called, when x2c is going to drop the connection.
	 * 
	 * @param rmiConnection Connection event data
	 * @throws RemoteException
	 */
	public void droppingConnection(final RmiConnectionEvent rmiConnection) throws RemoteException;
}
