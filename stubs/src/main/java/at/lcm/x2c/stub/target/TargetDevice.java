/*
 * Stand-in for the target microcontroller that runs the bootloader and the generated model
 * application, which cannot be had here. It keeps the state such a target holds (device info,
 * DSP state, word-addressed RAM, application flash, block parameters, model parameter management,
 * a scope block) and answers the LNet services from it. LNetLink feeds it frames from a byte
 * stream, TargetServer puts it on a TCP port.
 */
package at.lcm.x2c.stub.target;

import at.lcm.x2c.communication.dsp.FlashArea;
import at.lcm.x2c.communication.dsp.ProcessorInfo;
import at.lcm.x2c.communication.protocol.LNet;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * State and services of the stand-in target.
 */
public class TargetDevice {

	private static final Logger logger = LogManager.getLogger();

	/* DSP states */
	static final int BOOTLOADER = 0;
	static final int IDLE = 2;
	static final int INIT = 3;
	static final int RUN_POWEROFF = 4;
	static final int RUN_POWERON = 5;

	/* model parameter management */
	private static final int MPM_OK = 0;
	private static final int MPM_BUSY = 1;
	private static final int MPM_FAIL_NVM = 5;

	/** Build date of the bootloader. */
	private static final String BOOTLOADER_DATE = "Jan0120251200";
	private static final long REBOOT_TIME = 300;
	private static final long INIT_TIME = 100;
	private static final long MPM_TIME = 100;

	/* configuration */
	private final int version;
	private final int node;
	private final ProcessorInfo cpu;
	private final int maxCommSize;
	private final long modelId;
	private final int scopeParamId;
	private final int unitBits;
	private final int flashUnitBits;
	private final long flashStart;
	private final long flashEnd;
	/** application flash sectors: id, first address, end address */
	private final List<long[]> sectors = new ArrayList<long[]>();
	private final long erasedUnit;

	/* state */
	private int state;
	private final Map<Long, Long> ram = new HashMap<Long, Long>();
	private final Map<Long, Long> flash = new HashMap<Long, Long>();
	private boolean flashChanged;
	/** an application is in flash (the stand-in starts with one) */
	private boolean appPresent = true;
	private String appDate;
	private final Map<Integer, byte[]> params = new LinkedHashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> initParams = new HashMap<Integer, byte[]>();
	private final Map<Integer, byte[]> maskParams = new HashMap<Integer, byte[]>();
	private Map<Integer, byte[]> nvmParams;
	/** block data by address: element count */
	private final Map<Long, Integer> blocks = new HashMap<Long, Integer>();
	private int mpmState = MPM_OK;
	private int mpmRequest;
	private long mpmDone;
	private long rebootDone;
	private long initDone;
	private final ScopeBlock scope;

	private LNetLink osmSink;
	private ScheduledExecutorService ticker;

	/**
	 * @param version LNet version 5 or 6
	 * @param node LNet node number
	 * @param cpu processor of the target
	 * @param maxCommSize largest frame length (LEN) handled
	 * @param modelId identifier of the model in the application
	 * @param scopeParamId parameter id of the scope block
	 */
	public TargetDevice(int version, int node, ProcessorInfo cpu, int maxCommSize, long modelId,
			int scopeParamId) {
		this.version = version;
		this.node = node;
		this.cpu = cpu;
		this.maxCommSize = maxCommSize;
		this.modelId = modelId;
		this.scopeParamId = scopeParamId;
		this.unitBits = cpu.getDataWidth();
		this.flashUnitBits = cpu.getFlashDataWidth();
		this.erasedUnit = cpu.isFlashEraseState() ? mask(flashUnitBits) : 0;
		FlashArea area = cpu.getAppFlashArea();
		this.flashStart = cpu.getAddrFramePrgStart();
		this.flashEnd = flashStart + (area == null ? 0 : area.getSize());
		if (area != null) {
			findSectors(area);
		}
		this.scope = new ScopeBlock(this);
		// an application is in flash and runs
		this.state = RUN_POWEROFF;
		this.appDate = date();
	}

	/**
	 * Starts the sampling clock of the scope block (1 ms).
	 */
	public synchronized void start() {
		if (ticker == null) {
			ticker = Executors.newSingleThreadScheduledExecutor(r -> {
				Thread t = new Thread(r, "target-sampling");
				t.setDaemon(true);
				return t;
			});
			ticker.scheduleAtFixedRate(this::tick, 1, 1, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Stops the sampling clock.
	 */
	public synchronized void stop() {
		if (ticker != null) {
			ticker.shutdownNow();
			ticker = null;
		}
	}

	int getVersion() {
		return version;
	}

	int getNode() {
		return node;
	}

	int getMaxCommSize() {
		return maxCommSize;
	}

	int getUnitBits() {
		return unitBits;
	}

	synchronized void setOsmSink(LNetLink sink) {
		osmSink = sink;
	}

	private void tick() {
		List<byte[]> rows;
		LNetLink sink;
		synchronized (this) {
			rows = scope.step();
			sink = osmSink;
		}
		if (sink != null) {
			try {
				for (byte[] row : rows) {
					sink.sendOsm(row);
				}
			} catch (Exception e) {
				logger.debug("Online sampling frame not sent: {}", e.toString());
			}
		}
	}

	/**
	 * Answers one request.
	 *
	 * @param service requested service
	 * @param p request payload
	 * @return answer payload
	 * @throws TargetError with the error code to answer
	 */
	synchronized byte[] handle(int service, byte[] p) throws TargetError {
		updateTimedStates();
		switch (service) {
		case LNet.SRV_DEVICE_INFO:
			length(p, 0);
			return deviceInfo();
		case LNet.SRV_GET_RAM:
		case LNet.SRV_GET_FLASH: {
			length(p, 7);
			boolean isFlash = service == LNet.SRV_GET_FLASH;
			int width = checkWidth(p[4]);
			int count = (int) LNet.getLE(p, 5, 2);
			if (2 + count * width > maxCommSize) {
				throw new TargetError(TargetError.BAD_LENGTH);
			}
			return readElements(isFlash, LNet.getLE(p, 0, 4), width, count);
		}
		case LNet.SRV_PUT_RAM:
		case LNet.SRV_PUT_FLASH: {
			boolean isFlash = service == LNet.SRV_PUT_FLASH;
			if (p.length < 5) {
				throw new TargetError(TargetError.BAD_LENGTH);
			}
			int width = checkWidth(p[4]);
			if ((p.length - 5) % width != 0) {
				throw new TargetError(TargetError.BAD_LENGTH);
			}
			if (isFlash && state == RUN_POWERON) {
				throw new TargetError(TargetError.WRONG_STATE);
			}
			writeElements(isFlash, LNet.getLE(p, 0, 4), width, p, 5, (p.length - 5) / width);
			return new byte[0];
		}
		case LNet.SRV_ERASE_FLASH:
			eraseFlash(p);
			return new byte[0];
		case LNet.SRV_GET_STATE:
			length(p, 0);
			return new byte[] {(byte) state};
		case LNet.SRV_PUT_STATE:
			length(p, 1);
			putState(p[0] & 0xFF);
			return new byte[0];
		case LNet.SRV_REBOOT:
			length(p, 0);
			reboot();
			return new byte[0];
		case LNet.SRV_LOAD_PARAM:
		case LNet.SRV_LOAD_MASK_PARAM:
		case LNet.SRV_LOAD_INPORT:
		case LNet.SRV_LOAD_OUTPORT: {
			length(p, 2);
			appRunning();
			int id = (int) LNet.getLE(p, 0, 2);
			if (service == LNet.SRV_LOAD_PARAM && id == scopeParamId) {
				return scope.load();
			}
			// an I/O block keeps its value in its parameter
			byte[] data = (service == LNet.SRV_LOAD_MASK_PARAM ? maskParams : params).get(id);
			if (data == null) {
				throw new TargetError(TargetError.UNKNOWN_PARAM);
			}
			return data.clone();
		}
		case LNet.SRV_SAVE_PARAM:
		case LNet.SRV_SAVE_MASK_PARAM: {
			if (p.length < 2) {
				throw new TargetError(TargetError.BAD_LENGTH);
			}
			appRunning();
			int id = (int) LNet.getLE(p, 0, 2);
			byte[] data = new byte[p.length - 2];
			System.arraycopy(p, 2, data, 0, data.length);
			if (service == LNet.SRV_SAVE_PARAM && id == scopeParamId) {
				scope.save(data);
			} else {
				saveParam(service == LNet.SRV_SAVE_MASK_PARAM ? maskParams : params, id, data);
			}
			return new byte[0];
		}
		case LNet.SRV_GET_BLOCK_DATA: {
			length(p, 5);
			long addr = LNet.getLE(p, 0, 4);
			Integer count = blocks.get(addr);
			if (count == null) {
				throw new TargetError(TargetError.BAD_ADDRESS);
			}
			return readElements(false, addr, checkWidth(p[4]), count);
		}
		case LNet.SRV_PUT_BLOCK_DATA: {
			if (p.length < 5) {
				throw new TargetError(TargetError.BAD_LENGTH);
			}
			int width = checkWidth(p[4]);
			if ((p.length - 5) % width != 0) {
				throw new TargetError(TargetError.BAD_LENGTH);
			}
			long addr = LNet.getLE(p, 0, 4);
			writeElements(false, addr, width, p, 5, (p.length - 5) / width);
			blocks.put(addr, (p.length - 5) / width);
			return new byte[0];
		}
		case LNet.SRV_MPM_REQUEST:
			length(p, 1);
			appRunning();
			mpmRequest(p[0] & 0xFF);
			return new byte[0];
		case LNet.SRV_MPM_STATE:
			length(p, 0);
			appRunning();
			return new byte[] {(byte) mpmState};
		case LNet.SRV_MODEL_ID:
			if (version < 6) {
				break;
			}
			length(p, 0);
			appRunning();
			byte[] id = new byte[4];
			LNet.putLE(id, 0, modelId, 4);
			return id;
		default:
			break;
		}
		throw new TargetError(TargetError.UNKNOWN_SERVICE);
	}

	/* -device info / states-------------------------------------------------------------------- */

	private byte[] deviceInfo() {
		byte[] d = new byte[version >= 6 ? 45 : 44];
		int cnt = 0;
		LNet.putLE(d, cnt, version, 2);
		cnt += 2;
		LNet.putLE(d, cnt, isAppPresent() ? 1 : 0, 2); // application version
		cnt += 2;
		int commBytes = version >= 6 ? 2 : 1;
		LNet.putLE(d, cnt, maxCommSize, commBytes);
		cnt += commBytes;
		LNet.putLE(d, cnt, cpu.getProcessorId(), 2);
		cnt += 2;
		cnt = putText(d, cnt, BOOTLOADER_DATE);
		cnt = putText(d, cnt, isAppPresent() ? appDate : "             ");
		d[cnt++] = (byte) state;
		LNet.putLE(d, cnt, 0, 2); // event type: no event
		cnt += 2;
		LNet.putLE(d, cnt, 0, 4); // event id
		cnt += 4;
		LNet.putLE(d, cnt, cpu.getAddrTableStructPtr(), 4);
		return d;
	}

	private static int putText(byte[] d, int cnt, String text) {
		for (int i = 0; i < 13; i++) {
			d[cnt + i] = (byte) text.charAt(i);
		}
		return cnt + 13;
	}

	private static String date() {
		return new SimpleDateFormat("MMMddyyyyHHmm", Locale.ENGLISH).format(new Date());
	}

	private void putState(int newState) throws TargetError {
		// the application changes between its run states only
		if (state < IDLE || newState < IDLE || newState > RUN_POWERON) {
			throw new TargetError(TargetError.WRONG_STATE);
		}
		state = newState;
		if (state == INIT) {
			initDone = System.currentTimeMillis() + INIT_TIME;
		}
	}

	private void appRunning() throws TargetError {
		if (state < IDLE) {
			throw new TargetError(TargetError.WRONG_STATE);
		}
	}

	/**
	 * Restarts: RAM and application data are lost, the bootloader runs for a moment and then
	 * starts the application if there is one.
	 */
	private void reboot() {
		state = BOOTLOADER;
		ram.clear();
		blocks.clear();
		scope.reset();
		params.clear();
		params.putAll(initParams);
		mpmState = MPM_OK;
		mpmDone = 0;
		rebootDone = System.currentTimeMillis() + REBOOT_TIME;
		logger.info("Target rebooting");
	}

	private void updateTimedStates() {
		long now = System.currentTimeMillis();
		if (rebootDone != 0 && now >= rebootDone) {
			rebootDone = 0;
			if (flashChanged) {
				appPresent = !flash.isEmpty();
				appDate = date();
				flashChanged = false;
			}
			if (appPresent) {
				state = RUN_POWEROFF;
			}
		}
		if (state == INIT && now >= initDone) {
			state = RUN_POWEROFF;
		}
		if (mpmState == MPM_BUSY && now >= mpmDone) {
			mpmState = finishMpm();
		}
	}

	/* -block parameters / model parameter management------------------------------------------- */

	private void saveParam(Map<Integer, byte[]> table, int id, byte[] data) throws TargetError {
		byte[] old = table.get(id);
		if (old != null && old.length != data.length) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
		table.put(id, data);
		if (table == params && !initParams.containsKey(id)) {
			initParams.put(id, data.clone());
		}
	}

	private void mpmRequest(int request) throws TargetError {
		if (request > 3) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
		if (mpmState == MPM_BUSY) {
			throw new TargetError(TargetError.BUSY);
		}
		mpmRequest = request;
		if (request == 0) {
			mpmState = MPM_OK;
		} else {
			mpmState = MPM_BUSY;
			mpmDone = System.currentTimeMillis() + MPM_TIME;
		}
	}

	/** Carries out the requested transfer: 1 load from NVM, 2 save to NVM, 3 load initial values */
	private int finishMpm() {
		switch (mpmRequest) {
		case 1:
			if (nvmParams == null) {
				return MPM_FAIL_NVM;
			}
			params.putAll(copy(nvmParams));
			break;
		case 2:
			nvmParams = copy(params);
			break;
		case 3:
			params.putAll(copy(initParams));
			break;
		default:
			break;
		}
		return MPM_OK;
	}

	private static Map<Integer, byte[]> copy(Map<Integer, byte[]> table) {
		Map<Integer, byte[]> result = new HashMap<Integer, byte[]>();
		for (Map.Entry<Integer, byte[]> e : table.entrySet()) {
			result.put(e.getKey(), e.getValue().clone());
		}
		return result;
	}

	/* -memory---------------------------------------------------------------------------------- */

	private static int checkWidth(byte width) throws TargetError {
		if (width != 1 && width != 2 && width != 4 && width != 8) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
		return width;
	}

	private static void length(byte[] p, int expected) throws TargetError {
		if (p.length != expected) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
	}

	private static long mask(int bits) {
		return bits >= 64 ? -1L : (1L << bits) - 1;
	}

	private byte[] readElements(boolean isFlash, long addr, int width, int count) throws TargetError {
		int bits = isFlash ? flashUnitBits : unitBits;
		int units = LNet.unitsOf(width, bits);
		byte[] data = new byte[count * width];
		for (int i = 0; i < count; i++) {
			long value = 0;
			for (int u = 0; u < units; u++) {
				long a = addr + (long) i * units + u;
				long unit = isFlash ? readFlash(a) : readRam(a);
				int part = cpu.isLittleEndian() ? u : units - 1 - u;
				value |= unit << (bits * part);
			}
			LNet.putLE(data, i * width, value, width);
		}
		return data;
	}

	private void writeElements(boolean isFlash, long addr, int width, byte[] p, int offset, int count)
			throws TargetError {
		int bits = isFlash ? flashUnitBits : unitBits;
		int units = LNet.unitsOf(width, bits);
		if (isFlash) {
			// check everything first: a refused write changes nothing
			for (long a = addr; a < addr + (long) count * units; a++) {
				if (readFlash(a) != erasedUnit) {
					throw new TargetError(TargetError.FLASH_ERROR);
				}
			}
		}
		for (int i = 0; i < count; i++) {
			long value = LNet.getLE(p, offset + i * width, width);
			for (int u = 0; u < units; u++) {
				long a = addr + (long) i * units + u;
				int part = cpu.isLittleEndian() ? u : units - 1 - u;
				long unit = (value >>> (bits * part)) & mask(bits);
				if (isFlash) {
					flash.put(a, unit);
					flashChanged = true;
				} else {
					ram.put(a, unit);
				}
			}
		}
	}

	/** @return the RAM unit at the address (0 if never written) */
	long readRam(long addr) {
		Long unit = ram.get(addr);
		return unit == null ? 0 : unit;
	}

	/** @return the value in the RAM units from the address on, in the target's byte order */
	long readValue(long addr, int units) {
		long value = 0;
		for (int u = 0; u < units; u++) {
			int part = cpu.isLittleEndian() ? u : units - 1 - u;
			value |= readRam(addr + u) << (unitBits * part);
		}
		return value;
	}

	void writeRam(long addr, long unit) {
		ram.put(addr, unit & mask(unitBits));
	}

	private long readFlash(long addr) throws TargetError {
		if (addr < flashStart || addr >= flashEnd) {
			throw new TargetError(TargetError.BAD_ADDRESS);
		}
		Long unit = flash.get(addr);
		return unit == null ? erasedUnit : unit;
	}

	private boolean isAppPresent() {
		return appPresent;
	}

	/* -flash sectors--------------------------------------------------------------------------- */

	private void eraseFlash(byte[] p) throws TargetError {
		if (p.length == 0) {
			throw new TargetError(TargetError.BAD_LENGTH);
		}
		if (state == RUN_POWERON) {
			throw new TargetError(TargetError.WRONG_STATE);
		}
		byte[] be = new byte[p.length + 1];
		for (int i = 0; i < p.length; i++) {
			be[p.length - i] = p[i];
		}
		BigInteger mask = new BigInteger(be);
		BigInteger known = BigInteger.ZERO;
		for (long[] sector : sectors) {
			known = known.setBit((int) sector[0]);
		}
		if (!mask.andNot(known).equals(BigInteger.ZERO)) {
			throw new TargetError(TargetError.BAD_ADDRESS);
		}
		for (long[] sector : sectors) {
			if (mask.testBit((int) sector[0])) {
				flash.keySet().removeIf(a -> a >= sector[1] && a < sector[2]);
			}
		}
		flashChanged = true;
		// the application is gone: the bootloader takes over
		appPresent = false;
		state = BOOTLOADER;
		logger.info("Flash sectors 0x{} erased", mask.toString(16));
	}

	/**
	 * Finds the sectors of the application area: getSectorMask(length) sets the bits of all sectors
	 * that the first length units touch.
	 */
	private void findSectors(FlashArea area) {
		long size = area.getSize();
		long offset = 0;
		BigInteger covered = BigInteger.ZERO;
		while (offset < size) {
			BigInteger withNext = sectorMask(area, offset + 1);
			int id = withNext.andNot(covered).getLowestSetBit();
			// the sector ends where the next one starts
			long lo = offset + 1;
			long hi = size;
			while (lo < hi) {
				long mid = (lo + hi) / 2;
				if (sectorMask(area, mid + 1).bitCount() > withNext.bitCount()) {
					hi = mid;
				} else {
					lo = mid + 1;
				}
			}
			sectors.add(new long[] {id, flashStart + offset, flashStart + lo});
			covered = withNext;
			offset = lo;
		}
	}

	private static BigInteger sectorMask(FlashArea area, long length) {
		return new BigInteger(area.getSectorMask(length), 16);
	}
}
