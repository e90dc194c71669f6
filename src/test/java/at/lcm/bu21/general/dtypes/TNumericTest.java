/*
 * Checks that TNumeric values survive their text form and, through MaskDouble, their XML form,
 * that the XML written by data2xml validates against the TData.xsd schema, and that malformed text
 * is refused. Each test builds its own values and streams, so no state is shared and the tests may
 * run in any order.
 */
package at.lcm.bu21.general.dtypes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.junit.Test;

import at.lcm.bu21.general.dtypes.xsd.XMLDataValidator;
import at.lcm.x2c.core.structure.MaskDouble;

/** Text and XML forms of {@link TNumeric}, as mask parameters store them. */
public class TNumericTest {

	/**
	 * A scalar, a 1x3 row vector and a 2x2 matrix with rows split by ';'. Each string must come
	 * back unchanged from toFullString, so spacing and number format must match exactly.
	 */
	private static final String[] VALUES = { "0.5", "[1 -2.5 3]", "[1 2;3 4.125]" };

	@Test
	public void textRoundTripKeepsShapeAndValues() throws Exception {
		TNumeric scalar = new TNumeric(VALUES[0]);
		assertTrue(scalar.isScalar());
		assertEquals(0.5, scalar.getReal(0, 0), 0);
		TNumeric vector = new TNumeric(VALUES[1]);
		assertEquals(1, vector.getNumRows());
		assertEquals(3, vector.getNumColumns());
		TNumeric matrix = new TNumeric(new double[][] { { 1, 2 }, { 3, 4.125 } });
		assertEquals(4.125, matrix.getRealMatrix().getEntry(1, 1), 0);
		for (String value : VALUES) {
			assertEquals(value, new TNumeric(value).toFullString());
		}
		// lossless for values with many digits
		double third = 1.0 / 3;
		// One third has more digits than a short decimal form shows, so parsing its full string
		// must give back the identical double (delta 0).
		assertEquals(third, new TNumeric(new TNumeric(third).toFullString()).getReal(0, 0), 0);
	}

	@Test
	public void xmlRoundTripThroughMaskDouble() throws Exception {
		for (String value : VALUES) {
			StringWriter out = new StringWriter();
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			new MaskDouble(value).writeXML(writer);
			writer.close();

			XMLStreamReader reader = XMLInputFactory.newInstance()
					.createXMLStreamReader(new StringReader(out.toString()));
			// nextTag skips the document start, so the reader is on the MaskDouble element when
			// readXML is called.
			reader.nextTag();
			MaskDouble read = new MaskDouble();
			read.readXML(reader);
			assertEquals(value, read.getValue());
			assertEquals(value, read.getDefaultValue());
			// the data objects leave the reader where MaskDouble expects it
			assertTrue(reader.isEndElement() && reader.getLocalName().equals("MaskDouble"));
		}
	}

	@Test
	public void writtenElementsMatchTheSchema() throws Exception {
		StringWriter out = new StringWriter();
		XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
		new TNumeric(VALUES[2]).data2xml(writer);
		writer.close();
		// The test passes when validation throws nothing.
		new XMLDataValidator().validate(
				new ByteArrayInputStream(out.toString().getBytes(StandardCharsets.UTF_8)), "TData.xsd");
	}

	@Test
	public void badTextIsRejected() {
		// Null and the empty string are included. Each entry must raise TDataException; any other
		// exception ends the test with an error rather than a failure.
		for (String bad : new String[] { "", "abc", "1..2", "[1 2", "[1 2;3]", "[1;;2]", "0x10", null }) {
			try {
				new TNumeric(bad);
				fail("accepted '" + bad + "'");
			} catch (TDataException ex) {
				// expected
			}
		}
	}
}
