/*
 * Talks to an instrument over the VXI-11 core RPC channel, with connection state kept in instance
 * fields. open sends create_link over TCP and stores the link id and the device's maximum receive
 * size. write and read then send device_write and device_read on that link, using the shared
 * timeout and the optional END and terminator flags, and close destroys the link. The fopen,
 * fclose, fwrite and fread overrides adapt these calls to HwInterface by wrapping OncRpcException
 * in IOException and converting between int values and bytes. Single-byte fread serves bytes from
 * one buffered read reply.
 */
package at.lcm.communication.hardware;

import at.lcm.communication.hardware.vxi11.Create_LinkParms;
import at.lcm.communication.hardware.vxi11.Create_LinkResp;
import at.lcm.communication.hardware.vxi11.Device_Flags;
import at.lcm.communication.hardware.vxi11.Device_Link;
import at.lcm.communication.hardware.vxi11.Device_ReadParms;
import at.lcm.communication.hardware.vxi11.Device_ReadResp;
import at.lcm.communication.hardware.vxi11.Device_WriteParms;
import at.lcm.communication.hardware.vxi11.Device_WriteResp;
import at.lcm.communication.hardware.vxi11.VXI11_DEVICE_CORE_Client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.acplt.oncrpc.OncRpcException;

public class VXI11 extends HwInterface {

	private VXI11_DEVICE_CORE_Client client;
	private InetAddress ip;
	private String device;
	private Device_Link link;
	private boolean isConnected;
	/**
	 * Set from the create_link reply and sent as requestSize on every read; it stays zero until
	 * open succeeds.
	 */
	private int maxRcvSize;
	/**
	 * When null, reads carry no termination-character flag.
	 */
	private Byte terminator;
	/**
	 * Holds the last reply used by single-byte fread, and bufferIndex points at the next byte to
	 * return from it.
	 */
	private byte[] buffer;
	private int bufferIndex;
	/**
	 * Defaults to false, so writes set no END flag until setEoi(true) is called.
	 */
	private boolean doEoi;
	/**
	 * Sent as both io_timeout and lock_timeout on each write and read.
	 */
	private int timeout;
	
	
	
	/**
	 * Uses the device name "inst0" when none is given.
	 */
	public VXI11(InetAddress ip) {
		this(ip, "inst0");
	}
	
	public VXI11(InetAddress ip, String device) {
		timeout = 10000;
		logger.entry(ip,device);
		this.ip = ip;
		this.device = device;
		logger.exit();
	}
	
	public VXI11(String host) throws UnknownHostException {
		this(host, "inst0");
	}
	
	/**
	 * The host name is resolved here, so an unknown host fails at construction rather than at
	 * open.
	 */
	public VXI11(String host, String device) throws UnknownHostException {
		this(InetAddress.getByName(host), device);
	}
	
	public void setEoi(boolean doEoi)
	{
		logger.entry(doEoi);
		this.doEoi = doEoi;
		logger.exit();
	}
	
	public void setTimeOut(int timeout)
	{
		logger.entry(timeout);
		this.timeout = timeout;
		logger.exit();		
	}
	
	
	public void setTerminator(Byte terminator){
		this.terminator = terminator;
	}	
	
	public int getTimeOut()
	{
		return timeout;
	}
	
	
	@Override
	public void fopen() throws IOException {
		try {
			open();
		} catch (OncRpcException ore) {
			throw (IOException) logger.throwing(new IOException(ore));
		}
	}

	@Override
	public void fclose() throws IOException {		
		try {
			close();
		} catch (OncRpcException ore) {
			throw (IOException) logger.throwing(new IOException(ore));
		}
	}	
	
	public void open() throws IOException, OncRpcException {
		logger.entry();
		
		// Only close clears isConnected, so a second open without close is rejected instead of
		// creating another link.
		if(isConnected) throw (IOException) logger.throwing(new IOException("Already connected"));
		
		// protocol 6 = TCP
		client = new VXI11_DEVICE_CORE_Client(ip, 6);
		
		Create_LinkParms createLinkParams = new Create_LinkParms();
		
		createLinkParams.device = device;
		
		logger.info("Executing create_link command");
		
		Create_LinkResp createLinkResponse = client.create_link_1(createLinkParams);
		
		int error = createLinkResponse.error.value;
		
		logger.debug("Create link response error value = {}", error);
		
		// Any nonzero error code from create_link aborts before the link id and receive size are
		// stored.
		if(error != 0) throw (IOException) logger.throwing(new IOException("Error opening connection - Code: " + error));
		
		maxRcvSize = createLinkResponse.maxRecvSize;		
		
		logger.debug("Maximum receive size = {}", maxRcvSize);
		
		logger.info("Link created successfully");
		
		link = createLinkResponse.lid;
		
		isConnected = true;
		
		logger.exit();
	}
	
	/**
	 * Needs a prior successful open, because it uses client and link as open left them.
	 */
	public void write(byte[] data) throws IOException, OncRpcException {
		logger.entry(data);
		
		logger.debug("Creating device write parameters");
		
		Device_WriteParms devWriteParams = new Device_WriteParms();
		
		devWriteParams.lid = link;
		devWriteParams.io_timeout = timeout;
		devWriteParams.lock_timeout = timeout;
		devWriteParams.data = data;
		
		logger.debug("Creating device flags");
		
		// A fresh flags object is created per call, so a write without EOI sends no flags set.
		devWriteParams.flags = new Device_Flags();
		
		if(this.doEoi){
			// bit 8: END indicator on the last byte
			devWriteParams.flags.value |= 8;
			logger.info("Set EOI flag; flags value = {}", devWriteParams.flags.value);
		}
		
		logger.info("Executing device_write command");
		
		Device_WriteResp devWriteResponse = client.device_write_1(devWriteParams);
		
		int error = devWriteResponse.error.value;
		
		logger.debug("Write response error value = {}", error);
		
		if(error != 0) throw (IOException) logger.throwing(new IOException("Error writing to target - Code: " + error));
		
		logger.exit();
	}

	@Override
	public void fwrite(int[] data) throws IOException {
		logger.entry(data);
		// Each int is cut to its low 8 bits, e.g. 321 (0x141) is sent as 65 (0x41).
		byte[] tmp = new byte[data.length];
		for(int i=0; i<data.length; i++){
			tmp[i] = (byte) data[i];
		}
		try {
			this.write(tmp);
		} catch (OncRpcException ore) {
			throw (IOException) logger.throwing(new IOException(ore));
		}		
		logger.exit();
	}

	@Override
	public int[] fread(int noBytes) throws IOException {
		byte[] tmp;
		
		try {
			tmp = read();
		} catch (OncRpcException ore) {
			throw (IOException) logger.throwing(new IOException(ore));
		}		
		int[] data = new int[tmp.length];
		for(int i=0; i<tmp.length; i++){
			// Masking turns signed bytes into 0 to 255, e.g. byte -1 becomes 255.
			data[i] = tmp[i] & 0xFF;
		}
		return data;
	}

	public byte[] read() throws IOException, OncRpcException {
		logger.entry();
		
		logger.debug("Creating device read parameters");
		
		Device_ReadParms devReadParams = new Device_ReadParms();
		
		devReadParams.lid = link;
		
		logger.debug("Creating device flags");
		
		devReadParams.flags = new Device_Flags();
		
		if(this.terminator != null) {
			// bit 128: stop reading at the termination character
			devReadParams.flags.value = 128;
			devReadParams.termChar = terminator;
		}
		
		devReadParams.io_timeout = timeout;
		devReadParams.lock_timeout = timeout;
		// Asks for up to the receive size reported when the link was created.
		devReadParams.requestSize = maxRcvSize;
		
		logger.info("Executing device_read command");
		
		Device_ReadResp devReadResponse = client.device_read_1(devReadParams);
		
		int error = devReadResponse.error.value;
		
		logger.debug("Write response error value = {}", error);
		
		if(error != 0) throw (IOException) logger.throwing(new IOException("Error reading from target - Code: " + error));
		
		return logger.exit(devReadResponse.data);
	}

	public void close() throws IOException, OncRpcException {
		logger.entry();
		
		logger.info("Executing command destroy_link");
		
		// When there is no client or no link, close only logs, and the reset below runs in both
		// cases.
		if(client != null && isConnected){
			client.destroy_link_1(link);
			client.close();
		} else {
			logger.debug("Not connected");
		}		
		client = null;		
		isConnected = false;
		logger.exit();
	}

	
	@Override
	public boolean isConnected() {
		return isConnected;
	}

	/**
	 * This and the other unsupported overrides throw RuntimeException, which a caller catching
	 * only IOException will not catch.
	 */
	@Override
	public void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void xml2obj(XMLStreamReader xmlReader) throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public void fwrite(int data2write) throws IOException {
		throw new RuntimeException("Not supported");
	}

	@Override
	public int fread() throws IOException {
		// A new device_read is issued only when nothing has been buffered yet or every byte of the
		// last reply has been returned.
		if(this.buffer == null || this.buffer.length == this.bufferIndex){
			try {
				this.buffer = this.read();
			} catch (OncRpcException ore) {
				throw (IOException) logger.throwing(new IOException(ore));
			}
			this.bufferIndex = 0;			
		}
				
		// Each call returns one byte as 0 to 255 and advances the index, so a reply of n bytes
		// serves n calls before the next read.
		int data = this.buffer[this.bufferIndex] & 0xFF;
		this.bufferIndex++;
		return data;
	}

	@Override
	public int getRxAvailable() throws Exception {
		throw new RuntimeException("Not supported");
	}

	@Override
	public boolean isRxAvailable() throws Exception {
		throw new RuntimeException("Not supported");
	}
}
