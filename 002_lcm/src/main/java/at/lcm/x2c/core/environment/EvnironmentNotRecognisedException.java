/*
 * Deprecated unchecked exception signalling an unrecognised environment; it can be raised with or
 * without a message.
 */
package at.lcm.x2c.core.environment;

@Deprecated
public class EvnironmentNotRecognisedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public EvnironmentNotRecognisedException() {

    }

    public EvnironmentNotRecognisedException(String message) {
        super(message);
    }
}
