package at.lcm.x2c.utils;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamWriter;

/**
 * Symbol table read from a linker MAP file: variable (data) and code symbols with their
 * addresses in the target's address units.
 */
public class MapFileData {

	private static final String XML_NAME = "MapFile";
	private static final String XML_VARIABLE = "Variable";
	private static final String XML_CODE = "Code";
	private static final String XML_SYMBOLNAME = "Name";
	private static final String XML_ADDRESS = "Address";

	private final Map<String, BigInteger> variables = new LinkedHashMap<String, BigInteger>();

	private final Map<String, BigInteger> codeSymbols = new LinkedHashMap<String, BigInteger>();

	/**
	 * Adds a symbol of unknown kind; it is kept as a variable symbol.
	 */
	public void add(String name, long address) {
		// Addresses outside the long range cannot come through here; use addVariableSymbol with a
		// BigInteger for those.
		addVariableSymbol(name, BigInteger.valueOf(address));
	}

	public void addVariableSymbol(String name, BigInteger address) {
		// A duplicate name replaces the address but keeps the name's first position, because
		// LinkedHashMap keeps insertion order on re-put.
		variables.put(name, address);
	}

	public void addCodeSymbol(String name, BigInteger address) {
		codeSymbols.put(name, address);
	}

	/**
	 * Address of a variable or code symbol.
	 * 
	 * @param name symbol name
	 * @return the symbol address
	 * @throws IllegalArgumentException if the symbol is not in the MAP file
	 */
	public BigInteger getSymbolAddress(String name) {
		BigInteger address = variables.get(name);

		// Variables are searched first, so a name held in both maps returns the variable address.
		if (address == null) {
			address = codeSymbols.get(name);
		}
		if (address == null) {
			throw new IllegalArgumentException("Symbol '" + name + "' not found in MAP file");
		}

		return address;
	}

	/**
	 * @return names of all variable symbols
	 */
	public String[] getVariableSymbolNames() {
		// Only variable names are listed here, in insertion order; code symbols are left out.
		return variables.keySet().toArray(new String[0]);
	}

	/**
	 * Writes the symbols as XML next to the MAP file (file name = MAP file name + ".xml").
	 * 
	 * @param mapFile path of the MAP file
	 * @throws Exception on IO or XML error
	 */
	public void saveXML(String mapFile) throws Exception {
		OutputStream stream = new FileOutputStream(mapFile + ".xml");
		try {
			XMLStreamWriter xmlWriter = XmlWriterFactory.create(stream, "UTF-8");
			xmlWriter.writeStartDocument("UTF-8", "1.0");
			xmlWriter.writeStartElement(XML_NAME);
			// Variables are written before code symbols, each group in insertion order.
			writeSymbols(xmlWriter, XML_VARIABLE, variables);
			writeSymbols(xmlWriter, XML_CODE, codeSymbols);
			xmlWriter.writeEndElement();
			xmlWriter.writeEndDocument();
			xmlWriter.flush();
			// Closing an XMLStreamWriter does not close the underlying stream, so the finally
			// block still closes it.
			xmlWriter.close();
		} finally {
			stream.close();
		}
	}

	private static void writeSymbols(XMLStreamWriter xmlWriter, String kind, Map<String, BigInteger> symbols)
			throws Exception {
		for (Map.Entry<String, BigInteger> symbol : symbols.entrySet()) {
			xmlWriter.writeEmptyElement(kind);
			xmlWriter.writeAttribute(XML_SYMBOLNAME, symbol.getKey());
			// Addresses are written as lowercase hex with a "0x" prefix, e.g. 4096 becomes
			// "0x1000".
			xmlWriter.writeAttribute(XML_ADDRESS, "0x" + symbol.getValue().toString(16));
		}
	}
}
