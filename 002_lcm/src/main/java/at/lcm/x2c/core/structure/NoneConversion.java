/*
 * Implements the Conversion contract as a no-op. writeFiles and both conversion methods only log
 * an info message between entry and exit traces. The XML read and write methods do nothing, and
 * getType reports ConversionType.None.
 */
package at.lcm.x2c.core.structure;

import java.io.File;
import java.io.IOException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoneConversion implements Conversion {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LogManager.getLogger();
	
	
	@Override
	public void writeFiles(File libraryRootDirectory) throws IOException {
		
		logger.entry();	
		
		logger.info("No file to write");
		
		logger.exit();
	}
	
	@Override
	public void convertMaskToImplementation() throws Exception {
		
		logger.entry();	
		
		logger.info("No convert function to execute");
		
		logger.exit();
	}
	
	@Override
	public void convertImplementationToMask() throws Exception {
		
		logger.entry();	
		
		logger.info("No revert function to execute");
		
		logger.exit();
	}
	
	/**
	 * Nothing is written here, so readFromXml has nothing to consume and the two stay symmetric.
	 */
	@Override
	public void writeToXml(XMLStreamWriter Writer) throws XMLStreamException {			
	}
	
	@Override
	public void readFromXml(XMLStreamReader Reader) throws XMLStreamException {		
	}
	
	@Override
	public ConversionType getType() {
		return ConversionType.None;
	}
}
