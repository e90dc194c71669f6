package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.IRmiProtocol;
import at.lcm.x2c.core.structure.IRmiModel;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scope.IRmiScope;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Interface definition for the a remoteable communicator.
 * 
 */
public interface IRmiCommunicator extends Remote
{
	/**
	 * The name of this X2C RMI interface service
	 */
	public static final String _SERVICENAME = "X2C_COMMUNICATOR";

	/**
	 * Get Protocol Access Remoteable
	 * 
	 * @return reference to the current protcol remoteable
	 * @throws RemoteException
	 */
	public IRmiProtocol getProtocol() throws RemoteException;

	/**
	 * Get Scope Access Remoteable
	 * 
	 * @return reference to scope interface remoteable
	 * @throws RemoteException
	 * @throws Exception
	 */
	public IRmiScope getScope() throws RemoteException, Exception;

	/**
	 * Quit Function
	 * Quits Communicator from the outside
	 * 
	 * @throws RemoteException
	 */
	@Deprecated
	public void quit() throws RemoteException;

	/**
	 * Get Model Root Access Remoteable
	 * 
	 * @return reference to the current model
	 * @throws RemoteException
	 * @throws Exception
	 */
	public IRmiModel getModel() throws RemoteException, Exception;
	
	/**
	 * Setter to set the full model.
	 * @param model
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void setModel(final Model model) throws RemoteException, Exception;
	
	/**
	 * Indicates whether the Communicator is running correctly.
	 * 
	 * @return true
	 * @throws RemoteException
	 */
	public boolean isCommunicatorAlive() throws RemoteException;
	
	/**
	 * Disconnect Communicator from the target.
	 * 
	 * @throws RemoteException
	 */
	public void disconnect() throws RemoteException;


	/** Add a listener for rmi connection events. */
	public void addX2cRMIConnectionListener(final IRmiConnectionListener l) throws RemoteException;

	/** Remove a listener for rmi connection events. */
	public void removeX2cRMIConnectionListener(final IRmiConnectionListener l) throws RemoteException;

	/** Add a listener for model update events. */
	public void addX2cRMIModelListener(final IRmiModelListener l) throws RemoteException;

	/** Remove a listener for model update events. */
	public void removeX2cRMIModelListener(final IRmiModelListener l) throws RemoteException;
	
	/**
	 * This methode is for internal use only! In order to notify a listener
	 * that the given mask parameter block has changed.
	 * @param event structure with model data, mask parameter block path
	 * and parameter name which was updated
	 * @throws RemoteException
	 */
	public void notifyChangeBlockMaskParameter(final RmiMaskParameterUpdateEvent event) throws RemoteException;
	
	/**
	 * This function accepts a list of absolute paths that lead to the 
	 * libraries that will be referenced in the model description file.
	 * @param libraryPaths
	 */
	@Deprecated
	public void setLibrariesPath(final List<File> libraryPaths) throws RemoteException, Exception;
	
	/**
	 * Set the X2C work directory manually.
	 *
	 * @param workDir X2C work directory
	 * @throws RemoteException
	 * @throws Exception
	 */
	public void setWorkDirectory(final File workDir) throws RemoteException, Exception;

	/**
	 * Set the x2c model path (*.x2c).
	 *
	 * @param modelPath
	 * @throws RemoteException
	 */
	public void setModelPath(final File modelPath) throws RemoteException;
}
