/*
 * Stand-in for the IXXAT VCI V3 Java wrapper (de.renrolor.vci3), which needs the vendor driver:
 * the objects behind its interfaces for one attached USB-to-CAN adapter (hardware id HW000000, one
 * CAN socket). Its bus has the stand-in target attached: StartLine connects to the target's CAN
 * node on 127.0.0.1 (port from property stub.can.port or variable STUB_CAN_PORT, default 12667; see
 * StandInPort), written messages go out with their identifiers, received ones pass the acceptance
 * filter into the channel's receive FIFO.
 */
package de.renrolor.vci3;

import at.lcm.x2c.stub.adapter.CanClient;
import at.lcm.x2c.stub.adapter.StandInPort;
import at.lcm.x2c.stub.target.CanFrame;

import de.renrolor.vci3.bal.BalFeatures;
import de.renrolor.vci3.bal.IBalObject;
import de.renrolor.vci3.bal.can.CanBitrate;
import de.renrolor.vci3.bal.can.CanMessage;
import de.renrolor.vci3.bal.can.ICanChannel;
import de.renrolor.vci3.bal.can.ICanControl;
import de.renrolor.vci3.bal.can.ICanMessageReader;
import de.renrolor.vci3.bal.can.ICanMessageWriter;
import de.renrolor.vci3.bal.can.ICanSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The attached adapter.
 */
final class VciStandIn {

	static final String HARDWARE_ID = "HW000000";
	private static final long OBJECT_ID = 1;

	private VciStandIn() {
	}

	/** Device manager: the one adapter. */
	static class Manager implements IVciDeviceManager {
		@Override
		public IVciEnumDevice EnumDevices() {
			return new IVciEnumDevice() {
				private boolean isDone;

				@Override
				public VciDeviceInfo Next() throws VciException {
					if (isDone) {
						throw new VciException("No more devices");
					}
					isDone = true;
					VciDeviceInfo info = new VciDeviceInfo();
					info.m_strUniqueHardwareId = HARDWARE_ID;
					info.m_qwVciObjectId = OBJECT_ID;
					return info;
				}

				@Override
				public void Dispose() {
				}
			};
		}

		@Override
		public IVciDevice OpenDevice(long vciObjectId) throws VciException {
			if (vciObjectId != OBJECT_ID) {
				throw new VciException("Device " + vciObjectId + " not found");
			}
			return new IVciDevice() {
				@Override
				public IBalObject OpenBusAccessLayer() {
					return new Bal();
				}

				@Override
				public void Dispose() {
				}
			};
		}

		@Override
		public void Dispose() {
		}
	}

	/** Bus access layer with one CAN socket. */
	static class Bal implements IBalObject {
		private final Line line = new Line();

		@Override
		public BalFeatures GetFeatures() {
			BalFeatures features = new BalFeatures();
			features.m_wBusSocketCount = 1;
			features.m_awBusType = new short[] {1};
			return features;
		}

		@Override
		public Object OpenSocket(short socketNo, int type) throws VciException {
			if (socketNo != 0) {
				throw new VciException("No bus socket " + socketNo);
			}
			if (type == 0) {
				return line;
			} else if (type == 2) {
				return new ICanSocket() {
					@Override
					public ICanChannel CreateChannel(boolean exclusive) {
						return new Channel(line);
					}

					@Override
					public void Dispose() {
					}
				};
			}
			throw new VciException("Socket type " + type + " not supported");
		}

		@Override
		public void Dispose() {
			line.StopLine();
		}
	}

	/** CAN line: bus connection while started, acceptance filter. */
	static class Line implements ICanControl {
		private CanClient client;
		/** acceptance filter {code, mask}; mask 0 lets all pass */
		private volatile int[] accFilter = {0, 0};
		/** filter list {code, mask} */
		private final List<int[]> filterIds = new ArrayList<int[]>();

		/**
		 * Operating mode and bit rate are ignored in this stub, unlike the VCI, whose InitLine
		 * sets up the controller with them; here frames flow at any rate once StartLine has
		 * connected.
		 */
		@Override
		public void InitLine(int operatingMode, CanBitrate bitrate) {
		}

		/**
		 * The selector is ignored here and in AddFilterIds and RemFilterIds, so one filter set is
		 * checked for standard and extended identifiers alike, unlike the VCI, which keeps a
		 * separate filter per selector.
		 */
		@Override
		public void SetAccFilter(int selector, int code, int mask) {
			accFilter = new int[] {code, mask};
		}

		@Override
		public synchronized void AddFilterIds(int selector, int code, int mask) {
			filterIds.add(new int[] {code, mask});
		}

		@Override
		public synchronized void RemFilterIds(int selector, int code, int mask) {
			filterIds.removeIf(f -> f[0] == code && f[1] == mask);
		}

		@Override
		public synchronized void StartLine() throws VciException {
			if (client == null) {
				try {
					client = new CanClient(StandInPort.can());
				} catch (IOException e) {
					throw new VciException("CAN bus not reachable: " + e.getMessage());
				}
				client.setFilter(this::accepts);
			}
		}

		@Override
		public synchronized void StopLine() {
			if (client != null) {
				client.close();
				client = null;
			}
		}

		@Override
		public synchronized void ResetLine() {
			StopLine();
			accFilter = new int[] {0, 0};
			filterIds.clear();
		}

		@Override
		public void Dispose() {
		}

		synchronized CanClient getClient() throws VciException {
			if (client == null) {
				throw new VciException("CAN line not started");
			}
			return client;
		}

		private synchronized boolean accepts(CanFrame frame) {
			int value = frame.id << 1 | (frame.isRtr ? 1 : 0);
			if (matches(accFilter, value)) {
				return true;
			}
			for (int[] f : filterIds) {
				if (matches(f, value)) {
					return true;
				}
			}
			return false;
		}

		private static boolean matches(int[] filter, int value) {
			return (value & filter[1]) == (filter[0] & filter[1]);
		}
	}

	/** Message channel on the line. */
	static class Channel implements ICanChannel, ICanMessageReader, ICanMessageWriter {
		private final Line line;
		private boolean isActive;

		Channel(Line line) {
			this.line = line;
		}

		/**
		 * The FIFO sizes are ignored in this stub: reads poll the CanClient's queue and writes are
		 * sent at once, unlike the VCI, which creates FIFOs of these sizes.
		 */
		@Override
		public void Initialize(short rxFifoSize, short txFifoSize) {
		}

		@Override
		public void Activate() {
			isActive = true;
		}

		@Override
		public void Deactivate() {
			isActive = false;
		}

		@Override
		public ICanMessageReader GetMessageReader() {
			return this;
		}

		@Override
		public ICanMessageWriter GetMessageWriter() {
			return this;
		}

		@Override
		public int GetFillCount() throws VciException {
			return isActive ? line.getClient().size() : 0;
		}

		@Override
		public CanMessage ReadMessage() throws VciException {
			CanFrame frame = isActive ? line.getClient().poll() : null;
			if (frame == null) {
				throw new VciException("Receive FIFO empty");
			}
			CanMessage msg = new CanMessage();
			msg.m_dwIdentifier = frame.id;
			msg.m_bDataLength = (byte) frame.data.length;
			msg.m_abData = Arrays.copyOf(frame.data, 8);
			msg.m_fExtendedFrameFormat = frame.isExtended;
			msg.m_fRemoteTransmissionRequest = frame.isRtr;
			return msg;
		}

		@Override
		public void WriteMessage(CanMessage message) throws VciException {
			if (!isActive) {
				throw new VciException("Channel not active");
			}
			try {
				line.getClient().send(new CanFrame(message.m_dwIdentifier, message.m_fExtendedFrameFormat,
						message.m_fRemoteTransmissionRequest, Arrays.copyOf(message.m_abData, message.m_bDataLength)));
			} catch (IOException e) {
				throw new VciException("CAN bus not reachable: " + e.getMessage());
			}
		}

		@Override
		public void Dispose() {
		}
	}
}
