/*
 * Holds one power view's configuration as public mutable fields plus a per-role channel array, and
 * moves it to and from a single XML element. read builds a fresh instance from the element's
 * attributes, clamping or replacing out-of-range values and inferring the speed source and motor
 * flag when their attributes are absent. write emits the fields as attributes, omitting speedUnit
 * when it is null, and copy duplicates all state. isUsed and getUsedChannel combine phases and
 * motor with the channel array, so callers get -1 for roles the current configuration ignores.
 */
package at.lcm.x2c.gui.scope.powerview;

import at.lcm.x2c.gui.scope.XmlAttributes;
import at.lcm.x2c.gui.scope.common.ViewChannels;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedSource;
import at.lcm.x2c.gui.scope.powerview.calc.SpeedUnit;
import at.lcm.x2c.gui.scope.powerview.calc.TorqueSource;
import at.lcm.x2c.gui.scope.powerview.calc.VoltageInput;

import java.util.Arrays;
import java.util.EnumSet;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/** Mutable power-analysis configuration for one power view. */
public final class PowerSettings {

	public static final String XML_ELEMENT = "Power";

	private static final String XML_SOURCE = "Source";
	private static final String XML_TORQUE_SOURCE = "TorqueSource";
	private static final String XML_POLE_PAIRS = "PolePairs";
	private static final String XML_FLUX_LINKAGE = "FluxLinkage";
	private static final String XML_LD = "Ld";
	private static final String XML_LQ = "Lq";
	private static final String XML_RS = "Rs";
	private static final String XML_VOLTAGE_INPUT = "VoltageInput";
	private static final String XML_FIXED_UDC = "FixedUdc";
	private static final String XML_SPEED_SOURCE = "SpeedSource";
	private static final String XML_SPEED_UNIT = "SpeedUnit";
	private static final String XML_SPEED_ELECTRICAL = "SpeedElectrical";
	private static final String XML_ANGLE_MECHANICAL = "AngleMechanical";
	private static final String XML_COMMON_MODE_REMOVAL = "CommonModeRemoval";
	private static final String XML_AVERAGING = "Averaging";
	private static final String XML_AVERAGE_COUNT = "AverageCount";
	private static final String XML_DIAGRAM = "Diagram";
	private static final String XML_TRAJECTORY = "Trajectory";
	private static final String XML_MOTOR = "Motor";
	private static final String XML_PHASES = "Phases";
	private static final String XML_VOLTAGE_CONNECTION = "VoltageConnection";
	private static final String XML_HARMONIC_COUNT = "HarmonicCount";
	private static final String XML_SHOWN_ROWS = "ShownRows";

	/**
	 * Harmonic and average limits are applied through the clamp methods, both by read and by any
	 * caller that uses them.
	 */
	public static final int DEFAULT_HARMONIC_COUNT = 40;
	public static final int MIN_HARMONIC_COUNT = 2;
	public static final int MAX_HARMONIC_COUNT = 100;
	public static final int DEFAULT_AVERAGE_COUNT = 8;
	public static final int MAX_AVERAGE_COUNT = 100;
	/**
	 * read falls back to this when the stored pole pair count is below 1.
	 */
	public static final int DEFAULT_POLE_PAIRS = 4;
	public static final int MAX_POLE_PAIRS = 100;
	public static final double DEFAULT_FLUX_LINKAGE = 0.01;
	public static final double DEFAULT_FIXED_UDC = 24.0;

	/**
	 * -1 stands for no source; read raises anything lower to -1 but applies no upper check.
	 */
	public int source = -1;
	/**
	 * One slot per PowerRole, indexed by ordinal, so adding a role grows the array with no other
	 * change; -1 marks an unassigned role. The field is final, so copy must fill the existing
	 * array rather than replace it.
	 */
	private final int[] channels = new int[PowerRole.values().length];

	public VoltageInput voltageInput = VoltageInput.VOLTS;
	public double fixedUdc = DEFAULT_FIXED_UDC;
	public boolean commonModeRemoval = false;
	public TorqueSource torqueSource = TorqueSource.NONE;
	public int polePairs = DEFAULT_POLE_PAIRS;
	/** Permanent-magnet flux linkage. */
	public double fluxLinkage = DEFAULT_FLUX_LINKAGE;
	/** Direct/quadrature inductances and stator resistance. */
	public double ld = 0.0;
	public double lq = 0.0;
	public double rs = 0.0;
	public SpeedSource speedSource = SpeedSource.NONE;
	/** Manual speed unit, or null when none is set. */
	public SpeedUnit speedUnit = null;
	/** When true, the measured/converted speed is interpreted as electrical. */
	public boolean speedElectrical = false;
	/** When true, the measured/converted angle is interpreted as mechanical. */
	public boolean angleMechanical = false;
	public boolean averaging = false;
	public int averageCount = DEFAULT_AVERAGE_COUNT;
	public PowerDiagram diagram = PowerDiagram.PHASORS;
	public boolean trajectory = false;
	/** Motor section enabled/shown. */
	public boolean motor = false;
	/** 3 or 1 phases. */
	public int phases = 3;
	public VoltageConnection voltageConnection = VoltageConnection.PHASE;
	public int harmonicCount = DEFAULT_HARMONIC_COUNT;
	/**
	 * Defaults to every quantity; copy builds a new set so that a copy and its source never share
	 * it.
	 */
	public EnumSet<PowerQuantity> shownRows = EnumSet.allOf(PowerQuantity.class);

	public PowerSettings() {
		// Without this fill, Java's zero default would make every role look assigned to channel 0.
		Arrays.fill(this.channels, -1);
	}

	public int getChannel(PowerRole role) {
		return this.channels[role.ordinal()];
	}

	public void setChannel(PowerRole role, int channel) {
		// Invalid channels are stored as -1, so the array only ever holds -1 or a channel accepted
		// by ViewChannels.
		this.channels[role.ordinal()] = ViewChannels.isValidChannel(channel) ? channel : -1;
	}

	/**
	 * Whether a probe role participates in the calculation: the UB, UC, IB and
	 * IC roles only when not single-phase, mechanical roles only with the
	 * motor section enabled.
	 */
	public boolean isUsed(PowerRole role) {
		// Example: with phases 1 and motor false, UB returns false, SPEED returns false and any
		// other role returns true.
		switch (role) {
			case SPEED:
			case TORQUE:
				return this.motor;
			case UB:
			case UC:
			case IB:
			case IC:
				return this.phases != 1;
			default:
				return true;
		}
	}

	/** The channel feeding a role, or -1 when the role is unassigned or unused. */
	public int getUsedChannel(PowerRole role) {
		// A used but unassigned role still yields -1, because getChannel returns the stored -1.
		return isUsed(role) ? getChannel(role) : -1;
	}

	public static int clampAverageCount(int value) {
		// Example: 0 becomes 1, 250 becomes 100, 8 stays 8.
		return Math.max(1, Math.min(MAX_AVERAGE_COUNT, value));
	}

	public static int clampHarmonicCount(int value) {
		// Example: 1 becomes 2, 40 stays 40, 500 becomes 100.
		return Math.max(MIN_HARMONIC_COUNT, Math.min(MAX_HARMONIC_COUNT, value));
	}

	/**
	 * Whether any motor-related setting is in use: speed or torque channel,
	 * torque source, speed/angle interpretation flags, or Rs > 0.
	 */
	private boolean usesMotorPart() {
		// Reads raw channels rather than getUsedChannel, so the result does not depend on the
		// motor flag it is used to infer in read.
		return getChannel(PowerRole.SPEED) != -1
				|| getChannel(PowerRole.TORQUE) != -1
				|| this.torqueSource != TorqueSource.NONE
				|| this.speedElectrical
				|| this.angleMechanical
				|| this.rs > 0.0;
	}

	public PowerSettings copy() {
		PowerSettings copy = new PowerSettings();
		copy.source = this.source;
		// Copies values into the copy's own array, so later setChannel calls on either instance do
		// not affect the other.
		System.arraycopy(this.channels, 0, copy.channels, 0, this.channels.length);
		copy.voltageInput = this.voltageInput;
		copy.fixedUdc = this.fixedUdc;
		copy.commonModeRemoval = this.commonModeRemoval;
		copy.torqueSource = this.torqueSource;
		copy.polePairs = this.polePairs;
		copy.fluxLinkage = this.fluxLinkage;
		copy.ld = this.ld;
		copy.lq = this.lq;
		copy.rs = this.rs;
		copy.speedSource = this.speedSource;
		copy.speedUnit = this.speedUnit;
		copy.speedElectrical = this.speedElectrical;
		copy.angleMechanical = this.angleMechanical;
		copy.averaging = this.averaging;
		copy.averageCount = this.averageCount;
		copy.diagram = this.diagram;
		copy.trajectory = this.trajectory;
		copy.motor = this.motor;
		copy.phases = this.phases;
		copy.voltageConnection = this.voltageConnection;
		copy.harmonicCount = this.harmonicCount;
		// Enum fields above are copied by reference, while the mutable EnumSet needs its own
		// instance.
		copy.shownRows = EnumSet.copyOf(this.shownRows);
		return copy;
	}

	/**
	 * Expects the reader on the start tag of the element and reads its attributes from that event.
	 * Any attribute that is absent keeps the constructor default, and on return the reader sits on
	 * the element's end tag.
	 */
	public static PowerSettings read(XMLStreamReader xmlReader) throws XMLStreamException {
		PowerSettings settings = new PowerSettings();
		// Example: a stored -5 becomes -1.
		settings.source = Math.max(-1, XmlAttributes.intAttribute(xmlReader, XML_SOURCE, -1));
		for (PowerRole role : PowerRole.values()) {
			// Goes through setChannel, so an invalid stored index becomes -1.
			settings.setChannel(role, XmlAttributes.intAttribute(xmlReader, role.getXmlName(), -1));
		}
		settings.voltageInput = XmlAttributes.enumAttribute(xmlReader, XML_VOLTAGE_INPUT, VoltageInput.class,
				settings.voltageInput);
		// Zero, negative, NaN or infinite values fall back to the default; for example 0 becomes
		// 24.0.
		settings.fixedUdc = positiveOr(XmlAttributes.doubleAttribute(xmlReader, XML_FIXED_UDC, settings.fixedUdc),
				DEFAULT_FIXED_UDC);
		settings.commonModeRemoval = XmlAttributes.booleanAttribute(xmlReader, XML_COMMON_MODE_REMOVAL,
				settings.commonModeRemoval);
		settings.torqueSource = XmlAttributes.enumAttribute(xmlReader, XML_TORQUE_SOURCE, TorqueSource.class,
				settings.torqueSource);
		// A value below 1 is replaced by the default and anything above the maximum is capped; for
		// example 0 becomes 4 and 250 becomes 100.
		settings.polePairs = XmlAttributes.intAttribute(xmlReader, XML_POLE_PAIRS, settings.polePairs);
		if (settings.polePairs < 1) {
			settings.polePairs = DEFAULT_POLE_PAIRS;
		}
		settings.polePairs = Math.min(MAX_POLE_PAIRS, settings.polePairs);
		settings.fluxLinkage = positiveOr(XmlAttributes.doubleAttribute(xmlReader, XML_FLUX_LINKAGE,
				settings.fluxLinkage), DEFAULT_FLUX_LINKAGE);
		// Negative, NaN or infinite values become 0.0.
		settings.ld = nonNegativeOrZero(XmlAttributes.doubleAttribute(xmlReader, XML_LD, settings.ld));
		settings.lq = nonNegativeOrZero(XmlAttributes.doubleAttribute(xmlReader, XML_LQ, settings.lq));
		settings.rs = nonNegativeOrZero(XmlAttributes.doubleAttribute(xmlReader, XML_RS, settings.rs));
		// Without a SpeedSource attribute, default to a channel speed source
		// when a speed channel is assigned.
		SpeedSource oldSpeedSource = settings.getChannel(PowerRole.SPEED) != -1
				? SpeedSource.CHANNEL : SpeedSource.NONE;
		// Must run after the channel loop, because the fallback checks the SPEED channel that the
		// loop has just read.
		settings.speedSource = XmlAttributes.enumAttribute(xmlReader, XML_SPEED_SOURCE, SpeedSource.class,
				oldSpeedSource);
		// The fallback is null rather than the current field, which matches write leaving the
		// attribute out when the unit is null.
		settings.speedUnit = XmlAttributes.enumAttribute(xmlReader, XML_SPEED_UNIT, SpeedUnit.class, null);
		settings.speedElectrical = XmlAttributes.booleanAttribute(xmlReader, XML_SPEED_ELECTRICAL,
				settings.speedElectrical);
		settings.angleMechanical = XmlAttributes.booleanAttribute(xmlReader, XML_ANGLE_MECHANICAL,
				settings.angleMechanical);
		settings.averaging = XmlAttributes.booleanAttribute(xmlReader, XML_AVERAGING, settings.averaging);
		settings.averageCount = clampAverageCount(XmlAttributes.intAttribute(xmlReader, XML_AVERAGE_COUNT,
				settings.averageCount));
		settings.diagram = XmlAttributes.enumAttribute(xmlReader, XML_DIAGRAM, PowerDiagram.class,
				settings.diagram);
		settings.trajectory = XmlAttributes.booleanAttribute(xmlReader, XML_TRAJECTORY, settings.trajectory);
		// Any value other than 1 becomes 3; for example a stored 2 reads back as 3.
		settings.phases = XmlAttributes.intAttribute(xmlReader, XML_PHASES, settings.phases) == 1 ? 1 : 3;
		settings.voltageConnection = XmlAttributes.enumAttribute(xmlReader, XML_VOLTAGE_CONNECTION,
				VoltageConnection.class, settings.voltageConnection);
		settings.harmonicCount = clampHarmonicCount(XmlAttributes.intAttribute(xmlReader, XML_HARMONIC_COUNT,
				settings.harmonicCount));
		// Takes the raw attribute value and passes it on unchecked, so an absent attribute reaches
		// parse as null.
		settings.shownRows = PowerQuantity.parse(xmlReader.getAttributeValue(null, XML_SHOWN_ROWS));
		// Without a Motor attribute, enable the motor section when any
		// motor-related setting is in use.
		settings.motor = XmlAttributes.hasAttribute(xmlReader, XML_MOTOR)
				? XmlAttributes.booleanAttribute(xmlReader, XML_MOTOR, settings.motor)
				: settings.usesMotorPart();
		// Runs after every motor-related field is read, so usesMotorPart above sees final values.
		// nextTag skips whitespace and reports each child start tag, and each child is skipped
		// whole. The loop ends on the element's end tag; non-whitespace text makes nextTag throw.
		for (int event = xmlReader.nextTag(); event == XMLStreamConstants.START_ELEMENT;
				event = xmlReader.nextTag()) {
			XmlAttributes.skipElement(xmlReader);
		}
		return settings;
	}

	private static double positiveOr(double value, double fallback) {
		// NaN fails the greater-than test, so NaN falls back as well as zero, negatives and
		// infinities.
		return value > 0.0 && !Double.isInfinite(value) ? value : fallback;
	}

	/**
	 * NaN fails the comparison and so also becomes 0.0.
	 */
	private static double nonNegativeOrZero(double value) {
		return value >= 0.0 && !Double.isInfinite(value) ? value : 0.0;
	}

	/**
	 * Writes the channels of every role, including roles that isUsed currently rejects, so
	 * switching phases or motor back restores their channels. Motor is always written, so read's
	 * inference applies only to elements without that attribute.
	 */
	public void write(XMLStreamWriter xmlWriter) throws XMLStreamException {
		xmlWriter.writeStartElement(XML_ELEMENT);
		xmlWriter.writeAttribute(XML_SOURCE, Integer.toString(this.source));
		for (PowerRole role : PowerRole.values()) {
			xmlWriter.writeAttribute(role.getXmlName(), Integer.toString(getChannel(role)));
		}
		xmlWriter.writeAttribute(XML_VOLTAGE_INPUT, this.voltageInput.name());
		xmlWriter.writeAttribute(XML_FIXED_UDC, Double.toString(this.fixedUdc));
		xmlWriter.writeAttribute(XML_COMMON_MODE_REMOVAL, Boolean.toString(this.commonModeRemoval));
		xmlWriter.writeAttribute(XML_TORQUE_SOURCE, this.torqueSource.name());
		xmlWriter.writeAttribute(XML_POLE_PAIRS, Integer.toString(this.polePairs));
		xmlWriter.writeAttribute(XML_FLUX_LINKAGE, Double.toString(this.fluxLinkage));
		xmlWriter.writeAttribute(XML_LD, Double.toString(this.ld));
		xmlWriter.writeAttribute(XML_LQ, Double.toString(this.lq));
		xmlWriter.writeAttribute(XML_RS, Double.toString(this.rs));
		xmlWriter.writeAttribute(XML_SPEED_SOURCE, this.speedSource.name());
		if (this.speedUnit != null) {
			xmlWriter.writeAttribute(XML_SPEED_UNIT, this.speedUnit.name());
		}
		xmlWriter.writeAttribute(XML_SPEED_ELECTRICAL, Boolean.toString(this.speedElectrical));
		xmlWriter.writeAttribute(XML_ANGLE_MECHANICAL, Boolean.toString(this.angleMechanical));
		xmlWriter.writeAttribute(XML_AVERAGING, Boolean.toString(this.averaging));
		xmlWriter.writeAttribute(XML_AVERAGE_COUNT, Integer.toString(this.averageCount));
		xmlWriter.writeAttribute(XML_DIAGRAM, this.diagram.name());
		xmlWriter.writeAttribute(XML_TRAJECTORY, Boolean.toString(this.trajectory));
		xmlWriter.writeAttribute(XML_MOTOR, Boolean.toString(this.motor));
		xmlWriter.writeAttribute(XML_PHASES, Integer.toString(this.phases));
		xmlWriter.writeAttribute(XML_VOLTAGE_CONNECTION, this.voltageConnection.name());
		xmlWriter.writeAttribute(XML_HARMONIC_COUNT, Integer.toString(this.harmonicCount));
		// Written through PowerQuantity.format, the counterpart of the parse call in read.
		xmlWriter.writeAttribute(XML_SHOWN_ROWS, PowerQuantity.format(this.shownRows));
		xmlWriter.writeEndElement();
	}
}
