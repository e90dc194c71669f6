package at.lcm.x2c.parameterEditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.parameterEditor.widget.SpinnerDouble;
import at.lcm.x2c.utils.Utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The block dialog of the Xcos blocks (the "set" job of an interface function) for a new block and
 * for a placed one given by its exprs, under Xvfb and without Scilab: the new exprs come back.
 */
public class X2cParameterEditor_XcosTest {

	/**
	 * The text is only compared for JButton components; any other type must be searched with a
	 * null text.
	 */
	private static Component find(Container root, Class<?> type, String text) {
		for (Component c : root.getComponents()) {
			if (type.isInstance(c) && (text == null || text.equals(((JButton) c).getText()))) {
				return c;
			}
			Component found = c instanceof Container ? find((Container) c, type, text) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Opens the dialog of the editor, sets the Gain spinner, presses OK; returns the new exprs. */
	private static String[][] edit(X2cParameterEditor_Xcos editor, double gain, double shown) throws Exception {
		ExecutorService ex = Executors.newSingleThreadExecutor();
		try {
			Future<Boolean> ok = ex.submit(editor::runGUI);
			long end = System.currentTimeMillis() + 20000;
			Window dlg = null;
			// Polls every 50 ms for up to 20 s and keeps the last showing parameter dialog.
			while (dlg == null && System.currentTimeMillis() < end) {
				Thread.sleep(50);
				for (Window w : Window.getWindows()) {
					dlg = w instanceof X2cParameterEditorGUI && w.isShowing() ? w : dlg;
				}
			}
			X2cParameterEditorGUI gui = (X2cParameterEditorGUI) dlg;
			SwingUtilities.invokeAndWait(() -> {
				SpinnerDouble spinner = (SpinnerDouble) find(gui.getContentPane(), SpinnerDouble.class, null);
				assertEquals(shown, (Double) spinner.getValue(), 0);
				spinner.setValue(gain);
				((JButton) find(gui.getContentPane(), JButton.class, "OK")).doClick();
			});
			assertTrue(ok.get(20, TimeUnit.SECONDS));
			// The exprs are read only after OK has closed the dialog with a valid result.
			return editor.getXcosExprs();
		} finally {
			ex.shutdownNow();
		}
	}

	/**
	 * Param rows hold the name at index 1 and the value at index 2; null when no such row exists.
	 */
	private static String param(String[][] exprs, String name) {
		for (String[] r : exprs) {
			if (r[0].equals("Param") && r[1].equals(name)) {
				return r[2];
			}
		}
		return null;
	}

	@Test
	public void blockDialogGivesNewExprs() throws Exception {
		File repo = new File(System.getProperty("user.dir"));
		Utils.setWorkDirectory(repo);
		// Both the utilities and the library manager need the repository as working directory to
		// find the block library.
		X2cLibraryManager.getInstance().setWorkingDirectory(repo);

		// a new library block ('define' then 'set')
		String[][] exprs = edit(new X2cParameterEditor_Xcos("Gain", 0.01), 2.5, 1);
		assertEquals("2.5", param(exprs, "Gain"));
		// a placed block, given by its exprs and Xcos id: the dialog shows its value
		exprs = edit(new X2cParameterEditor_Xcos(exprs, "uid-1", 0.01), 4, 2.5);
		// The value is written as the Java double text, hence "4.0" for 4 and "2.5" for 2.5.
		assertEquals("4.0", param(exprs, "Gain"));
		// Index 3 of the header row is the label; the edit keeps it.
		assertEquals("Gain", exprs[0][3]);
	}
}
