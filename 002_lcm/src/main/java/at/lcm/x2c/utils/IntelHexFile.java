package at.lcm.x2c.utils;

/**
 * Intel HEX application image (loader and writer in {@link at.lcm.common.hex.IntelHexFile}).
 */
public class IntelHexFile extends at.lcm.common.hex.IntelHexFile implements HexFile {

	/**
	 * @param dataWidth bytes per address unit
	 */
	public IntelHexFile(int dataWidth) {
		super(dataWidth);
	}

	/**
	 * @param dataWidth bytes per address unit
	 * @param isAddressModified true if the file gives byte addresses (Microchip), i.e. dataWidth
	 *        times the address unit
	 */
	public IntelHexFile(int dataWidth, boolean isAddressModified) {
		// With isAddressModified and dataWidth 2, address unit 0x100 appears as 0x200 in the file.
		super(dataWidth, isAddressModified);
	}
}
