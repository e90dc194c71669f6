/*
 * Lists the states of the model parameter manager, each with a numeric code and a flag marking it
 * as a failure. The static valueOf(int) maps a code back to its constant and throws
 * IllegalArgumentException for any value outside 0 to 7.
 */
package at.lcm.x2c.communication.protocol;

/**
 * Values that can be returned from getModelParamMgmtState
 * according to the status of the model parameter manager
 */
public enum MpmState {
    /**
     * OK and BUSY are the only states whose isFailure() returns false.
     */
    OK(0, false),
    BUSY(1, false),
    FAIL_BLOCKNOTFOUND(2, true),
    FAIL_BUFFERSIZE(3, true),
    FAIL_LOADSAVE(4, true),
    FAIL_NVM(5, true),
    FAIL_IDENTIFIER(6, true),
    FAIL_BLOCKPARAMSIZE(7, true);

    private int value;
    private boolean failure;

    MpmState(int state, boolean failureState) {
        this.value = state;
        this.failure = failureState;
    }

    int getValue() {
        return value;
    }

    public boolean isFailure() {
        return failure;
    }

    /**
     * Overloads the enum's built-in valueOf(String) by taking the numeric code, and it is
     * package-private.
     */
    static MpmState valueOf(int stateValue) {
        switch (stateValue) {
            case 0:
                return OK;
            case 1:
                return BUSY;
            case 2:
                return FAIL_BLOCKNOTFOUND;
            case 3:
                return FAIL_BUFFERSIZE;
            case 4:
                return FAIL_LOADSAVE;
            case 5:
                return FAIL_NVM;
            case 6:
                return FAIL_IDENTIFIER;
            case 7:
                return FAIL_BLOCKPARAMSIZE;
            default:
                throw new IllegalArgumentException("Invalid or unsupported MPM state");
        }
    }

}
