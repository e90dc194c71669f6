package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;

/**
 * LNet protocol version 5: the frame length field has one byte.
 */
public class LNetV5 extends LNet {

    /**
     * Creates an unconnected protocol whose node and interface are read by xml2obj.
     */
    public LNetV5() {
    }

    /**
     * @param com hardware interface to the target
     * @param node LNet node number of the target
     */
    public LNetV5(HwInterface com, int node) {
        super(com, node);
    }

    @Override
    public int getVersion() {
        return 5;
    }

    @Override
    int getLengthFieldSize() {
        // A one-byte length field holds at most 255, which bounds the frame length this version
        // can express.
        return 1;
    }
}
