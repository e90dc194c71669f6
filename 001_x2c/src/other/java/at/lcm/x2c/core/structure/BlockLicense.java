package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;
import javax.xml.stream.events.XMLEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * <p>
 * A <code>BlockLicense</code> string is plain text.
 */
public class BlockLicense implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	// Used constants
	private static final String XML_ROOT = "BlockLicense";
	private static final String XML_TYPENAME = "Type";
	private static final String XML_CP_STATEMENT = "CopyrightStatement";
	private static final String XML_LICENSE_STATEMENT = "LicenseStatement";
	private static final String XML_HEADER = "Header";

	// Templates from the resource
	private static List<BlockLicense> templates = readTemplate(ClassLoader
			.getSystemResourceAsStream("at/lcm/x2c/core/structure/resource/LicenseTemplate.xml"));

	/**
	 * These initializers are overwritten by every constructor: the no-argument one copies the
	 * first template and the XML one reads all four parts from the stream.
	 */
	private String licenseType = "BSD 3-clause";
	/**
	 * Placeholders such as {YEAR} and {ORGANIZATION_NAME} are kept verbatim; no method in this
	 * class substitutes them.
	 */
	private String copyrightStatement = "Copyright (c) {YEAR}, {ORGANIZATION_NAME}, {ORGANIZATION_WEB}\nAll rights reserved.";
	private String licenseStatement = "This file is licensed according to the BSD 3-clause license as follows:"
			+ "\nRedistribution and use in source and binary forms, with or without"
			+ "\nmodification, are permitted provided that the following conditions are met:"
			+ "\n  * Redistributions of source code must retain the above copyright"
			+ "\n    notice, this list of conditions and the following disclaimer."
			+ "\n  * Redistributions in binary form must reproduce the above copyright"
			+ "\n    notice, this list of conditions and the following disclaimer in the"
			+ "\n    documentation and/or other materials provided with the distribution."
			+ "\n  * Neither the name of the \"{ORGANIZATION_NAME}\" nor"
			+ "\n    the names of its contributors may be used to endorse or promote products"
			+ "\n    derived from this software without specific prior written permission."
			+ "\n"
			+ "\nTHIS SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\" AND"
			+ "\nANY EXPRESS OR IMPLIED WARRANTIES, INCLUDING, BUT NOT LIMITED TO, THE IMPLIED"
			+ "\nWARRANTIES OF MERCHANTABILITY AND FITNESS FOR A PARTICULAR PURPOSE ARE DISCLAIMED."
			+ "\nIN NO EVENT SHALL \"{ORGANIZATION_NAME}\" BE LIABLE FOR ANY"
			+ "\nDIRECT, INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES"
			+ "\n(INCLUDING, BUT NOT LIMITED TO, PROCUREMENT OF SUBSTITUTE GOODS OR SERVICES;"
			+ "\nLOSS OF USE, DATA, OR PROFITS; OR BUSINESS INTERRUPTION) HOWEVER CAUSED AND"
			+ "\nON ANY THEORY OF LIABILITY, WHETHER IN CONTRACT, STRICT LIABILITY, OR TORT"
			+ "\n(INCLUDING NEGLIGENCE OR OTHERWISE) ARISING IN ANY WAY OUT OF THE USE OF THIS"
			+ "\nSOFTWARE, EVEN IF ADVISED OF THE POSSIBILITY OF SUCH DAMAGE.";
	private String header = "This file is part of X2C. http://project.example/"
			+ "\n$LastChangedRevision$";

	private static final String JAVA_EOL = "\n";
	/**
	 * HeaderBuilder uses this separator both to split input text into lines and to end each output
	 * line, so output line ends follow the running platform.
	 */
	private static final String EOL = System.getProperty("line.separator");

	/**
	 * readTemplate always returns a non-empty list, which keeps get(0) in range once the static
	 * template list is set.
	 */
	public BlockLicense() {
		logger.entry();

		BlockLicense tmp = templates.get(0);

		this.licenseType = tmp.licenseType;
		this.copyrightStatement = tmp.copyrightStatement;
		this.licenseStatement = tmp.licenseStatement;
		this.header = tmp.header;

		logger.exit();
	}

	/**
	 * The reader must sit on a BlockLicense start element, otherwise xml2data throws; on return
	 * the reader is past that element's end tag.
	 */
	public BlockLicense(final XMLStreamReader xmlReader) throws Exception {
		logger.entry();
		xml2data(xmlReader);
		logger.exit();
	}

	/**
	 * Sharing the String references is enough for an independent copy because strings are
	 * immutable.
	 */
	public BlockLicense(final BlockLicense license) {
		logger.entry();

		// the standard copy constructor
		this.licenseType = license.licenseType;
		this.copyrightStatement = license.copyrightStatement;
		this.licenseStatement = license.licenseStatement;
		this.header = license.header;

		logger.exit();
	}

	/**
	 * The reader is consumed in step: the root start element first, then three child elements,
	 * then the root end element, and finally one more event.
	 */
	public void xml2data(final XMLStreamReader xmlReader) throws Exception {
		logger.entry();

		if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_ROOT)) {
			throw new Exception("Error parsing XML file!");
		} else {
			this.licenseType = xmlReader.getAttributeValue(null, XML_TYPENAME);
			logger.debug("reading BlockLicense: {}", this.licenseType);
			// Whitespace and comment events between elements are skipped until the next child
			// start element.
			xmlReader.next();
			while (!xmlReader.isStartElement()) {
				xmlReader.next();
			}
			if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_CP_STATEMENT)) {
				// Text may arrive as several text events, for example around entity references or
				// CDATA. They are concatenated until the child's end tag, so an empty element
				// yields "".
				xmlReader.next();
				String tmpDesc = "";
				while (!xmlReader.isEndElement()) {
					tmpDesc = tmpDesc.concat(xmlReader.getText());
					xmlReader.next();
				}
				this.copyrightStatement = tmpDesc;
			} else {
				throw new Exception("Error parsing XML file!");
			}
			xmlReader.next();
			while (!xmlReader.isStartElement()) {
				xmlReader.next();
			}
			if (xmlReader.isStartElement() || xmlReader.getLocalName().equals(XML_LICENSE_STATEMENT)) {
				xmlReader.next();
				String tmpDesc = "";
				while (!xmlReader.isEndElement()) {
					tmpDesc = tmpDesc.concat(xmlReader.getText());
					xmlReader.next();
				}
				this.licenseStatement = tmpDesc;
			} else {
				throw new Exception("Error parsing XML file!");
			}
			// The same skip-and-collect pattern is repeated for the license statement and then the
			// header.
			xmlReader.next();
			while (!xmlReader.isStartElement()) {
				xmlReader.next();
			}
			if (xmlReader.isStartElement() || xmlReader.getLocalName().equals(XML_HEADER)) {
				xmlReader.next();
				String tmpDesc = "";
				while (!xmlReader.isEndElement()) {
					tmpDesc = tmpDesc.concat(xmlReader.getText());
					xmlReader.next();
				}
				this.setHeader(tmpDesc);
			} else {
				throw new Exception("Error parsing XML file!");
			}
			// Any remaining events after Header are skipped until the closing BlockLicense tag.
			xmlReader.next();
			while (!xmlReader.isEndElement()) {
				xmlReader.next();
			}
		}
		// Stepping past the root end tag is what lets readTemplate continue its loop without
		// calling next() itself.
		xmlReader.next();
		logger.exit();
	}

	/**
	 * The three text parts are passed through StringUtils.toSystemEOL before writing, so the
	 * stored XML uses the platform's line ends.
	 */
	public void data2xml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_ROOT);

		if (this.licenseType.isEmpty()) {
			writer.writeAttribute(XML_TYPENAME, "");
		} else {
			writer.writeAttribute(XML_TYPENAME, this.licenseType);
		}

		writer.writeStartElement(XML_CP_STATEMENT);
		if (this.copyrightStatement.isEmpty()) {
			writer.writeCharacters("");
		} else {
			writer.writeCharacters(StringUtils.toSystemEOL(this.copyrightStatement));
		}
		writer.writeEndElement();

		writer.writeStartElement(XML_LICENSE_STATEMENT);
		if (this.licenseStatement.isEmpty()) {
			writer.writeCharacters("");
		} else {
			writer.writeCharacters(StringUtils.toSystemEOL(this.licenseStatement));
		}
		writer.writeEndElement();

		writer.writeStartElement(XML_HEADER);
		if (this.header.isEmpty()) {
			writer.writeCharacters("");
		} else {
			writer.writeCharacters(StringUtils.toSystemEOL(this.header));
		}
		writer.writeEndElement();

		writer.writeEndElement();
	}

	/**
	 * 
	 * @return this method returns the internally loaded templates. These
	 *         templates are loaded once and were loaded during the class
	 *         initialization. To reload the templates, please use
	 *         {@link #readTemplate(File)} or {@link #readTemplate(InputStream)}
	 */
	@Deprecated
	public static List<BlockLicense> readTemplate() {
		// The static list itself is returned, not a copy, so changes to it also change what the
		// no-argument constructor copies.
		return templates;
	}

	/**
	 * load BlockLicense templates from XML
	 * 
	 * @param is
	 */
	static List<BlockLicense> readTemplate(InputStream is) {
		// This local list shadows the static templates field; the caller decides whether to store
		// the result.
		List<BlockLicense> templates = new ArrayList<BlockLicense>();

		try {
			XMLInputFactory factory = XMLInputFactory.newInstance();
			// External entities are switched off, so references in the template file are not
			// resolved against outside resources.
			factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlReader = factory.createXMLStreamReader(is);
			// Prolog events such as comments or a DTD are skipped to reach the first start
			// element, which must be BlockLicenseTemplateList.
			while (xmlReader.getEventType() != XMLEvent.START_ELEMENT) {
				xmlReader.next();
			}
			if (!xmlReader.isStartElement() | !xmlReader.getLocalName().equals("BlockLicenseTemplateList")) {
				throw new Exception("Error parsing XML file!");
			} else {
				// Events are scanned until the closing BlockLicenseTemplateList tag, and each
				// BlockLicense start element found is parsed into one template.
				while (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals("BlockLicenseTemplateList")) {
					if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_ROOT)) {
						// the constructor already advances the reader past the element
						BlockLicense tmplt = new BlockLicense(xmlReader);
						templates.add(tmplt);
						continue;
					}
					xmlReader.next();
				}
			}
			xmlReader.close();
			logger.debug("read BlockLicense from input stream");
		} catch (Exception e) {
			// Any parse or stream failure is only logged, and the templates read before the
			// failure are kept.
			logger.catching(e);
		}

		// The list is never returned empty. For example, a file holding no BlockLicense elements
		// yields one entry built by the no-argument constructor.
		if (templates.isEmpty()) {
			templates.add(new BlockLicense());
		}
		return templates;
	}

	/**
	 * load BlockLicense templates from XML
	 * 
	 * @param templateFile
	 */
	public static List<BlockLicense> readTemplate(File templateFile) {
		List<BlockLicense> templates = new ArrayList<BlockLicense>();

		try {
			// The open stream is handed to readTemplate(InputStream), which catches its own
			// errors, so close is reached unless opening the file fails.
			FileInputStream fis = new FileInputStream(templateFile);
			templates = readTemplate(fis);
			fis.close();
		} catch (Exception e) {
			logger.catching(e);
		}

		// This fallback covers a file that cannot be opened, where the empty list created above is
		// still in place.
		if (templates.isEmpty()) {
			templates.add(new BlockLicense());
		}
		return templates;
	}

	@Override
	public String toString() {
		// Only the license type is shown, which keeps log lines short.
		return "BlockLicense [licenseType=>" + licenseType + "<]";
	}

	/**
	 * @return the licenseType
	 */
	public String getLicenseType() {
		return licenseType;
	}

	/**
	 * @param licenseType
	 *            the licenseType to set
	 */
	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	/**
	 * @return the copyrightStatement
	 */
	public String getCopyrightStatement() {
		return copyrightStatement;
	}

	/**
	 * @param copyrightStatement
	 *            the copyrightStatement to set
	 */
	public void setCopyrightStatement(String copyrightStatement) {
		this.copyrightStatement = copyrightStatement;
	}

	/**
	 * @return the licenseStatement
	 */
	public String getLicenseStatement() {
		return licenseStatement;
	}

	/**
	 * @param licenseStatement
	 *            the licenseStatement to set
	 */
	public void setLicenseStatement(String licenseStatement) {
		this.licenseStatement = licenseStatement;
	}

	/**
	 * @return the header
	 */
	public String getHeader() {
		return header;
	}

	/**
	 * @param header
	 *            the header to set
	 */
	public void setHeader(String header) {
		this.header = header;
	}

	/**
	 * Accumulates one rendered header; the append methods are called in output order and toString
	 * returns the result.
	 */
	class HeaderBuilder {
		StringBuilder header = new StringBuilder();

		public void append(String text) {
			header.append(text);
		}

		public void appendnl(String text) {
			header.append(text);
			header.append(EOL);
		}

		/**
		 * Input line ends are normalized first, so splitting on EOL works for any source. With
		 * prefix " * " and text "A\nB" on a "\n" system, the result is " * A\n * B\n".
		 * String.split drops trailing empty strings, so a trailing newline adds no extra prefixed
		 * line.
		 */
		public void append_textWithPrefix(String prefix, String text) {
			String systemEOLText = StringUtils.toSystemEOL(text);
			String[] lines = systemEOLText.split(EOL);
			for (String sysEolLine : lines) {
				header.append(prefix);
				header.append(sysEolLine);
				header.append(EOL);
			}
		}

		@Override
		public String toString() {
			return header.toString();
		}
	}

	public String getHeaderFull_Java() {
		HeaderBuilder fullHeader = new HeaderBuilder();

		if (!this.copyrightStatement.isEmpty()) {
			fullHeader.appendnl("/*");
			fullHeader.append_textWithPrefix(" * ", this.copyrightStatement);
			fullHeader.appendnl(" */");
		}

		if (!this.licenseStatement.isEmpty()) {
			fullHeader.appendnl("/*");
			fullHeader.append_textWithPrefix(" * ", this.licenseStatement);
			fullHeader.appendnl(" */");
		}

		if (!this.header.isEmpty()) {
			fullHeader.appendnl("/*");
			fullHeader.append_textWithPrefix(" * ", this.header);
			fullHeader.appendnl(" */");
		}

		return fullHeader.toString();
	}

	/**
	 * C output is identical to the Java output.
	 */
	public String getHeaderFull_C() {
		/*
		 * uses the same format as the Java header
		 */
		return getHeaderFull_Java();
	}

	public String getHeaderFull_Scilab() {
		HeaderBuilder fullHeader = new HeaderBuilder();

		if (!this.copyrightStatement.isEmpty()) {
			fullHeader.append_textWithPrefix("// ", this.copyrightStatement);
			fullHeader.appendnl("//");
		}

		if (!this.licenseStatement.isEmpty()) {
			fullHeader.append_textWithPrefix("// ", this.licenseStatement);
			fullHeader.appendnl("//");
		}

		if (!this.header.isEmpty()) {
			fullHeader.append_textWithPrefix("// ", this.header);
		}

		return fullHeader.toString();
	}

	/**
	 * Same layout as the Scilab header, using "% " as the line prefix and a bare "%" line as the
	 * separator.
	 */
	public String getHeaderFull_Matlab() {
		HeaderBuilder fullHeader = new HeaderBuilder();

		if (!this.copyrightStatement.isEmpty()) {
			fullHeader.append_textWithPrefix("% ", this.copyrightStatement);
			fullHeader.appendnl("%");
		}

		if (!this.licenseStatement.isEmpty()) {
			fullHeader.append_textWithPrefix("% ", this.licenseStatement);
			fullHeader.appendnl("%");
		}

		if (!this.header.isEmpty()) {
			fullHeader.append_textWithPrefix("% ", this.header);
		}

		return fullHeader.toString();
	}

	/**
	 * Comment lines come first: the shebang, an optional coding line, then each non-empty part
	 * with "# " before each line. The __copyright__ and __license__ assignments and a "# $Source$"
	 * line follow.
	 */
	public String getHeaderFull_Python(boolean includeEncodingDefinition) {
		HeaderBuilder fullHeader = new HeaderBuilder();

		fullHeader.appendnl("#!/usr/bin/env python");
		if (includeEncodingDefinition) {
			fullHeader.appendnl("# -*- coding: utf-8 -*-");
		}
		fullHeader.appendnl("#");

		if (!this.copyrightStatement.isEmpty()) {
			fullHeader.append_textWithPrefix("# ", this.copyrightStatement);
			fullHeader.appendnl("#");
		}

		if (!this.licenseStatement.isEmpty()) {
			fullHeader.append_textWithPrefix("# ", this.licenseStatement);
			fullHeader.appendnl("#");
		}

		if (!this.header.isEmpty()) {
			fullHeader.append_textWithPrefix("# ", this.header);
		}

		fullHeader.appendnl("");

		fullHeader.append("__copyright__ = \"");
		if (!this.copyrightStatement.isEmpty()) {
			fullHeader.append(copyrightStatement.replace("\n", "  "));
		}
		fullHeader.appendnl("\"");

		fullHeader.append("__license__   = \"");
		if (!this.licenseType.isEmpty()) {
			fullHeader.append(this.licenseType);
		}
		fullHeader.appendnl("\"");

		fullHeader.appendnl("");
		fullHeader.appendnl("# $Source$");
		fullHeader.appendnl("");

		return fullHeader.toString();
	}

	/**
	 * The no-argument form always includes the coding line.
	 */
	public String getHeaderFull_Python() {
		return getHeaderFull_Python(true);
	}

	/**
	 * An empty prefix leaves the text lines unindented inside each <!-- --> block, which follows
	 * the XML declaration.
	 */
	public String getHeaderFull_XML() {
		HeaderBuilder header = new HeaderBuilder();

		header.appendnl("<?xml version=\"1.0\" encoding=\"utf-8\"?>");

		if (!this.copyrightStatement.isEmpty()) {
			header.appendnl("<!--");
			header.append_textWithPrefix("", this.copyrightStatement);
			header.appendnl("-->");
		}

		if (!this.licenseStatement.isEmpty()) {
			header.appendnl("<!--");
			header.append_textWithPrefix("", this.licenseStatement);
			header.appendnl("-->");
		}

		if (!this.header.isEmpty()) {
			header.appendnl("<!--");
			header.append_textWithPrefix("", this.header);
			header.appendnl("-->");
		}

		return header.toString();
	}

}
