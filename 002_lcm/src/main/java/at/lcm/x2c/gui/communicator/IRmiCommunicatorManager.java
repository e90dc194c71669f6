package at.lcm.x2c.gui.communicator;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Methods of the communicator manager remoteable
 *
 */
public interface IRmiCommunicatorManager extends Remote
{
	/**
	 * Name of the communicator instance manager service.
	 */
	public static final String _SERVICENAME = "X2C_COMMUNICATOR";
	
	/**
	 * Get the communicator remoteable interface of a specific communicator instance.
	 * 
	 * @param communicatorID A constant name to identify a specific communicator instance.
	 * @return The <code>IRmiCommunicator</code> instance associated with the specified
	 * 		<code>communicatorID</code>
	 * @throws RemoteException
	 */
	public IRmiCommunicator getX2cCommunicator(String communicatorID) throws RemoteException;
}
