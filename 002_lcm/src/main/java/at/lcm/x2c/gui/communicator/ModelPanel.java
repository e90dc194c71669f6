/*
 * Panel that shows the model held by the communicator: name and dates as read-only fields, an
 * editable sample time, and two buttons that switch Conversion-on-Target on or off for every
 * control block. It reads communicator.model on each use, so it always works on the model
 * currently set there. update() refreshes the fields from the model and has to be called once a
 * model is present, since the constructor leaves them empty. updateAdvanced() shows or hides the
 * CoT buttons.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.core.structure.ControlBlock;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class ModelPanel extends JPanel {
    
    private static final long serialVersionUID = 1L;
    private final Communicator communicator;    
    
    private final JTextField txtModelName;
    private final JTextField txtModelCreated;
    private final JTextField txtModelLastChange;
    private final JTextField txtModelSampleTime;
    
    private final JButton bttSetAllCoT;
    private final JButton bttClearAllCoT;
    
    ModelPanel(final Communicator communicator) {
        this.communicator = communicator;
        
        setLayout(new MigLayout("wrap 2, fillx", "[al left]10[al right, fill, grow]"));
        
        txtModelName = new JTextField();
        txtModelName.setEditable(false);
        
        txtModelCreated = new JTextField();
        txtModelCreated.setEditable(false);
        
        txtModelLastChange = new JTextField();
        txtModelLastChange.setEditable(false);
        
        txtModelSampleTime = new JTextField();
        txtModelSampleTime.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Pressing Enter parses the text as a double; input such as "abc" throws and
                    // the model is left unchanged.
                    communicator.model.setSampleTime(Double.valueOf(((JTextField) e.getSource()).getText()));
                } catch (NumberFormatException ex) {
                    // The finally block still runs after this return, so the field is always
                    // rewritten from getSampleTime: invalid text reverts, and valid text is
                    // reformatted, e.g. "1e-3" becomes "0.001".
                    return;
                } finally {
                    ((JTextField) e.getSource()).setText(Double.toString(communicator.model.getSampleTime()));
                }
                
            }
        });
        
        bttSetAllCoT = new JButton("Set CoT");
        bttSetAllCoT.setToolTipText("Enables Conversion-on-Target (CoT) for all Blocks");
        bttSetAllCoT.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // The loop visits each control block of the model current at the time of the
                // click.
                for (ControlBlock block : communicator.model.getControlBlocks()) {
                    block.setCoT(true);
                }
            }                
        });
        bttClearAllCoT = new JButton("Clear CoT");
        bttClearAllCoT.setToolTipText("Disables Conversion-on-Target (CoT) for all Blocks");
        bttClearAllCoT.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                for (ControlBlock block : communicator.model.getControlBlocks()) {
                    block.setCoT(false);
                }
            }                
        });
        
        add(new JLabel("Name:"));
        add(txtModelName);
        add(new JLabel("Date created:"));
        add(txtModelCreated);
        add(new JLabel("Date last change:"));
        add(txtModelLastChange);
        add(new JLabel("Sample time [s]:"));
        add(txtModelSampleTime);
        // span 2 with split puts both buttons in one row across the two columns, and the cotbttn
        // size group gives them equal width.
        add(bttSetAllCoT, "span 2, split, sg cotbttn");
        add(bttClearAllCoT, "sg cotbttn");
        
        // The CoT buttons start out visible only when the communicator's advancedModelView flag is
        // set.
        updateAdvanced(communicator.advancedModelView);
    }
    
    
    void update() {
        txtModelName.setText(communicator.model.getName());
        txtModelCreated.setText(communicator.model.getDateCreated());
        txtModelLastChange.setText(communicator.model.getDateLastChange());
        txtModelSampleTime.setText(Double.toString(communicator.model.getSampleTime()));        
    }
    
    void updateAdvanced(boolean enable) {
        bttSetAllCoT.setVisible(enable);
        bttClearAllCoT.setVisible(enable);        
    }
}
