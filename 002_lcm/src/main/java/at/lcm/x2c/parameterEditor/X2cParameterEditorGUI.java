package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.utils.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal dialog editing the parameters of one block: the implementation, one widget per mask
 * parameter and the resulting controller parameters. The widgets write every change into the
 * block at once; OK marks the editor result valid, Cancel or closing the window leaves it invalid.
 */
public class X2cParameterEditorGUI extends JDialog {
	private static final long serialVersionUID = 1L;

	protected static final Logger logger = LogManager.getLogger(X2cParameterEditorGUI.class);

	private final X2cParameterEditor editor;
	private final X2cBlock x2cBlock;
	private final JPanel pnlControllerParams;
	private final List<X2cParameterWidgetControllerParam> controllerParamWidgets = new ArrayList<>();
	private final JLabel lblStatus;

	/**
	 * Creates the dialog for the block of the given editor.
	 */
	public static X2cParameterEditorGUI getNewInstance(X2cParameterEditor editor) throws Exception {
		return new X2cParameterEditorGUI(editor);
	}

	private X2cParameterEditorGUI(X2cParameterEditor editor) throws Exception {
		logger.entry(editor);
		this.editor = editor;
		this.x2cBlock = editor.getX2cBlock();

		try {
			setIconImages(Utils.getApplicationIconImages());
		} catch (IOException e) {
			logger.catching(Level.ERROR, e);
		}
		setModal(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setTitle(x2cBlock.getLabel() + " (" + x2cBlock.getBlockLibType() + ")");
		// A single fill column at least 400lp wide; of the six rows only the third, the block
		// parameter scroll pane, takes extra height.
		getContentPane().setLayout(new MigLayout("fill, wrap 1", "[400lp,grow,fill]", "[][][grow][][][]"));

		JLabel lblBlock = new JLabel(x2cBlock.getComponentPrompt());
		lblBlock.setToolTipText(x2cBlock.getDescription());
		getContentPane().add(lblBlock);

		// implementation selection; a change gives new controller parameters
		final JComboBox<String> cbxImplementation = new JComboBox<>(x2cBlock.getExistingImplementationNames());
		// The selection is set before the listener is added, so no event fires while
		// pnlControllerParams and lblStatus are still null.
		cbxImplementation.setSelectedItem(x2cBlock.getUsedImplementationName());
		cbxImplementation.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					x2cBlock.setUsedImplementation((String) cbxImplementation.getSelectedItem());
					x2cBlock.convertParameters();
					// The status text also refreshes the old controller rows; the rebuild below
					// then replaces them.
					setStatusText("");
				} catch (Exception ex) {
					logger.catching(ex);
					setStatusText(ex.getMessage());
				}
				// The rows are rebuilt after a failure too, so they always show the implementation
				// the block now uses.
				createControllerParamWidgets();
			}
		});
		getContentPane().add(new JLabel("Implementation:"), "split 2, growx 0");
		getContentPane().add(cbxImplementation);

		// one widget per mask parameter; the block keeps the edited parameter for its exprs. A
		// parameter is evaluated before its widget shows its value.
		JPanel pnlMaskParams = new JPanel(new MigLayout("fillx, wrap 1, insets 0", "[grow,fill]"));
		Mask mask = x2cBlock.getMask();
		for (String name : mask.getMaskParameterNames()) {
			MaskParameter mp = mask.getMaskParameter(name);
			X2cBlockParameterSimple bp = x2cBlock.getBlockParameter(name);
			MaskDataType mdt = mp.getMaskDataType();
			// The data type is set on the parameter before it is stored in the block and
			// evaluated; the widgets below work on the same object.
			bp.setMaskParameterDataType(mdt);
			x2cBlock.setBlockParameter(bp);
			X2cParameterWidgetBlockParam widget;
			if (mdt instanceof MaskDouble) {
				// Only double and choice parameters are evaluated; the dummy widget shows the
				// parameter without evaluating it.
				bp.eval();
				widget = new X2cParameterWidgetBlockParam_Double(editor, mp, bp);
			} else if (mdt instanceof MaskComboBox) {
				bp.eval();
				widget = new X2cParameterWidgetBlockParam_Choice(editor, mp, bp);
			} else {
				widget = new X2cParameterWidgetBlockParam_Dummy(editor, mp, bp);
			}
			pnlMaskParams.add(widget);
		}
		JScrollPane scrMaskParams = new JScrollPane(pnlMaskParams);
		scrMaskParams.setBorder(BorderFactory.createTitledBorder("Block parameters"));
		getContentPane().add(scrMaskParams, "grow");

		pnlControllerParams = new JPanel(new MigLayout("fillx, wrap 1, insets 0", "[grow,fill]"));
		pnlControllerParams.setBorder(BorderFactory.createTitledBorder("Controller parameters"));
		getContentPane().add(pnlControllerParams);
		// This needs pnlControllerParams to exist and must run before lblStatus is made, because
		// it never touches the status label.
		createControllerParamWidgets();

		// A single blank instead of an empty text keeps the label's height, so the layout does not
		// jump when a message appears.
		lblStatus = new JLabel(" ");
		getContentPane().add(lblStatus);

		JButton bttOk = new JButton("OK");
		bttOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				X2cParameterEditorGUI.this.editor.setIsResultValid(true);
				dispose();
			}
		});
		JButton bttCancel = new JButton("Cancel");
		bttCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				X2cParameterEditorGUI.this.editor.setIsResultValid(false);
				dispose();
			}
		});
		getContentPane().add(bttOk, "split 2, tag ok");
		getContentPane().add(bttCancel, "tag cancel");
		// Enter presses OK.
		getRootPane().setDefaultButton(bttOk);
		logger.exit();
	}

	/**
	 * Rebuilds the rows of the controller parameters of the used implementation.
	 */
	private void createControllerParamWidgets() {
		// Both the panel and the widget list are cleared, so setStatusText never updates rows that
		// were removed.
		pnlControllerParams.removeAll();
		controllerParamWidgets.clear();
		try {
			for (String name : x2cBlock.getUsedControllerParameterNames()) {
				X2cParameterWidgetControllerParam widget = new X2cParameterWidgetControllerParam_Dummy(
						x2cBlock.getUsedControllerParameter(name));
				controllerParamWidgets.add(widget);
				pnlControllerParams.add(widget);
			}
		} catch (Exception e) {
			logger.catching(e);
		}
		// Needed after removeAll/add on a container that may already be showing.
		pnlControllerParams.revalidate();
		pnlControllerParams.repaint();
	}

	/**
	 * Shows the dialog; returns when it is closed.
	 */
	public void runGUI() {
		// Packing first lets setLocationRelativeTo center the final size; setVisible blocks here
		// because the dialog is modal.
		pack();
		setLocationRelativeTo(null);
		setVisible(true);
	}

	/**
	 * Shows the message of the last parameter change (empty = valid). Each change has converted
	 * the parameters, so the controller parameter rows are refreshed too.
	 */
	public void setStatusText(String text) {
		lblStatus.setText(text == null || text.isEmpty() ? " " : text);
		for (X2cParameterWidgetControllerParam widget : controllerParamWidgets) {
			widget.updateGUI();
		}
	}
}
