/*
 * Exposes a Protocol to Java RMI clients by forwarding calls to one wrapped instance. The implicit
 * super constructor call of UnicastRemoteObject exports the object on an anonymous port, so it can
 * take remote calls. Each overridden method except getProtocol passes its arguments unchanged to
 * the wrapped protocol and returns its result. Exceptions thrown there reach the remote caller
 * through RMI. The class keeps no state beyond the wrapped reference and adds no locking, so the
 * remote client drives opening, closing and the order of device commands itself.
 */
package at.lcm.x2c.communication.protocol;

import at.lcm.x2c.communication.dsp.ProcessorInfo;

import java.io.IOException;
import java.math.BigInteger;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;

public final class RmiProtocol extends UnicastRemoteObject implements IRmiProtocol {

    /**
     * Serialization version of the remote object; changing it breaks deserialization of forms
     * written with the current value.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Target of every delegating call; final, so the proxy stays bound to the protocol given at
     * construction.
     */
    private final Protocol protocol;

    /**
     * RemoteException comes from the super constructor when exporting the object fails.
     */
    public RmiProtocol(Protocol protocol) throws RemoteException {
        this.protocol = protocol;
    }

    @Override
    public short[] loadParameter(int paramId) throws RemoteException, Exception {
        return protocol.loadParameter(paramId);
    }

    @Override
    public void saveParameter(int paramId, short[] data) throws RemoteException, Exception {
        protocol.saveParameter(paramId, data);
    }

    /**
     * Block reads return whole arrays that RMI serializes, so a remote caller gets its own copy
     * and changes to it stay local until written back with a put method.
     */
    @Override
    public short[] getRAMBlock8Bit(long addr, int blockSize) throws RemoteException, Exception {
        return protocol.getRAMBlock8Bit(addr, blockSize);
    }

    @Override
    public int[] getRAMBlock16Bit(long addr, int blockSize) throws RemoteException, Exception {
        return protocol.getRAMBlock16Bit(addr, blockSize);
    }

    @Override
    public long[] getRAMBlock32Bit(long addr, int blockSize) throws RemoteException, Exception {
        return protocol.getRAMBlock32Bit(addr, blockSize);
    }

    @Override
    public void putRAMBlock8Bit(long addr, short data) throws RemoteException, Exception {
        protocol.putRAMBlock8Bit(addr, data);
    }

    @Override
    public void putRAMBlock8Bit(long addr, short[] data) throws RemoteException, Exception {
        protocol.putRAMBlock8Bit(addr, data);
    }

    @Override
    public void putRAMBlock16Bit(long addr, int data) throws RemoteException, Exception {
        protocol.putRAMBlock16Bit(addr, data);
    }

    @Override
    public void putRAMBlock16Bit(long addr, int[] data) throws RemoteException, Exception {
        protocol.putRAMBlock16Bit(addr, data);
    }

    @Override
    public void putRAMBlock32Bit(long addr, long data) throws RemoteException, Exception {
        protocol.putRAMBlock32Bit(addr, data);
    }

    @Override
    public void putRAMBlock32Bit(long addr, long[] data) throws RemoteException, Exception {
        protocol.putRAMBlock32Bit(addr, data);
    }

    @Override
    public short[] loadInportBlockData(int id) throws RemoteException, Exception {
        return protocol.loadInportBlockData(id);
    }

    @Override
    public short[] loadOutportBlockData(int id) throws RemoteException, Exception {
        return protocol.loadOutportBlockData(id);
    }

    @Override
    public short[] loadMaskParameter(int id) throws RemoteException, Exception {
        return protocol.loadMaskParameter(id);
    }

    @Override
    public void saveMaskParameter(int id, short[] data) throws RemoteException, Exception {
        protocol.saveMaskParameter(id, data);
    }

    /**
     * DspState must be serializable or remote for RMI to marshal it, as with the other object
     * arguments and results here.
     */
    @Override
    public void putDspState(DspState newDspState) throws RemoteException, Exception {
        protocol.putDspState(newDspState);
    }

    @Override
    public DspState getDspState() throws RemoteException, Exception {
        return protocol.getDspState();
    }

    /**
     * Declares only RemoteException because the wrapped getVersion declares no checked exception.
     */
    @Override
    public int getVersion() throws RemoteException {
        return protocol.getVersion();
    }    

    @Override
    public BigInteger[] getRAMBlock64Bit(long addr, int blockSize) throws RemoteException, Exception {
        return protocol.getRAMBlock64Bit(addr, blockSize);
    }

    @Override
    public void putRAMBlock64Bit(long addr, BigInteger data) throws RemoteException, Exception {
        protocol.putRAMBlock64Bit(addr, data);
    }

    @Override
    public void putRAMBlock64Bit(long addr, BigInteger[] data) throws RemoteException, Exception {
        protocol.putRAMBlock64Bit(addr, data);
    }

    @Override
    public void reboot() throws RemoteException, Exception {
        protocol.reboot();
    }

    /**
     * Unlike the other methods this does not hand out the wrapped protocol; it throws
     * UnsupportedOperationException, which RMI delivers to the remote caller.
     */
    @Override
    public Protocol getProtocol() throws RemoteException {
        throw new UnsupportedOperationException("Feature not available in this edition");
    }

    @Override
    public long getRAMBlockPtr(long addr) throws RemoteException, Exception {
        return protocol.getRAMBlockPtr(addr);
    }

    @Override
    public long[] getRAMBlockPtr(long addr, int blocksize) throws RemoteException, Exception {
        return protocol.getRAMBlockPtr(addr, blocksize);
    }

    /**
     * Declares no checked exception beyond RemoteException, as the wrapped getProcessorInfoData
     * declares none.
     */
    @Override
    public ProcessorInfo getProcessorInfoData() throws RemoteException {
        return protocol.getProcessorInfoData();
    }

    @Override
    public void putRAMBlockPtr(long addr, long ptr) throws RemoteException, Exception {
        protocol.putRAMBlockPtr(addr, ptr);
    }

    @Override
    public void putRAMBlockPtr(long addr, long[] data) throws RemoteException, Exception {
        protocol.putRAMBlockPtr(addr, data);
    }

    @Override
    public short getRAMBlock8Bit(long addr) throws RemoteException, Exception {
        return protocol.getRAMBlock8Bit(addr);
    }

    @Override
    public int getRAMBlock16Bit(long addr) throws RemoteException, Exception {
        return protocol.getRAMBlock16Bit(addr);
    }

    @Override
    public long getRAMBlock32Bit(long addr) throws RemoteException, Exception {
        return protocol.getRAMBlock32Bit(addr);
    }

    @Override
    public BigInteger getRAMBlock64Bit(long addr) throws RemoteException, Exception {
        return protocol.getRAMBlock64Bit(addr);
    }

    /**
     * Opens the wrapped protocol's communication on the server side; a failure there surfaces at
     * the remote caller.
     */
    @Override
    public void fopen() throws RemoteException, Exception {
        protocol.fopen();
    }

    /**
     * Failures are narrowed to IOException, following the wrapped fclose declaration.
     */
    @Override
    public void fclose() throws RemoteException, IOException {
        protocol.fclose();
    }

    @Override
    public DeviceInfo getDeviceInfo() throws RemoteException, Exception {
        return protocol.getDeviceInfo();
    }

    /**
     * Starts a model parameter management transition; its progress can be read back through
     * getModelParamMgmtState below.
     */
    @Override
    public void setModelParamMgmtRequest(MpmRequest mpmRequest) throws RemoteException, Exception
    {
        protocol.setModelParamMgmtRequest(mpmRequest);
    }

    @Override
    public MpmState getModelParamMgmtState() throws RemoteException, Exception
    {
        return protocol.getModelParamMgmtState();
    }

    /**
     * Forwards the model identifier read, declaring Exception like the wrapped method.
     */
    @Override
    public long getModelIdentifier() throws RemoteException, Exception
    {
        return protocol.getModelIdentifier();
    }
}
