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

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BlockLicense implements Serializable {

    /**
     * Version for serialization.
     * This number needs to be updated when the fields of this class
     * are changed!
     */
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger();

    /**
     * Element and attribute names are shared by xml2data and data2xml, so changing one changes
     * both the read format and the written format.
     */
    private static final String XML_ROOT      = "BlockLicense";
    private static final String XML_TYPENAME  = "Type";
    private static final String XML_CP_STATEMENT  = "CopyrightStatement";
    private static final String XML_LICENSE_STATEMENT  = "LicenseStatement";
    private static final String XML_HEADER  = "Header";
    
    /**
     * All four texts start as empty strings, so the isEmpty checks in data2xml and in the header
     * builders also work on an object made by the no-argument constructor.
     */
    private String licenseType = "";
    private String copyrightStatement = "";
    private String licenseStatement = "";
    private String header = "";


    private static final String JAVA_EOL = "\n";
    private static final String EOL;

    static {
        EOL = System.getProperty("line.separator");
    }
    
    public BlockLicense() {
    	
    }
    
    /**
     * The reader must already be on the BlockLicense start element, and it is left just past that
     * element's end tag.
     */
    public BlockLicense(XMLStreamReader xmlReader) throws Exception {
        logger.entry();
		xml2data(xmlReader);
        logger.exit();
	}
    
    /**
     * Copies the four fields directly instead of calling the setters, so the texts are taken over
     * exactly as they are.
     */
    public BlockLicense(BlockLicense license) {
        logger.entry();
        this.licenseType = license.licenseType;
        this.copyrightStatement = license.copyrightStatement;
        this.licenseStatement = license.licenseStatement;
        this.header = license.header;
        logger.exit();
    }
    
    public void xml2data(XMLStreamReader xmlReader) throws Exception {
        String tmpDesc;
        logger.entry();
        if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_ROOT)) {
            throw new Exception("Error parsing XML file!");
        }

        licenseType = xmlReader.getAttributeValue(null, XML_TYPENAME);
        logger.debug("reading BlockLicense: {}", licenseType);
        // Steps off the root start tag so that the skip loop below stops on the first child, not
        // on the root itself.
        xmlReader.next();

        // get the copyright statement
        while (!xmlReader.isStartElement()) {
            xmlReader.next();
        }
        if (!xmlReader.isStartElement() || !xmlReader.getLocalName().equals(XML_CP_STATEMENT)) {
            throw new Exception("Error parsing XML file!");
        }
        // Moves into the element content. The loop joins every text event because a parser may
        // split one text into several chunks, and it stops on the child's end tag.
        xmlReader.next();
        tmpDesc = "";
        while (!xmlReader.isEndElement()) {
            tmpDesc = tmpDesc.concat(xmlReader.getText());
            xmlReader.next();
        }
        copyrightStatement = tmpDesc;
        // Steps past the child's end tag so the next skip loop starts searching outside that
        // child.
        xmlReader.next();

        // get the license statement
        while (!xmlReader.isStartElement()) {
            xmlReader.next();
        }
        if (!xmlReader.isStartElement() && !xmlReader.getLocalName().equals(XML_LICENSE_STATEMENT)) {
            throw new Exception("Error parsing XML file!");
        }
        xmlReader.next();
        tmpDesc = "";
        while (!xmlReader.isEndElement()) {
            tmpDesc = tmpDesc.concat(xmlReader.getText());
            xmlReader.next();
        }
        licenseStatement = tmpDesc;
        xmlReader.next();
        
        // get the header
        while (!xmlReader.isStartElement()) {
            xmlReader.next();
        }
        if (!xmlReader.isStartElement() && !xmlReader.getLocalName().equals(XML_HEADER)) {
            throw new Exception("Error parsing XML file!");
        }
        xmlReader.next();
        tmpDesc = "";
        while (!xmlReader.isEndElement()) {
            tmpDesc = tmpDesc.concat(xmlReader.getText());
            xmlReader.next();
        }
        // Uses setHeader instead of a direct assignment, so the header text passes through
        // StringUtils.toLf.
        setHeader(tmpDesc);
        xmlReader.next();

        // advance to the end (tolerant parsing)
        while (!xmlReader.isEndElement()) {
            xmlReader.next();
        }
        // Leaves the reader after the BlockLicense end tag. readTemplate(InputStream) relies on
        // this, because it does not advance the reader itself after building a license.
        xmlReader.next();

        logger.exit();
    }

    public void data2xml(XMLStreamWriter writer) throws XMLStreamException {
        writer.writeStartElement(XML_ROOT);

        // license type
        if (licenseType.isEmpty()) {
            writer.writeAttribute(XML_TYPENAME, "");
        } else {
            writer.writeAttribute(XML_TYPENAME, licenseType);
        }

        // copyright statement
        writer.writeStartElement(XML_CP_STATEMENT);;
        if (copyrightStatement.isEmpty()) {
            writer.writeCharacters("");
        } else {
            writer.writeCharacters(copyrightStatement);
        }
        writer.writeEndElement();

        // license statement
        writer.writeStartElement(XML_LICENSE_STATEMENT);
        if (licenseStatement.isEmpty()) {
            writer.writeCharacters("");
        } else {
            writer.writeCharacters(licenseStatement);
        }
        writer.writeEndElement();

        // header
        writer.writeStartElement(XML_HEADER);
        if (header.isEmpty()) {
            writer.writeCharacters("");
        } else {
            writer.writeCharacters(header);
        }
        writer.writeEndElement();

        writer.writeEndElement();
    }
	
	/**
	 * Both readTemplate() and getDefaults return the same static list object that was loaded at
	 * class initialisation, so a change any caller makes to that list is seen by every later
	 * caller.
	 */
	@Deprecated
	public static List<BlockLicense> readTemplate() {
	   	return templates;
	}
	
	public static List<BlockLicense> getDefaults() {
	   	return templates;
	}

    /**
     * Skips to the first start element, which must be BlockLicenseTemplateList, then walks events
     * until that element's end tag. Each BlockLicense start tag is passed to the constructor,
     * which consumes the whole element, so next() is called only for other events. Any exception
     * is logged and the licenses parsed so far are returned. External entities are switched off
     * for the parser.
     */
    private static List<BlockLicense> readTemplate(InputStream is) {
        List<BlockLicense> templates = new ArrayList<BlockLicense>();
        try {
            XMLInputFactory factory = XMLInputFactory.newInstance();
            factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
            XMLStreamReader xmlReader = factory.createXMLStreamReader(is);
            while (xmlReader.getEventType() != XMLStreamReader.START_ELEMENT) {
                xmlReader.next();
            }
    		if ((!xmlReader.isStartElement()) || (!xmlReader.getLocalName().equals("BlockLicenseTemplateList"))) {
    			throw new Exception("Error parsing XML file!");
                }
    		while (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals("BlockLicenseTemplateList")) {
    			if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("BlockLicense")) {
                    BlockLicense tmplt = new BlockLicense(xmlReader);
                    templates.add(tmplt);
                } else {
                    xmlReader.next();
                }
            }
            xmlReader.close();

            logger.debug("read BlockLicense from input stream");
        } catch (Exception e) {
            logger.catching(e);
        }
        return templates;
    }

	/**
	 * Opens the file and delegates to the stream reader. If opening the file fails, the exception
	 * is logged and an empty list is returned.
	 */
	public static List<BlockLicense> readTemplate(File templateFile) {
	   	List<BlockLicense> templates = new ArrayList<BlockLicense>();
    	try {
            FileInputStream fis = new FileInputStream(templateFile);
    		templates = readTemplate(fis);
            fis.close();
	   	} catch (Exception e) {
	   		logger.catching(e);
	   	}
    	return templates;
	}

    /**
     * Assigned only by the static block below. That block runs at class initialisation after EOL
     * and the logger are set, because those appear earlier in the source.
     */
    private static List<BlockLicense> templates;
    static {
        // Loaded through the system class loader. Exceptions while reading are logged inside
        // readTemplate and leave a partial or empty list instead of failing class initialisation.
        InputStream is = ClassLoader.getSystemResourceAsStream("at/lcm/x2c/core/structure/resource/LicenseTemplate.xml");
        templates = readTemplate(is);
    }
    
    @Override
    public String toString() {
    	return "BlockLicense [licenseType=>" + licenseType + "<]";
    }

	public String getLicenseType() {
		return licenseType;
	}

	public void setLicenseType(String licenseType) {
		this.licenseType = licenseType;
	}

	public String getCopyrightStatement() {
		return copyrightStatement;
	}

	public void setCopyrightStatement(String copyrightStatement) {
            this.copyrightStatement = StringUtils.toLf(copyrightStatement);
	}

	public String getLicenseStatement() {
		return licenseStatement;
	}

	public void setLicenseStatement(String licenseStatement) {
            this.licenseStatement = StringUtils.toLf(licenseStatement);
	}

	public String getHeader() {
		return header;
	}

	public void setHeader(String header) {
            this.header = StringUtils.toLf(header);
	}

        /**
         * Class for assembling the Header.
         * NB: This class does not split lines when the text passed is
         *     belonging to the same line.
         * NB: This class might strip newline characters from the end of
         *     the passed text
         */
        private class HeaderBuilder {

            /**
             * Holds the output. Every method only appends to it, so the order of calls decides the
             * layout.
             */
            StringBuilder header = new StringBuilder();

            /**
             * Add string to the header
             * @param str String
             */
            public void append(String str) {
                header.append(str);
            }

            /**
             * Add (new) line to the header
             * @param str String
             */
            public void appendnl(String str) {
                header.append(str);
                header.append(EOL);
            }

            /**
             * Append the passed text and add a prefix to the EVERY lines.
             * Every appended line is terminated by a newline.
             * @param prefix Prefix for every line
             * @param text Text to append
             */
            public void append_textWithPrefix(String prefix, String text) {
                //split the text into lines
                String[] lines = StringUtils.splitLines(text);
                // When splitLines leaves an empty last element, that element is dropped so no
                // extra prefixed blank line is written. Only that single last element is checked.
                int lineCount = lines.length;
                if (lineCount > 0) {
                    //remove empty last line
                    if (lines[lineCount - 1].isEmpty()) {
                        lineCount--;
                    }
                }
                //append all lines
                for (int i = 0; i < lineCount; i++) {
                    header.append(prefix);
                    header.append(lines[i]);
                    header.append(EOL);
                }
            }

            /**
             * Return the whole header string
             * @return String with complete header
             */
            @Override
            public String toString() {
                return header.toString();
            }
        }

        public String getHeaderFull_Java() {
            HeaderBuilder fullHeader = new HeaderBuilder();

            if (copyrightStatement.isEmpty() == false) {
                fullHeader.appendnl("/*");
                fullHeader.append_textWithPrefix(" * ", copyrightStatement);
                fullHeader.appendnl(" */");
            }
            if (licenseStatement.isEmpty() == false) {
                fullHeader.appendnl("/*");
                fullHeader.append_textWithPrefix(" * ", licenseStatement);
                fullHeader.appendnl(" */");
            }
            if (header.isEmpty() == false) {
                fullHeader.appendnl("/*");
                fullHeader.append_textWithPrefix(" * ", header);
                fullHeader.appendnl(" */");
            }

            return fullHeader.toString();
        }

        /**
         * C accepts the same block comment syntax, so the Java header is reused unchanged.
         */
        public String getHeaderFull_C() {
            return getHeaderFull_Java();
        }
        
        public String getHeaderFull_Scilab() {
            HeaderBuilder fullHeader = new HeaderBuilder();

            if (copyrightStatement.isEmpty() == false) {
                fullHeader.append_textWithPrefix("// ", copyrightStatement);
                fullHeader.appendnl("//");
            }
            if (licenseStatement.isEmpty() == false) {
                fullHeader.append_textWithPrefix("// ", licenseStatement);
                fullHeader.appendnl("//");
            }
            if (header.isEmpty() == false) {
                fullHeader.append_textWithPrefix("// ", header);
            }

            return fullHeader.toString();
        }

        /**
         * Same layout as the Scilab header, with "%" as the comment marker.
         */
        public String getHeaderFull_Matlab() {
            HeaderBuilder fullHeader = new HeaderBuilder();

            if (copyrightStatement.isEmpty() == false) {
                fullHeader.append_textWithPrefix("% ", copyrightStatement);
                fullHeader.appendnl("%");
            }
            if (licenseStatement.isEmpty() == false) {
                fullHeader.append_textWithPrefix("% ", licenseStatement);
                fullHeader.appendnl("%");
            }
            if (header.isEmpty() == false) {
                fullHeader.append_textWithPrefix("% ", header);
            }

            return fullHeader.toString();
        }

        /**
         * Builds a "#" comment block laid out like the Scilab one. Before it come a shebang line,
         * an optional coding line and a bare "#" line. After it come __copyright__ and __license__
         * assignments and a "# $Source$" line. __license__ takes licenseType, not the license
         * statement text.
         */
        public String getHeaderFull_Python(boolean includeEncodingDefinition) {
            HeaderBuilder fullHeader = new HeaderBuilder();

            fullHeader.appendnl("#!/usr/bin/env python");
            if (includeEncodingDefinition) {
                fullHeader.appendnl("# -*- coding: utf-8 -*-");
            }
            fullHeader.appendnl("#");
            if (copyrightStatement.isEmpty() == false) {
                fullHeader.append_textWithPrefix("# ", copyrightStatement);
                fullHeader.appendnl("#");
            }
            if (licenseStatement.isEmpty() == false) {
                fullHeader.append_textWithPrefix("# ", licenseStatement);
                fullHeader.appendnl("#");
            }
            if (header.isEmpty() == false) {
                fullHeader.append_textWithPrefix("# ", header);
            }

            fullHeader.appendnl("");
            fullHeader.append("__copyright__ = \"");
            if (!copyrightStatement.isEmpty()) {
                // Line breaks are first normalised by StringUtils.toLf, so the single JAVA_EOL
                // replacement catches them all. For example, "A" and "B" on two lines become "A
                // B", which keeps the assignment on one line.
                String cr = copyrightStatement;
                //put the statement on a single line
                cr = StringUtils.toLf(cr);
                cr = cr.replace(JAVA_EOL, "  ");
                fullHeader.append(cr);
            }
            fullHeader.appendnl("\"");
            fullHeader.append("__license__   = \"");
            if (!licenseType.isEmpty()) {
                fullHeader.append(licenseType);
            }
            fullHeader.appendnl("\"");
            fullHeader.appendnl("");
            fullHeader.appendnl("# $Source$");
            fullHeader.appendnl("");
            
            return fullHeader.toString();
        }

        public String getHeaderFull_Python() {
            return getHeaderFull_Python(true);
        }

        /**
         * The local builder named header shadows the field, so the field is reached as
         * this.header. After the XML declaration, text lines are copied with no prefix between
         * "<!--" and "-->".
         */
        public String getHeaderFull_XML() {
            HeaderBuilder header = new HeaderBuilder();
            
            header.appendnl("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
            if (copyrightStatement.isEmpty() == false) {
                header.appendnl("<!--");
                header.append_textWithPrefix("", copyrightStatement);
                header.appendnl("-->");
            }
            if (licenseStatement.isEmpty() == false) {
                header.appendnl("<!--");
                header.append_textWithPrefix("", licenseStatement);
                header.appendnl("-->");
            }
            if (this.header.isEmpty() == false) {
                header.appendnl("<!--");
                header.append_textWithPrefix("", this.header);
                header.appendnl("-->");
            }
            return header.toString();
        }
}
