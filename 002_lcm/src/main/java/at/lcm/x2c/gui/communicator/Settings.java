package at.lcm.x2c.gui.communicator;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Options edited in the settings dialog ({@link JSettings}), stored as {@code <Settings>} element
 * in Communicator.xml.
 */
class Settings {
	private static final String XML_SETTINGS = "Settings";
	private static final String XML_SIGNALS = "CreateSignalsCode";
	private static final String XML_RTOS = "CreateRtosCode";
	private static final String XML_HOTINT = "CreateHotIntCode";
	private static final String XML_SCOPE = "UseScope";
	private static final String XML_STARTUPCONNECT = "StartupConnect";
	private static final String XML_OPTIMIZER = "EnableOptimizer";
	private static final String XML_MODELIDWARNING = "ShowModelIdWarning";
	private static final String XML_PRESTEP = "PreStep";
	private static final String XML_POSTSTEP = "PostStep";
	/**
	 * read() accepts only these names as direct children of <Settings>. A new setting needs an
	 * entry here, a case in apply() and a line in write().
	 */
	private static final List<String> ELEMENTS = Arrays.asList(XML_SIGNALS, XML_RTOS, XML_HOTINT, XML_SCOPE,
			XML_STARTUPCONNECT, XML_OPTIMIZER, XML_MODELIDWARNING, XML_PRESTEP, XML_POSTSTEP);

	/**
	 * These initial values apply to any element missing from the file. useScope and
	 * showModelIdWarning start on.
	 */
	boolean createSignalsCode = false;
	boolean createRtosCode = false;
	boolean createHotIntCode = false;
	boolean useScope = true;
	boolean startupConnect = false;
	boolean enableOptimizer = false;
	boolean showModelIdWarning = true;
	/** Script run before code generation, {@code null} if none */
	File preStep;
	/** Script run after code generation, {@code null} if none */
	File postStep;

	Settings() {
	}

	/**
	 * Writes the {@code <Settings>} element.
	 */
	void write(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_SETTINGS);
		writeElement(writer, XML_SIGNALS, Boolean.toString(createSignalsCode));
		writeElement(writer, XML_RTOS, Boolean.toString(createRtosCode));
		writeElement(writer, XML_HOTINT, Boolean.toString(createHotIntCode));
		writeElement(writer, XML_SCOPE, Boolean.toString(useScope));
		writeElement(writer, XML_STARTUPCONNECT, Boolean.toString(startupConnect));
		writeElement(writer, XML_OPTIMIZER, Boolean.toString(enableOptimizer));
		writeElement(writer, XML_MODELIDWARNING, Boolean.toString(showModelIdWarning));
		// An unset script is written as an empty element. apply() maps empty text back to null, so
		// null survives a round trip.
		writeElement(writer, XML_PRESTEP, preStep == null ? "" : preStep.getPath());
		writeElement(writer, XML_POSTSTEP, postStep == null ? "" : postStep.getPath());
		writer.writeEndElement();
	}

	private static void writeElement(XMLStreamWriter writer, String name, String text) throws XMLStreamException {
		writer.writeStartElement(name);
		writer.writeCharacters(text);
		writer.writeEndElement();
	}

	/**
	 * Reads the {@code <Settings>} element. The reader must stand on its start element and is left
	 * on its end element. Unknown elements are skipped; missing ones keep their current value.
	 */
	void read(XMLStreamReader reader) throws Exception {
		// depth counts open elements that are not applied: unknown or nested ones. It keeps their
		// end tags from being taken for </Settings>.
		int depth = 0;
		while (reader.hasNext()) {
			int event = reader.next();
			if (event == XMLStreamReader.END_ELEMENT) {
				if (depth == 0) {
					return; // </Settings>
				}
				depth--;
			} else if (event == XMLStreamReader.START_ELEMENT) {
				String name = reader.getLocalName();
				// Only direct children are applied. A known name inside an unknown element only
				// raises depth. getElementText throws if a known element holds child elements.
				if (depth == 0 && ELEMENTS.contains(name)) {
					// getElementText leaves the reader on the element's end element
					apply(name, reader.getElementText().trim());
				} else {
					depth++;
				}
			}
		}
	}

	private void apply(String name, String text) {
		switch (name) {
		case XML_SIGNALS:
			// Boolean.parseBoolean ignores case and gives false for anything but "true". A
			// malformed value therefore turns the flag off rather than keeping its default.
			createSignalsCode = Boolean.parseBoolean(text);
			break;
		case XML_RTOS:
			createRtosCode = Boolean.parseBoolean(text);
			break;
		case XML_HOTINT:
			createHotIntCode = Boolean.parseBoolean(text);
			break;
		case XML_SCOPE:
			useScope = Boolean.parseBoolean(text);
			break;
		case XML_STARTUPCONNECT:
			startupConnect = Boolean.parseBoolean(text);
			break;
		case XML_OPTIMIZER:
			enableOptimizer = Boolean.parseBoolean(text);
			break;
		case XML_MODELIDWARNING:
			showModelIdWarning = Boolean.parseBoolean(text);
			break;
		case XML_PRESTEP:
			// The text was trimmed before this point, so whitespace-only text also clears the
			// script.
			preStep = text.isEmpty() ? null : new File(text);
			break;
		case XML_POSTSTEP:
			postStep = text.isEmpty() ? null : new File(text);
			break;
		default:
			break;
		}
	}
}
