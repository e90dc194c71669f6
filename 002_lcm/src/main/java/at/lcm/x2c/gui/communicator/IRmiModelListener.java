package at.lcm.x2c.gui.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.EventListener;

/**
 * Interface definition for rmi model listeners.
 * 
 */
public interface IRmiModelListener extends EventListener, Remote
{
	/**
	 * Notification method called, when x2c has changed the model.
	 * 
	 * @param rmiModelEvent ModelEvent with data of the new model.
	 * @throws RemoteException
	 */
	public void setNewModel(final RmiModelEvent rmiModelEvent) throws RemoteException;
	
	/**
	 * Notification method called, when x2c model's mask parameter block
	 * was updated.
	 * @param event
	 * @throws RemoteException
	 */
	public void updatedBlockMaskParameter(final RmiMaskParameterUpdateEvent event) throws RemoteException;
}
