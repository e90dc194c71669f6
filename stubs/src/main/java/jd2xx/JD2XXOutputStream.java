/*
 * Stand-in for the jd2xx Java binding of FTDI's D2XX driver, which needs the vendor driver: the
 * transmit side of an opened device as OutputStream.
 */
package jd2xx;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends bytes through an opened device.
 */
public class JD2XXOutputStream extends OutputStream {

	private final JD2XX jd2xx;

	public JD2XXOutputStream(JD2XX jd2xx) {
		this.jd2xx = jd2xx;
	}

	@Override
	public void write(int b) throws IOException {
		jd2xx.write(new byte[] {(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		jd2xx.write(b, off, len);
	}
}
