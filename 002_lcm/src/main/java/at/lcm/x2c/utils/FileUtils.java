package at.lcm.x2c.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File utilities; the file operations of {@link at.lcm.bu21.general.utils.FileUtils} plus
 * copying of streams into files.
 * 
 */
public class FileUtils extends at.lcm.bu21.general.utils.FileUtils {

	/**
	 * Copies the bytes from <code>is</code> into the file <code>destination</code>, which is
	 * created or overwritten. The input stream is closed afterwards.
	 * 
	 * @param is input stream
	 * @param destination destination file
	 * @throws IOException
	 */
	public static void copy(InputStream is, File destination) throws IOException {
		// Checked before the destination is opened, so missing input does not create or truncate
		// the file.
		if (is == null) {
			throw new IOException("No input to copy into " + destination);
		}
		// The input stream is a resource too, so it is closed along with the file even if copying
		// fails.
		try (InputStream in = is; OutputStream os = new FileOutputStream(destination)) {
			copy(in, os);
		}
	}
}
