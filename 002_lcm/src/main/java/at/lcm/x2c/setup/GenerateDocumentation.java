/*
 * Shows a small Swing window with the X2C root directory and a progress bar while the full
 * documentation build of Documentation runs. The constructor builds and displays the window.
 * generate() then fills in the root path, runs Documentation.generate() and marks the bar as done.
 * main calls the two in that order.
 */
package at.lcm.x2c.setup;

import at.lcm.x2c.utils.Utils;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

/*
 * Class to create the documentation files for the actual version.
 */
public class GenerateDocumentation
{
    private JProgressBar prgProgress;
    private JFrame frmDialog = new JFrame();
    private JTextField txtX2cRootDirectory;

    public GenerateDocumentation()
    {
        frmDialog.setTitle("Create Documentation");
        frmDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frmDialog.setLocationByPlatform(true);

        prgProgress = new JProgressBar();
        // The bar is indeterminate because Documentation.generate() reports no progress;
        // generate() switches it to a full bar only after the build returns.
        prgProgress.setIndeterminate(true);
        prgProgress.setStringPainted(true);

        txtX2cRootDirectory = new JTextField(30);
        txtX2cRootDirectory.setEditable(false);

        JPanel contentPane = new JPanel(new MigLayout("fillx"));
        contentPane.add(new JLabel("X2C directory:"));
        contentPane.add(txtX2cRootDirectory, "growx, wrap");
        contentPane.add(prgProgress, "span, growx");

        frmDialog.setContentPane(contentPane);
        frmDialog.pack();
        frmDialog.setVisible(true);
    }

    private void generate() throws Exception
    {
        String root = Utils.getRootDirectory().toString();
        txtX2cRootDirectory.setText(root);

        prgProgress.setString("Generate documentation ...");
        Documentation docu = new Documentation();
        docu.generate();

        prgProgress.setIndeterminate(false);
        prgProgress.setValue(100);
        prgProgress.setString("Done");
    }

    public static void main(String[] args)
    {
        try
        {
            GenerateDocumentation docu = new GenerateDocumentation();
            docu.generate();
        }
        catch (Exception ex)
        {
            // On failure the bar stays indeterminate and the window remains open; only the printed
            // stack trace shows the error.
            ex.printStackTrace();
        }
    }
}
