/*
 * Starts the RMI communicator manager through JavaUtils.run; if that throws an IOException, the
 * exception text is shown in a modal error dialog instead of being left uncaught.
 */
package at.lcm.x2c.communicator;

import at.lcm.x2c.gui.communicator.RmiCommunicatorManager;
import at.lcm.x2c.utils.JavaUtils;

import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Main class starting the RmiCommunicatorManager.
 */
public class JarRunner {
    public static void main(String[] args) {
        try {
            JavaUtils.run(RmiCommunicatorManager.class, null);
        }
        catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Error:\n" + e, "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }
}
