/*
 * Stand-in for the target microcontroller (see TargetDevice): the scope block of its application.
 * It samples the configured RAM sources every sampling step into a buffer in target RAM (offline)
 * or sends them as online sampling frames.
 */
package at.lcm.x2c.stub.target;

import at.lcm.x2c.communication.protocol.LNet;

import java.util.ArrayList;
import java.util.List;

/**
 * Scope block, configured and read through its block parameter.
 *
 * Configuration (written): state, channel count, prescaler u16, per channel source type, address
 * u32 and width (address units), trigger type (0x80 | flags | byte size), trigger source type,
 * trigger address u32, trigger level (byte size bytes), trigger delay i32 (address units), edge
 * (0 falling, 1 rising, 2 any), mode (0 auto, 1 normal).
 *
 * State (read, 29 bytes): state, channel count, prescaler u16, 0 u32, buffer address u32, delay
 * i32, trigger position u32, data size u32, buffer size u32, 0x80 | version.
 */
class ScopeBlock {

	static final int VERSION = 3;

	static final int IDLE = 0;
	static final int WAITTRG_OFFLINE = 1;
	static final int SAMPLE_OFFLINE = 2;
	static final int TRG_SAMPLE = 3;
	static final int SAMPLE_ONLINE = 4;
	static final int WAITTRGPOS_ONLINE = 5;
	static final int WAITTRGNEG_ONLINE = 6;

	/** Sample buffer in target RAM (address units). */
	static final long BUFFER_ADDR = 0x8000;
	static final int BUFFER_SIZE = 1024;

	private final TargetDevice device;

	private int state = IDLE;
	private int prescaler;
	private long[] chAddr = new long[0];
	private int[] chWidth = new int[0];
	private int trgType;
	private long trgAddr;
	private byte[] trgLevel = new byte[0];
	private int trgDelay;
	private int trgEdge;

	private int datasetLen;
	private int used;
	private int writeIdx;
	private int remaining;
	private int skip;
	private Double lastTrg;
	private int dspDelay;
	private int dspDelayCounter;
	private int dataSize;
	private int preCount;
	private int timestamp;

	ScopeBlock(TargetDevice device) {
		this.device = device;
	}

	void reset() {
		state = IDLE;
		dataSize = 0;
	}

	/**
	 * Takes a new configuration and starts the sampling state it holds.
	 */
	void save(byte[] p) throws TargetError {
		if (p.length < 4) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
		int nCh = p[1] & 0xFF;
		int trgOffset = 4 + 6 * nCh;
		if (p.length < trgOffset + 1) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
		int type = p[trgOffset] & 0xFF;
		int levelBytes = type & 0x0F;
		if (p.length != trgOffset + 6 + levelBytes + 6) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
		int newState = p[0] & 0xFF;
		if (newState == TRG_SAMPLE || newState > WAITTRGNEG_ONLINE) {
			throw new TargetError(TargetError.WRONG_STATE);
		}
		long[] addr = new long[nCh];
		int[] width = new int[nCh];
		int len = 0;
		for (int i = 0; i < nCh; i++) {
			addr[i] = LNet.getLE(p, 4 + 6 * i + 1, 4);
			width[i] = p[4 + 6 * i + 5] & 0xFF;
			len += width[i];
		}
		if (newState != IDLE && len == 0) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
		prescaler = (int) LNet.getLE(p, 2, 2);
		chAddr = addr;
		chWidth = width;
		trgType = type;
		trgAddr = LNet.getLE(p, trgOffset + 2, 4);
		trgLevel = new byte[levelBytes];
		System.arraycopy(p, trgOffset + 6, trgLevel, 0, levelBytes);
		int cnt = trgOffset + 6 + levelBytes;
		trgDelay = (int) LNet.getLE(p, cnt, 4);
		trgEdge = p[cnt + 4] & 0xFF;

		state = newState;
		if (state == IDLE) {
			return;
		}
		datasetLen = len;
		used = BUFFER_SIZE / len * len;
		writeIdx = 0;
		preCount = 0;
		lastTrg = null;
		skip = 0;
		if (state == SAMPLE_OFFLINE || state == WAITTRG_OFFLINE) {
			dataSize = 0;
			dspDelay = 0;
			dspDelayCounter = 0;
		}
	}

	/**
	 * @return the 29 byte state
	 */
	byte[] load() {
		byte[] d = new byte[29];
		d[0] = (byte) state;
		d[1] = (byte) chAddr.length;
		LNet.putLE(d, 2, prescaler, 2);
		LNet.putLE(d, 8, BUFFER_ADDR, 4);
		LNet.putLE(d, 12, dspDelay, 4);
		LNet.putLE(d, 16, dspDelayCounter, 4);
		LNet.putLE(d, 20, dataSize, 4);
		LNet.putLE(d, 24, BUFFER_SIZE, 4);
		d[28] = (byte) (0x80 | VERSION);
		return d;
	}

	/**
	 * One sampling step of the application.
	 *
	 * @return online sampling rows to send
	 */
	List<byte[]> step() {
		List<byte[]> rows = new ArrayList<byte[]>();
		timestamp = (timestamp + 1) & 0xFFFF;
		if (state == IDLE) {
			return rows;
		}
		if (preCount++ < prescaler) {
			return rows;
		}
		preCount = 0;
		switch (state) {
		case SAMPLE_OFFLINE:
			storeDataset();
			if (writeIdx >= used) {
				dspDelayCounter = 0;
				finish(0);
			}
			break;
		case WAITTRG_OFFLINE:
			if (trgDelay >= 0) {
				// record the time before the trigger in the ring
				int pos = writeIdx;
				storeDataset();
				writeIdx %= used;
				if (triggered()) {
					dspDelayCounter = pos;
					remaining = used - trgDelay - datasetLen;
					state = TRG_SAMPLE;
					if (remaining <= 0) {
						finish(trgDelay);
					}
				}
			} else if (triggered()) {
				// record from the given time after the trigger on
				skip = -trgDelay / datasetLen;
				writeIdx = 0;
				remaining = used;
				state = TRG_SAMPLE;
			}
			break;
		case TRG_SAMPLE:
			if (skip > 0) {
				skip--;
				break;
			}
			storeDataset();
			writeIdx %= used;
			remaining -= datasetLen;
			if (remaining <= 0) {
				finish(trgDelay);
			}
			break;
		case SAMPLE_ONLINE:
			rows.add(onlineRow());
			break;
		case WAITTRGPOS_ONLINE:
		case WAITTRGNEG_ONLINE:
			trgEdge = state == WAITTRGPOS_ONLINE ? 1 : 0;
			if (triggered()) {
				state = SAMPLE_ONLINE;
				rows.add(onlineRow());
			}
			break;
		default:
			break;
		}
		return rows;
	}

	private void finish(int delay) {
		dataSize = used;
		dspDelay = delay;
		state = IDLE;
	}

	/** Copies the sources into the buffer at writeIdx. */
	private void storeDataset() {
		for (int i = 0; i < chAddr.length; i++) {
			for (int u = 0; u < chWidth[i]; u++) {
				device.writeRam(BUFFER_ADDR + writeIdx++, device.readRam(chAddr[i] + u));
			}
		}
	}

	private byte[] onlineRow() {
		int unitBytes = Math.max(1, device.getUnitBits() / 8);
		byte[] row = new byte[2 + datasetLen * unitBytes];
		LNet.putLE(row, 0, timestamp, 2);
		int cnt = 2;
		for (int i = 0; i < chAddr.length; i++) {
			for (int u = 0; u < chWidth[i]; u++) {
				LNet.putLE(row, cnt, device.readRam(chAddr[i] + u), unitBytes);
				cnt += unitBytes;
			}
		}
		return row;
	}

	/**
	 * @return true when the trigger source crosses the level in the configured direction
	 */
	private boolean triggered() {
		int bytes = trgType & 0x0F;
		int units = LNet.unitsOf(bytes, device.getUnitBits());
		double value = decode(device.readValue(trgAddr, units), bytes);
		double level = decode(LNet.getLE(trgLevel, 0, trgLevel.length), bytes);
		Double prev = lastTrg;
		lastTrg = value;
		if (prev == null) {
			return false;
		}
		boolean rising = prev < level && value >= level;
		boolean falling = prev > level && value <= level;
		switch (trgEdge) {
		case 0:
			return falling;
		case 1:
			return rising;
		default:
			return rising || falling;
		}
	}

	private double decode(long raw, int bytes) {
		if (bytes < 8) {
			raw &= (1L << (8 * bytes)) - 1;
		}
		if ((trgType & 0x40) != 0) {
			return bytes == 8 ? Double.longBitsToDouble(raw) : Float.intBitsToFloat((int) raw);
		}
		if ((trgType & 0x20) != 0 && bytes < 8) {
			int shift = 64 - 8 * bytes;
			return (raw << shift) >> shift;
		}
		return raw;
	}
}
