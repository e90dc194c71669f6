package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TDataException;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.utils.BinaryDataUtils;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.QFormat;
import at.lcm.x2c.utils.StringUtils;

import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * I/O block.
 * 
 */
public class IoBlock extends Block {
	
	private static final long serialVersionUID = 1L;
	
	/** Name of the sample time factor attribute in the XML I/O block element. */
	private static final String XML_TSFACT = "SampleTimeFactor";
	/** Name of the data type attribute in the XML I/O block element. */
	private static final String XML_DATATYPE = "DataType";
	/** Name of the mask parameter for selecting the data type. */
	private static final String MASKPARAM_DATATYPE = "DataType";
	/** Name of the inport block. */
	private static final String INPORT_NAME = "Inport";
	/** Name of the outport block. */
	private static final String OUTPORT_NAME = "Outport";
	
	private static final Logger logger = LogManager.getLogger();

    private IoSimulationParameters simulationParameters;
    
    private TNumeric data;
    private ControllerDataType datatype;

	/**
	 * Creates an empty IO block.
	 * Several fields must be set to initialize the I/O block.
	 */
	public IoBlock() {
		this.revision = "";
		this.description = "";
		this.order = 0;
		this.texFileName = "";

        // Each block owns its own parameter set, defaulting to gain 1 and offset 0 until XML
        // parsing overwrites them.
        this.simulationParameters = new IoSimulationParameters();
        
        try {
			// NaN marks the value as not yet uploaded; getImplementationValue returns NaN until
			// uploadBlockData has run.
			this.data = new TNumeric(Double.NaN);
		} catch (TDataException e) {
			throw new IllegalStateException("Fatal error: Invalid default data element");
		}
        
		// A null data type means "not set"; data2xml then writes an empty DataType attribute,
		// which xml2data turns back into null.
		this.datatype = null;
	}
	
    /**
     * Creates a new I/O block with the given ID and properties.
     * @param blockId Block ID.
     * @param blockName Block name.
     * @param libraryName Library name.
     * @param revision Block revision.
     * @param description Block description.
     * @throws Exception If properties are invalid.
     */
    public IoBlock(int blockId, String blockName,
            String libraryName, String revision, String description) throws Exception {
    	// Runs the default constructor first so mask, data and simulation parameters exist before
    	// the properties are set.
    	this();
        
        this.setId(blockId);
        this.setName(blockName);
        this.setInternalLibrary(libraryName);
        this.revision = revision;
        this.description = StringUtils.toLf(description);
    }

    /**
     * Returns the simulation parameters of the I/O block.
     * @return Simulation parameters.
     */
    public IoSimulationParameters getSimulationParameters() {
        return this.simulationParameters;
    }

    @Override
	public void xml2data(XMLStreamReader xmlReader) throws Exception {       
        // The reader must sit on the IoBlock start element; on success it is left just past the
        // matching end element.
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("IoBlock")) {
            this.id = Integer.valueOf(xmlReader.getAttributeValue(null, "BlockId"));
            this.setName(xmlReader.getAttributeValue(null, "BlockName"));
            this.libraryName = xmlReader.getAttributeValue(null, "LibraryName");
            this.revision = xmlReader.getAttributeValue(null, "Revision");
            this.order = Integer.valueOf(xmlReader.getAttributeValue(null, "Order"));
            this.sampleTimeFactor = Integer.valueOf(xmlReader.getAttributeValue(null,
            		IoBlock.XML_TSFACT));
            this.texFileName = xmlReader.getAttributeValue(null, "TexFile");
            this.libType = LibraryType.valueOf(xmlReader.getAttributeValue(null, "LibraryType"));
            this.preNameSpace = xmlReader.getAttributeValue(null, "PreNameSpace");
            this.hasDFT = Boolean.valueOf(xmlReader.getAttributeValue(null,
            		"DirectFeedThrough"));
            this.paramId = Integer.valueOf(xmlReader.getAttributeValue(null,
            		"ParameterId"));
            this.isStaticParamId = Boolean.valueOf(xmlReader.getAttributeValue(null,
            		"IsStaticId"));
            
            // Parse used data type if given
            String datatype = xmlReader.getAttributeValue(null, IoBlock.XML_DATATYPE);
            // Throws NullPointerException if the DataType attribute is absent; files written by
            // data2xml always carry it, possibly empty.
            if (datatype.isEmpty()) {
            	this.datatype = null;
            } else {
            	this.datatype = ControllerDataType.valueOf(datatype);
            }
            
            // Advances from the IoBlock start element to the license element, whose reader is
            // expected to leave the cursor on the Description start.
            xmlReader.next();
            
            this.license.xml2data(xmlReader);
            
            xmlReader.next();
            
            String tmpDesc = "";
            // Description text may arrive as several character events, so they are joined until
            // the Description end element.
            while (!xmlReader.isEndElement()) {
            	tmpDesc = tmpDesc.concat(xmlReader.getText());
                xmlReader.next();
            }
            description = tmpDesc;
            xmlReader.next();
            
            // The Mask element is optional when reading, although data2xml always writes one
            // through getMask.
            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Mask")) {
                Mask tmpMask = new Mask();
                
                tmpMask = new Mask();
                tmpMask.readFromXml(xmlReader);
                tmpMask.setDedicatedBlock(this);
                this.setMask(tmpMask);
                
                xmlReader.next();
            }
            
            // Update the mask data type
            this.updateMaskDataType();
            
            // Expects the cursor on the IoSimulationParameters start element and leaves it on the
            // IoBlock end element.
            this.simulationParameters.xml2data(xmlReader);
            
            if (!xmlReader.isEndElement() || !xmlReader.getLocalName().equals("IoBlock")) {
                throw new Exception("Error parsing XML file!");
            } else {
                xmlReader.next();
            }
        } else {
            throw new Exception("Error parsing XML file!");
        }
    }

    @Override
	public void data2xml(XMLStreamWriter xmlWriter) throws XMLStreamException {
        xmlWriter.writeStartElement("IoBlock");
        
        xmlWriter.writeAttribute("BlockId", String.valueOf(this.id));
        xmlWriter.writeAttribute("BlockName", this.getName());
        xmlWriter.writeAttribute("LibraryName", this.libraryName);
        xmlWriter.writeAttribute("Revision", this.revision);
        xmlWriter.writeAttribute("Order", String.valueOf(this.order));
        xmlWriter.writeAttribute(IoBlock.XML_TSFACT,
        		String.valueOf(this.sampleTimeFactor));
        xmlWriter.writeAttribute("TexFile", this.texFileName);
        xmlWriter.writeAttribute("LibraryType", this.libType.name());
        xmlWriter.writeAttribute("PreNameSpace", this.preNameSpace);
        xmlWriter.writeAttribute("DirectFeedThrough", String.valueOf(this.hasDFT));
        xmlWriter.writeAttribute("ParameterId", String.valueOf(this.paramId));
        xmlWriter.writeAttribute("IsStaticId", String.valueOf(this.isStaticParamId));
        if (datatype != null) {
        	xmlWriter.writeAttribute(IoBlock.XML_DATATYPE, this.datatype.toString());
        } else {
        	xmlWriter.writeAttribute(IoBlock.XML_DATATYPE, "");
        }
        
        this.license.data2xml(xmlWriter);
        
        xmlWriter.writeStartElement("Description");
        xmlWriter.writeCharacters(this.description);
        xmlWriter.writeEndElement();
        
        // Throws NullPointerException if no mask was set.
        this.getMask().writeToXml(xmlWriter);
        this.simulationParameters.data2xml(xmlWriter);
        
        xmlWriter.writeEndElement();
    }
    
	@Deprecated
	public void addExistingControllerInport(ImplementationInport ContrInport) {
		/* Intentionally empty */
	}
	
	@Deprecated
	public void addExistingControllerOutport(ImplementationOutport ContrOutport) {
		/* Intentionally empty */
	}

	@Deprecated
    public void setUsedControllerIo(BlockComponent ControllerIo) {
		// Only implementation inports and outports carry a data type; any other component is
		// rejected.
		if (ControllerIo instanceof ImplementationInport) {
			setDataType(((ImplementationInport) ControllerIo).getDataType());
		} else if (ControllerIo instanceof ImplementationOutport) {
			setDataType(((ImplementationOutport) ControllerIo).getDataType());
		} else {
			throw new IllegalStateException("Unknown controller I/O type");
		}
    }
    
	@Deprecated
    public ControllerDataType getUsedControllerIoDataType() {
        return this.datatype;
    }
    
    /**
	 * Returns the data type of the I/O block, or {@code null} if no data type
	 * was set.
	 * 
	 * @return Data type of the I/O block, or {@code null}.
	 */
    public ControllerDataType getDataType() {
    	return datatype;
    }
    
    /**
     * Sets the IO block to the given data type.
     * @param datatype Data type to use.
     * @throws Exception Declared for compatibility.
     */
	@Deprecated
    public void setUsedDataType(ControllerDataType datatype) throws Exception {
        setDataType(datatype);
    }
    
    /**
	 * Sets the block to the given data type and updates the mask 'Data type'
	 * parameter, if present.
	 * 
	 * @param datatype
	 *            Data type to use.
	 */
    public void setDataType(ControllerDataType datatype) {
		this.datatype = datatype;
		updateMaskDataType();
    }
    
    /**
	 * Updates the mask 'Data type' parameter to reflect the current data type.
	 * This method only changes the mask parameter, but does not change the data type
	 * field of this class.
	 */
    private void updateMaskDataType() {
    	Mask mask = this.getMask();
    	
    	// Skipped while the data type is unset or the block has no mask, so a null type never
    	// clears the mask value.
    	if (datatype != null && mask != null) {
			// Check if parameter is present.
			List<String> paramNames = Arrays.asList(mask.getMaskParameterNames());
			if (paramNames.contains(IoBlock.MASKPARAM_DATATYPE)) {
				try {
					MaskParameter maskParam = mask.getMaskParameter(IoBlock.MASKPARAM_DATATYPE);
					maskParam.setValue(datatype.getName());
					// A failure here is only logged, so the block's data type and the mask value
					// can disagree afterwards.
					maskParam.getMaskDataType().updateData();
				} catch (Exception e) {
					logger.warn("IO Block {}: Mask Parameter '{}' not set to '{}': {}", this.getName(),
							IoBlock.MASKPARAM_DATATYPE, datatype.getName(), e.getMessage());
				}
			} else {
				// Parameter is not present: Do nothing
			}
		}
    }
    
    /**
     * Copies the data type selected in the mask back into the block; only the parameter named
     * "DataType" is used.
     */
    public void setUsedDataType() throws Exception {
        String[] paramNames;
        String curParamName;
        Mask mask = this.getMask();
        
        ControllerDataType selected;

        // Throws NullPointerException if the block has no mask.
        paramNames = mask.getMaskParameterNames();
        for (String paramName : paramNames) {
            curParamName = paramName;
            if (curParamName.equals(IoBlock.MASKPARAM_DATATYPE)) {
                selected = ControllerDataType.fromName(mask.getMaskParameter(IoBlock.MASKPARAM_DATATYPE).getValue());
                // Writes the type only when it is unset or differs, so an unchanged selection
                // causes no mask update.
                if (this.getUsedControllerIoDataType() == null) {
                    this.setUsedDataType(selected);
                } else if (!this.getUsedControllerIoDataType().equals(selected)) {
                    this.setUsedDataType(selected);
                }
            }
        }
    }
    
    /**
     * Loads the block data from the implementation.
     * Before calling this method, the block must have a valid parameter ID and
     * data type.
     * @param protocol Protocol used to load the data.
     * @throws Exception If the data value could not be acquired.
     */
    public void uploadBlockData(Protocol protocol) throws Exception {
    	logger.entry();
        // Parameter IDs below 1 are rejected before any communication takes place.
        if (this.paramId < 1) {
        	logger.info("IO Block {}: Invalid Parameter ID {}", getUniqueId(true), this.paramId);
            throw new Exception("IO Block " + this.getUniqueId(true) + ": Invalid Parameter ID " + this.paramId);
        }
        
        short[] data;
        // The block kind is taken from its name: only "Inport" and "Outport" blocks can be
        // uploaded.
        if (this.getName().equals(INPORT_NAME)) {
        	data = protocol.loadInportBlockData(this.paramId);
        } else if (this.getName().equals(OUTPORT_NAME)) {
        	data = protocol.loadOutportBlockData(this.paramId);
        } else {
        	throw new IllegalStateException("Invalid I/O block type");
        }
        
        // The received length must match the data type's byte size, as reported by getByteSize; a
        // mismatch leaves the stored value unchanged.
        if (datatype.getByteSize() != data.length) {
        	logger.warn("Implementation data size differs from block data type");
			throw new Exception("Implementation data size differs from block data type");
		}
        
        // The decoded raw value is stored as element (0, 0) of the numeric data.
        this.data.setReal(0, 0, BinaryDataUtils.getDataFromBytes(data, datatype, true));
        
    	logger.exit();
    }
    
    /**
	 * Returns the implementation internal value of the I/O block. This value is raw
	 * data. Depending on the implementation of the controller and the used data
	 * type, a {@link #getValue()} method call may deliver different results.
	 * 
	 * @return Implementation internal value of the I/O block.
	 */
    public double getImplementationValue() {
        return data.getReal(0, 0);
    }

    /**
     * Returns the numerical value of the I/O block.
	 * The value is the value as presented in simulation or manual download.
     * @return The numeric I/O block value.
     */
    public double getValue() {
    	// Throws NullPointerException if no data type is set.
    	double data;
		
		if (datatype.isInteger()) {
			// Integer types are read as Q-format with bitWidth - 1 fractional bits, so the result
			// is scaled by 2^-(bitWidth-1).
			data = QFormat.getDecValue(Double.valueOf(this.data.getReal(0, 0)).longValue(), datatype.getBitWidth() - 1,
					datatype.getBitWidth(), datatype.isSigned());
		} else {
			// Floating point types are just returned as-is
			data = getImplementationValue();
		}
		return data;
    }
    
    /**
     * Returns whether this block is of type Inport.
     * @return {@code true} if this block is of type Inport, {@code false} else.
     */
    public boolean isInport() {
    	// Inport and outport are told apart only by exact block name; a block can be neither.
    	return this.getName().equals(INPORT_NAME);
    }
    
    /**
     * Returns whether this block is of type Outport.
     * @return {@code true} if this block is of type Outport, {@code false} else.
     */
    public boolean isOutport() {
    	return this.getName().equals(OUTPORT_NAME);
    }
}
