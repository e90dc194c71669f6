/*
 * Holds the scope window's settings: image and export file naming, window geometry, line width and
 * the list of views. It reads and writes them as one XML element. read() expects the reader on the
 * root start element and takes that element's attributes, then an optional PlotType child, then an
 * optional Views list, in the same order that write() emits them. Views read from the file are cut
 * back to the first one by restrictToEdition before the settings are returned, while write()
 * stores every view in the list.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.gui.scope.common.PlotStyle;
import at.lcm.x2c.gui.scope.fftview.FftSettings;
import at.lcm.x2c.gui.scope.powerview.PowerSettings;
import at.lcm.x2c.gui.scope.xyview.XySettings;
import at.lcm.x2c.scope.Scope;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The Scope Gui settings and their XML config file format.
 */
final class ScopeGuiSettings {

    private static final Logger logger = LogManager.getLogger();

    static final String XML_ROOT_ELEMENT = "ScopeGui";
    private static final String XML_VIEWS = "Views";
    private static final String XML_SELECTED = "Selected";
    private static final String XML_WINDOW_HEIGHT = "WindowHeight";
    private static final String XML_WINDOW_WIDTH = "WindowWidth";
    private static final String XML_WINDOW_POS_X = "WindowPosX";
    private static final String XML_WINDOW_POS_Y = "WindowPosY";
    private static final String XML_PLOT_IMAGE_DIR = "PlotImageDirectory";
    private static final String XML_PLOT_IMAGE_NAME = "PlotImageName";
    private static final String XML_PLOT_IMAGE_FORMAT = "PlotImageFormat";
    private static final String XML_PLOT_IMAGE_SUFFIX = "PlotImageSuffix";
    private static final String XML_EXPORT_DIR = "ExportDirectory";
    private static final String XML_EXPORT_NAME = "ExportName";
    private static final String XML_EXPORT_LANGUAGE = "ExportLanguage";
    private static final String XML_EXPORT_SUFFIX = "ExportSuffix";
    private static final String XML_LINE_WIDTH = "LineWidth";

    /**
     * The first entry is the default format.
     */
    static final String[] PLOT_IMAGE_FORMATS = { "png", "jpg", "bmp" };
    static final String PLOT_IMAGE_DIR_DEFAULT = ".";
    static final String PLOT_IMAGE_NAME_DEFAULT = "Scope";
    static final String EXPORT_DIR_DEFAULT = ".";
    static final String EXPORT_NAME_DEFAULT = "Data";

    /** Suffix appended to the names of saved plot image files and data exports. */
    enum NameSuffix {

        TIMESTAMP("Time stamp"),
        INDEX("Running index");

        /**
         * toString returns this label; the XML stores the constant's name instead, e.g. TIMESTAMP
         * rather than "Time stamp".
         */
        private final String label;

        NameSuffix(String label) {
            this.label = label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    String plotImageDir = PLOT_IMAGE_DIR_DEFAULT;
    String plotImageName = PLOT_IMAGE_NAME_DEFAULT;
    String plotImageFormat = PLOT_IMAGE_FORMATS[0];
    NameSuffix plotImageSuffix = NameSuffix.TIMESTAMP;

    String exportDir = EXPORT_DIR_DEFAULT;
    String exportName = EXPORT_NAME_DEFAULT;
    Scope.ExportLanguage exportLanguage = Scope.ExportLanguage.MATLAB;
    NameSuffix exportSuffix = NameSuffix.TIMESTAMP;

    /**
     * 0 is both the default and the value a missing attribute yields.
     */
    int windowWidth = 0;
    int windowHeight = 0;
    int windowPosX = 0;
    int windowPosY = 0;
    int lineWidth = 1;

    /**
     * The constructor and read() both leave at least one view here, and write() reads
     * views.get(0).
     */
    final List<ScopeViewSettings> views = new ArrayList<>();
    /**
     * Index into views; read() falls back to 0 when Selected is out of range.
     */
    int selectedView = 0;

    ScopeGuiSettings() {
        views.add(new ScopeViewSettings());
    }

    /**
     * Reads the whole configuration: the root element's attributes, its plot
     * type element and, if present, the list of views.
     */
    static ScopeGuiSettings read(XMLStreamReader xmlReader) throws XMLStreamException {
        ScopeGuiSettings settings = new ScopeGuiSettings();

        // Blank or missing attributes keep the defaults set by the constructor.
        settings.plotImageDir = attributeOrDefault(xmlReader, XML_PLOT_IMAGE_DIR, settings.plotImageDir);
        settings.plotImageName = attributeOrDefault(xmlReader, XML_PLOT_IMAGE_NAME, settings.plotImageName);
        settings.plotImageFormat = attributeOrDefault(xmlReader, XML_PLOT_IMAGE_FORMAT, settings.plotImageFormat);
        settings.plotImageSuffix = XmlAttributes.enumAttribute(xmlReader, XML_PLOT_IMAGE_SUFFIX, NameSuffix.class,
                settings.plotImageSuffix);
        settings.exportDir = attributeOrDefault(xmlReader, XML_EXPORT_DIR, settings.exportDir);
        settings.exportName = attributeOrDefault(xmlReader, XML_EXPORT_NAME, settings.exportName);
        settings.exportLanguage = XmlAttributes.enumAttribute(xmlReader, XML_EXPORT_LANGUAGE,
                Scope.ExportLanguage.class, settings.exportLanguage);
        settings.exportSuffix = XmlAttributes.enumAttribute(xmlReader, XML_EXPORT_SUFFIX, NameSuffix.class,
                settings.exportSuffix);
        settings.windowWidth = XmlAttributes.intAttribute(xmlReader, XML_WINDOW_WIDTH, 0);
        settings.windowHeight = XmlAttributes.intAttribute(xmlReader, XML_WINDOW_HEIGHT, 0);
        settings.windowPosX = XmlAttributes.intAttribute(xmlReader, XML_WINDOW_POS_X, 0);
        settings.windowPosY = XmlAttributes.intAttribute(xmlReader, XML_WINDOW_POS_Y, 0);
        settings.lineWidth = XmlAttributes.intAttribute(xmlReader, XML_LINE_WIDTH, settings.lineWidth);
        // A width that clampLineWidth would change is out of range; it is logged and replaced by
        // 1, not by the clamped value.
        if (settings.lineWidth != PlotStyle.clampLineWidth(settings.lineWidth)) {
            logger.warn("Invalid line width {} in config file", settings.lineWidth);
            settings.lineWidth = 1;
        }

        // The root element also carries the first view's attributes.
        ScopeViewSettings first = ScopeViewSettings.readAttributes(xmlReader);
        // the configured name of the first plot is ignored, it always is "Time 1"
        first.name = ScopeViewNames.PLOT_PREFIX + 1;
        // next() leaves the root start element, and whitespace text is then skipped so the
        // PlotType and Views checks see the next tag.
        xmlReader.next();
        skipWhitespace(xmlReader);
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("PlotType")) {
            first.readPlotTypeElement(xmlReader);
            skipWhitespace(xmlReader);
        }
        // The single root-level view replaces the constructor's default view.
        settings.views.clear();
        settings.views.add(first);
        settings.selectedView = 0;

        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals(XML_VIEWS)) {
            // Read before readViews moves the reader off the Views element. For example,
            // Selected=3 with two listed views falls back to 0.
            int selected = XmlAttributes.intAttribute(xmlReader, XML_SELECTED, 0);
            List<ScopeViewSettings> listed = readViews(xmlReader);
            // An empty Views list keeps the root-level view.
            if (!listed.isEmpty()) {
                settings.views.clear();
                settings.views.addAll(listed);
                settings.selectedView = (selected >= 0 && selected < listed.size()) ? selected : 0;
            }
        }

        // Runs last, so a file with several views still yields only the first.
        settings.restrictToEdition();
        return settings;
    }

    private static List<ScopeViewSettings> readViews(XMLStreamReader xmlReader) throws XMLStreamException {
        List<ScopeViewSettings> views = new ArrayList<>();
        // nextTag skips whitespace and comments, throws on other text, and moves to the first
        // child of Views.
        int event = xmlReader.nextTag();
        // The loop ends at the first element that is not a View, or at the end tag of Views.
        while (event == XMLStreamConstants.START_ELEMENT && xmlReader.getLocalName().equals("View")) {
            ScopeViewSettings view = ScopeViewSettings.readAttributes(xmlReader);
            event = xmlReader.nextTag();
            // Each child of a View is dispatched by name until the View's end tag comes up.
            while (event == XMLStreamConstants.START_ELEMENT) {
                if (xmlReader.getLocalName().equals("PlotType")) {
                    view.readPlotTypeElement(xmlReader);
                    skipWhitespace(xmlReader);
                    // After readPlotTypeElement, the reader's position is taken as it is (with
                    // whitespace skipped) instead of stepping with nextTag.
                    event = xmlReader.getEventType();
                } else if (xmlReader.getLocalName().equals("XyPlot")) {
                    view.xy = XySettings.read(xmlReader);
                    event = xmlReader.nextTag();
                } else if (xmlReader.getLocalName().equals("FftPlot")) {
                    view.fft = FftSettings.read(xmlReader);
                    event = xmlReader.nextTag();
                } else if (xmlReader.getLocalName().equals("Power")) {
                    view.power = PowerSettings.read(xmlReader);
                    event = xmlReader.nextTag();
                } else {
                    // unknown elements are skipped
                    XmlAttributes.skipElement(xmlReader);
                    event = xmlReader.nextTag();
                }
            }
            views.add(view);
            // Steps from the View's end tag to the next View or to the end of Views.
            event = xmlReader.nextTag();
        }
        return views;
    }

    private static void skipWhitespace(XMLStreamReader xmlReader) throws XMLStreamException {
        // Stops at the first event that is not whitespace-only text.
        while (xmlReader.getEventType() == XMLStreamConstants.CHARACTERS && xmlReader.isWhiteSpace()) {
            xmlReader.next();
        }
    }

    /**
     * Only the first view is kept, any additional views are silently dropped.
     */
    private void restrictToEdition() {
        // For example, three views with the second one selected become one view with selectedView
        // 0.
        if (views.size() > 1) {
            ScopeViewSettings first = views.get(0);
            views.clear();
            views.add(first);
            selectedView = 0;
        }
        for (ScopeViewSettings view : views) {
            view.restrictToEdition();
        }
    }

    /**
     * Writes the full configuration - the first view's attributes on the root
     * element and the list of views in the "Views" element.
     */
    void write(XMLStreamWriter xmlWriter) throws XMLStreamException {
        ScopeViewSettings first = views.get(0);
        xmlWriter.writeStartElement(XML_ROOT_ELEMENT);
        // Attributes can only be written before any child element is started, so all root
        // attributes come before the PlotType element.
        first.writeAttributes(xmlWriter, false);

        xmlWriter.writeAttribute(XML_PLOT_IMAGE_DIR, plotImageDir);
        xmlWriter.writeAttribute(XML_PLOT_IMAGE_NAME, plotImageName);
        xmlWriter.writeAttribute(XML_PLOT_IMAGE_FORMAT, plotImageFormat);
        xmlWriter.writeAttribute(XML_PLOT_IMAGE_SUFFIX, plotImageSuffix.name());
        xmlWriter.writeAttribute(XML_EXPORT_DIR, exportDir);
        xmlWriter.writeAttribute(XML_EXPORT_NAME, exportName);
        xmlWriter.writeAttribute(XML_EXPORT_LANGUAGE, exportLanguage.name());
        xmlWriter.writeAttribute(XML_EXPORT_SUFFIX, exportSuffix.name());
        xmlWriter.writeAttribute(XML_WINDOW_HEIGHT, Integer.toString(windowHeight));
        xmlWriter.writeAttribute(XML_WINDOW_WIDTH, Integer.toString(windowWidth));
        xmlWriter.writeAttribute(XML_WINDOW_POS_X, Integer.toString(windowPosX));
        xmlWriter.writeAttribute(XML_WINDOW_POS_Y, Integer.toString(windowPosY));
        xmlWriter.writeAttribute(XML_LINE_WIDTH, Integer.toString(lineWidth));

        // Writing PlotType after the attributes and before Views matches the order read() expects.
        first.writePlotTypeElement(xmlWriter);

        xmlWriter.writeStartElement(XML_VIEWS);
        // The first view's data appears twice: on the root and again as the first View element.
        xmlWriter.writeAttribute(XML_SELECTED, Integer.toString(selectedView));
        for (ScopeViewSettings view : views) {
            xmlWriter.writeStartElement("View");
            view.writeAttributes(xmlWriter, true);
            view.writePlotTypeElement(xmlWriter);
            view.writeXyElement(xmlWriter);
            view.writeFftElement(xmlWriter);
            view.writePowerElement(xmlWriter);
            xmlWriter.writeEndElement();
        }
        xmlWriter.writeEndElement();

        // Closes the root element opened at the start.
        xmlWriter.writeEndElement();
    }

    static String attributeOrDefault(XMLStreamReader xmlReader, String name, String fallback) {
        String value = xmlReader.getAttributeValue(null, name);
        // Blank values such as "  " count as missing, but a non-blank value is returned untrimmed.
        return (value == null || value.trim().length() == 0) ? fallback : value;
    }
}
