/*
 * Modal dialog for choosing the application binary and its MAP file before a download. The
 * constructor copies the communicator's current binary, MAP file and model-info flag into local
 * fields. The file choosers and the checkbox change only these copies, and updateGui redraws the
 * fields from them after each choice. OK writes the copies back to the communicator, and Cancel
 * discards them. Because the dialog is modal and made visible at the end of the constructor,
 * constructing it blocks the caller until the user closes it.
 */
package at.lcm.x2c.gui.communicator;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.filechooser.FileNameExtensionFilter;

import net.miginfocom.swing.MigLayout;

public class DownloadSettings extends JDialog {

    private static final long serialVersionUID = 1L;

    private Communicator communicator;

    private JTextField txtBinaryName;
    private JTextField txtMapFileName;
    private JButton bttBinarySelector;
    private JButton bttMapFileSelector;
    private JCheckBox chcDownloadModelInfo;

    /**
     * Working copies edited by the dialog; null means no file is selected.
     */
    private File appBinary;
    private File appMap;
    private boolean downloadModelInfo;

    protected DownloadSettings(Communicator owner) {
        super(owner);

        setTitle("Download settings");

        setLocationRelativeTo(owner);
        setModal(true);

        this.communicator = owner;

        appBinary = communicator.getApplicationBinary();
        appMap = communicator.getApplicationMapFile();

        downloadModelInfo = communicator.downloadModelInfo;

        // The components must exist before updateGui fills them, and pack must come after it so
        // the dialog is sized to the filled-in text.
        initComponents();
        updateGui();

        pack();
        // Blocks here until OK or Cancel disposes the dialog.
        setVisible(true);
    }

    private void initComponents() {
        JPanel jMain = new JPanel(new MigLayout("wrap 3, fill"));

        // BINARY
        txtBinaryName = new JTextField(30);
        // Disabled fields only display the chosen file; the file is changed through the buttons.
        txtBinaryName.setEnabled(false);
        txtBinaryName.setHorizontalAlignment(JTextField.CENTER);

        // MAP FILE
        txtMapFileName = new JTextField(30);
        txtMapFileName.setEnabled(false);
        txtMapFileName.setHorizontalAlignment(JTextField.CENTER);

        // BINARY FILE SELECT BUTTON
        bttBinarySelector = new JButton("...");
        bttBinarySelector.setToolTipText("Select application binary");
        bttBinarySelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectBinary();
                // Redraws even when the chooser was cancelled; choosing a binary may also have set
                // the MAP file.
                updateGui();
            }
        });

        // MAP FILE SELECT BUTTON
        bttMapFileSelector = new JButton("...");
        bttMapFileSelector.setToolTipText("Select application MAP file");
        bttMapFileSelector.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectMapFile();
                updateGui();
            }
        });

        jMain.add(new JLabel("Binary:"));
        jMain.add(txtBinaryName, "growx");
        jMain.add(bttBinarySelector);

        jMain.add(new JLabel("MAP:"));
        jMain.add(txtMapFileName, "growx");
        jMain.add(bttMapFileSelector);

        // Download Model info (hidden)
        chcDownloadModelInfo = new JCheckBox("Download model info");
        // Kept hidden, yet updateGui still keeps it in step with downloadModelInfo, and OK still
        // passes that value to the communicator.
        chcDownloadModelInfo.setVisible(false);
        chcDownloadModelInfo.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Updates only the local copy; the communicator sees the value only when OK is
                // pressed.
                downloadModelInfo = ((JCheckBox) e.getSource()).isSelected();
            }
        });

        jMain.add(chcDownloadModelInfo, "span 3, wrap");

        // OK Button
        JButton jOk = new JButton("OK");
        jOk.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // This is the only place the choices reach the communicator, so Cancel or closing
                // the window leaves it unchanged.
                communicator.setApplicatinBinary(appBinary);
                communicator.setApplicationMapFile(appMap);
                communicator.downloadModelInfo = downloadModelInfo;

                setVisible(false);
                dispose();
            }
        });
        // The size group CloseButtons gives OK and Cancel a shared width.
        jMain.add(jOk, "span, split 3, align right, sg CloseButtons");

        // Cancel Button
        JButton jCancel = new JButton("Cancel");
        jCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                setVisible(false);
                dispose();
            }
        });
        jMain.add(jCancel, "sg CloseButtons");

        setContentPane(jMain);
    }

    private void updateGui() {
        // BINARY
        if (appBinary == null) {
            txtBinaryName.setText("No file selected");
            txtBinaryName.setToolTipText("No file selected");
        } else {
            txtBinaryName.setText(appBinary.getName());
            txtBinaryName.setToolTipText(appBinary.getAbsolutePath());
        }

        // MAP FILE
        if (appMap == null) {
            txtMapFileName.setText("No file selected");
            txtMapFileName.setToolTipText("No file selected");
        } else {
            txtMapFileName.setText(appMap.getName());
            txtMapFileName.setToolTipText(appMap.getAbsolutePath());
        }

        // Download Model Info
        chcDownloadModelInfo.setSelected(downloadModelInfo);
    }

    private void selectBinary() {
        File parent;

        // The chooser starts in the binary's folder, otherwise the MAP file's folder, otherwise
        // the project directory.
        if (appBinary != null) {
            parent = appBinary.getParentFile();
        } else if (appMap != null) {
            parent = appMap.getParentFile();
        } else {
            parent = communicator.mProjectDir;
        }

        JFileChooser chooser = new JFileChooser(parent);

        // allowed file extensions for the application binary
        FileNameExtensionFilter defaultFilter = new FileNameExtensionFilter("Intel-Hex (.hex)", "hex");
        chooser.addChoosableFileFilter(defaultFilter);
        chooser.addChoosableFileFilter(new FileNameExtensionFilter("Motorola-Hex (.mot)", "mot"));

        chooser.setFileFilter(defaultFilter);
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        // With the accept-all filter off, only .hex and .mot files are listed, and .hex is
        // preselected.
        chooser.setAcceptAllFileFilterUsed(false);

        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            // Check if file exists
            File binary = chooser.getSelectedFile();
            // A name typed into the chooser can point to a file that does not exist, so existence
            // is checked before the binary is accepted.
            if (binary.exists()) {
                appBinary = binary;
                // Check if MAP file exists (same name, same directory, .map)
                String basename = getFileWithoutExtension(binary);
                // Looks for a sibling MAP file with the same base name, for example fw/app.hex
                // gives fw/app.map. If no such file exists, the previously chosen MAP file stays.
                File map = new File(binary.getParentFile(), basename + ".map");

                if (map.exists()) {
                    appMap = map;
                }
            } else {
                JOptionPane.showMessageDialog(this, "Invalid application binary", "Error", JOptionPane.ERROR_MESSAGE);
                bttMapFileSelector.setVisible(false);
            }
        }

    }

    private void selectMapFile() {
        File parent;

        if (appMap != null) {
            parent = appMap.getParentFile();
        } else if (appBinary != null) {
            parent = appBinary.getParentFile();
        } else {
            parent = communicator.mProjectDir;
        }

        JFileChooser chooser = new JFileChooser(parent);

        // allowed file extensions for the MAP file
        FileNameExtensionFilter defaultFilter = new FileNameExtensionFilter("MAP File", "map");
        chooser.addChoosableFileFilter(defaultFilter);
        chooser.setFileFilter(defaultFilter);

        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        chooser.setAcceptAllFileFilterUsed(false);

        int returnVal = chooser.showOpenDialog(this);
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File map = chooser.getSelectedFile();
            // The extension check ignores case: APP.MAP yields "MAP", which is lowered to "map"
            // and passes.
            if (map.exists() && getFileExtension(map).toLowerCase().equals("map")) {
                // Try to load MAP file
                try {
                    // Trial parse through the protocol; appMap is set only if this does not throw.
                    // Only IOException is caught here, so any other exception propagates out of
                    // this method.
                    String filePath = map.getAbsolutePath();
                    // try if parsing works
                    // TODO this shouldn't here. Move all MAP file related stuff to communicator
                    communicator.protocol.getProcessorInfoData().getMapFileContent(filePath);
                    appMap = map;
                } catch (IOException ioEx) {
                    JOptionPane.showMessageDialog(this, ioEx.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                }
            } else {
                JOptionPane.showMessageDialog(this, "Invalid application MAP file", "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Get the filename without extension
     * 
     * @param file the file to get the name from
     * @return the name of this file without extension
     */
    private String getFileWithoutExtension(File file) {
        String name = file.getName();
        // Cuts at the last dot: "app.v2.hex" gives "app.v2", "app" stays "app", and ".hex" gives
        // an empty string.
        int index = name.lastIndexOf(".");
        String basename;

        if (index < 0) {
            basename = name;
        } else {
            basename = name.substring(0, index);
        }

        return basename;
    }

    private String getFileExtension(File file) {
        String name = file.getName();
        // Returns the text after the last dot: "app.v2.map" gives "map", while "app" and "app."
        // both give an empty string.
        int index = name.lastIndexOf(".");
        String ext;

        if (index < 0) {
            ext = "";
        } else {
            ext = name.substring(index + 1, name.length());
        }

        return ext;
    }
}
