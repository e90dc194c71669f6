/*
 * Entry point that hands the Communicator class to JavaUtils.run and shows any IOException from it
 * in an error dialog.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.utils.JavaUtils;

import java.io.IOException;

import javax.swing.JOptionPane;

public class JarRunner {

    public static void main(String[] args) {
        try {
            JavaUtils.run(Communicator.class, null);
        } catch (IOException e) {
            JOptionPane.showMessageDialog(null, "Error:\n" + e, "ERROR", JOptionPane.ERROR_MESSAGE);
        }
    }
}
