package at.lcm.x2c.utils;

import at.lcm.common.hex.IntelHexData;

import java.io.File;
import java.io.IOException;

/**
 * Application image file (Intel HEX or Motorola S-record) as loaded for a flash download.
 */
public interface HexFile {

	/**
	 * Loads the file into the memory image.
	 * 
	 * @param file image file
	 * @throws IOException on read or format error
	 */
	void load(File file) throws IOException;

	/**
	 * Writes the memory image to a file.
	 * 
	 * @param file image file
	 * @throws IOException on write error
	 */
	void save(File file) throws IOException;

	/**
	 * @return the memory image; block addresses count in units of {@link #getDataWidth()} bytes
	 */
	IntelHexData getData();

	/**
	 * @return bytes per address unit
	 */
	int getDataWidth();
}
