/*
 * Stand-in for PEAK-System's PCAN-Basic Java API (peak.can.basic), which needs the vendor driver:
 * the API object. It stands in for one PCAN-USB adapter (channel PCAN_USBBUS1) whose bus has the
 * stand-in target attached: Initialize connects to the target's CAN node on 127.0.0.1 (port from
 * property stub.can.port or variable STUB_CAN_PORT, default 12667; see StandInPort), Write puts
 * frames on that bus with their identifiers, Read hands back the frames received through the
 * message filter.
 */
package peak.can.basic;

import at.lcm.x2c.stub.adapter.CanClient;
import at.lcm.x2c.stub.adapter.StandInPort;
import at.lcm.x2c.stub.target.CanFrame;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * PCAN-Basic API. Channels are global to the process, as in the driver.
 */
public class PCANBasic {

	/** Initialized channels */
	private static final Map<TPCANHandle, Channel> channels =
			new EnumMap<TPCANHandle, Channel>(TPCANHandle.class);

	/**
	 * Prepares the API (loads the driver's interface library).
	 *
	 * @return true if the API can be used
	 */
	public boolean initializeAPI() {
		return true;
	}

	/**
	 * Initializes a channel; its message filter is open.
	 */
	public TPCANStatus Initialize(TPCANHandle channel, TPCANBaudrate baudrate, TPCANType hwType, int ioPort,
			short interrupt) {
		synchronized (channels) {
			if (channels.containsKey(channel)) {
				return TPCANStatus.PCAN_ERROR_INITIALIZE;
			}
			if (channel != TPCANHandle.PCAN_USBBUS1) {
				return TPCANStatus.PCAN_ERROR_ILLHW;
			}
			try {
				// The bit rate, hardware type, port and interrupt are ignored in this stub, unlike
				// PCAN-Basic, which sets the channel's bit rate.
				channels.put(channel, new Channel(new CanClient(StandInPort.can())));
			} catch (IOException e) {
				return TPCANStatus.PCAN_ERROR_ILLHW;
			}
			return TPCANStatus.PCAN_ERROR_OK;
		}
	}

	public TPCANStatus Uninitialize(TPCANHandle channel) {
		Channel ch;
		synchronized (channels) {
			ch = channels.remove(channel);
		}
		if (ch == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		ch.client.close();
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/**
	 * Empties the receive queue.
	 */
	public TPCANStatus Reset(TPCANHandle channel) {
		Channel ch = get(channel);
		if (ch == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		ch.client.clear();
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/**
	 * Lets the identifiers from..to pass: the first range closes an open filter to this range,
	 * further ones are added.
	 */
	public TPCANStatus FilterMessages(TPCANHandle channel, int from, int to, TPCANMode mode) {
		Channel ch = get(channel);
		if (ch == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		ch.addRange(from, to, mode == TPCANMode.PCAN_MODE_EXTENDED);
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/**
	 * Sets a channel parameter; PCAN_MESSAGE_FILTER with PCAN_FILTER_OPEN opens the filter.
	 */
	public TPCANStatus SetValue(TPCANHandle channel, TPCANParameter parameter, Object buffer, int bufferLength) {
		Channel ch = get(channel);
		if (ch == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		if (parameter == TPCANParameter.PCAN_MESSAGE_FILTER) {
			ch.setFilter(buffer == TPCANParameterValue.PCAN_FILTER_OPEN);
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/**
	 * Takes the oldest received message.
	 *
	 * @param timestamp receive time (not given by this adapter), may be null
	 * @return PCAN_ERROR_QRCVEMPTY if no message waits
	 */
	public TPCANStatus Read(TPCANHandle channel, TPCANMsg message, Object timestamp) {
		Channel ch = get(channel);
		if (ch == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		CanFrame frame = ch.client.poll();
		if (frame == null) {
			return TPCANStatus.PCAN_ERROR_QRCVEMPTY;
		}
		byte type = TPCANMessageType.PCAN_MESSAGE_STANDARD.getValue();
		if (frame.isExtended) {
			type |= TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue();
		}
		if (frame.isRtr) {
			type |= TPCANMessageType.PCAN_MESSAGE_RTR.getValue();
		}
		message.set(frame.id, type, (byte) frame.data.length, frame.data);
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/**
	 * Sends a message.
	 */
	public TPCANStatus Write(TPCANHandle channel, TPCANMsg message) {
		Channel ch = get(channel);
		if (ch == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		int type = message.getType();
		try {
			ch.client.send(new CanFrame(message.getID(),
					(type & TPCANMessageType.PCAN_MESSAGE_EXTENDED.getValue()) != 0,
					(type & TPCANMessageType.PCAN_MESSAGE_RTR.getValue()) != 0,
					Arrays.copyOf(message.getData(), Math.min(message.getLength(), 8))));
		} catch (IOException e) {
			return TPCANStatus.PCAN_ERROR_ILLHW;
		}
		return TPCANStatus.PCAN_ERROR_OK;
	}

	/**
	 * Each received message raises a receive event (RcvEventDispatcher).
	 */
	public TPCANStatus SetRcvEvent(TPCANHandle channel) {
		Channel ch = get(channel);
		if (ch == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		ch.client.setListener(() -> RcvEventDispatcher.dispatchRcvEvent(channel));
		return TPCANStatus.PCAN_ERROR_OK;
	}

	public TPCANStatus ResetRcvEvent(TPCANHandle channel) {
		Channel ch = get(channel);
		if (ch == null) {
			return TPCANStatus.PCAN_ERROR_INITIALIZE;
		}
		ch.client.setListener(null);
		return TPCANStatus.PCAN_ERROR_OK;
	}

	private static Channel get(TPCANHandle channel) {
		synchronized (channels) {
			return channels.get(channel);
		}
	}

	/**
	 * An initialized channel with its message filter.
	 */
	private static class Channel {
		final CanClient client;
		/** ranges {from, to, extended ? 1 : 0}; null = filter open */
		private volatile List<int[]> ranges;

		Channel(CanClient client) {
			this.client = client;
			client.setFilter(this::accepts);
		}

		synchronized void addRange(int from, int to, boolean isExtended) {
			List<int[]> list = ranges == null ? new ArrayList<int[]>() : new ArrayList<int[]>(ranges);
			list.add(new int[] {from, to, isExtended ? 1 : 0});
			ranges = list;
		}

		synchronized void setFilter(boolean isOpen) {
			ranges = isOpen ? null : new ArrayList<int[]>();
		}

		private boolean accepts(CanFrame frame) {
			List<int[]> list = ranges;
			if (list == null) {
				return true;
			}
			for (int[] range : list) {
				if ((range[2] == 1 || !frame.isExtended) && frame.id >= range[0] && frame.id <= range[1]) {
					return true;
				}
			}
			return false;
		}
	}
}
