/*
 * Modal dialog that edits a Settings object through checkboxes and two script file choosers spread
 * over three tabs. The constructor builds the widgets, calls update() to copy the current Settings
 * values into them, lays them out and then shows the dialog. Because the dialog is modal,
 * setVisible(true) blocks the caller until it closes. Script choices are held in the preStep and
 * postStep fields, and updateInternal() redraws their text fields after every change. Only the OK
 * handler writes back into Settings, so Cancel or closing the window leaves it untouched.
 */
package at.lcm.x2c.gui.communicator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import net.miginfocom.swing.MigLayout;

/**
 *
 * Settings dialog
 *
 *
 */
class JSettings extends JDialog {

    private static final long serialVersionUID = 1L;
    // checkboxes
    private JCheckBox chcCreateSignalsCode;
    private JCheckBox chcCreateRtosCode;
    private JCheckBox chcCreateHotIntCode;
    private JCheckBox chcUseScope;
    private JCheckBox chcStartupConnect;
    private JCheckBox chcEnableOptimizer;
    private JCheckBox chcEnableModelIdWarning;
    // text field
    private JTextField txtPreFile;
    private JTextField txtPostFile;
    // buttons
    private JButton bttSelectPre;
    private JButton bttSelectPost;
    private JButton bttClearPre;
    private JButton bttClearPost;
    private JButton bttOk;
    private JButton bttCancel;
    // settings data object
    private Settings settings;
    // file objects
    private File preStep;
    private File postStep;

    /**
     * Builds, fills and shows the dialog in one go; since showing a modal dialog blocks, the
     * constructor returns only after the user has closed it, by which time any OK changes are
     * already in settings.
     */
    JSettings(Communicator communicator, Settings settings) {
        // Passing true makes the dialog modal with the communicator window as owner, which is what
        // lets the constructor block in setVisible below.
        super(communicator, true);

        // set title
        setTitle("Communicator Settings");
        // set reference to settings object
        this.settings = settings;

        JTabbedPane tbbMain = new JTabbedPane();

        JPanel pnlRoot = new JPanel();
        // A single wrapping column stacks the tab pane above the button row, and the grow
        // constraints let the tab pane take extra space when the dialog is resized.
        pnlRoot.setLayout(new MigLayout("wrap 1", "[grow]", "[grow]"));
        setContentPane(pnlRoot);

        JPanel pnlCommon = new JPanel();
        pnlCommon.setLayout(new MigLayout("wrap 1"));
        JPanel pnlAdvanced = new JPanel();
        pnlAdvanced.setLayout(new MigLayout("wrap 1"));
        JPanel pnlExternal = new JPanel();
        // Four columns per row: label, file name field, select button and clear button, with only
        // the field column growing.
        pnlExternal.setLayout(new MigLayout("wrap 4", "[][grow][][]"));

        txtPreFile = new JTextField(20);
        txtPreFile.setHorizontalAlignment(SwingConstants.CENTER);
        // The field is disabled so the name changes only through the select and clear buttons,
        // which keeps it in step with preStep.
        txtPreFile.setEnabled(false);
        bttSelectPre = new JButton("...");
        bttSelectPre.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File directory = null;
                // The chooser opens in the working directory while no script is set, otherwise in
                // the folder of the current script.
                if (preStep == null)
                    directory = new File(".");      // use current folder
                else
                    directory = preStep.getParentFile();
                // ask for filename
                JFileChooser ch = new JFileChooser(directory);
                ch.setDialogTitle("Select pre-generation script");
                int response = ch.showOpenDialog(JSettings.this);
                // Only an approved choice replaces the script; cancelling the chooser keeps the
                // previous one and leaves the field as it was.
                if (response == JFileChooser.APPROVE_OPTION) {
                    preStep = ch.getSelectedFile();
                    updateInternal();
                }
            }
        });
        bttClearPre = new JButton("Clear");
        bttClearPre.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Clearing sets the working copy to null, which updateInternal shows as an empty
                // field; settings keeps its value until OK.
                preStep = null;
                updateInternal();
            }
        });
        txtPostFile = new JTextField(20);
        txtPostFile.setHorizontalAlignment(SwingConstants.CENTER);
        txtPostFile.setEnabled(false);
        bttSelectPost = new JButton("...");
        bttSelectPost.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                File directory = null;
                // Same folder choice as for the pre-generation script, based on postStep.
                if (postStep == null)
                    directory = new File(".");      // use current folder
                else
                    directory = postStep.getParentFile();
                // ask for filename
                JFileChooser ch = new JFileChooser(directory);
                ch.setDialogTitle("Select post-generation script");
                int response = ch.showOpenDialog(JSettings.this);
                if (response == JFileChooser.APPROVE_OPTION) {
                    postStep = ch.getSelectedFile();
                    updateInternal();
                }
            }
        });
        bttClearPost = new JButton("Clear");
        bttClearPost.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                postStep = null;
                updateInternal();
            }
        });

        chcCreateSignalsCode = new JCheckBox("Create Signal lists");
        chcCreateSignalsCode.setToolTipText("<html>Creates additional lists of X2C internal signals on code generation.<br>"
                + "Contains: Inports, Outports and Block Outports.</html>");
        chcCreateRtosCode = new JCheckBox("Create RTOS code");
        chcCreateRtosCode.setToolTipText("<html>Creates RTOS (Real Time Operating System) code.<br>"
                + "Each Sample Time Factor has its own Update function.</html>");
        chcCreateHotIntCode = new JCheckBox("Create & compile HotInt code");
        chcCreateHotIntCode.setToolTipText("<html>Creates HotInt code and compiles Microsoft&copy; Visual Studio project."
                + "<br>It uses the latest installed Visual Studio version supporting versions 2013 & 2012.</html>");
        chcUseScope = new JCheckBox("Use Scope");
        chcUseScope.setToolTipText("<html>Enables Scope usage.<br>Adds Scope procedures into the generated files.</html>");
        chcStartupConnect = new JCheckBox("Connect to target on startup");
        chcStartupConnect.setToolTipText("<html>Tries to connect to target using the previously used "
                + "Communication settings.</html>)");

        chcEnableOptimizer = new JCheckBox("Enable Code For Speed Optimizer");
        String optToolTip = new String("Extracts Block Update functions to reduce the number of function calls."
                + "<br>This may lead to faster execution times but may also increase the code size.");
        // The optimizer checkbox is always disabled, so the user cannot change it; its state still
        // comes from settings in update() and is written back on OK.
        chcEnableOptimizer.setEnabled(false);
        chcEnableOptimizer.setToolTipText("<html>" + optToolTip + "<br><b>This feature is not available in the Free Edition!</b></html>");

        chcEnableModelIdWarning = new JCheckBox("Enable Model mismatch warning");
        chcEnableModelIdWarning.setToolTipText("Shows a warning dialog if the Target- and Communicator Model do not match");

        bttOk = new JButton("OK");
        bttOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // copy data to settings object
                JSettings.this.settings.createSignalsCode = chcCreateSignalsCode.isSelected();
                JSettings.this.settings.createRtosCode = chcCreateRtosCode.isSelected();
                JSettings.this.settings.createHotIntCode = chcCreateHotIntCode.isSelected();
                JSettings.this.settings.useScope = chcUseScope.isSelected();
                JSettings.this.settings.startupConnect = chcStartupConnect.isSelected();
                // The script fields take the dialog's working copies, so null here means the user
                // cleared the script or never set one.
                JSettings.this.settings.preStep = preStep;
                JSettings.this.settings.postStep = postStep;
                JSettings.this.settings.enableOptimizer = chcEnableOptimizer.isSelected();
                JSettings.this.settings.showModelIdWarning = chcEnableModelIdWarning.isSelected();
                // close dialog
                JSettings.this.dispatchEvent(new WindowEvent(JSettings.this, WindowEvent.WINDOW_CLOSING));
            }
        });
        bttCancel = new JButton("Cancel");
        bttCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Sending WINDOW_CLOSING runs the dialog's normal close handling, the same path as
                // the title bar close button; unlike OK, nothing is copied into settings.
                JSettings.this.dispatchEvent(new WindowEvent(JSettings.this, WindowEvent.WINDOW_CLOSING));
            }
        });

        // update data
        update();

        // Each panel wraps after one column, so the order of these add calls sets the
        // top-to-bottom order of the checkboxes in each tab.
        pnlCommon.add(chcUseScope);
        pnlCommon.add(chcCreateRtosCode);
        pnlCommon.add(chcStartupConnect);
        pnlCommon.add(chcEnableModelIdWarning);
        pnlAdvanced.add(chcCreateSignalsCode);
        pnlAdvanced.add(chcCreateHotIntCode);
        pnlAdvanced.add(chcEnableOptimizer);
        JLabel lblPre = new JLabel("Pre-Generate:");
        lblPre.setToolTipText("<html>Script being executed <b>before</b> code generation</html>");
        pnlExternal.add(lblPre);
        pnlExternal.add(txtPreFile, "growx");
        pnlExternal.add(bttSelectPre);
        pnlExternal.add(bttClearPre);
        JLabel lblPost = new JLabel("Post-Generate:");
        lblPost.setToolTipText("<html>Script being executed <b>after</b> code generation</html>");
        pnlExternal.add(lblPost);
        pnlExternal.add(txtPostFile, "growx");
        pnlExternal.add(bttSelectPost);
        pnlExternal.add(bttClearPost);

        tbbMain.addTab("Common", null, pnlCommon, "Common settings");
        tbbMain.addTab("Advanced", null, pnlAdvanced, "Advanced settings");
        tbbMain.addTab("External", null, pnlExternal, "External setup");
        pnlRoot.add(tbbMain, "grow");

        // split puts OK and Cancel in one cell, al right pushes them to the right edge, and the
        // shared size group gives both buttons the same width.
        pnlRoot.add(bttOk,      "split, al right, sg buttons");
        pnlRoot.add(bttCancel,  "sg buttons");

        // pack dialog
        pack();
        // center dialog
        setLocationRelativeTo(communicator);
        // show dialog
        setVisible(true);
    }

    /**
     * Shows each script's file name in its field and its absolute path as tooltip, e.g. a script
     * pre.bat shows "pre.bat" with the full path on hover; for a null script the field is emptied
     * and the tooltip set to null, which removes it.
     */
    private void updateInternal() {
        String preStepName;
        String preStepToolTip;
        if (preStep == null) {
            preStepName = "";
            preStepToolTip = null;
        } else {
            preStepName = preStep.getName();
            preStepToolTip = preStep.getAbsolutePath();
        }
        txtPreFile.setText(preStepName);
        txtPreFile.setToolTipText(preStepToolTip);

        String postStepName;
        String postStepToolTip;
        if (postStep == null) {
            postStepName = "";
            postStepToolTip = null;
        } else {
            postStepName = postStep.getName();
            postStepToolTip = postStep.getAbsolutePath();
        }
        txtPostFile.setText(postStepName);
        txtPostFile.setToolTipText(postStepToolTip);
    }

    /**
     * Copies every Settings value into the checkboxes and the working file copies; it dereferences
     * each widget, so it must run after all of them are created, which is why the constructor
     * calls it only after building the buttons.
     */
    private void update() {
        chcCreateSignalsCode.setSelected(settings.createSignalsCode);
        chcCreateRtosCode.setSelected(settings.createRtosCode);
        chcCreateHotIntCode.setSelected(settings.createHotIntCode);
        chcUseScope.setSelected(settings.useScope);
        chcStartupConnect.setSelected(settings.startupConnect);
        chcEnableOptimizer.setSelected(settings.enableOptimizer);
        chcEnableModelIdWarning.setSelected(settings.showModelIdWarning);

        preStep = settings.preStep;
        postStep = settings.postStep;
        updateInternal();
    }
}
