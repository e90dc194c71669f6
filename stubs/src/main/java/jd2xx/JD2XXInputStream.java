/*
 * Stand-in for the jd2xx Java binding of FTDI's D2XX driver, which needs the vendor driver: the
 * receive side of an opened device as InputStream.
 */
package jd2xx;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the bytes an opened device receives; read() waits up to the device's read timeout.
 */
public class JD2XXInputStream extends InputStream {

	private final JD2XX jd2xx;

	public JD2XXInputStream(JD2XX jd2xx) {
		this.jd2xx = jd2xx;
	}

	@Override
	public int read() throws IOException {
		return jd2xx.read();
	}
}
