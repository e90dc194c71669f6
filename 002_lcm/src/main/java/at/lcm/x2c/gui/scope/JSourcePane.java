/*
 * Edits where one scope channel, or the scope trigger, takes its signal from. It offers a
 * source-type combo plus three sub-panels: a block and port, a hex address with data type, or a
 * named variable with type. The helper models and listeners built in draw() receive this panel and
 * go through getSource() and setSource(), so edits made through them land in the Scope's channel
 * or trigger config and are announced to registered listeners. updateGui() reads that config back
 * and decides which sub-panel is shown and whether the controls are enabled.
 */
package at.lcm.x2c.gui.scope;

import at.lcm.x2c.scope.AddressSource;
import at.lcm.x2c.scope.BlockPortSource;
import at.lcm.x2c.scope.Config;
import at.lcm.x2c.scope.IoBlockSource;
import at.lcm.x2c.scope.Scope;
import at.lcm.x2c.scope.SourceConfigType;
import at.lcm.x2c.scope.TriggerConfig;
import at.lcm.x2c.scope.VariableSource;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JSourcePane extends JPanel {

    private static final long serialVersionUID = 1L;

    private static final Logger logger = LogManager.getLogger();

    /**
     * True for a channel pane and false for the trigger pane; it picks which config getSource,
     * setSource and updateGui work on.
     */
    private boolean isChannelConfig;

    private boolean editable = true;

    Scope scope;

    /**
     * Only the channel constructor sets this; the trigger pane leaves it at 0 and never reads it.
     */
    private int channelId;

    /**
     * Variable names from the map file, sorted ignoring case. The array is empty when there is no
     * map file and null if reading the map data failed.
     */
    String varNames[];

    private JPanel pnlSourcePane;

    JComboBox<String> cmbSourceType;

    BlockTreeCombo cmbBlockName;

    JComboBox<Object> cmbPortName;

    JComboBox<String> cmbVarName;

    JComboBox<String> cmbVarType;

    private JTextField address;

    private JComboBox<String> dataType;

    /**
     * The texts lblBlockName can take, plus the address label. commonLabelSize sizes each label to
     * the widest of them, so the fields of all three sub-panels start in one column.
     */
    private static final String[] SOURCE_LABEL_TEXTS = {"Name:", "Inport:", "Outport:", "(hex):"};

    JPanel blockportPane;

    JPanel addressPane;

    JPanel varNamePane;

    private JLabel lblBlockName;

    private JLabel lblAddress;

    private JLabel lblVarName;

    private JLabel lblPort;

    /**
     * Listeners are called in the order they were registered.
     */
    private List<ConfigChangedListener> listener = new ArrayList<>();

    /**
     * The id is the channel id, or -1 when the trigger source changed.
     */
    protected void fireChangedChannelConfig(int id) {
        for (ConfigChangedListener curListener : listener) {
            curListener.changedChannelConfig(id);
        }
    }

    public void addConfigChangedListener(ConfigChangedListener curListener) {
        this.listener.add(curListener);
    }

    public JSourcePane(Scope scope, int channelId) {
        this.scope = scope;
        this.channelId = channelId;
        this.isChannelConfig = true;
        // Filled before draw(), so the names are already in place when the models built there
        // receive this panel.
        this.varNames = getVariableSymbolNames();

        draw();
        // Brings visibility and enabled state in line with the config already stored in the scope.
        updateGui();
    }

    public JSourcePane(Scope scope) {
        this.scope = scope;
        this.isChannelConfig = false;
        this.varNames = getVariableSymbolNames();

        draw();
        updateGui();
    }

    private void draw() {
        // Channel panes get no top or bottom inset, while the standalone trigger pane gets 5 px;
        // left and right are 5 px in both, e.g. "ins 0 5 0 5".
        int insetY = isChannelConfig ? 0 : 5;
        setLayout(new MigLayout("ins " + insetY + " 5 " + insetY + " 5, gapx 5px"));

        pnlSourcePane = new JPanel();
        // With hidemode 3, hidden sub-panels take no space, so only the panel for the current
        // source type occupies the row.
        pnlSourcePane.setLayout(new MigLayout("hidemode 3, ins 0"));

        cmbSourceType = new JComboBox<>(new SrcSelectionModel(this));
        cmbSourceType.setRenderer(new SrcSelectionRenderer(this));

        blockportPane = new JPanel();
        blockportPane.setLayout(new MigLayout("hidemode 3, gapx 10px, ins 0"));

        lblBlockName = new JLabel("Name:");
        lblBlockName.setPreferredSize(commonLabelSize(lblBlockName, SOURCE_LABEL_TEXTS));
        blockportPane.add(lblBlockName);

        cmbBlockName = new BlockTreeCombo(this);

        cmbPortName = new JComboBox<>(new SrcPortModel(this));
        cmbPortName.setRenderer(new PortGroupRenderer());
        // The size group SourceA gives the block and port combos the same height.
        blockportPane.add(cmbBlockName, "sgy SourceA");

        lblPort = new JLabel("Port:");
        blockportPane.add(lblPort);
        blockportPane.add(cmbPortName, "sgy SourceA");
        pnlSourcePane.add(blockportPane);

        addressPane = new JPanel();
        addressPane.setLayout(new MigLayout("gapx 10px, ins 0"));

        lblAddress = new JLabel("(hex):");
        lblAddress.setPreferredSize(commonLabelSize(lblAddress, SOURCE_LABEL_TEXTS));
        addressPane.add(lblAddress);

        address = new JTextField(20);
        SrcAddrListener addrListener = new SrcAddrListener(this);
        address.addActionListener(addrListener);
        address.addFocusListener(addrListener);
        // Enter and loss of focus both reach the same listener.
        addressPane.add(address, "sgy Source");

        addressPane.add(new JLabel("Type:"));

        dataType = new JComboBox<>(new SrcAddrDataTypeModel(this));
        addressPane.add(dataType, "sgy Source");

        pnlSourcePane.add(addressPane);

        varNamePane = new JPanel();
        varNamePane.setLayout(new MigLayout("gapx 10px, ins 0"));

        lblVarName = new JLabel("Name:");
        lblVarName.setPreferredSize(commonLabelSize(lblVarName, SOURCE_LABEL_TEXTS));
        varNamePane.add(lblVarName);

        cmbVarName = new JComboBox<>(new SrcVariableNameModel(this));
        varNamePane.add(cmbVarName, "sgy VarNameSource");

        varNamePane.add(new JLabel("Type:"));

        cmbVarType = new JComboBox<>(new SrcVariableTypeModel(this));
        varNamePane.add(cmbVarType, "sgy VarNameSource");

        pnlSourcePane.add(varNamePane);

        add(cmbSourceType);

        add(pnlSourcePane);
    }

    /**
     * Sets each candidate text on the label, measures it, and returns the largest width and
     * height, then restores the original text. For example, if "Outport:" is the widest text, a
     * label showing "Name:" still gets that width, so switching to Inport or Outport does not
     * shift the combo.
     */
    private Dimension commonLabelSize(JLabel label, String... candidates) {
        String originalText = label.getText();
        int maxWidth = 0;
        int height = 0;
        for (String candidate : candidates) {
            label.setText(candidate);
            Dimension size = label.getPreferredSize();
            maxWidth = Math.max(maxWidth, size.width);
            height = Math.max(height, size.height);
        }
        label.setText(originalText);
        return new Dimension(maxWidth, height);
    }

    /**
     * Reads the current source from the channel or trigger config. Any failure is logged, shown in
     * an error dialog, and turned into null, which callers must handle.
     */
    SourceConfigType getSource() {
        try {
            if (isChannelConfig) {
                return scope.getChannelConfig(channelId).getSource();
            } else {
                return scope.getTriggerConfig().getSource();
            }
        } catch (Exception ex) {
            logger.error(ex);
            JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    void setSource(SourceConfigType source) throws Exception {
        // update runs first; if it throws, the config stays as it was and no listener is told.
        source.update(scope);
        if (isChannelConfig) {
            scope.getChannelConfig(channelId).setSource(source);
            fireChangedChannelConfig(channelId);
        } else {
            scope.getTriggerConfig().setSource(source);
            fireChangedChannelConfig(-1);
        }
    }

    public void setEditable(boolean newEditable) {
        // Passing false disables all controls even while the config itself is enabled.
        this.editable = newEditable;
        updateGui();
    }

    public void updateGui() {
        boolean enable;
        Object channelConfig;
        // A channel's controls are live only while the channel is enabled. If the lookup fails,
        // the error is shown and the controls keep their previous state.
        if (isChannelConfig) {
            try {
                channelConfig = scope.getChannelConfig(channelId);
            } catch (Exception ex) {
                logger.error(ex);
                JOptionPane.showMessageDialog(this, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            enable = ((Config) channelConfig).isEnabled();
        } else {
            channelConfig = scope.getTriggerConfig();
            // The trigger's source can only be edited in NORMAL trigger mode.
            enable = ((TriggerConfig) channelConfig).getMode() == TriggerConfig.Mode.NORMAL;
        }
        enable = enable && editable;
        cmbSourceType.setEnabled(enable);
        address.setEnabled(enable);
        dataType.setEnabled(enable);
        cmbBlockName.setEnabled(enable);
        cmbPortName.setEnabled(enable);
        cmbVarName.setEnabled(enable);
        cmbVarType.setEnabled(enable);

        SourceConfigType src = ((Config) channelConfig).getSource();

        if (src instanceof AddressSource) {
            // Only an address source fills the text field, in base 16; other sources leave the old
            // text in place.
            address.setText(src.getAddress().toString(16));
        }
        addressPane.setVisible(src instanceof AddressSource);
        blockportPane.setVisible(src instanceof BlockPortSource || src instanceof IoBlockSource);
        varNamePane.setVisible(src instanceof VariableSource);

        // The port combo appears only for a block source that already has a block; an I/O block
        // source shows just the block chooser.
        boolean port = src instanceof BlockPortSource && ((BlockPortSource) src).getBlock() != null;
        lblPort.setVisible(port);
        cmbPortName.setVisible(port);
        if (src instanceof IoBlockSource) {
            // For I/O block sources, the label names the port direction; e.g. an INPORT shows
            // "Inport:".
            lblBlockName.setText(((IoBlockSource) src).getType() == IoBlockSource.IoType.INPORT ? "Inport:" : "Outport:");
        } else {
            lblBlockName.setText("Name:");
        }

        if (src instanceof BlockPortSource) {
            cmbBlockName.setSelectedBlock(((BlockPortSource) src).getBlock());
        } else if (src instanceof IoBlockSource) {
            cmbBlockName.setSelectedIoBlock(((IoBlockSource) src).getBlock());
        } else {
            // Clears the block chooser for address and variable sources.
            cmbBlockName.setSelectedBlock(null);
        }
    }

    private String[] getVariableSymbolNames() {
        try {
            // No map file means no variables: the result is an empty array, not null.
            if (scope.getMapFile() == null) {
                return new String[0];
            }
            String[] varNames = scope.getMapFileData().getVariableSymbolNames();
            // The comparator ignores case, so "abc" sorts before "Beta".
            Arrays.sort(varNames, (o1, o2) -> o1.compareToIgnoreCase(o2));
            return varNames;
        } catch (Exception ex) {
            // Any error while reading the map data yields null, with nothing logged.
            return null;
        }
    }

    /**
     * Receives the id passed by fireChangedChannelConfig after each setSource.
     */
    public interface ConfigChangedListener {
        void changedChannelConfig(int id);
    }
}
