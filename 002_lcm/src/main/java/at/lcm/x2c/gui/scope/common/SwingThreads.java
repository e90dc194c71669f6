package at.lcm.x2c.gui.scope.common;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Runs display work on the event dispatch thread.
 */
public final class SwingThreads {

	private static final Logger logger = LogManager.getLogger();

	private SwingThreads() {
	}

	/** Runs the task inline on the EDT, else waits until the EDT has run it. */
	public static void runOnEventDispatchThread(Runnable task) {
		// Runs directly on the EDT: invokeAndWait throws an Error when called from it.
		if (SwingUtilities.isEventDispatchThread()) {
			task.run();
			return;
		}
		try {
			// Blocks the scope's delivering thread until the display has taken the data set, so
			// deliveries cannot pile up on the event queue.
			SwingUtilities.invokeAndWait(task);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that invokeAndWait cleared; the data set may then not
			// have been shown.
			Thread.currentThread().interrupt();
		} catch (InvocationTargetException e) {
			// The cause is logged and swallowed, so one failed display update does not break the
			// listener for later data sets.
			logger.error("Error while showing a new data set", e.getCause());
		}
	}

}
