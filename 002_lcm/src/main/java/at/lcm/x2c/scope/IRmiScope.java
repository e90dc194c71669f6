/*
 * Declares the scope operations callable over Java RMI: starting, polling and stopping sampling,
 * setting the sample time prescaler, adding and removing channels, setting the trigger, and
 * fetching sampled vectors and the MAP file. Every method declares RemoteException, as RMI
 * requires of remote interface methods, and most also declare Exception.
 */
package at.lcm.x2c.scope;

import java.io.File;
import java.rmi.Remote;
import java.rmi.RemoteException;

/**
 * Remote interface of the scope, implemented by {@link RmiScope}.
 */
public interface IRmiScope extends Remote {

	void startSampling() throws RemoteException, Exception;

	void startSampling(boolean disableAutoUpdate) throws RemoteException, Exception;

	boolean isSamplingFinished() throws RemoteException, Exception;

	void stopSampling() throws RemoteException, Exception;

	void setSampleTimePrescaler(int prescaler) throws RemoteException, Exception;

	int getSampleTimePrescaler() throws RemoteException;

	void addChannelConfig(ChannelConfig config) throws RemoteException, Exception;

	void removeChannelConfig(short channelId) throws RemoteException, Exception;

	void setTriggerConfig(TriggerConfig config) throws RemoteException, Exception;

	void updateSamplingData() throws RemoteException, Exception;

	boolean isOfflineDataAvailable() throws RemoteException;

	double[][] getVectors() throws RemoteException, Exception;

	void setMapFile(File mapFile) throws RemoteException;

	File getMapFile() throws RemoteException;

}
