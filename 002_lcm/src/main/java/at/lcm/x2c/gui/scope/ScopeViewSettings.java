/*
 * Holds the settings of one scope data view and moves them to and from XML through StAX. A reader
 * first builds an instance from the view element's attributes with readAttributes, then sets the
 * plot type from a child element with readPlotTypeElement. Writing mirrors this with
 * writeAttributes, writePlotTypeElement and three writers gated on the view type, so only the
 * nested XY, FFT or power settings that match the type are emitted. The factories create new views
 * of each type, resetOf restores defaults but keeps name and type, and copy makes a duplicate
 * whose measurement set is separate.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.gui.scope.common.PlotType;
import at.lcm.x2c.gui.scope.fftview.FftSettings;
import at.lcm.x2c.gui.scope.powerview.PowerSettings;
import at.lcm.x2c.gui.scope.xyview.XySettings;
import at.lcm.x2c.scope.Measurement;

import java.util.EnumSet;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Settings for a single dataview.
 */
final class ScopeViewSettings {

    private static final Logger logger = LogManager.getLogger();

    static final String XML_VIEW = "View";
    static final String XML_NAME = "Name";
    static final String XML_PLOT_TYPE = "PlotType";
    static final String XML_TYPE = "Type";
    private static final String XML_DIVIDER_LOCATION = "DividerLocation";
    private static final String XML_CHANNEL_COLUMNS_EXPANDED = "ChannelColumnsExpanded";
    private static final String XML_AFTERGLOW = "Afterglow";
    private static final String XML_AFTERGLOW_DATASETS = "AfterglowDataSets";
    private static final String XML_MEASURE = "Measure";
    private static final String XML_MEASUREMENTS = "Measurements";
    private static final String XML_CURSOR_READOUTS_BELOW_PLOT = "CursorReadoutsBelowPlot";
    private static final String XML_MATH_CHANNELS = "MathChannels";
    private static final String XML_CONFIGURATION_COLLAPSED = "ConfigurationCollapsed";
    static final String DEFAULT_NAME = "Time 1";

    /**
     * The field initializers are the defaults for a new time view; readAttributes and the
     * factories start from them and overwrite only what they set.
     */
    String name = DEFAULT_NAME;
    ViewType type = ViewType.TIME;
    XySettings xy = new XySettings();
    FftSettings fft = new FftSettings();
    PowerSettings power = new PowerSettings();
    PlotType plotType = PlotType.STEP;
    boolean afterglow = false;
    int afterglowCount = 8;
    boolean measure = false;
    /**
     * All measurements are on by default. Because this field is declared as an EnumSet, copy uses
     * the EnumSet overload of copyOf, which also works when the set is empty.
     */
    EnumSet<Measurement> measurements = EnumSet.allOf(Measurement.class);
    boolean cursorReadoutsInPane = false;
    boolean mathChannels = false;
    boolean channelColumnsExpanded = false;
    boolean configurationCollapsed = false;
    int dividerLocation = 0;

    /**
     * Reads only the attributes of the current element and does not move the reader, so the plot
     * type and the nested XY, FFT and power settings keep their defaults here. A missing boolean
     * attribute takes the default passed in, so a file without MathChannels gives true, although a
     * new instance starts with false.
     */
    static ScopeViewSettings readAttributes(XMLStreamReader xmlReader) {
        ScopeViewSettings settings = new ScopeViewSettings();
        settings.name = ScopeGuiSettings.attributeOrDefault(xmlReader, XML_NAME, settings.name).trim();
        settings.type = ViewType.parse(xmlReader.getAttributeValue(null, XML_TYPE));
        settings.channelColumnsExpanded = XmlAttributes.booleanAttribute(xmlReader, XML_CHANNEL_COLUMNS_EXPANDED, false);
        settings.afterglow = XmlAttributes.booleanAttribute(xmlReader, XML_AFTERGLOW, false);
        settings.afterglowCount = XmlAttributes.intAttribute(xmlReader, XML_AFTERGLOW_DATASETS, settings.afterglowCount);
        settings.measure = XmlAttributes.booleanAttribute(xmlReader, XML_MEASURE, false);
        settings.measurements = Measurement.parse(xmlReader.getAttributeValue(null, XML_MEASUREMENTS));
        settings.cursorReadoutsInPane = XmlAttributes.booleanAttribute(xmlReader, XML_CURSOR_READOUTS_BELOW_PLOT, false);
        settings.mathChannels = XmlAttributes.booleanAttribute(xmlReader, XML_MATH_CHANNELS, true);
        settings.configurationCollapsed = XmlAttributes.booleanAttribute(xmlReader, XML_CONFIGURATION_COLLAPSED, false);
        settings.dividerLocation = XmlAttributes.intAttribute(xmlReader, XML_DIVIDER_LOCATION, 0);
        return settings;
    }

    void readPlotTypeElement(XMLStreamReader xmlReader) throws XMLStreamException {
        // getElementText consumes the text and leaves the reader on the end tag; next() steps past
        // that tag so the caller goes on with the following event.
        String text = xmlReader.getElementText().trim();
        // An empty or unknown value keeps the current plot type, so a bad entry logs a warning
        // instead of failing the whole load.
        if (text.length() > 0) {
            try {
                plotType = PlotType.valueOf(text);
            } catch (IllegalArgumentException e) {
                logger.warn("Invalid plot type '{}' in config file", text);
            }
        }
        xmlReader.next();
    }

    /**
     * Adds attributes to an element the caller has already started, so it must run before any
     * child element is written; with withName false the name is left out.
     */
    void writeAttributes(XMLStreamWriter xmlWriter, boolean withName) throws XMLStreamException {
        if (withName) {
            xmlWriter.writeAttribute(XML_NAME, this.name);
        }
        xmlWriter.writeAttribute(XML_TYPE, this.type.name());
        xmlWriter.writeAttribute(XML_CHANNEL_COLUMNS_EXPANDED, Boolean.toString(this.channelColumnsExpanded));
        xmlWriter.writeAttribute(XML_AFTERGLOW, Boolean.toString(this.afterglow));
        xmlWriter.writeAttribute(XML_AFTERGLOW_DATASETS, Integer.toString(this.afterglowCount));
        xmlWriter.writeAttribute(XML_MEASURE, Boolean.toString(this.measure));
        xmlWriter.writeAttribute(XML_MEASUREMENTS, Measurement.format(this.measurements));
        xmlWriter.writeAttribute(XML_CURSOR_READOUTS_BELOW_PLOT, Boolean.toString(this.cursorReadoutsInPane));
        xmlWriter.writeAttribute(XML_MATH_CHANNELS, Boolean.toString(this.mathChannels));
        xmlWriter.writeAttribute(XML_DIVIDER_LOCATION, Integer.toString(this.dividerLocation));
        xmlWriter.writeAttribute(XML_CONFIGURATION_COLLAPSED, Boolean.toString(this.configurationCollapsed));
    }

    /**
     * readPlotTypeElement parses this text back with PlotType.valueOf, so a round trip needs
     * toString to return the constant name.
     */
    void writePlotTypeElement(XMLStreamWriter xmlWriter) throws XMLStreamException {
        xmlWriter.writeStartElement(XML_PLOT_TYPE);
        xmlWriter.writeCharacters(plotType.toString());
        xmlWriter.writeEndElement();
    }

    /**
     * Only the nested settings for the current view type are written. An FFT view, for example,
     * saves its FFT settings, while its XY and power settings are not saved.
     */
    void writeXyElement(XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (this.type == ViewType.XY) {
            xy.write(xmlWriter);
        }
    }

    void writeFftElement(XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (this.type == ViewType.FFT) {
            fft.write(xmlWriter);
        }
    }

    void writePowerElement(XMLStreamWriter xmlWriter) throws XMLStreamException {
        if (this.type == ViewType.POWER) {
            power.write(xmlWriter);
        }
    }

    boolean isXyShown() {
        if (this.type == ViewType.XY) {}
        return false;
    }

    boolean isFftShown() {
        if (this.type == ViewType.FFT) {}
        return false;
    }

    boolean isPowerShown() {
        if (this.type == ViewType.POWER) {}
        return false;
    }

    /**
     * Non-time views start with a line plot instead of the step plot that a default instance uses;
     * all other fields keep their defaults.
     */
    static ScopeViewSettings newXyView() {
        ScopeViewSettings settings = new ScopeViewSettings();
        settings.type = ViewType.XY;
        settings.plotType = PlotType.LINE;
        return settings;
    }

    static ScopeViewSettings newFftView() {
        ScopeViewSettings settings = new ScopeViewSettings();
        settings.type = ViewType.FFT;
        settings.plotType = PlotType.LINE;
        return settings;
    }

    static ScopeViewSettings newPowerView() {
        ScopeViewSettings settings = new ScopeViewSettings();
        settings.type = ViewType.POWER;
        settings.plotType = PlotType.LINE;
        return settings;
    }

    /**
     * Keeps only the view type and name of current and resets everything else to that type's
     * defaults. An FFT view named "Spectrum" with afterglow on becomes an FFT view named
     * "Spectrum" with a line plot and afterglow off.
     */
    static ScopeViewSettings resetOf(ScopeViewSettings current) {
        ScopeViewSettings settings;
        if (current.type == ViewType.XY) {
            settings = ScopeViewSettings.newXyView();
        } else if (current.type == ViewType.FFT) {
            settings = ScopeViewSettings.newFftView();
        } else if (current.type == ViewType.POWER) {
            settings = ScopeViewSettings.newPowerView();
        } else {
            settings = new ScopeViewSettings();
        }
        settings.name = current.name;
        return settings;
    }

    /**
     * The measurement set becomes a new EnumSet, so toggling measurements on the copy leaves this
     * instance unchanged; the nested settings are replaced by the results of their own copy().
     */
    ScopeViewSettings copy() {
        ScopeViewSettings copy = new ScopeViewSettings();
        copy.name = name;
        copy.type = type;
        copy.xy = xy.copy();
        copy.fft = fft.copy();
        copy.power = power.copy();
        copy.plotType = plotType;
        copy.afterglow = afterglow;
        copy.afterglowCount = afterglowCount;
        copy.measure = measure;
        copy.measurements = EnumSet.copyOf(measurements);
        copy.cursorReadoutsInPane = cursorReadoutsInPane;
        copy.mathChannels = mathChannels;
        copy.channelColumnsExpanded = channelColumnsExpanded;
        copy.configurationCollapsed = configurationCollapsed;
        copy.dividerLocation = dividerLocation;
        return copy;
    }

    /**
     * Clears the afterglow, measure, in-pane cursor readout and math-channel flags and lets the XY
     * settings apply their own restriction. afterglowCount and the measurement selection are left
     * as they are.
     */
    void restrictToEdition() {
        afterglow = false;
        measure = false;
        cursorReadoutsInPane = false;
        xy.restrictToCursorlessEdition();
        mathChannels = false;
    }
}
