/*
 * Exports a Model over Java RMI; the UnicastRemoteObject constructor exports this object, and
 * getModel hands the wrapped model to callers.
 */
package at.lcm.x2c.core.structure;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public final class RmiModel extends UnicastRemoteObject implements IRmiModel {
	
	private static final long serialVersionUID = 1L;
	
	private final Model model;
	
	public RmiModel(Model model) throws RemoteException {
		this.model = model;
	}

	@Override
	public Model getModel() {
		return model;
	}
}
