/*
 * Modal dialog that edits the settings of a SpinnerDouble through its protected fields. The caller
 * sets stepMode, stepAdd, stepMult, valueBase, the two limits and fractionDigits, then calls
 * runGUI. runGUI copies the fields into the widgets and blocks until OK or Cancel hides the
 * dialog. OK parses and checks every widget, writes the results back into the fields and sets
 * isDataValid; Cancel clears the flag. Afterwards the caller checks isDataValid() and reads the
 * fields only when it is true.
 */
package at.lcm.x2c.parameterEditor.widget;

import at.lcm.x2c.utils.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Vector;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/**
 * This is a Dialog for the configuration of the SpinnerDouble
 *
 */
public class SpinnerDoubleProperties extends JDialog {
	private static final long serialVersionUID = 1L;
	final static protected Logger logger = LogManager.getLogger();
	final static protected Marker LISTENER_MARKER = MarkerManager.getMarker("LISTENER");

	/**
	 * Form area laid out by MigLayout; the button row sits below it in the SOUTH region.
	 */
	private final JPanel contentPanel = new JPanel();
	private JTextField wgValueBase;
	private JTextField wgValueLimitLower;
	private JTextField wgValueLimitUpper;
	private JTextField wgStepAddValue;
	private JTextField wgStepMultValue;
	private JLabel lblStepMult;
	private JLabel lblStepAdd;
	private JComboBox wgStepMode;

	/**
	 * Dialog data shared with the caller. An empty text field maps to null for valueBase and the
	 * limits. The step of the mode that is not selected is stored as a neutral 0.0 for add or 1.0
	 * for mult.
	 */
	protected Double stepAdd;
	protected Double stepMult;
	protected Double valueBase;
	protected Double valueLimitUpper;
	protected Double valueLimitLower;
	protected Integer fractionDigits;
	protected StepModeEntry stepMode;

	private JSpinner wgFractionDigits;

	/**
	 * Set to true only by updateGUI2Model once every check has passed; Cancel sets it back to
	 * false.
	 */
	private boolean isDataValid = false;

	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		try {
			SpinnerDoubleProperties dialog = new SpinnerDoubleProperties();
			dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			dialog.setVisible(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The step mode entries offered to the user.
	 *
	 */
	public enum StepModeEntry {
		/**
		 * The constant names equal their type strings, so both valueOf("add") and the comparisons
		 * in updateStepType find them. The text is what the combo box shows through toString.
		 */
		add ("add",        "add step per step"),
		mult("mult",        "multiply value with");

		protected String text;
		protected String type;

		StepModeEntry(String type, String text) {
			this.type = type;
			this.text = text;
		}

		public String getText() {
			return text;
		}

		public String getType() {
			return type;
		}

		@Override
		public String toString() {
			return text;
		}
	};


	/**
	 * Create the dialog.
	 */
	public SpinnerDoubleProperties() {
		// A failure to load the icons is only logged, and the dialog is built without them.
		try {
			setIconImages(Utils.getApplicationIconImages());
		} catch (IOException e) {
			logger.catching(Level.ERROR, e);
		}
		// Modal, so setVisible(true) in runGUI does not return until the dialog is hidden again.
		setModal(true);
		setBounds(100, 100, 300, 300);
		setTitle("Format and Spinner Properties");
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Two columns, right-aligned labels and growing fields, over seven rows. The rows are: 0
		// fraction digits, 1 base value, 2 lower limit, 3 upper limit, 4 step mode, 5 add step, 6
		// mult step. The cell constraints fix these positions, whatever order the widgets are
		// added in.
		contentPanel.setLayout(new MigLayout("", "[right][grow,fill]", "[][][][][][][]"));
		{
			JLabel lblType = new JLabel("step mode:");
			contentPanel.add(lblType, "cell 0 4,alignx trailing");
		}
		{
			// create the model
			Vector<StepModeEntry> entries = new Vector<StepModeEntry> ();
			// Entries are listed in declaration order, so add comes first in the list.
			for (StepModeEntry entry: StepModeEntry.values()) {
				entries.add(entry);
			}
			DefaultComboBoxModel model = new DefaultComboBoxModel<StepModeEntry> (entries);

			// create the combobox
			wgStepMode = new JComboBox<StepModeEntry> (model);
			wgStepMode.addActionListener (new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					logger.debug(LISTENER_MARKER, e);

					JComboBox cb = (JComboBox) e.getSource();
					StepModeEntry entry = (StepModeEntry) cb.getSelectedItem();
					// Switching the mode immediately shows the matching step row and hides the
					// other one.
					updateStepType(entry.type);
				}
			});
			contentPanel.add(wgStepMode, "cell 1 4,growx");
		}
		{
			JLabel lblBaseValue = new JLabel("base value:");
			contentPanel.add(lblBaseValue, "cell 0 1,alignx trailing");
		}
		{
			wgValueBase = new JTextField();
			contentPanel.add(wgValueBase, "cell 1 1,growx");
			wgValueBase.setColumns(10);
		}
		{
			JLabel lblMinimumValue = new JLabel("lower limit:");
			contentPanel.add(lblMinimumValue, "cell 0 2,alignx trailing");
		}
		{
			wgValueLimitLower = new JTextField();
			contentPanel.add(wgValueLimitLower, "cell 1 2,growx");
			wgValueLimitLower.setColumns(10);
		}
		{
			JLabel lblMaximumValue = new JLabel("upper limit:");
			contentPanel.add(lblMaximumValue, "cell 0 3,alignx trailing");
		}
		{
			wgValueLimitUpper = new JTextField();
			contentPanel.add(wgValueLimitUpper, "cell 1 3,growx");
			wgValueLimitUpper.setColumns(10);
		}
		{
			lblStepAdd = new JLabel("add per step:");
			// hidemode 3 makes a hidden component take no space, so only one step row is visible
			// at a time.
			contentPanel.add(lblStepAdd, "hidemode 3,cell 0 5,alignx trailing");
		}
		{
			wgStepAddValue = new JTextField();
			contentPanel.add(wgStepAddValue, "hidemode 3,cell 1 5,growx");
			wgStepAddValue.setColumns(10);
		}
		{
			lblStepMult = new JLabel("mult per step:");
			contentPanel.add(lblStepMult, "hidemode 3,cell 0 6,alignx trailing");
		}
		{
			wgStepMultValue = new JTextField();
			contentPanel.add(wgStepMultValue, "hidemode 3,cell 1 6,growx");
			wgStepMultValue.setColumns(10);
		}
		{
			JLabel lblNewLabel = new JLabel("fraction digits:");
			contentPanel.add(lblNewLabel, "cell 0 0");
		}
		{
			// Fraction digits are limited to 0 through 9 in steps of 1; because the model is built
			// from ints, getValue returns an Integer.
			wgFractionDigits = new JSpinner(new SpinnerNumberModel(0, 0, 9, 1));
			((JSpinner.DefaultEditor) wgFractionDigits.getEditor()).getTextField().setHorizontalAlignment(JTextField.LEFT);
			contentPanel.add(wgFractionDigits, "cell 1 0");
		}
		{
			JPanel buttonPane = new JPanel();
			buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
			getContentPane().add(buttonPane, BorderLayout.SOUTH);
			{
				JButton okButton = new JButton("OK");
				okButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						logger.debug(LISTENER_MARKER, e);
						// When a check fails, updateGUI2Model has already shown the message and
						// rethrown. The exception is then only logged here, setVisible(false) is
						// skipped, and the dialog stays open for correction.
						try {
							updateGUI2Model();
							setVisible(false);
						} catch (Exception e1) {
							logger.catching(e1);
						}
					}
				});
				okButton.setActionCommand("OK");
				buttonPane.add(okButton);
				// Pressing Enter in the dialog triggers OK.
				getRootPane().setDefaultButton(okButton);
			}
			{
				JButton cancelButton = new JButton("Cancel");
				cancelButton.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						logger.debug(LISTENER_MARKER, e);
						// A failed OK may already have overwritten some fields, so the caller must
						// go by this flag and not by the fields.
						isDataValid = false;
						setVisible(false);
					}
				});
				cancelButton.setActionCommand("Cancel");
				buttonPane.add(cancelButton);
			}
		}
	}

	private void updateStepType() {
		// Requires a selected entry; with none, reading entry.type throws a NullPointerException.
		StepModeEntry entry = (StepModeEntry) wgStepMode.getSelectedItem();
		updateStepType(entry.type);
	}

	private void updateStepType(String type) {
		// add shows only the add row, mult shows only the mult row, and any other type hides both.
		if (type.equals("add")) {
			lblStepAdd.setVisible(true);
			wgStepAddValue.setVisible(true);
			lblStepMult.setVisible(false);
			wgStepMultValue.setVisible(false);
		}
		else
		if (type.equals("mult")) {
			lblStepAdd.setVisible(false);
			wgStepAddValue.setVisible(false);
			lblStepMult.setVisible(true);
			wgStepMultValue.setVisible(true);
		}
		else {
			lblStepAdd.setVisible(false);
			wgStepAddValue.setVisible(false);
			lblStepMult.setVisible(false);
			wgStepMultValue.setVisible(false);
		}
	}

	private static String obj2String(Object o) {
		// Null becomes an empty field, which the parsers read back as null or as an error for a
		// required step.
		if (o == null)
			return "";
		else
			return o.toString();
	}

	/**
	 * With updateModel false these checks only validate; every call here passes true.
	 */
	private void checkUpdateParameter_stepAdd(boolean updateModel) throws Exception {

		StepModeEntry stepMode = (StepModeEntry) wgStepMode.getSelectedItem();

		Double value;

		if (stepMode == StepModeEntry.add) {
			// Not trimmed, but Double parsing ignores surrounding spaces. A blank-only text is not
			// empty, so it reaches the parser and fails there.
			String text = wgStepAddValue.getText();
			if (text == null || text.isEmpty()) {
				throw new Exception("The 'add per step' value has to be a number >= 0.0 and can not be empty.");
			}

			try {
				value = new Double(text);
			}
			catch (java.lang.NumberFormatException e) {
				throw new Exception(
						"Text can not be convertet to numler."
								+ " The 'add per step' value has to be a number >= 0.0."
								+ "  >" + text + "<");
			}

			// Zero passes, so a step of 0.0 is allowed; -0.1 is rejected.
			if (value < 0) {
				throw new Exception(
						"The 'add per step' value has to be a number >= 0.0."
								+ "  >" + text + "<");
			}
		}
		else {
			value = 0.0;
		}

		if (updateModel) {
			this.stepAdd = value;
		}
	}

	private void checkUpdateParameter_stepMult(boolean updateModel) throws Exception {

		StepModeEntry stepMode = (StepModeEntry) wgStepMode.getSelectedItem();

		Double value;

		if (stepMode == StepModeEntry.mult) {
			String text = wgStepMultValue.getText().trim();
			if (text == null || text.isEmpty()) {
				throw new Exception("The 'mult per step' value has to be a number > 0.0 and can not be empty.");
			}

			try {
				value = new Double(text);
			}
			catch (java.lang.NumberFormatException e) {
				throw new Exception(
						"Text can not be convertet to numler."
								+ " The 'mult per step' value has to be a number > 0.0."
								+ "  >" + text + "<");
			}

			// The check is strict: 0 is rejected while 0.001 passes, because a factor of zero or
			// below would not give a usable multiplicative step.
			if (value <= 0.0) {
				throw new Exception(
						"The 'mult per step' value has to be a number > 0.0."
								+ "  >" + text + "<");
			}
		}
		else {
			value = 1.0;
		}

		if (updateModel) {
			this.stepMult = value;
		}
	}

	private void checkUpdateParameter_ValueBase(boolean updateModel) throws Exception {

		Double value;

		String text = wgValueBase.getText().trim();
		if (text != null && !text.isEmpty()) {

			try {
				value = new Double(text);
			}
			catch (java.lang.NumberFormatException e) {
				throw new Exception(
						"Text can not be convertet to numler."
								+ " The 'value base' has to be a number."
								+ "  >" + text + "<");
			}
		}
		else {
			// An empty field means no base value and stores null.
			value = null;
		}

		if (updateModel) {
			this.valueBase = value;
		}
	}

	private void checkUpdateParameter_valueLimit(boolean updateModel) throws Exception {

		Double valueLimitLower, valueLimitUpper;

		String text = wgValueLimitLower.getText().trim();
		if (text != null && !text.isEmpty()) {
			try {
				valueLimitLower = new Double(text);
			}
			catch (java.lang.NumberFormatException e) {
				throw new Exception(
						"Text can not be convertet to numler."
								+ " The 'lower limit' has to be a number."
								+ "  >" + text + "<");
			}
		}
		else {
			valueLimitLower = null;
		}

		text = wgValueLimitUpper.getText().trim();
		if (text != null && !text.isEmpty()) {
			try {
				valueLimitUpper = new Double(text);
			}
			catch (java.lang.NumberFormatException e) {
				throw new Exception(
						"Text can not be convertet to numler."
								+ " The 'upper limit' has to be a number."
								+ "  >" + text + "<");
			}
		}
		else {
			valueLimitUpper = null;
		}

		// A limit missing on either side skips the check. Equal limits pass, for example 5 and 5,
		// while 6 and 5 throw.
		if (valueLimitLower != null && valueLimitUpper != null && valueLimitLower > valueLimitUpper) {
			throw new Exception(
					"Condition: 'lower limit' < 'upper limit'");
		}

		// Both limits are written only after the order check, so a rejected pair leaves the
		// previous limits in place.
		if (updateModel) {
			this.valueLimitLower = valueLimitLower;
			this.valueLimitUpper = valueLimitUpper;
		}
	}

	// read all parameters from the GUI into the model
	private void updateGUI2Model() throws Exception {
		// The checks run in this order and each writes its field before the next one runs. A later
		// failure therefore leaves the earlier fields updated, but isDataValid unchanged.
		try {
			this.fractionDigits = (Integer) wgFractionDigits.getValue();
			this.stepMode = (StepModeEntry) wgStepMode.getSelectedItem();
			checkUpdateParameter_stepAdd(true);
			checkUpdateParameter_stepMult(true);
			checkUpdateParameter_ValueBase(true);
			checkUpdateParameter_valueLimit(true);
			isDataValid = true;
		}
		catch (Exception e) {
			logger.catching(e);
			JOptionPane.showMessageDialog(this, e.getMessage());
			// The exception is rethrown so that the OK listener does not hide the dialog.
			throw e;
		}
	}

	// write the model to the GUI
	public void updateModel2GUI() {

		// fractionDigits and stepMode must be set before this runs. The spinner model rejects a
		// null value, and updateStepType needs a selected entry.
		wgFractionDigits.setValue(fractionDigits);
		wgStepMode.setSelectedItem(stepMode);

		// Both step fields are filled, even though only one is visible, so switching the mode
		// shows the value the caller supplied.
		wgStepAddValue.setText(obj2String(stepAdd));
		wgStepMultValue.setText(obj2String(stepMult));

		wgValueBase.setText(obj2String(valueBase));

		wgValueLimitLower.setText(obj2String(valueLimitLower));
		wgValueLimitUpper.setText(obj2String(valueLimitUpper));

		// Makes the visible step row match the mode that was loaded.
		updateStepType();
	}

	/**
	 * Show the parameter dialog with the data from the model. The validity after pressing the OK or cancel
	 * button is isDataValid().
	 */
	public void runGUI() {
		// Loads the fields into the widgets before showing the dialog; the call then blocks,
		// because the dialog is modal.
		updateModel2GUI();
		setVisible(true);
	}

	public boolean isDataValid() {
		return isDataValid;
	}
}
