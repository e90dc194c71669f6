/*
 * Runs one parameter management request at a time from three menu items and a button. A
 * RequestWorker sends the request on a background thread and polls the target state every 100 ms
 * until it leaves BUSY, then logs the result on the event thread. The worker field is the shared
 * state: it is set while a request runs, cleared in done(), and decides which controls are
 * enabled. A disconnect cancels the running worker; abort also cancels it and then sends NONE to
 * the target.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.communication.protocol.MpmRequest;
import at.lcm.x2c.communication.protocol.MpmState;
import at.lcm.x2c.communication.protocol.Protocol;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.SwingWorker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Model parameter management: lets the target load its initial parameters, or load / save the
 * model parameters from / to its non-volatile memory. A request is sent to the target, whose state
 * is then polled until it is no longer busy.
 */
class ModelParamMgmt {
	private static final Logger logger = LogManager.getLogger();

	/** Time between two state queries in ms */
	private static final long POLL_INTERVAL = 100L;

	JMenuItem mniLoadInitParam;
	JMenuItem mniLoadParam;
	JMenuItem mniSaveParam;
	JMenuItem mniAbort;
	JButton bttSaveParam;

	private final Communicator communicator;
	/** Request in progress, {@code null} if none */
	private volatile RequestWorker worker;

	ModelParamMgmt(Communicator communicator) {
		this.communicator = communicator;

		mniLoadInitParam = new JMenuItem("Load initial Parameters on Target");
		mniLoadInitParam.setToolTipText("Target restores the initial parameters of its Model");
		mniLoadInitParam.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startRequest(MpmRequest.LOAD_INIT, "Loading initial parameters");
			}
		});

		mniLoadParam = new JMenuItem("Load Parameters on Target");
		mniLoadParam.setToolTipText("Target loads the Model parameters from its non-volatile memory");
		mniLoadParam.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startRequest(MpmRequest.READ, "Loading parameters");
			}
		});

		// One listener serves the menu item and the button, so both start the same WRITE request.
		ActionListener saveListener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				startRequest(MpmRequest.WRITE, "Saving parameters");
			}
		};
		mniSaveParam = new JMenuItem("Save Parameters on Target");
		mniSaveParam.setToolTipText("Target saves the Model parameters into its non-volatile memory");
		mniSaveParam.addActionListener(saveListener);
		bttSaveParam = new JButton("Save Parameters");
		bttSaveParam.setToolTipText(mniSaveParam.getToolTipText());
		bttSaveParam.addActionListener(saveListener);

		mniAbort = new JMenuItem("Abort Parameter Management");
		mniAbort.setToolTipText("Stops waiting for the target and cancels its request");
		mniAbort.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				abort();
			}
		});

		communicator.addConnectionListener(new Communicator.ConnectionListener() {
			@Override
			public void connected(Protocol protocol) {
				updateEnableState();
			}

			@Override
			public void disconnected(Protocol protocol) {
				// The field is read once so the null check and the cancel act on the same worker.
				RequestWorker running = worker;
				if (running != null) {
					// A cancelled worker skips the result log in done(), but still clears the
					// field and refreshes the controls; the interrupt ends a pending poll sleep.
					running.cancel(true);
				}
				updateEnableState();
			}
		});
		updateEnableState();
	}

	/**
	 * Requests are possible while connected and no other request runs; abort only while one runs.
	 */
	private void updateEnableState() {
		// E.g. connected with a request running: the four request controls are off and abort is
		// on; when disconnected all five are off.
		boolean busy = worker != null;
		boolean enable = communicator.isConnected() && !busy;
		mniLoadInitParam.setEnabled(enable);
		mniLoadParam.setEnabled(enable);
		mniSaveParam.setEnabled(enable);
		bttSaveParam.setEnabled(enable);
		mniAbort.setEnabled(communicator.isConnected() && busy);
	}

	private void startRequest(MpmRequest request, String description) {
		// Rejects a second request, e.g. from the button while a menu request runs, and any
		// request while disconnected.
		if (worker != null || !communicator.isConnected()) {
			return;
		}
		// The worker is stored and the controls disabled before execute, so a click arriving
		// before the background thread starts is already rejected.
		worker = new RequestWorker(communicator.protocol, request, description);
		updateEnableState();
		worker.execute();
	}

	private void abort() {
		RequestWorker running = worker;
		if (running == null) {
			return;
		}
		// Cancelling only stops the local polling; the target keeps its request until NONE is sent
		// below, on its own background thread so the event thread does not wait on the protocol.
		running.cancel(true);
		final Protocol protocol = communicator.protocol;
		new SwingWorker<Void, Void>() {
			@Override
			protected Void doInBackground() throws Exception {
				protocol.setModelParamMgmtRequest(MpmRequest.NONE);
				return null;
			}

			@Override
			protected void done() {
				try {
					get();
					communicator.addLogLine("Parameter management aborted");
				} catch (Exception e) {
					communicator.addLogLine("Parameter management abort failed: " + getMessage(e));
				}
			}
		}.execute();
	}

	private static String getMessage(Exception e) {
		// get() wraps a background exception in an ExecutionException, so its cause carries the
		// useful message; an exception without a cause is used itself.
		Throwable cause = e.getCause() != null ? e.getCause() : e;
		return cause.getMessage();
	}

	/**
	 * Sends the request and polls the target state until it is no longer BUSY. Publishes the log
	 * lines; the result is the final state.
	 */
	private class RequestWorker extends SwingWorker<MpmState, String> {
		private final Protocol protocol;
		private final MpmRequest request;
		private final String description;

		RequestWorker(Protocol protocol, MpmRequest request, String description) {
			this.protocol = protocol;
			this.request = request;
			this.description = description;
		}

		@Override
		protected MpmState doInBackground() throws Exception {
			// Published lines reach process on the event thread, which adds them to the log.
			publish(description + " ...");
			protocol.setModelParamMgmtRequest(request);
			MpmState state = protocol.getModelParamMgmtState();
			// There is no time limit: the loop ends only when the state leaves BUSY, when
			// cancellation interrupts the sleep, or when the protocol throws.
			while (state == MpmState.BUSY) {
				Thread.sleep(POLL_INTERVAL);
				state = protocol.getModelParamMgmtState();
			}
			return state;
		}

		@Override
		protected void process(List<String> chunks) {
			for (String chunk : chunks) {
				communicator.addLogLine(chunk);
			}
		}

		@Override
		protected void done() {
			// Cleared first, on the event thread, so updateEnableState below sees no request
			// running, whether the request succeeded, failed or was cancelled.
			worker = null;
			// get() on a cancelled worker would throw CancellationException, so a cancelled
			// request logs nothing here.
			if (!isCancelled()) {
				try {
					MpmState state = get();
					// The final state is logged by its string form, with "failed" added when the
					// state reports a failure.
					if (state.isFailure()) {
						communicator.addLogLine(description + " failed: " + state);
					} else {
						communicator.addLogLine(description + ": " + state);
					}
				} catch (Exception e) {
					logger.catching(e);
					communicator.addLogLine(description + " failed: " + getMessage(e));
				}
			}
			updateEnableState();
		}
	}
}
