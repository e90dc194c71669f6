/*
 * Holds the gain and offset used for an I/O block's simulation, defaulting to 1 and 0, and saves
 * or loads them as an IoSimulationParameters element with Gain and Offset children. Loading steps
 * through a fixed number of parser events, so it relies on the layout that data2xml writes, with
 * no whitespace between elements.
 */
package at.lcm.x2c.core.structure;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class IoSimulationParameters implements Serializable
{
    private static final long serialVersionUID = 1L;

    private double gain;
    private double offset;

    IoSimulationParameters()
    {
        gain = 1;
        offset = 0;
    }

    public double getOffset()
    {
        return offset;
    }

    public double getGain()
    {
        return gain;
    }

    public void setOffset(double offset)
    {
        this.offset = offset;
    }

    public void setGain(double gain)
    {
        this.gain = gain;
    }

    void data2xml(XMLStreamWriter writer) throws XMLStreamException
    {
        writer.writeStartElement("IoSimulationParameters");
        
        writer.writeStartElement("Gain");
        writer.writeCharacters(String.valueOf(gain));
        writer.writeEndElement();
        
        writer.writeStartElement("Offset");
        writer.writeCharacters(String.valueOf(offset));
        writer.writeEndElement();
        
        writer.writeEndElement();
    }

    /**
     * Expects the reader on the IoSimulationParameters start tag. Each next() moves one event, so
     * the two reads land on the Gain and Offset text. The last three calls leave the reader just
     * past this element's end tag, where IoBlock checks for its own end element.
     */
    void xml2data(XMLStreamReader reader) throws XMLStreamException
    {
        reader.next();
        reader.next();
        gain = Double.valueOf(reader.getText());
        reader.next();
        reader.next();
        reader.next();
        offset = Double.valueOf(reader.getText());
        reader.next();
        reader.next();
        reader.next();        
    }
}
