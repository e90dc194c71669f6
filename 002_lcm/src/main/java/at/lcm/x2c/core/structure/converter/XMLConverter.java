/*
 * Upgrades an XML file in place, from the version named in its leading comment to a requested
 * version. The constructor first reads only that comment and rejects files newer than the target.
 * For older files it parses the whole document into an XMLNode tree and runs the numbered
 * converter steps in ascending order. It then copies the original to a backup beside it and
 * overwrites the file with the converted tree. Versions of the form V.major.minor are packed into
 * one int, so plain integer comparison orders them.
 */
package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.bu21.general.utils.XMLNode;
import at.lcm.x2c.utils.VersionHistory;
import at.lcm.x2c.utils.XmlWriterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class XMLConverter {
	/**
	 * Parsed document root; it stays null unless the file is older than the target, and each
	 * converter step replaces it with its result.
	 */
	private XMLNode node;
	private final File file;
	/**
	 * Packed version code read from the file's leading comment by loadVersion.
	 */
	private int fileVersion;
	private int desiredVersion;

	/**
	 * Converts the File to the desired xml version
	 * @param file the xml file to convert
	 * @param desiredVersion the desired xml version e.g. V.0.0001 as String
	 * @throws XmlConversionException if the file version is not compatible
	 * @throws Exception if an error occurs during xml conversion
	 */
	public XMLConverter(File file,String desiredVersion) throws XmlConversionException,Exception {
		this.desiredVersion = XMLConverter.getVersionCode(desiredVersion);
		this.file = file;
		loadVersion();
		if(fileVersion > this.desiredVersion)
			throw new XmlConversionException("Unsupported XML version. The file may have been created with a newer XML version");
		// Equal versions fall through with no parse, no backup and no write.
		if (fileVersion < this.desiredVersion) {
			loadXML(file);
			convert();
		}
	}
	/**
	 * Converts the File to the latest xml version
	 * @param file the xml file to convert
	 * @throws XmlConversionException if the file version is not compatible
	 * @throws Exception if an error occurs during xml conversion
	 */
	public XMLConverter(File file) throws XmlConversionException,Exception {
		this(file,VersionHistory.getLatestVersion());
	}

	private void loadVersion()throws IOException, XMLStreamException, XmlConversionException {
			FileInputStream fis = new FileInputStream(file);
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entities are not resolved while the file is read.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlReader = inputFactory.createXMLStreamReader(fis);
			// The reader starts at the document start, so this single step lands on the first
			// event after the XML declaration; the version comment must come first.
			xmlReader.next();
			Integer fileVersion = null;
			if (xmlReader.getEventType() == XMLStreamConstants.COMMENT)
				fileVersion = getVersionCode(xmlReader.getText());
			xmlReader.close();
			fis.close();
			// A missing comment and a comment that does not match V.major.minor both end here.
			if(fileVersion != null)
				this.fileVersion = fileVersion;
			else
				throw new XmlConversionException("Invalid XML version identifier");
	}

	private void loadXML(File file) throws IOException, XMLStreamException {
			FileInputStream fis=new FileInputStream(file);
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlReader=inputFactory.createXMLStreamReader(fis);

			// use root of XML
			while (xmlReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
				xmlReader.next();
			}
			node = new XMLNode(xmlReader);
			// Building the node must consume the rest of the document; anything left after the
			// root element's tree is reported as a read error.
			if(xmlReader.getEventType() != XMLStreamConstants.END_DOCUMENT) {
				throw new XMLStreamException("Error reading XML file");
			}
			xmlReader.close();
			fis.close();
	}

	private void saveXML(File file)throws IOException, XMLStreamException {
		// Clears a read-only flag so the output stream can replace the file.
		file.setWritable(true);
		FileOutputStream fos = new FileOutputStream(file);
		XMLStreamWriter xmlWriter = XmlWriterFactory.create(fos, "utf-8");
		xmlWriter.writeStartDocument("utf-8", "1.0");
		// Writing the target version as the first node after the declaration is what lets
		// loadVersion read the converted file later.
		xmlWriter.writeComment(getVersionString(desiredVersion));
		node.writeXML(xmlWriter);
		xmlWriter.writeEndDocument();
		xmlWriter.flush();
		xmlWriter.close();
		fos.close();
	}

	/**
	 * Packs "V.a.b" as a*1000000+b, so "V.2.15" gives 2000015; any other shape, such as "2.15" or
	 * "V.2", returns null. Minor parts must stay below 1000000 to remain distinct from the next
	 * major.
	 */
	public static Integer getVersionCode(String strVersion) {
		Integer value = null;
		if(strVersion.matches("V\\.\\d+\\.\\d+"))
		{
			String[] tmp = strVersion.split("\\.");
			value = 1000000*Integer.valueOf(tmp[1]) + Integer.valueOf(tmp[2]);
		}
		return value;
	}
	/**
	 * Inverse of getVersionCode: 2000015 becomes "V.2.15"; the minor part is printed without
	 * leading zeros, so "V.0.0001" comes back as "V.0.1".
	 */
	public static String getVersionString(int intVersion) {
		return new String("V."+(intVersion/1000000)+"."+intVersion%1000000);
	}

	/**
	 * Step k runs only when fileVersion < k <= desiredVersion, so a file at code 5 with target 8
	 * runs steps 6, 7 and 8 in order, each on the previous result. The step numbers are compared
	 * with the full packed code, so they match versions V.0.1 to V.0.32.
	 */
	private void convert() throws IOException, XMLStreamException {
		if (fileVersion < 1 && 1 <= desiredVersion)
			node = Converter_1.convert(node);
		if (fileVersion < 2 && 2 <= desiredVersion)
			node = Converter_2.convert(node);
		if (fileVersion < 3 && 3 <= desiredVersion)
			node = Converter_3.convert(node);
		if (fileVersion < 4 && 4 <= desiredVersion)
			node = Converter_4.convert(node);
		if (fileVersion < 5 && 5 <= desiredVersion)
			node = Converter_5.convert(node);
		if (fileVersion < 6 && 6 <= desiredVersion)
			node = Converter_6.convert(node);
		if (fileVersion < 7 && 7 <= desiredVersion)
			node = Converter_7.convert(node);
		if (fileVersion < 8 && 8 <= desiredVersion)
			node = Converter_8.convert(node);
		if (fileVersion < 9 && 9 <= desiredVersion)
			node = Converter_9.convert(node);
		if (fileVersion < 10 && 10 <= desiredVersion)
			node = Converter_10.convert(node);
		if (fileVersion < 11 && 11 <= desiredVersion)
			node = Converter_11.convert(node);
		if (fileVersion < 12 && 12 <= desiredVersion)
			node = Converter_12.convert(node);
		if (fileVersion < 13 && 13 <= desiredVersion)
			node = Converter_13.convert(node);
		if (fileVersion < 14 && 14 <= desiredVersion)
			node = Converter_14.convert(node);
		if (fileVersion < 15 && 15 <= desiredVersion)
			node = Converter_15.convert(node);
		if (fileVersion < 16 && 16 <= desiredVersion)
			node = Converter_16.convert(node);
		if (fileVersion < 17 && 17 <= desiredVersion)
			node = Converter_17.convert(node);
		if (fileVersion < 18 && 18 <= desiredVersion)
			node = Converter_18.convert(node);
		if (fileVersion < 19 && 19 <= desiredVersion)
			node = Converter_19.convert(node);
		if (fileVersion < 20 && 20 <= desiredVersion)
			node = Converter_20.convert(node);
		if (fileVersion < 21 && 21 <= desiredVersion)
			node = Converter_21.convert(node);
		if (fileVersion < 22 && 22 <= desiredVersion)
			node = Converter_22.convert(node);
		if (fileVersion < 23 && 23 <= desiredVersion)
			node = Converter_23.convert(node);
		if (fileVersion < 24 && 24 <= desiredVersion)
			node = Converter_24.convert(node);
		if (fileVersion < 25 && 25 <= desiredVersion)
			node = Converter_25.convert(node);
		if (fileVersion < 26 && 26 <= desiredVersion)
			node = Converter_26.convert(node);
		if (fileVersion < 27 && 27 <= desiredVersion)
			node = Converter_27.convert(node);
		if (fileVersion < 28 && 28 <= desiredVersion)
			node = Converter_28.convert(node);
		if (fileVersion < 29 && 29 <= desiredVersion)
			node = Converter_29.convert(node);
		if (fileVersion < 30 && 30 <= desiredVersion)
			node = Converter_30.convert(node);
		if (fileVersion < 31 && 31 <= desiredVersion)
			node = Converter_31.convert(node);
		if (fileVersion < 32 && 32 <= desiredVersion)
			node = Converter_32.convert(node);

		// For "model.xml" at V.0.5 the backup is "model.xml.bkp_V_0_5" in the same directory; an
		// older backup of that name is deleted first.
		String strFile = file.getName() + ".bkp_"
				+ getOldVersion().replace('.', '_');
		File backupFile = new File(file.getParentFile(), strFile);
		if (backupFile.exists())
			backupFile.delete();
		FileUtils.copy(file, backupFile, false);
		// The copy above runs before this overwrite, so the unconverted content survives in the
		// backup.
		saveXML(file);
	}
	private String getOldVersion() {
		return XMLConverter.getVersionString(fileVersion);
	}
}
