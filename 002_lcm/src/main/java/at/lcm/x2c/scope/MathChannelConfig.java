package at.lcm.x2c.scope;

import java.awt.Color;

import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A channel computed from one or two display channels (its operands, given by display index).
 */
public class MathChannelConfig extends ChannelConfig {

	private static final long serialVersionUID = 1L;

	public static final Color[] DEFAULT_COLORS = { new Color(0x80, 0x40, 0x00), new Color(0x00, 0x80, 0x80),
			new Color(0x80, 0x00, 0x80), new Color(0x80, 0x80, 0x00) };

	/* XML strings */

	private static final String XML_ENABLE = "Enable";
	private static final String XML_FUNCTION = "Function";
	private static final String XML_SOURCE_A = "SourceA";
	private static final String XML_SOURCE_B = "SourceB";

	/** The operation; its text is shown between or before the operands. */
	public enum Function {
		ADD("+", 2),
		SUBTRACT("-", 2),
		MULTIPLY("*", 2),
		DIVIDE("/", 2),
		NEGATE("-x", 1),
		ABS("abs", 1);

		private final String text;
		private final int operandCount;

		Function(String text, int operandCount) {
			this.text = text;
			this.operandCount = operandCount;
		}

		public int getOperandCount() {
			return operandCount;
		}

		double apply(double a, double b) {
			switch (this) {
			case ADD:
				return a + b;
			case SUBTRACT:
				return a - b;
			case MULTIPLY:
				return a * b;
			case DIVIDE:
				// Division by zero yields Infinity or NaN by double arithmetic, never an
				// exception.
				return a / b;
			case NEGATE:
				return -a;
			default:
				return Math.abs(a);
			}
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * Transient, so it is null after Java deserialization (including RMI) until setScope(). Until
	 * then isEnabled() is false and the vectors are empty.
	 */
	private transient Scope scope;
	private Function function = Function.ADD;
	/**
	 * -1 means no operand selected.
	 */
	private int sourceA = -1;
	private int sourceB = -1;

	public MathChannelConfig(String name) {
		super(name, null, 1.0, 0.0);
	}

	void setScope(Scope scope) {
		this.scope = scope;
	}

	public Function getFunction() {
		return function;
	}

	public void setFunction(Function function) {
		this.function = function;
	}

	public int getSourceA() {
		return sourceA;
	}

	public void setSourceA(int index) {
		this.sourceA = index;
	}

	public int getSourceB() {
		return sourceB;
	}

	public void setSourceB(int index) {
		this.sourceB = index;
	}

	/** @return the display indices the function uses (unset operands left out) */
	public int[] getOperands() {
		int count = 0;
		int[] operands = new int[function.getOperandCount()];
		if (sourceA >= 0) {
			operands[count++] = sourceA;
		}
		// sourceB counts only for two-operand functions.
		if (operands.length > 1 && sourceB >= 0) {
			operands[count++] = sourceB;
		}
		// Example: ADD with sourceA = -1 and sourceB = 4 gives [4], so B lands in the first slot
		// and the result is shorter than the function needs.
		return java.util.Arrays.copyOf(operands, count);
	}

	/** A controller channel was inserted at display index {@code index}: later indices move up. */
	void channelInserted(int index) {
		// Example: inserting at 2 moves operand 2 to 3 and leaves operand 1 unchanged.
		sourceA = sourceA >= index ? sourceA + 1 : sourceA;
		sourceB = sourceB >= index ? sourceB + 1 : sourceB;
	}

	/** The controller channel at display index {@code index} was removed. */
	void channelRemoved(int index) {
		// A removed operand becomes -1, which keeps the channel disabled until a new one is
		// chosen.
		sourceA = sourceA == index ? -1 : (sourceA > index ? sourceA - 1 : sourceA);
		sourceB = sourceB == index ? -1 : (sourceB > index ? sourceB - 1 : sourceB);
	}

	/** @return the own enable setting, regardless of operands and the math gate */
	public boolean isEnableSetting() {
		return enable;
	}

	/** @return true if set enabled, math channels are active and all operands are enabled */
	@Override
	public boolean isEnabled() {
		if (!enable || scope == null || !scope.isMathChannelsActive()) {
			return false;
		}
		int[] operands = getOperands();
		// An unset operand disables the channel.
		if (operands.length < function.getOperandCount()) {
			return false;
		}
		for (int operand : operands) {
			ChannelConfig channel = scope.getDisplayChannel(operand);
			if (channel == null || !channel.isEnabled()) {
				return false;
			}
		}
		return true;
	}

	/** @return true if the display channel may be an operand: not this channel and no cycle */
	public boolean canUseAsSource(int index) {
		if (scope == null) {
			return false;
		}
		ChannelConfig channel = scope.getDisplayChannel(index);
		if (channel == null || channel == this) {
			return false;
		}
		if (channel instanceof MathChannelConfig) {
			for (int operand : ((MathChannelConfig) channel).getOperands()) {
				// Recurses through math operands. A path leading back to this channel fails at the
				// channel == this check.
				if (!canUseAsSource(operand)) {
					return false;
				}
			}
		}
		return true;
	}

	private ChannelConfig operand(int index) {
		return scope != null ? scope.getDisplayChannel(index) : null;
	}

	@Override
	public int getVectorSize() {
		// Size follows the computed values, not a stored sample list.
		return getValueVector().length;
	}

	@Override
	public double[] getTimestampVector(double ts) {
		ChannelConfig a = operand(sourceA);
		double[] times = a != null ? a.getTimestampVector(ts) : new double[0];
		// Time stamps come from operand A, cut to the value length so both arrays line up.
		return java.util.Arrays.copyOf(times, Math.min(times.length, getValueVector().length));
	}

	/** @return the function of the operands' values, then gain and offset */
	@Override
	public double[] getValueVector() {
		ChannelConfig a = operand(sourceA);
		// One-operand functions get a as b. apply() ignores b for them.
		ChannelConfig b = function.getOperandCount() > 1 ? operand(sourceB) : a;
		if (a == null || b == null) {
			return new double[0];
		}
		double[] va = a.getValueVector();
		double[] vb = b.getValueVector();
		// The shorter operand sets the length.
		double[] values = new double[Math.min(va.length, vb.length)];
		for (int i = 0; i < values.length; i++) {
			// Operands are already scaled by their own gain and offset. Example: SUBTRACT of 1.0
			// and 0.5, gain 2, offset 1, gives 2.0.
			values[i] = function.apply(va[i], vb[i]) * getGain() + getOffset();
		}
		return values;
	}

	@Override
	public double[][] getDataVector(double ts) {
		return new double[][] { getTimestampVector(ts), getValueVector() };
	}

	@Override
	public void updateSource(Scope scope) {
		// Computed from other channels: nothing to resolve
	}

	/* XML Serialization */

	@Override
	protected void obj2xml(XMLStreamWriter xmlWriter) throws Exception {
		writeAttributes(xmlWriter);
		// Enable is written as an attribute, since no Config element is written.
		xmlWriter.writeAttribute(XML_ENABLE, String.valueOf(enable));
		xmlWriter.writeAttribute(XML_FUNCTION, function.name());
		xmlWriter.writeAttribute(XML_SOURCE_A, String.valueOf(sourceA));
		xmlWriter.writeAttribute(XML_SOURCE_B, String.valueOf(sourceB));
	}

	/** Reads {@code <MathChannelConfig>}; starts on its start tag and ends on its end tag. */
	@Override
	protected void xml2obj(XMLStreamReader xmlReader) throws Exception {
		readAttributes(xmlReader);
		enable = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_ENABLE));
		function = Function.valueOf(xmlReader.getAttributeValue(null, XML_FUNCTION));
		// A missing or malformed index throws NumberFormatException.
		sourceA = Integer.parseInt(xmlReader.getAttributeValue(null, XML_SOURCE_A));
		sourceB = Integer.parseInt(xmlReader.getAttributeValue(null, XML_SOURCE_B));
		xmlReader.next();
	}

}
