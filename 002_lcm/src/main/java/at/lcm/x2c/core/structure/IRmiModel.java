package at.lcm.x2c.core.structure;

import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote access to a model; a remote caller receives a serialized copy.
 */
public interface IRmiModel extends Remote {

	/**
	 * The returned model must be serializable, and changes the caller makes to it do not reach the
	 * original.
	 */
	Model getModel() throws RemoteException;
}
