package at.lcm.x2c.utils;

import java.io.FilterWriter;
import java.io.IOException;
import java.io.Writer;

/**
 * Writer which converts every line end (CR LF, CR or LF) to LF, so written files have
 * the same line ends on every platform.
 * 
 */
public class EolWriter extends FilterWriter {

	/** last written character was a CR, so a following LF belongs to it */
	private boolean afterCr = false;

	/**
	 * @param out underlying writer
	 */
	public EolWriter(Writer out) {
		super(out);
	}

	@Override
	public void write(int c) throws IOException {
		// A CR becomes an LF at once and afterCr is set, so an LF that follows is dropped.
		// "a\r\nb" and "a\rb" both give "a\nb", and "\r\r" gives "\n\n".
		if (c == '\r') {
			out.write('\n');
			afterCr = true;
		} else {
			if (c != '\n' || !afterCr) {
				out.write(c);
			}
			afterCr = false;
		}
	}

	@Override
	public void write(char[] cbuf, int off, int len) throws IOException {
		// Every character goes through write(int), so afterCr carries across calls and a CR LF
		// split between two writes still yields one LF.
		for (int i = off; i < off + len; i++) {
			write(cbuf[i]);
		}
	}

	@Override
	public void write(String str, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++) {
			write(str.charAt(i));
		}
	}
}
