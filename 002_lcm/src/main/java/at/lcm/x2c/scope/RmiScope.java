/*
 * Publishes one Scope to other JVMs through RMI. Each remote method forwards to the wrapped scope
 * and hands back its result unchanged, so call order, state and errors are all governed by that
 * scope. Exceptions thrown by the scope travel to the remote caller as they are.
 */
package at.lcm.x2c.scope;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

/**
 * Exposes the scope to other JVMs via RMI, delegating all calls to the wrapped scope.
 */
public final class RmiScope extends UnicastRemoteObject implements IRmiScope {
	private static final long serialVersionUID = 1L;

	/**
	 * Shared by every remote client; RMI may run incoming calls on different threads.
	 */
	private final Scope scope;

	/**
	 * Constructor for the RMI scope remote.
	 * 
	 * @param scopeRemote
	 *                        Inner scope instance
	 */
	public RmiScope(Scope scopeRemote) throws RemoteException {
		// UnicastRemoteObject's no-argument constructor exports this object on an anonymous port,
		// which is why construction can throw RemoteException.
		super();
		this.scope = scopeRemote;
	}

	@Override
	public void startSampling() throws RemoteException, Exception {
		scope.startSampling();
	}

	@Override
	public boolean isSamplingFinished() throws RemoteException, Exception {
		// The remote name differs from the scope's isFinished, which answers it.
		return scope.isFinished();
	}

	@Override
	public void setSampleTimePrescaler(int sampleTimePrescaler) throws RemoteException,
		Exception {
		scope.setSampleTimePrescaler(sampleTimePrescaler);
	}

	@Override
	public void addChannelConfig(ChannelConfig config) throws RemoteException, Exception {
		scope.addChannelConfig(config);
	}

	@Override
	public void setTriggerConfig(TriggerConfig triggerConfig) throws RemoteException, Exception {
		scope.setTriggerConfig(triggerConfig);
	}

	@Override
	public void removeChannelConfig(short channelId) throws RemoteException, Exception {
		scope.removeChannelConfig(channelId);
	}

	@Override
	public int getSampleTimePrescaler() throws RemoteException {
		return scope.getSampleTimePrescaler();
	}

	@Override
	public void startSampling(boolean disableAutoUpdate) throws RemoteException, Exception {
		scope.startSampling(disableAutoUpdate);
	}

	@Override
	public void updateSamplingData() throws RemoteException, Exception {
		scope.updateSamplingData();
	}

	@Override
	public boolean isOfflineDataAvailable() throws RemoteException {
		return scope.isOfflineDataAvailable();
	}

	@Override
	public double[][] getVectors() throws RemoteException, Exception {
		// The array is serialized to the caller, so changes made remotely do not reach the scope's
		// data.
		return scope.getVectors();
	}

	@Override
	public void stopSampling() throws RemoteException, Exception {
		scope.stopSampling();
	}
	
	@Override
	public void setMapFile(File mapFile) throws RemoteException {
		// The File arrives as a serialized path, resolved on this JVM's file system.
		scope.setMapFile(mapFile);
	}

	@Override
	public File getMapFile() throws RemoteException {
		return scope.getMapFile();
	}
}
