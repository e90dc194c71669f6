/*
 * Publishes one Communicator window over RMI so a remote client can set a model, open scopes,
 * change block mask parameters and hear about connection and model changes. Construction creates
 * the window in model-configuration-only mode and waits until it is ready. Closing the window
 * triggers shutdown, which tells connection listeners and asks the manager to forget this
 * instance. setModel must run before getModel or notifyChangeBlockMaskParameter, because
 * x2cModelRMI stays null until then. Listeners sit in plain lists and are called in the order they
 * registered.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.IRmiProtocol;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IRmiModel;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.core.structure.RmiModel;
import at.lcm.x2c.scope.IRmiScope;
import at.lcm.x2c.scope.RmiScope;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.utils.Utils;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class RmiCommunicator extends UnicastRemoteObject implements IRmiCommunicator {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger(RmiCommunicator.class);

    /**
     * Owner name put on every Scope that getScope hands out.
     */
    private static final String RMI_OWNER_NAME = "a remote script";

    /**
     * Manager that created this instance; shutdown reports back to it so it can drop this
     * communicator and possibly end the process.
     */
    private RmiCommunicatorManager x2cCommunicatorManagerRMI = null;

    private Communicator communicator = null;
    private IRmiModel x2cModelRMI = null;
    private IRmiProtocol protcolRMI;

    private final List<IRmiConnectionListener> x2cRMIConnectionListeners = new ArrayList<IRmiConnectionListener>();
    private final List<IRmiModelListener> x2cRMIModelListeners = new ArrayList<IRmiModelListener>();
    /**
     * Package-visible so the manager can set it back to true when a client reconnects by model
     * name; disconnect and shutdown clear it.
     */
    boolean iAmAlive = true;
    /**
     * Shown as the window title extension and in log lines; always set through setConnectionName
     * so the prefix and the none placeholder are applied.
     */
    private String connectionName;
    private X2cLibraryManager x2cLibraryManager = X2cLibraryManager.getInstance();

    /**
     * Starts with no connection name, which setConnectionName turns into the none placeholder.
     */
    RmiCommunicator(RmiCommunicatorManager x2cCommunicatorManagerRMI) throws RemoteException {
        this(x2cCommunicatorManagerRMI, null);
    }

    RmiCommunicator(RmiCommunicatorManager x2cCommunicatorManagerRMI, String connectionName) throws RemoteException {
        this.x2cCommunicatorManagerRMI = x2cCommunicatorManagerRMI;
        // createCommunicator must run first, because setConnectionName writes to the
        // communicator's title.
        createCommunicator();
        setConnectionName(connectionName);
    }

    private void createCommunicator() {
    	logger.entry();
        CommunicatorOptions opts = CommunicatorOptions.getDefault();
        opts.setModelConfigOnly(true);
        communicator = new Communicator(opts);
        // wait until the communicator window is ready
        while (!communicator.isInitialized()) {
        	// Polls every 100 ms, and an interrupt does not stop the polling, so the constructor
        	// blocks until the window reports that it is initialized.
        	try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
        }
        // When the user closes the window, this communicator ends the same way a remote quit does,
        // including notifying the manager.
        communicator.addWindowListener(
        		new WindowAdapter() {
                    @Override
                    public void windowClosed(WindowEvent e) {
                    	RmiCommunicator.this.shutdown();
                    }
                });
        
        logger.exit();
    }

    @Override
    public IRmiModel getModel() throws Exception {
        logger.entry();
        // Only setModel assigns x2cModelRMI, so a client that calls this first gets an exception
        // rather than null.
        if (x2cModelRMI == null) {
            Exception e = new Exception("Model does not exit");
            throw logger.throwing(e);
        }
        return logger.exit(x2cModelRMI);
    }

    @Override
    public IRmiProtocol getProtocol() throws RemoteException {
        // Every call throws, so clients cannot get the protocol directly and must go through
        // getScope or the model.
        throw new UnsupportedOperationException("Feature not available in this edition");
    }

    @Override
    public IRmiScope getScope() throws RemoteException, Exception {
        // Each call builds a new Scope over the communicator's current protocol and model; nothing
        // is cached between calls.
        Scope scope = new Scope(communicator.protocol, communicator.getModel());
        scope.setOwnerName(RMI_OWNER_NAME);
        return new RmiScope(scope);
    }

    @Override
    public void setModel(Model newModel) throws Exception {
    	logger.entry(newModel);
    	// If loading the config throws, the communicator already holds the new model but
    	// x2cModelRMI still refers to the previous one and no listener is notified.
    	try {
    		communicator.setModel(newModel);
    		communicator.loadModelConfig();
			// Example: a model named foo gives the title "model:foo", with the bracketed service
			// extension in front when one is set.
			setConnectionName("model:"+newModel.getName());
    		x2cModelRMI = new RmiModel(newModel);
    		x2cRMIModelListener_setNewModel();
		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}
    	logger.exit();
    }

    @Override
    @Deprecated
    public void quit() {
        shutdown();
    }

    @Override
    public boolean isCommunicatorAlive() throws RemoteException {
        return iAmAlive;
    }

    @Override
    public void disconnect() throws RemoteException {
        // Only marks the connection as down; the window and the manager's entries stay, so
        // getX2cCommunicator can revive this instance by model name.
        iAmAlive = false;
        setConnectionName(null);
        communicator.addLogLine("disconnected from "+connectionName);
        x2cRMIConnectionListener_droppingConnection();
        logger.debug("disconected");
    }

    private void shutdown() {
    	// Unlike disconnect, this also removes the instance from the manager, which exits the
    	// process once no communicator is left.
    	iAmAlive = false;
        setConnectionName(null);
        communicator.addLogLine("shutdown: "+connectionName);
        x2cRMIConnectionListener_droppingConnection();
        x2cCommunicatorManagerRMI.disconnect(this);
    }

	Communicator getCommunicator() {
		return communicator;
	}

	@Override
	public void addX2cRMIConnectionListener(IRmiConnectionListener listener) throws RemoteException {
		// Duplicates are not checked, so a listener added twice is called twice per event.
		x2cRMIConnectionListeners.add(listener);
		logger.debug("X2cRMIConnectionListener added: {}" , listener);
	}

	@Override
	public void removeX2cRMIConnectionListener(IRmiConnectionListener listener) throws RemoteException {
		// List.remove drops only the first matching entry.
		boolean s = x2cRMIConnectionListeners.remove(listener);
		if (s) logger.debug("X2cRMIConnectionListener removed with success: {}" , listener);
		else logger.debug("X2cRMIConnectionListener removed without success: {}" , listener);
	}

	private void x2cRMIConnectionListener_droppingConnection() {
		RmiConnectionEvent event = new RmiConnectionEvent(this);
		// Failed listeners are collected and removed after the loop, since removing from the list
		// while iterating over it would throw ConcurrentModificationException.
		List<IRmiConnectionListener> removal = new ArrayList<IRmiConnectionListener>();
		for (IRmiConnectionListener listener : x2cRMIConnectionListeners) {
			try {
				listener.droppingConnection(event);
			} catch (RemoteException e) {
				logger.debug("client is not connected anymore");
				removal.add(listener);
			}
		}
		for (IRmiConnectionListener listener : removal) {
			try {
				removeX2cRMIConnectionListener(listener);
			} catch (RemoteException e) {
				logger.catching(Level.DEBUG, e);
			}
		}
	}

	void setConnectionName(String connectionName) {
		// Null, as passed by disconnect, shutdown or the one-argument constructor, becomes a
		// placeholder so the title never shows null.
		if (connectionName == null)
			connectionName = "model: -- none --";
		// Example: with identRMI set to lab1, "model:foo" becomes "[lab1]  model:foo".
		if (RmiCommunicatorManager.getSERVICENAME_extension() != null) {
			connectionName = "["+RmiCommunicatorManager.getSERVICENAME_extension()+"]  "+ connectionName;
		}
		this.connectionName =  connectionName;
		communicator.setTitleExtension(this.connectionName);
	}

	@Override
	public void addX2cRMIModelListener(IRmiModelListener listener) throws RemoteException {
		x2cRMIModelListeners.add(listener);
		logger.debug("X2cRMIModelListener added: {}" , listener);
	}

	@Override
	public void removeX2cRMIModelListener(IRmiModelListener listener) throws RemoteException {
		boolean s = x2cRMIModelListeners.remove(listener);
		if (s) logger.debug("X2cRMIModelListener removed with success: {}" , listener);
		else logger.debug("X2cRMIModelListener removed without success: {}" , listener);
	}

	private void x2cRMIModelListener_setNewModel() {
		logger.entry();
		RmiModelEvent event = new RmiModelEvent(this);
		// Unlike connection listeners, a model listener that throws is only logged and stays
		// registered.
		for (IRmiModelListener listener : x2cRMIModelListeners) {
			try {
				listener.setNewModel(event);
			} catch (RemoteException e) {
				logger.catching(e);
			}
		}
		logger.exit();
	}

	private void x2cRMIModelListener_updatedBlockMaskParameter() {
		logger.entry();
		RmiMaskParameterUpdateEvent event = new RmiMaskParameterUpdateEvent(this, null, (List<String>)null, null, null, null);
		for (IRmiModelListener listener : x2cRMIModelListeners) {
			try {
				listener.updatedBlockMaskParameter(event);
			} catch (RemoteException e) {
				logger.catching(e);
			}
		}
		logger.exit();
	}

	@Override
	public void notifyChangeBlockMaskParameter(RmiMaskParameterUpdateEvent event) throws RemoteException {
		logger.entry(event);
		// Finds the block by system path and block name, then the mask parameter by name; any
		// failure in lookup, conversion or download reaches the client as a RemoteException.
		Model model = x2cModelRMI.getModel();
		try {
			ControlBlock block = model.getControlBlock(event.getSystemNames(), event.getBlockName());
			Mask mask = block.getMask();
			MaskParameter param = mask.getMaskParameter(event.getMaskParameterName());
			param.setValue(event.getMaskParameterValue());
			// convertParameters runs only when block.isCoT() returns false.
			if (!block.isCoT()) {
				block.convertParameters();
			}
			// The model is always updated; the target only receives the block data while
			// connected.
			if (communicator.isConnected()) {
				block.downloadBlockData(communicator.protocol);
			} else {
				logger.debug("Target is not connected. Skipping target update.");
			}
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new RemoteException(e.getMessage(), e));
		}
		
		logger.exit();
	}

    @Override
    @Deprecated
    public void setLibrariesPath(List<File> libPaths) throws Exception {
        try {
            // Errors are logged and rethrown unchanged to the RMI caller.
            x2cLibraryManager.addPath(libPaths);
        } catch (Exception e) {
        	logger.catching(e);
        	throw e;
        }
    }

    @Override
    public void setWorkDirectory(File workDir) throws RemoteException, Exception {
        // The working directory is set both in the library manager and in Utils.
        x2cLibraryManager.setWorkingDirectory(workDir);
        Utils.setWorkDirectory(workDir);
    }

    @Override
    public void setModelPath(File modelPath) throws RemoteException {
    	communicator.setModelPath(modelPath);
    }
}
