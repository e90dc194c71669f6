package at.lcm.common.hex;

import at.lcm.x2c.utils.IntelHexRecord;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads and writes Intel HEX using type 00 data, type 04 extended linear address and EOF records.
 */
public class IntelHexFile {
	
	public static int MAX_BYTES_PER_LINE = 16;

	private IntelHexData hexData;

	private int dataWidth;

	/** the file gives byte addresses (Microchip): file address = dataWidth * image address */
	private boolean isAddressModified;

	public IntelHexFile() {
		this(1);
	}

	public IntelHexFile(int dataWidth) {
		this(dataWidth, false);
	}

	public IntelHexFile(int dataWidth, boolean isAddressModified) {
		this.dataWidth = dataWidth;
		this.isAddressModified = isAddressModified;
		hexData = new IntelHexData(dataWidth, isAddressModified);
	}

	public IntelHexData getData() {
		return hexData;
	}

	/**
	 * Load IntelHex file and set hexData accordingly.
	 * 
	 * @param file HEX file
	 * @throws IOException on parsing error
	 */
	public void load(File file) throws IOException {
		if (file==null) {
			throw new IllegalArgumentException("Invalid Intel HEX file");
		}
		
		// Load always builds fresh data with this file's dataWidth, discarding any object given to
		// setData.
		hexData = new IntelHexData(dataWidth);

		FileReader fr = new FileReader(file);
		BufferedReader br = new BufferedReader(fr);

		// Reset Data
		reset();

		long addrOffset = 0; // zero by default
		
		try {
			for (String curLine = br.readLine(); curLine != null; curLine = br.readLine()) {
				
				IntelHexRecord record = IntelHexRecord.fromString(curLine);
				
				switch (record.getType()) {
				case 4: // extended linear address record
					short[] data = record.getData();
					if (data.length==2) {
						// The two data bytes form the upper 16 address bits; e.g. 0x00,0x01 gives
						// offset 0x00010000.
						addrOffset = ((((long)data[0]) << 8) + data[1]) << 16;
						
						System.out.println(String.format("New ELA record, offset = %08X", addrOffset));
					}
					else {
						throw new IOException("EAL record size mismatch");
					}
					break;
				case 0: // data record
					// The record address is added to the current ELA offset as is, without scaling
					// by dataWidth.
					BigInteger addr = BigInteger.valueOf(addrOffset).add(record.getAddress());
					
					short[] dataShort = record.getData();
					List<Byte> dataByte = new ArrayList<Byte>();
					for (short curData : dataShort) {
						dataByte.add((byte)(curData & 0xFF));
					}
					
					hexData.add(isAddressModified ? addr.longValue() / dataWidth : addr.longValue(), dataByte);
					break;
				default:
					// everything else is not needed at the moment
					System.out.println(String.format("skipping record type %02d", record.getType()));
					break;
				}
				
			}
		} catch (Exception ex) {
			br.close();
			fr.close();
			throw new IOException(ex);
		}

		br.close();
		fr.close();
	}

	/**
	 * Save hexData to specified file.
	 * 
	 * @param file HEX file to use
	 * @throws IOException on wrong setup or IO error
	 */
	public void save(File file) throws IOException {
		if (hexData==null) {
			throw new IOException("No HEX data to write");
		}
		
		// generate intel HEX representation 
		int elaOffset = 0;
		FileWriter writer = new FileWriter(file);
		
		// elaOffset starts at 0, so blocks below 64k addresses get no ELA record.
		// Addresses below are file addresses; unitBytes is the byte count per file address.
		int unitBytes = isAddressModified ? 1 : hexData.dataWidth;
		for (HexBlock block : hexData.getDataBlocks()) {
			long fileAddress = isAddressModified ? block.address * hexData.dataWidth : block.address;
			// get ELA record needed for first field
			int blockAddrOffset = (int)(fileAddress >> 16) & 0xFFFF;
			if (blockAddrOffset!=elaOffset) {
				// rewrite elaOffset if necessary
				writer.write(IntelHexRecord.createELARecord(blockAddrOffset).getString());
				elaOffset = blockAddrOffset;
			}
			
			// write out all data records 
			// (each ELA covers 64k addresses --> split up at the boundary)
			int remaining = block.data.size();
			int noBytesWrite = 0;
			int index = 0;
			// Start of the next 64k address window. When curAddr reaches it, a new ELA record is
			// written.
			long nextOffsetAddr = ((long)(elaOffset + 1)) << 16;
			long curAddr = fileAddress;
			do {
				if (curAddr==nextOffsetAddr) {
					elaOffset++;
					nextOffsetAddr = ((long)(elaOffset + 1)) << 16;
					writer.write(IntelHexRecord.createELARecord(elaOffset).getString());
				}
				
				if (remaining > MAX_BYTES_PER_LINE) {
					noBytesWrite = MAX_BYTES_PER_LINE;
				}
				else {
					noBytesWrite = remaining;
				}

				// Shortens the line so it ends exactly on the 64k boundary.
				if ((curAddr + (noBytesWrite/unitBytes)) > nextOffsetAddr) { // crosses the 64k boundary
					noBytesWrite = (int)(nextOffsetAddr - curAddr) * unitBytes;
				}

				// get data 
				short[] tmp = new short[noBytesWrite];
				for (int i=0; i<tmp.length; i++) {
					tmp[i] = (short)(block.data.get(index+i) & 0xFF);
				}

				// write to file
				int dataRecordAddr = (int)(curAddr & 0xFFFF);
				writer.write(IntelHexRecord.createDataRecord(dataRecordAddr, tmp).getString());
				
				curAddr += (noBytesWrite/unitBytes);
				remaining -= noBytesWrite;
				index += noBytesWrite;
			}
			while (remaining > 0);

		}
		
		// prepare end of file record
		writer.write(IntelHexRecord.createEOFRecord().getString());
		writer.close();
	}

	/**
	 * Takes dataWidth from the given data so that saving uses the same address units.
	 */
	public void setData(IntelHexData data) {
		hexData = data;
		dataWidth = data.dataWidth;
	}

	private void reset() {
		hexData.clear();
	}

	public int getDataWidth() {
		return dataWidth;
	}

}
