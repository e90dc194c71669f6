/*
 * Provides the dashboard's refresh controls: a toggle for periodic upload from the target, a
 * one-shot update button, an interval spinner, a download button, and the communicator's
 * save-parameter button. UpdateWorker reads every Readable element through communicator.protocol
 * in the background and publishes after each pass so the table refreshes on the event thread;
 * DownloadWorker writes the user value of every Writeable element. The fields isUpdateActive,
 * interval and activeWorker are shared between the event thread and the workers, and starting a
 * new worker makes an older one leave its loop. Map-file, connection and dashboard-file listeners
 * re-evaluate which controls are enabled through update().
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.Protocol;
import at.lcm.x2c.dashboard.Element;
import at.lcm.x2c.dashboard.Readable;
import at.lcm.x2c.dashboard.Writeable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingWorker;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.miginfocom.swing.MigLayout;

/**
 * This panel contains all controls to handle the dashboard.
 */
/* package */class DashboardControlPanel extends JPanel
{
    private static final long serialVersionUID = 1L;

    private static final int DEFAULT_INTERVAL = 500;

    private Communicator communicator;
    private JToggleButton tggToggleUpdate;
    private JSpinner spnInterval;
    /**
     * True only during periodic updates; the worker checks it each pass to decide whether to sleep
     * and continue.
     */
    private boolean isUpdateActive;
    /**
     * Compared by background threads against themselves; a worker keeps looping only while it is
     * the one stored here.
     */
    private volatile UpdateWorker activeWorker;
    /**
     * Milliseconds between passes; read on each pass, so spinner changes apply to the next sleep.
     */
    private int interval;
    private JButton bttDownload;
    private JButton bttUpload;

    /**
     * Constructor not to be exposed
     */
    private DashboardControlPanel()
    {
        // Row one holds the toggle, interval label, spinner, unit label, then, pushed right, save
        // and download; row two holds the upload button.
        setLayout(new MigLayout("fill", "[]10[][][]push[][]", "[]5[]"));
        isUpdateActive = false;
        interval = DEFAULT_INTERVAL;
    }

    DashboardControlPanel(final Communicator communicator)
    {
        // Runs the private constructor first for the layout and default state before the controls
        // are built.
        this();
        this.communicator = communicator;

        // Create and add all controls
        tggToggleUpdate = new JToggleButton("Start Update");
        tggToggleUpdate.setToolTipText("<html>Upload all values from the target <b>periodically</b></html>");
        // Deselecting only clears the flag; the running worker leaves its loop after its current
        // read pass or sleep.
        tggToggleUpdate.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                // If the button is selected
                if (e.getStateChange() == ItemEvent.SELECTED)
                {
                    tggToggleUpdate.setText("Stop Update");
                    startUpdate();
                }
                else if (e.getStateChange() == ItemEvent.DESELECTED)
                {
                    tggToggleUpdate.setText("Start Update");
                    stopUpdate();
                }
            }
        });

        bttDownload = new JButton("Download editable values");
        bttDownload.setToolTipText("<html>Download all <b>editable</b> values to the target</html>");
        bttDownload.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A new worker per click; its constructor disables the button until done
                // re-enables it.
                new DownloadWorker().execute();
            }
        });

        bttUpload = new JButton("Update values");
        bttUpload.setToolTipText("<html>Upload all values from the target <b>once</b></html>");
        bttUpload.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // A one-shot update: with the flag false the worker skips the sleep and stops
                // after one pass.
                startUpdate(false);
            }
        });

        // Starts at 500 ms and ranges from 100 to 60000 ms in steps of 100.
        spnInterval = new JSpinner(new SpinnerNumberModel(DEFAULT_INTERVAL, 100, 60000, 100));
        spnInterval.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                // Spinner changes go through updateInterval without the positive check of
                // setInterval; the model's range bounds the value.
                updateInterval(((SpinnerNumberModel) spnInterval.getModel()).getNumber().intValue());
            }
        });
        this.communicator.addMapFileListener(new Communicator.MapFileListener()
        {
            public void fileChanged(File mapFile)
            {
                update();
            }
        });
        this.communicator.addConnectionListener(new Communicator.ConnectionListener()
        {
            public void disconnected(Protocol protocol)
            {
                update();
            }

            public void connected(Protocol protocol)
            {
                update();
            }
        });
        this.communicator.addDashboardConfigListener(new Communicator.DashboardListener()
        {
            public void fileChanged(File file)
            {
                update();
            }
        });

        add(tggToggleUpdate, "sgx update");
        add(new JLabel("Interval:"));
        add(spnInterval);
        add(new JLabel("ms"));
        add(communicator.modelParamMgmt.bttSaveParam);
        add(bttDownload, "wrap");
        add(bttUpload, "sgx update");
    }

    private void startUpdate()
    {
        startUpdate(true);
    }

    /**
     * The flag is set before the worker starts because the worker's loop reads it.
     */
    private void startUpdate(boolean periodicUpdate)
    {
        isUpdateActive = periodicUpdate;

        // Get all elements
        communicator.pnlElements.updateAddresses();
        Element[] elements = communicator.pnlElements.getElements();
        List<Element> readableElements = new ArrayList<Element>();
        for (Element element : elements)
        {
            if (element instanceof Readable)
            {
                readableElements.add(element);
            }
        }
        // Replacing activeWorker makes any older worker leave its loop after its current pass, as
        // its loop condition requires activeWorker == this.
        activeWorker = new UpdateWorker(readableElements);
        activeWorker.execute();
    }

    private void stopUpdate()
    {
        isUpdateActive = false;
    }

    /**
     * This worker fetches periodically updates for the {@link DashboardPanel}. <br>
     * After a fetching cycle is finished, it publishes a chunk to itself.<br>
     * This is done so that the GUI is notified and can use this to refresh the elements.
     */
    class UpdateWorker extends SwingWorker<Void, Void>
    {
        private List<Element> readableElements;

        UpdateWorker(List<Element> readableElements)
        {
            this.readableElements = readableElements;
            // The upload button stays disabled while this worker runs and is re-enabled only in
            // done or by update().
            bttUpload.setEnabled(false);
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            do
            {
                for (Element element : readableElements)
                {
                    try
                    {
                        ((Readable) element).readData(communicator.protocol);
                        // Each element is read on its own: a failure is stored as that element's
                        // error, shown red by the renderer, and does not stop the other reads,
                        // while a success clears any earlier error.
                        element.setError(null);
                    }
                    catch (Exception e)
                    {
                        element.setError(e.getMessage());
                    }
                }
                // Send a message to refresh the elements
                publish();
                if (isUpdateActive)
                {
                    Thread.sleep(interval);
                }
            }
            while (isUpdateActive && activeWorker == this && communicator.isConnected());
            // Reset the update state unless a newer worker has taken over
            if (activeWorker == this)
            {
                isUpdateActive = false;
                stopUpdate();
            }
            return null;
        }

        @Override
        protected void process(List<Void> chunks)
        {
            communicator.pnlElements.updateTable();
        }

        @Override
        public void done()
        {
            // Runs on the event thread and re-enables uploading only while still connected and not
            // superseded; otherwise update() governs the button.
            if (communicator.isConnected() && activeWorker == this)
            {
                // Only re-enable the button if it is disabled
                if (!bttUpload.isEnabled())
                {
                    bttUpload.setEnabled(true);
                }
            }
        }
    }

    /**
     * This worker downloads all {@link Writeable}-based elements.<br>
     */
    class DownloadWorker extends SwingWorker<Void, Void>
    {
        DownloadWorker()
        {
            bttDownload.setEnabled(false);
        }

        @Override
        protected Void doInBackground() throws Exception
        {
            // Writes in table order; the first exception aborts the remaining writes and reaches
            // done through get().
            Element[] elements = communicator.pnlElements.getElements();
            for (Element element : elements)
            {
                if (element instanceof Writeable)
                {
                    ((Writeable) element).writeData(communicator.protocol, element.getValue().getUserValue());
                }
            }
            return null;
        }

        @Override
        public void done()
        {

            try
            {
                // Get errors raised in the doInBackground() method
                get();
            }
            catch (Exception e)
            {
                // get() wraps the background exception in an ExecutionException, so the message of
                // its cause is shown, in a dialog placed over the communicator.
                JOptionPane.showMessageDialog(communicator, "Error: " + e.getCause().getMessage(), "Error",
                    JOptionPane.ERROR_MESSAGE);
            }
            // The table is refreshed and the button re-enabled whether or not the download failed.
            communicator.pnlElements.updateTable();
            bttDownload.setEnabled(true);
        }
    }

    /**
     * Set the update interval of the {@link UpdateWorker} to the given value
     * 
     * @param interval
     *            interval value in ms
     * @throws IllegalArgumentException
     *             if <code>interval</code> is not greater than <code>0</code>
     */
    void setInterval(int interval)
    {
        if (interval > 0)
        {
            this.interval = interval;
            // Setting the spinner fires its change listener, which stores the same value again
            // through updateInterval.
            spnInterval.setValue(interval);
        }
        else
        {
            throw new IllegalArgumentException("Invalid Interval");
        }
    }

    /**
     * Update all dashboard control buttons depending on the current state
     */
    private void update()
    {
        // Controls are usable only with a connection and a dashboard file; deselecting the toggle
        // here fires its item listener, which stops periodic updates.
        if (!communicator.isConnected() || communicator.getDashboardFile() == null)
        {
            tggToggleUpdate.setSelected(false);
            tggToggleUpdate.setEnabled(false);
            bttDownload.setEnabled(false);
            bttUpload.setEnabled(false);
        }
        else
        {
            tggToggleUpdate.setEnabled(true);
            bttDownload.setEnabled(true);
            bttUpload.setEnabled(true);
        }
        repaint();
    }

    /**
     * Update the update interval for {@link UpdateWorker}
     * 
     * @param interval
     *            the update interval to be set
     */
    private void updateInterval(int interval)
    {
        // Performs no validation; the spinner model's range keeps values from it between 100 and
        // 60000 ms.
        this.interval = interval;
    }
}
