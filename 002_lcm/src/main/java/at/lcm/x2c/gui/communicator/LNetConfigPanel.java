/*
 * Panel with one spinner for an LNet node ID. update() loads the spinner from an ILNet, and
 * getLNet() wraps the spinner back into an ILNet.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.ILNet;

import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

class LNetConfigPanel extends JPanel {

    
    private static final long serialVersionUID = 1L;
        
    private JSpinner spnNodeId;
    
    /**
     * Creates new LNet configuration panel
     */
    LNetConfigPanel() {
        init();
        draw();
    }
    
    private void init() {
        setLayout(new MigLayout("wrap 2", "[][grow]"));
        // Node IDs range from 1 to 254 in steps of 1, starting at 1.
        spnNodeId = new JSpinner(new SpinnerNumberModel(1, 1, 254, 1));   
    }
    
    private void draw() {
        add(new JLabel("Node ID:"));
        add(spnNodeId, "growx");
    }

    void update(ILNet lnet) {
        spnNodeId.setValue(lnet.getNode());        
    }

    void updateEnableState(boolean enable) {
        // Only the panel's direct children are switched, here the label and the spinner.
        for (Component component : getComponents()) {
            component.setEnabled(enable);
        }
    }
    
    
    ILNet getLNet() {
        // The returned object reads the spinner on each getNode call, so later spinner edits show
        // through it.
        ILNet tmp = new ILNet() {

            @Override
            public void setNode(int node) {
                
            }

            @Override
            public int getNode() {
                return (int) spnNodeId.getValue();
            }
        };
        return tmp;
    }
}
