package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;

/**
 * LNet protocol version 6: the frame length field has two bytes (little endian).
 */
public class LNetV6 extends LNet {

    /**
     * Creates an unconnected protocol whose node and interface are read by xml2obj.
     */
    public LNetV6() {
    }

    /**
     * @param com hardware interface to the target
     * @param node LNet node number of the target
     */
    public LNetV6(HwInterface com, int node) {
        super(com, node);
    }

    @Override
    public int getVersion() {
        return 6;
    }

    /**
     * Version 6 uses two length bytes, little endian per the class comment, so one frame holds at
     * most 65535 length units.
     */
    @Override
    int getLengthFieldSize() {
        return 2;
    }
}
