/*
 * Drives the block parameter dialog and the spinner format dialog through their real Swing
 * components. A modal dialog blocks its caller until it closes, so modal starts it on a worker
 * thread while the test thread does the user's part. That part waits until the window is showing,
 * then finds components by walking the component tree and acts on them on the event dispatch
 * thread through onEdt. The third test builds the add and multiply spinner models with a start
 * value outside their limits.
 */
package at.lcm.x2c.parameterEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.BlockManager;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.parameterEditor.widget.SpinnerDouble;
import at.lcm.x2c.parameterEditor.widget.SpinnerDoubleProperties;
import at.lcm.x2c.parameterEditor.widget.SpinnerDouble_ModelAdd;
import at.lcm.x2c.parameterEditor.widget.SpinnerDouble_ModelMult;
import at.lcm.x2c.utils.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The block parameter dialog and the spinner format dialog, driven as a user does (under Xvfb).
 */
public class X2cParameterEditorTest {

	/**
	 * invokeAndWait runs the task on the event dispatch thread and returns after it finishes, and
	 * get then rethrows any failure of the call wrapped in an ExecutionException. Calling this
	 * from the event dispatch thread itself is not allowed.
	 */
	private static <T> T onEdt(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<>(call);
		SwingUtilities.invokeAndWait(task);
		return task.get();
	}

	private static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 20 seconds, and evaluates the condition on the event
		// dispatch thread so Swing state is read there.
		long end = System.currentTimeMillis() + 20000;
		while (!onEdt(condition)) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timeout waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/**
	 * Depth-first and in component order, so the first match wins. It descends into every
	 * container, including a JPopupMenu, whether or not that container matches. It returns null
	 * when nothing matches, so callers fail at their next call on the result.
	 */
	private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> filter) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && filter.test(type.cast(c))) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type, filter) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static JButton button(Container root, String text) {
		// Needs an exact text match, and takes the first such button found.
		return find(root, JButton.class, x -> text.equals(x.getText()));
	}

	/**
	 * Returns the first showing window of the type, and waits because the worker thread may not
	 * have opened it yet.
	 */
	private static <T extends Window> T window(Class<T> type) throws Exception {
		AtomicReference<T> found = new AtomicReference<>();
		waitFor(type.getSimpleName(), () -> {
			for (Window w : Window.getWindows()) {
				if (type.isInstance(w) && w.isShowing()) {
					found.set(type.cast(w));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** Runs a modal dialog off the test thread while the user part acts on it; returns its result. */
	private static <T> T modal(Callable<T> run, Callable<?> user) throws Exception {
		// A single worker runs the dialog, and shutdownNow interrupts it even if the user part
		// throws or the 20 second wait times out.
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			Future<T> result = ex.submit(run);
			// The user part runs on the test thread, so its assertion failures surface before the
			// dialog's result is awaited.
			user.call();
			return result.get(20, TimeUnit.SECONDS);
		} finally {
			ex.shutdownNow();
		}
	}

	@Test
	public void editBlockParameters() throws Exception {
		// Points Utils at the directory the tests run from before the block library is loaded.
		Utils.setWorkDirectory(new File(System.getProperty("user.dir")));
		Block gain = BlockManager.getInstance().getControlBlock("General", "Gain");
		gain.setMaskName("Gain1");
		new Model("Demo", 1e-3).addBlock(Collections.<String>emptyList(), gain);
		X2cBlock block = new X2cBlock(gain);
		X2cParameterEditor editor = new X2cParameterEditor(block);

		// force a new gain with the spinner, take the float implementation, OK
		boolean ok = modal(editor::runGUI, () -> {
			X2cParameterEditorGUI gui = window(X2cParameterEditorGUI.class);
			return onEdt(() -> {
				SpinnerDouble spinner = find(gui.getContentPane(), SpinnerDouble.class, x -> true);
				// The library's Gain block starts with 1.0.
				assertEquals(1.0, (Double) spinner.getValue(), 0);
				spinner.setValue(2.5);
				find(gui.getContentPane(), JComboBox.class, x -> true).setSelectedItem("Float32");
				button(gui.getContentPane(), "OK").doClick();
				return null;
			});
		});
		// OK must make runGUI return true, and the new gain of 2.5 must reach the X2cBlock, the
		// mask and element (0,0) of the Float32 implementation's parameter V.
		assertTrue(ok);
		assertEquals("2.5", block.getBlockParameter("Gain").getValue());
		assertEquals(2.5, Double.parseDouble(gain.getMask().getMaskParameter("Gain").getValue()), 0);
		assertEquals("Float32", block.getUsedImplementationName());
		assertEquals(2.5, ((ControlBlock) gain).getUsedImplementationParameter("V").getData().getReal(0, 0), 0);

		// Cancel gives no valid result
		assertFalse(modal(editor::runGUI, () -> {
			X2cParameterEditorGUI gui = window(X2cParameterEditorGUI.class);
			return onEdt(() -> {
				button(gui.getContentPane(), "Cancel").doClick();
				return null;
			});
		}));
	}

	@Test
	public void spinnerFormatDialog() throws Exception {
		// The spinner is created on the event dispatch thread, but its value is set from the test
		// thread.
		SpinnerDouble spinner = onEdt(() -> new SpinnerDouble());
		spinner.setValue(1.0);
		// the spinner's "configure" item opens the dialog: add 0.5 per step instead of multiplying
		JMenuItem configure = find(spinner.getComponentPopupMenu(), JMenuItem.class, x -> "configure".equals(x.getText()));
		// doClick opens the modal dialog inside onEdt, so this worker waits until the dialog
		// closes while the test thread fills it in.
		modal(() -> onEdt(() -> {
			configure.doClick();
			return null;
		}), () -> {
			SpinnerDoubleProperties dlg = window(SpinnerDoubleProperties.class);
			assertEquals("Format and Spinner Properties", dlg.getTitle());
			return onEdt(() -> {
				find(dlg.getContentPane(), JComboBox.class, x -> true).setSelectedItem(SpinnerDoubleProperties.StepModeEntry.add);
				// The exact class check skips JTextField subclasses, such as formatted fields. The
				// plain field showing 0.1 is the one set to 0.5.
				find(dlg.getContentPane(), JTextField.class, x -> x.getClass() == JTextField.class && "0.1".equals(x.getText()))
						.setText("0.5");
				button(dlg.getContentPane(), "OK").doClick();
				return null;
			});
		});
		// The dialog leaves the value at 1.0, and in add mode the next value is 1.0 + 0.5 = 1.5,
		// compared with a small tolerance.
		assertEquals(1.0, (Double) spinner.getValue(), 0);
		assertEquals(1.5, (Double) spinner.getNextValue(), 1e-9);
	}

	/**
	 * In both constructors the fifth argument acts as the upper limit and the sixth as the lower:
	 * 7.0 clamps down to 5.0, and 2.0 clamps up to 4.0.
	 */
	@Test
	public void spinnerModelsWithLimitsClampTheirValue() throws Exception {
		// upper limit, then lower limit
		assertEquals(5.0, new SpinnerDouble_ModelAdd(7.0, 0.5, 3, null, 5.0, -5.0).getValue(), 0);
		assertEquals(4.0, new SpinnerDouble_ModelMult(2.0, 2.0, 3, null, 10.0, 4.0).getValue(), 0);
	}
}
