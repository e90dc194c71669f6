/*
 * Shows the dashboard elements as rows of a four-column table, with a legend below it that
 * explains the highlight color for values not yet synchronized with the target. The panel owns the
 * element list and hands the same list to DashboardTableModel, so adding, removing or clearing
 * elements here changes the rows directly, and each change is followed by a full table-changed
 * event. Listeners on the communicator set flags when the MAP file, the dashboard configuration or
 * the connection changes. updateAddresses reads those flags and resolves each VariableViewer's
 * address from the MAP file. Model data changes only repaint the table, so cell values are read
 * again from the elements when the cells are drawn.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.dashboard.Element;
import at.lcm.x2c.dashboard.VariableViewer;
import at.lcm.x2c.utils.MapFileData;

import java.awt.Color;
import java.awt.Font;
import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Main panel that contains the dashboard elements
 * 
 */
public class DashboardPanel extends JPanel {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LogManager.getLogger();

    /**
     * Background of the legend label; it is package-private, so other classes in this package can
     * use the same color.
     */
    static final Color NON_SYNCED_COLOR = Color.ORANGE;

    private List<Element> elements;
    private Communicator communicator;
    private JTable table;
    /**
     * Set whenever the addresses may be stale. It starts true so the first successful
     * updateAddresses call resolves them, and only the end of that method clears it.
     */
    private boolean adressUpdateRequired = true;
    /**
     * Limits the MAP warning dialog to one showing until the MAP file or the dashboard
     * configuration changes again.
     */
    private boolean showAddressWarning = true;

    private DashboardPanel() {
        this.elements = new ArrayList<>();
    }

    public DashboardPanel(Communicator communicator) {
        this();

        this.communicator = communicator;

        setLayout(new MigLayout("fill, wrap 1", "[grow]", "[grow]10[]"));

        this.communicator.addMapFileListener(new Communicator.MapFileListener() {
            @Override
            public void fileChanged(File mapFile) {
                adressUpdateRequired = true;
                showAddressWarning = true;
            }
        });

        this.communicator.addConnectionListener(new Communicator.ConnectionListener() {

            @Override
            public void disconnected(Protocol protocol) {
                // nothing to do
            }

            @Override
            public void connected(Protocol protocol) {
                // A reconnect needs fresh addresses but does not re-arm the warning, so a user who
                // has already seen it is not shown it again.
                adressUpdateRequired = true;
            }
        });

        this.communicator.addDashboardConfigListener(new Communicator.DashboardListener() {

            @Override
            public void fileChanged(File upcFile) {
                adressUpdateRequired = true;
                showAddressWarning = true;
            }
        });

        // The model receives this same list instance, not a copy, so its row count follows the
        // add, remove and clear calls below.
        table = new JTable(new DashboardTableModel(this.communicator, elements));
        // Columns 1 and 2 report Element.class, so this editor and renderer handle those columns;
        // the other columns use the Swing defaults for Boolean and String.
        table.setDefaultEditor(Element.class, new DashboardCellEditor());
        table.setDefaultRenderer(Element.class, new DashboardCellRenderer());
        JScrollPane scrTablePane = new JScrollPane(table);

        float[] colWidthPercentage = { 10.0f, 55.0f, 25.0f, 10.0f };
        TableColumnModel tblColMdl = table.getColumnModel();
        int totColWidth = tblColMdl.getTotalColumnWidth();
        int cols = tblColMdl.getColumnCount();

        // The weight array has one entry per model column (four), so it must be kept in step with
        // the model's column count. Each preferred width is the array entry multiplied by the
        // current total column width.
        for (int i = 0; i < cols; i++) {
            TableColumn col = tblColMdl.getColumn(i);
            int pWidth = Math.round(colWidthPercentage[i] * totColWidth);
            col.setPreferredWidth(pWidth);
        }

        add(scrTablePane, "grow");

        // Create legend
        JLabel lblLegend = new JLabel("Colored cells have *not* been synchronized with target");
        lblLegend.setOpaque(true);
        lblLegend.setBackground(NON_SYNCED_COLOR);
        lblLegend.setFont(lblLegend.getFont().deriveFont(Font.BOLD));
        add(lblLegend);

        communicator.addModelDataListener(new Communicator.ModelDataListener() {
            @Override
            public void modelDataChanged() {
                // Only a repaint: the rows themselves are unchanged, and getValueAt reads the
                // current element values as the cells are drawn.
                updateTable();
            }
        });
    }

    /**
     * Update the addreses in the elements based on the loaded MAP file.
     */
    void updateAddresses() {
        // Nothing has changed since the last full pass, so the MAP file is not parsed again.
        if (!adressUpdateRequired) {
            // nothing to do
            return;
        }

        // Returns without clearing the flag, so the first call after a connection is made still
        // performs the update.
        if (!communicator.isConnected()) {
            // don't break anything when called when not connected
            return;
        }

        // collect all VariableViewers to update addresses
        List<VariableViewer> varViewers = new ArrayList<>();

        for (Element element : elements) {
            if (element instanceof VariableViewer) {
                VariableViewer varViewer = (VariableViewer) element;
                // Reset to zero first, so a viewer whose symbol is missing from the MAP file ends
                // up at zero rather than keeping an address from an older file.
                varViewer.setAddress(BigInteger.ZERO);
                varViewers.add(varViewer);
            }
        }

        File mapFile = communicator.getApplicationMapFile();
        MapFileData mapData = null;

        // With no VariableViewers nothing is loaded and no warning is shown, but the flag is still
        // cleared at the end.
        if (!varViewers.isEmpty()) {
            if (mapFile != null) {
                try {
                    // TODO this shouldn't here. Move all MAP file related stuff to communicator
                    mapData = communicator.protocol.getProcessorInfoData().getMapFileContent(mapFile.getAbsolutePath());
                } catch (Exception e) {
                    logger.warn("Error loading MAP file {} : {}", mapFile.getAbsolutePath(), e.getMessage());
                }
            }

            // A missing file is checked before a failed parse so the user sees the more specific
            // cause; either branch clears showAddressWarning, so only one dialog appears.
            if (showAddressWarning && mapFile == null) {
                showAddressWarning = false;
                JOptionPane.showMessageDialog(this, "No MAP file loaded.\nVariables will not be available.", "Dashboard",
                        JOptionPane.WARNING_MESSAGE);
            } else if (showAddressWarning && mapData == null) {
                showAddressWarning = false;
                JOptionPane.showMessageDialog(this, "Error loading MAP file data. MAP file format may not be supported.\n"
                        + "Variables will not be available.", "Dashboard", JOptionPane.WARNING_MESSAGE);
            }

            // update addresses
            for (VariableViewer varViewer : varViewers) {
                if (mapFile != null && mapData != null) {
                    try {
                        // A failed lookup is only logged and leaves that viewer at zero; the loop
                        // carries on with the remaining viewers.
                        BigInteger address = mapData.getSymbolAddress(varViewer.getName());
                        varViewer.setAddress(address);
                    } catch (Exception e) {
                        logger.info("Symbol {} not found in MAP File", varViewer.getName());
                    }
                }
            }
        }

        // Cleared even when some symbols were not found, so they are not retried until a listener
        // sets the flag again.
        adressUpdateRequired = false;
    }

    public void clearElements() {
        elements.clear();
        table.invalidate();
        fireElementsChanged();
    }

    public void addElement(Element element) {
        elements.add(element);
        table.invalidate();
        fireElementsChanged();
    }

    public void removeElement(Element element) {
        elements.remove(element);
        table.invalidate();
        fireElementsChanged();
    }

    private void fireElementsChanged() {
        // Cancels any open edit first, so a pending value is not written into a row that has just
        // been removed or shifted.
        if (table.isEditing()) {
            table.getCellEditor().cancelCellEditing();
        }
        // An event built from the model alone means all rows changed, so the JTable queries the
        // row count and every cell again.
        table.tableChanged(new TableModelEvent(table.getModel()));
    }

    public Element[] getElements() {
        // Returns a new array sized to the list, so later changes to the panel's list do not
        // affect it; the Element objects themselves are shared.
        Element[] elements = this.elements.toArray(new Element[this.elements.size()]);

        return elements;
    }

    void updateTable()
    {
        table.repaint();
    }
}
