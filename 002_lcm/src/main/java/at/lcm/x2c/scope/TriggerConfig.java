package at.lcm.x2c.scope;

import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.QFormat;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

public class TriggerConfig extends Config {

	private static final long serialVersionUID = 1L;	

	/* Delay limits */

	private static final double MIN_DELAY = -1.0;
	private static final double MAX_DELAY = 1.0;

	/* XML strings */
	                                                                  
	private static final String XML_EDGETYPE = "EdgeType";
	private static final String XML_LEVEL = "Level";
	private static final String XML_DELAY = "Delay";
	private static final String XML_MODE = "Mode";
	
	private static final String XML_ATT_NATIVE = "Native"; 


	/** The old TriggerMode - superseeded by Mode enum.
	 * Still exists because it is used in a corresponding deprecated method. */
	@Deprecated
	public enum TriggerMode {
		/**
		 * Target values match Mode, so the deprecated setMode keeps the same value sent to the
		 * target.
		 */
		AUTO((short) 0),
		NORMAL((short) 1);

		// Value specifies the target value
		private final short targetValue;

		TriggerMode(short targetValue) {
			this.targetValue = targetValue;
		}
		
		public short getTargetValue() {
			return targetValue;
		}

		public static TriggerMode forTargetValue(short targetValue) {
			switch(targetValue) {
			case 0:
				return AUTO;
			case 1:
				return NORMAL;
			default:
				throw new IllegalStateException("Invalid Trigger Mode target value");
			}
		}
	}

	public enum Mode {
		AUTO((short) 0),
		NORMAL((short) 1);

		// Value specifies the target value
		private final short targetValue;

		Mode(short targetValue) {
			this.targetValue = targetValue;
		}

		public short getTargetValue() {
			return targetValue;
		}

		public static Mode forTargetValue(short targetValue) {
			switch(targetValue) {
				case 0:
					return AUTO;
				case 1:
					return NORMAL;
				default:
					throw new IllegalStateException("Invalid Trigger Mode target value");
			}
		}
	}

	/**
	 * Target values do not follow declaration order (FALLING is 0, RISING is 1), so use
	 * getTargetValue and forTargetValue, never ordinal().
	 */
	public enum EdgeType {
		RISING((short) 1),
		FALLING((short) 0),
		ANY((short) 2);
		
		// Value specifies the target value
		private final short targetValue;
		
		EdgeType(short targetValue) {
			this.targetValue = targetValue;
		}
		
        public short getTargetValue() {
            return targetValue;
        }	

        public static EdgeType forTargetValue(short targetValue) {
        	switch(targetValue) {
			case 0:
				return FALLING;
			case 1:
				return RISING;
			case 2:
				return ANY;
			default:
				throw new IllegalStateException("Invalid Trigger EdgeType target value");
			}
        }
	}

	/* Variables */

    private double level;
    private EdgeType edge;
    private Mode mode;
    private double delay;
    private boolean isNativeLevel;
	
	/** Constructor.
	 *  Set trigger enable to false, by default.
	 */
	public TriggerConfig() {
		level = 0.0;
		edge = EdgeType.RISING;
		mode = Mode.AUTO;
		delay = 0.0;
		isNativeLevel = false;
		// A new trigger starts on address 0 as INT16 and is disabled until setMode(NORMAL) is
		// called.
		source = new AddressSource(BigInteger.ZERO, ControllerDataType.INT16);
		enable = false;
	}

	@Override
	public ControllerDataType getDataType() {
		ControllerDataType dataType = super.getDataType();
		// With no resolved source, INT16 is the fallback, so the level encoding always has a bit
		// width.
		return dataType != null ? dataType : ControllerDataType.INT16;
	}
	
	@Override
	public BigInteger getAddress() {
		BigInteger address = super.getAddress();
		return address != null ? address : BigInteger.ZERO;
	}

	public boolean isBooleanSource() {
		return getDataType() == ControllerDataType.BOOL;
	}

	public double getEffectiveLevel() {
		if (isBooleanSource()) {
			// A boolean source ignores level: FALLING triggers at 0, while RISING and ANY trigger
			// at 1.
			return edge == EdgeType.FALLING ? 0 : 1;
		} else {
			return level;
		}
	}

	/**
	 * Returns the level value that is to be transmitted to the firmware.
	 * A normalized level is scaled by 2^(N-1) (N... #bits of trigger data type);
	 * native levels and boolean sources are returned unscaled.
	 *    
	 *   @return value corresponding to the target trigger level
	 */
    protected Number getDspLevelValue() {
        Number value;

        if (isBooleanSource()) {
        	value = getEffectiveLevel();
		} else {
            if (isNativeLevel) {
                value = this.level;
            } else {
                // Scale by the bit width of the trigger data type
                value = this.level * Math.pow(2.0, getDataType().getBitWidth() - 1);
            }
		}

        return value;
    }

    protected List<Short> getDspLevelData() {
        ControllerDataType type = getDataType();
        int size = type.getByteSize();
        List<Short> data = new ArrayList<Short>();

        long value;
        if (isBooleanSource()) {
			value = Double.valueOf(getEffectiveLevel()).longValue();
		} else {
	        if (type.isInteger()) {
	        	short bitWidth = type.getBitWidth();
                if (isNativeLevel) {
                    // longValue truncates toward zero, e.g. 12.9 becomes 12.
                    value = Double.valueOf(level).longValue();
                } else {
                    value = QFormat.getQValue(level, bitWidth - 1, bitWidth, type.isSigned());
                }
	        } else {
                // Use the raw bit pattern of the floating point level
                switch (type.getBitWidth()) {
                    case 32:
                        // A negative float pattern is sign-extended to long, but only the lowest
                        // size bytes are emitted below.
                        value = (long) Float.floatToRawIntBits((float) level);
                        break;
                    case 64:
                        value = Double.doubleToRawLongBits(level);
                        break;
                    default:
                        // Only 32- and 64-bit floating point types can be encoded.
                        throw new IllegalStateException("Invalid bitwidth '" + type.getBitWidth() + "' for floating point data type");
                }
	        }
		}

        // Split into bytes, least significant first
        for (short i = 0; i < size; i++) {
			// Each entry holds one unsigned byte (0..255). Example: 0x1234 with size 2 gives
			// [0x34, 0x12], and -1 as INT16 gives [0xff, 0xff].
			data.add((short) ((value >> (8 * i)) & 0xff));
		}

        return data;
    }

	/** @return the level value for the trigger. */
	public double getLevel() {
		return level;
	}

    /** @return {@code true} if the level is interpreted as a native value or {@code false} if the value is interpreted in QFormat. */
    public boolean isNativeLevel() {
        return isNativeLevel;
    }
	
	/** @return the edge type used by the trigger. */
	public EdgeType getEdgeType() {
		return edge;
	}
	
	/** @return the delay which the trigger uses. */
	public double getDelay() {
		return delay;
	}

	/** @return the mode which the trigger uses. */
	public Mode getMode() {
		return mode;
	}
	
	/** Sets the level (normalized) used by the trigger.
	 * 
	 * @param level
	 * 		Trigger value [-1..1]
	 */
	public void setLevel(double level) {
		// Calling this also clears the native flag, so the level is scaled again.
		setLevel(level, false);
	}

    /**
     * Sets the level used by the trigger
     *
     * @param level
     *      The level
     * @param isNative
     *      If {@code true} the level is interpreted as native value {@see {@link #isNativeLevel}}
     */
    public void setLevel(double level, boolean isNative) {
        this.level = level;
        this.isNativeLevel = isNative;
    }

	public void setEdgeType(EdgeType edgeType) {
		this.edge = edgeType;
	}
	
	/** Sets the mode trigger uses.
	 * 
	 * @deprecated Use {@link #setMode(Mode)}
	 * 
	 * @param mode
	 * 		Trigger mode
	 */
    @Deprecated
	public void setMode(TriggerMode mode) {
		// A null mode throws NullPointerException at the switch.
		Mode newMode = null;
		switch(mode) {
		case AUTO:
			newMode = Mode.AUTO;
			break;
		case NORMAL:
			newMode = Mode.NORMAL;
			break;
		default:
			throw new IllegalStateException("Invalid Trigger Mode type");
		}
		setMode(newMode);
	}

	public void setMode(Mode mode) {
		// Setting the mode also sets enable: NORMAL enables the trigger and AUTO disables it.
		this.enable = mode == Mode.NORMAL;
		this.mode = mode;
	}

	/** Sets the delay trigger uses.
	 * 
	 * @param delay Delay -100% ... +100%
	 */
	public void setDelay(double delay) throws Exception {
		// Both limits are inclusive, so -1.0 and 1.0 are accepted and the message shows them as
		// percent.
		if (delay < MIN_DELAY) {
			throw new Exception("Minimum Delay Value = " + String.valueOf(MIN_DELAY * 100) + "%");
		} else if (delay > MAX_DELAY) {
			throw new Exception("Maximum Delay Value = " + String.valueOf(MAX_DELAY * 100) + "%");
		} else {
			this.delay = delay;
		}
	}	
	
	
	/* XML Serialization */
	
	@Override
	protected void obj2xml( XMLStreamWriter xmlWriter ) throws Exception {
		
		super.obj2xml(xmlWriter);

	    xmlWriter.writeStartElement(XML_EDGETYPE);
	    xmlWriter.writeCharacters(edge.toString());
	    xmlWriter.writeEndElement();
			  
	    xmlWriter.writeStartElement(XML_LEVEL);
        xmlWriter.writeAttribute(XML_ATT_NATIVE, Boolean.toString(this.isNativeLevel));
	    xmlWriter.writeCharacters(Double.valueOf(level).toString());
	    xmlWriter.writeEndElement();
			  
	    xmlWriter.writeStartElement(XML_DELAY);
	    xmlWriter.writeCharacters(Double.valueOf(delay).toString());
	    xmlWriter.writeEndElement();
			  
	    xmlWriter.writeStartElement(XML_MODE);
	    xmlWriter.writeCharacters(mode.toString());
	    xmlWriter.writeEndElement();
	}
	
	@Override
	protected void xml2obj( XMLStreamReader xmlReader ) throws Exception {
		// Run until the end
	    while( xmlReader.isStartElement() ) {
	        String strName = xmlReader.getLocalName();
	        if (strName.equals("Config")) {
	        	super.xml2obj(xmlReader);
	        } else if (strName.equals(XML_EDGETYPE)) {
	        	// The text must be an exact constant name; any other name throws
	        	// IllegalArgumentException.
	        	edge = EdgeType.valueOf(xmlReader.getElementText());
	        } else if (strName.equals(XML_LEVEL)) {
	        	String strNative = xmlReader.getAttributeValue(null, XML_ATT_NATIVE);
	        	if (strNative != null) {
	        		this.isNativeLevel = Boolean.parseBoolean(strNative);
	        	} else {
	        		// A missing Native attribute reads as a normalized level.
	        		this.isNativeLevel = false;
	        	}
	        	level = Double.valueOf(xmlReader.getElementText());
	        } else if (strName.equals(XML_DELAY)) {
	        	// The value is assigned directly, so the range check in setDelay is not applied.
	        	delay = Double.valueOf(xmlReader.getElementText());
	        } else if (strName.equals(XML_MODE)) {
	        	mode = Mode.valueOf(xmlReader.getElementText());
	        } 
	        xmlReader.next();
	    }
	}

}
