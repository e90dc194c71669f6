/*
 * Upgrades an XML model file in place to a target model version. The constructor turns the target
 * version string into an integer code and reads the file's current version from a leading comment.
 * Only when the file is older does it load the whole document into an XMLNode tree, run each
 * pending step converter in ascending order, keep a backup of the original and rewrite the file.
 * Versions are handled as integer codes built by getVersionCode and turned back into strings by
 * getVersionString.
 */
package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.bu21.general.utils.XMLNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class XMLConverter {
	/**
	 * Root of the loaded document; each step converter in convert replaces it with its result.
	 */
	private XMLNode node;
	private File file;
	/**
	 * Version code read from the file by loadVersion; it is 0 when the file has no version
	 * comment.
	 */
	private int oldVersion;
	private int newVersion;

	/**
	 * newVersion must have the form V.<n>.<n>; otherwise getVersionCode returns null, and unboxing
	 * that into the int field throws. A file at or above the target version is not read again or
	 * written.
	 */
	public XMLConverter(File file, String newVersion) throws Exception {
		this.newVersion = getVersionCode(newVersion);
		this.file = file;

		this.loadVersion();

		if (oldVersion < this.newVersion) {
			this.loadXML(file);
			this.convert();
		}
	}

	private void loadVersion() throws Exception {
		FileInputStream fis = new FileInputStream(file);
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(fis);
		// The reader starts on START_DOCUMENT, so one step moves it to the first event, where
		// saveXML puts the version comment.
		xmlReader.next();

		if (xmlReader.getEventType() == XMLStreamConstants.COMMENT) {
			// The whole comment text must match V.<n>.<n>, so surrounding whitespace makes the
			// code null and the file is rejected.
			Integer code = getVersionCode(xmlReader.getText());
			if (code == null)
				throw new Exception("Invalid XML version identifier");
			this.oldVersion = code;
			xmlReader.next();
		} else
			this.oldVersion = XMLConverter.getVersionCode("V.0.0");

		xmlReader.close();
		fis.close();
	}

	private void loadXML(File file) throws Exception {
		FileInputStream fis = new FileInputStream(file);
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
		XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(fis);

		// skip other starting elements
		while (xmlReader.getEventType() != XMLStreamConstants.START_ELEMENT)
			xmlReader.next();

		node = new XMLNode(xmlReader);
		// Once the tree has been built, the reader must stand at the document end; anything else
		// is reported as a read error.
		if (xmlReader.getEventType() != XMLStreamConstants.END_DOCUMENT)
			throw new XMLStreamException("Error reading XML file");

		xmlReader.close();
		fis.close();
	}

	private void saveXML(File file) throws Exception {
		// Clears a read-only flag so the converted content can overwrite the file.
		file.setWritable(true); // remove write protection
		FileOutputStream fos = new FileOutputStream(file);

		XMLStreamWriter xmlWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(fos, "utf-8");
		xmlWriter.writeStartDocument("utf-8", "1.0");

		// write comment containing the actual version
		xmlWriter.writeComment(getVersionString(this.newVersion));

		// write out the actual XML structure
		node.writeXML(xmlWriter);

		xmlWriter.writeEndDocument();
		xmlWriter.flush();
		xmlWriter.close();

		fos.close();
	}

	/**
	 * Converts the model version string into a numeric value
	 * 
	 * @param strVersion
	 *            The version string
	 */
	public static Integer getVersionCode(String strVersion) {
		Integer value = null;

		if (strVersion.matches("V\\.\\d+\\.\\d+")) {
			String tmp[] = strVersion.split("\\.");
			// The major number is scaled by one million and the minor number is added, e.g.
			// "V.2.7" gives 2 * 1000000 + 7 = 2000007. A string that does not match the pattern
			// gives null.
			value = 1000000 * Integer.valueOf(tmp[1]) + Integer.valueOf(tmp[2]);
		}

		return value;
	}

	public static String getVersionString(Integer intVersion) {
		// Reverses getVersionCode, e.g. 2000007 gives "V.2." + 7 = "V.2.7".
		return new String("V." + (intVersion / 1000000) + "." + (intVersion % 1000000));
	}

	/**
	 * Does the actual convertion of the XMLNode structure
	 */
	void convert() throws Exception {
		// Step k runs only when oldVersion < k <= newVersion, so each pending step runs once and
		// in order. For example, old code 3 and new code 5 run Converter_4 and then Converter_5.
		if ((oldVersion < 1) && (1 <= newVersion))
			node = Converter_1.convert(node);
		if ((oldVersion < 2) && (2 <= newVersion))
			node = Converter_2.convert(node);
		if ((oldVersion < 3) && (3 <= newVersion))
			node = Converter_3.convert(node);
		if ((oldVersion < 4) && (4 <= newVersion))
			node = Converter_4.convert(node);
		if ((oldVersion < 5) && (5 <= newVersion))
			node = Converter_5.convert(node);
		if ((oldVersion < 6) && (6 <= newVersion))
			node = Converter_6.convert(node);
		if ((oldVersion < 7) && (7 <= newVersion))
			node = Converter_7.convert(node);
		if ((oldVersion < 8) && (8 <= newVersion))
			node = Converter_8.convert(node);
		if ((oldVersion < 9) && (9 <= newVersion))
			node = Converter_9.convert(node);
		if ((oldVersion < 10) && (10 <= newVersion))
			node = Converter_10.convert(node);
		if ((oldVersion < 11) && (11 <= newVersion))
			node = Converter_11.convert(node);
		if ((oldVersion < 12) && (12 <= newVersion))
			node = Converter_12.convert(node);
		if ((oldVersion < 13) && (13 <= newVersion))
			node = Converter_13.convert(node);
		if ((oldVersion < 14) && (14 <= newVersion))
			node = Converter_14.convert(node);
		if ((oldVersion < 15) && (15 <= newVersion))
			node = Converter_15.convert(node);
		if ((oldVersion < 16) && (16 <= newVersion))
			node = Converter_16.convert(node);
		if ((oldVersion < 17) && (17 <= newVersion))
			node = Converter_17.convert(node);
		if ((oldVersion < 18) && (18 <= newVersion))
			node = Converter_18.convert(node);
		if ((oldVersion < 19) && (19 <= newVersion))
			node = Converter_19.convert(node);
		if ((oldVersion < 20) && (20 <= newVersion))
			node = Converter_20.convert(node);
		if ((oldVersion < 21) && (21 <= newVersion))
			node = Converter_21.convert(node);
		if ((oldVersion < 22) && (22 <= newVersion))
			node = Converter_22.convert(node);
		if ((oldVersion < 23) && (23 <= newVersion))
			node = Converter_23.convert(node);
		if ((oldVersion < 24) && (24 <= newVersion))
			node = Converter_24.convert(node);
		if ((oldVersion < 25) && (25 <= newVersion))
			node = Converter_25.convert(node);
		if ((oldVersion < 26) && (26 <= newVersion))
			node = Converter_26.convert(node);
		if ((oldVersion < 27) && (27 <= newVersion))
			node = Converter_27.convert(node);
		if ((oldVersion < 28) && (28 <= newVersion))
			node = Converter_28.convert(node);
		if ((oldVersion < 29) && (29 <= newVersion))
			node = Converter_29.convert(node);

		// backup file
		String strFile = file.getName() + ".bkp_" + getOldVersion().replace('.', '_');
		File backupFile = new File(file.getParentFile(), strFile);

		if (backupFile.exists())
			backupFile.delete();

		// The copy is made before saveXML overwrites the file, so the backup holds the content as
		// it was before conversion.
		FileUtils.copy(file, backupFile, false);

		// save the XMLNode structure to the file
		saveXML(this.file);
	}

	private String getOldVersion() {
		return getVersionString(oldVersion);
	}
}
