/*
 * Lists the selectable hardware interfaces, pairing each display label with the simple class name
 * of the hardware class that implements it.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.communication.hardware.CANopen;
import at.lcm.communication.hardware.PCAN;
import at.lcm.communication.hardware.Serial;
import at.lcm.communication.hardware.TCPIP;
import at.lcm.communication.hardware.USB;
import at.lcm.communication.hardware.VCICAN;

public enum HwInterfaceType {
    SERIAL("Serial", Serial.class.getSimpleName()),
    USB_FTDI("USB-FTDI", USB.class.getSimpleName()),
    PCAN("PCAN", PCAN.class.getSimpleName()),
    VCICAN("VCI-CAN", VCICAN.class.getSimpleName()),
    TCPIP("TCP/IP", TCPIP.class.getSimpleName()),
    CANOPEN("CANopen over PCAN", CANopen.class.getSimpleName());

    /**
     * Display label, kept separate from the constant's name(): USB_FTDI.getName() returns
     * "USB-FTDI", while name() returns "USB_FTDI".
     */
    private String name;
    private String simpleClassName;

    HwInterfaceType(String name, String simpleClassName) {
        this.name = name;
        this.simpleClassName = simpleClassName;
    }

    String getName() {
        return name;
    }

    String getSimpleClassName() {
        return simpleClassName;
    }
}
