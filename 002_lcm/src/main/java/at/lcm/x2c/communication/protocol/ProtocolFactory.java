package at.lcm.x2c.communication.protocol;

import at.lcm.communication.hardware.HwInterface;
import at.lcm.x2c.communication.dsp.InvalidDeviceException;

/**
 * Builds LNet protocol objects by version number and can probe a hardware interface for the
 * version it answers to.
 */
public final class ProtocolFactory {

    /**
     * Gets the default LNet protocol
     * 
     * @param com
     * @param address
     * @return 
     */
    public static Protocol getLNet(HwInterface com, int address) {
        return getLNet(com, address, 6);
    }
    
    /**
     * Gets a specific LNet protocol.
     * 
     * Not available in this edition; always throws UnsupportedOperationException.
     * 
     * @param com
     * @param address
     * @param version
     * @return 
     */
    public static Protocol getLNet(HwInterface com, int address, int version) {
        throw new UnsupportedOperationException("Feature not available in this edition");
    }
    
    /**
     * Gets the default LNet protocol
     *
     * @param com
     * @param address
     * @return The LNet protocol
     */
    static Protocol get(HwInterface com, int address) {
        // Version 6 is the default.
        return get(com, address, 6);
    }

    /**
     * Gets the LNet protocol depending on the protocol version
     *
     * @param com
     * @param address
     * @param version
     * @return The LNet protocol
     */
    private static Protocol get(HwInterface com, int address, int version) {
        Protocol protocol;
        // Only versions 5 and 6 exist; any other number throws IllegalArgumentException.
        switch (version) {
            case 5:
                protocol = new LNetV5(com, address);
                break;
            case 6:
                protocol = new LNetV6(com, address);
                break;
            default:
                throw new IllegalArgumentException("Invalid LNet version");
        }

        return protocol;
    }
    
    /**
     * Connects the LNet communication to the specified hardware interface,
     * testing the newest version first.
     * 
     * @param com hardware interface
     * @param address component address
     * @return The connected communication protocol
     * @throws Exception 
     */
    public static Protocol connectLNet(HwInterface com, int address) throws Exception {
        return connectLNet(com, address, true);
    }    
    
    /**
     * Connects the LNet communication to the specified hardware interface.
     * 
     * Not available in this edition; always throws UnsupportedOperationException.
     * 
     * @param com hardware interface
     * @param address component address
     * @param newestFirst true = Test newest communication version first. false = oldest version first
     * @return The connected communication protocol
     * @throws Exception 
     */
    public static Protocol connectLNet(HwInterface com, int address, boolean newestFirst) throws Exception {
        throw new UnsupportedOperationException("Feature not available in this edition");
    }
    
    /**
     * Connects the communication to the specified hardware interface
     * 
     * Detects the protocol version automatically by trying several versions.
     *
     * @param com hardware interface
     * @param address component address
     * @param newestFirst true = Test newest communication version first. false = oldest version first
     * @return The connected communication protocol
     * @throws Exception
     */
    static Protocol connect(HwInterface com, int address, boolean newestFirst) throws Exception {
        Protocol[] protocolVersions;
        // The array order decides which version wins when more than one would open: the first
        // successful fopen is the one returned.
        if (newestFirst) {
            protocolVersions = new Protocol[] {
                new LNetV6(com, address),
                new LNetV5(com, address),
            };
        } else {
            protocolVersions = new Protocol[] {
                new LNetV5(com, address),
                new LNetV6(com, address),
            };
        }
        
        Exception commException = null;
        Protocol commProtocol = null;
        // Saved so that every attempt can put the caller's timeout back.
        int timeout = com.getTimeOut();
        
        for (Protocol protocol : protocolVersions) {
            try {
                // The short probe timeout keeps a non-matching version from costing a full
                // timeout. It is restored before the break, so the returned protocol runs with the
                // caller's original timeout.
                com.setTimeOut(100);
                protocol.fopen(); // first try with a short timeout
                com.setTimeOut(timeout);
                commException = null;
                commProtocol = protocol;
                break;
            } catch (InvalidDeviceException ide) {
                // don't try anymore
                throw ide;
            } catch (Exception ex) {
                // The short timeout may be too tight for a slow device, so the same version is
                // tried once more with the full timeout before moving on to the next.
                try {
                    com.setTimeOut(timeout);
                    protocol.fopen();
                    commException = null;
                    commProtocol = protocol;
                    break;
                } catch (InvalidDeviceException ide) {
                    // don't try anymore
                    throw ide;
                } catch (Exception ex2) {
                    // Only the last failure is kept, and it is what gets thrown when no version
                    // opens.
                    commException = ex2;
                    // try next version
                }
            }
        }
        if (commProtocol == null) {
            throw commException;
        } else {
            return commProtocol;
        }
    }
}
