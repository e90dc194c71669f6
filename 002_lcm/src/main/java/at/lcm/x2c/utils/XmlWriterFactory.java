package at.lcm.x2c.utils;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * This class can be used to create {@link XMLStreamWriter} objects.<br>
 * The line separator is always set to 'LF'.<br>
 * Java encoding string extension for 8-bit UCS (UTF-8) and other extensions can be found at:
 * <a href="http://www.iana.org/assignments/character-sets">http://www.iana.org/assignments/character-sets</a>
 */
public final class XmlWriterFactory {

  /**
   * Default constructor is private because class is only accessed statically.
   */
  private XmlWriterFactory() {
    // do not instantiate.
  }

  /**
   * Creates an {@link XMLStreamWriter} on top of the given output stream.
   * The stream is buffered and it always uses LF ('\n') as line separator.
   * @param stream The stream on which the {@code XMLStreamWriter} should operate.
   * Compression must be handled by {@code stream} itself.
   * @param encoding Encoding used for writing characters to {@code stream}.
   * Allowed value is for example {@code "UTF-8"}.
   * @return A new {@code XMLStreamWriter}.
   * @throws XMLStreamException Thrown if the writer could not be created.
   * @throws UnsupportedEncodingException Thrown if {@code encoding} is not supported.
   * @see XMLStreamWriter#writeStartDocument()
   */
  public static XMLStreamWriter create(OutputStream stream, String encoding)
      throws XMLStreamException, UnsupportedEncodingException {
    // The encoding is applied by the OutputStreamWriter; the XMLStreamWriter only sees characters,
    // so the encoding given to writeStartDocument should match it.
    Writer writer = new EolWriter(new BufferedWriter(new OutputStreamWriter(stream, encoding)));
    // Closing the XMLStreamWriter does not close the underlying stream; flush the writer so the
    // buffered output reaches the stream, then close the stream.
    return XMLOutputFactory.newInstance().createXMLStreamWriter(writer);
  }
}
