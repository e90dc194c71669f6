package at.lcm.x2c.scope;

public enum ScopeState {
	/**
	 * Scope Idle State
	 */
	SCOPE_IDLE((short)0),

	/**
	 * Scope Wait Trigger Offline State
	 */
	SCOPE_WAITTRG_OFFLINE((short)1),

	/**
	 * Scope Sample Offline State
	 */
	SCOPE_SAMPLE_OFFLINE((short)2),

	/**
	 * Scope Trigger Sample Offline State
	 */
	SCOPE_TRG_SAMPLE((short)3),

	/**
	 * 	Scope Sample Online State
	 **/
	SCOPE_SAMPLE_ONLINE((short)4),

	/**
	 * 	Scope Wait Trigger positive Online State
	 **/
	SCOPE_WAITTRGPOS_ONLINE((short)5),

	/**
	 * 	Scope Wait Trigger negative Online State
	 **/
	SCOPE_WAITTRGNEG_ONLINE((short)6),

	/**
	 * Scope Trigger Sample Offline filled
	 */
	SCOPE_TRG_SAMPLE_OFFLINE((short)7),

	/**
	 * Scope Wait Trigger Negative used online for Measure-Mode
	 */
	SCOPE_WAIT_TRG_NEG_DELAY((short)8);

	private final short dspValue;

	private ScopeState(short dspValue) {
		this.dspValue = dspValue;
	}

	public short getDspValueFromObj() {
		return this.dspValue;
	}

	/**
	 * The inverse of getDspValueFromObj; the target's state codes 0 to 8 must stay in line with
	 * the constants above.
	 */
	public static ScopeState getObjFromDspValue(short dspValue) {
		switch (dspValue) {
			case 0:
				return SCOPE_IDLE;
			case 1:
				return SCOPE_WAITTRG_OFFLINE;
			case 2:
				return SCOPE_SAMPLE_OFFLINE;
			case 3:
				return SCOPE_TRG_SAMPLE;
			case 4:
				return SCOPE_SAMPLE_ONLINE;
			case 5:
				return SCOPE_WAITTRGPOS_ONLINE;
			case 6:
				return SCOPE_WAITTRGNEG_ONLINE;
			case 7:
				return SCOPE_TRG_SAMPLE_OFFLINE;
			case 8:
				return SCOPE_WAIT_TRG_NEG_DELAY;
			default:
				// Any other code from the target is rejected with an unchecked exception rather
				// than mapped to a state.
				throw new RuntimeException(
					"Invalid Scope State");
		}
	}
}
