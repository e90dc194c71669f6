package at.lcm.x2c.parameterEditor.widget;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.InputStreamReader;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.MarkerManager;

/**
 * Like a spinner, but with more features
 *
 */
public class SpinnerDouble extends JSpinner {
	private static final long serialVersionUID = 1L;

	final static protected Logger logger = LogManager.getLogger();
	final static protected Marker LISTENER_MARKER = MarkerManager.getMarker("LISTENER");

	private MouseWheelListener mouseWheelListener;

	class RmbPopupMenu extends JPopupMenu {
		private static final long serialVersionUID = 1L;

		public RmbPopupMenu () {
			JMenuItem miConfigure = new JMenuItem("configure");

			miConfigure.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					logger.debug(LISTENER_MARKER, e);
					runPropertyGUI();
				}
			});

			add(miConfigure);
		}
	}

	/**
	 * Copies the model settings into the modal dialog. On OK it updates the model, or replaces it
	 * if the step mode changed, then puts back the value shown before. The wheel listener is
	 * removed before and added again after because setModel can install a new editor; this keeps
	 * exactly one listener on the current text field.
	 */
	private void runPropertyGUI() {
		// save the old value
		double value_current = (double) getValue();
		removeInternalListener();

		// create a dialog for the parameter
		SpinnerDoubleProperties diag = new SpinnerDoubleProperties();

		SpinnerDouble_Model model = (SpinnerDouble_Model) getModel();
		if (model instanceof SpinnerDouble_ModelAdd) {
			SpinnerDouble_ModelAdd mdl = (SpinnerDouble_ModelAdd) model;

			// The mode not in use still gets a default step (1.1 or 0.1), so its field has a value
			// if the user switches mode.
			diag.stepMode = SpinnerDoubleProperties.StepModeEntry.valueOf("add");
			diag.stepAdd = mdl.getStep();
			diag.stepMult = 1.1 ;

			diag.valueBase = mdl.getValueBase();
			diag.valueLimitUpper = mdl.getValueLimitUpper();
			diag.valueLimitLower = mdl.getValueLimitLower();
			diag.fractionDigits = mdl.getFractionDigits();
		}
		else if (model instanceof SpinnerDouble_ModelMult) {
			SpinnerDouble_ModelMult mdl = (SpinnerDouble_ModelMult) model;

			diag.stepMode = SpinnerDoubleProperties.StepModeEntry.valueOf("mult");
			diag.stepAdd = 0.1;
			diag.stepMult = mdl.getStep();

			diag.valueBase = mdl.getValueBase();
			diag.valueLimitUpper = mdl.getValueLimitUpper();
			diag.valueLimitLower = mdl.getValueLimitLower();
			diag.fractionDigits = mdl.getFractionDigits();
		}
		else {
			logger.debug("Sinner model not recogniced");
		}


		// run dialog
		diag.runGUI();

		// if data is changed in dialog change also the spinner model
		if (diag.isDataValid()) {
			// Switching mode installs a default-constructed model of the other type, which is then
			// set up from the dialog fields.
			if (diag.stepMode==SpinnerDoubleProperties.StepModeEntry.valueOf("add")) {
				if (!(model instanceof SpinnerDouble_ModelAdd)) {
					model = new SpinnerDouble_ModelAdd();
					setModel(model);
				}

				SpinnerDouble_ModelAdd mdl = (SpinnerDouble_ModelAdd) model;
				mdl.setStepSize(diag.stepAdd);
				mdl.setValueBase(diag.valueBase);
				mdl.setValueLimitLower(diag.valueLimitLower);
				mdl.setValueLimitUpper(diag.valueLimitUpper);
				mdl.setFractionDigits(diag.fractionDigits);
			}
			else
			if (diag.stepMode==SpinnerDoubleProperties.StepModeEntry.valueOf("mult")) {
				if (!(model instanceof SpinnerDouble_ModelMult)) {
					model = new SpinnerDouble_ModelMult();
					setModel(model);
				}

				SpinnerDouble_ModelMult mdl = (SpinnerDouble_ModelMult) model;
				mdl.setStepSize(diag.stepMult);
				mdl.setValueBase(diag.valueBase);
				mdl.setValueLimitLower(diag.valueLimitLower);
				mdl.setValueLimitUpper(diag.valueLimitUpper);
				mdl.setFractionDigits(diag.fractionDigits);
			}
			else {
				logger.debug("Sinner model not recogniced");
			}

			// Reapplied after the model changes so the new fraction digits reach the editor.
			setFormat();
		}

		// restore the old value
		setValue(value_current);

		addInternalListener();
	}

	/**
	 * Standard constructor, sets representation to 0.0<br>
	 *
	 */
	public SpinnerDouble() {
		super();
		RmbPopupMenu rmbPopupMenu = new RmbPopupMenu();
		setComponentPopupMenu(rmbPopupMenu);

		mouseWheelListener = new MouseWheelListener() {
			@Override
			public void mouseWheelMoved(MouseWheelEvent event) {
				// Rolling the wheel up or away gives a negative rotation, so negating it makes
				// upward scrolling increase the value.
				int notches = event.getWheelRotation();
				spinnValue(-notches);
			}
		};

		// create default model
		SpinnerDouble_Model model = new SpinnerDouble_ModelMult(0.0, 1.1, 3, null, null, null);
		setModel(model);

		// format the output
		setFormat();

		addInternalListener();
	}

	/**
	 * Constructor with a serialized configuration.
	 *
	 * @param xmlString	the output from method getConfigAsXML()
	 * @throws Exception
	 */
	public SpinnerDouble(String xmlString) throws Exception {
		// this() first installs the default model and the wheel listener; the XML then replaces
		// that model.
		this();
		setConfigFromXML(xmlString);
	}

	/* (non-Javadoc)
	 * @see javax.swing.JSpinner#setModel(javax.swing.SpinnerModel)
	 */
	@Override
	public void setModel(SpinnerModel model) {
		// Only SpinnerDouble_Model is accepted because setFormat, spinnValue and getConfigAsXML
		// cast the model to that type.
		if (!(model instanceof SpinnerDouble_Model)) {
			throw logger.throwing(new RuntimeException("model must be a SpinnerDouble_Model model"));
		}

		SpinnerDouble_Model mdl = (SpinnerDouble_Model) model;
		super.setModel(mdl);
	}

	private void removeInternalListener() {
		((DefaultEditor) getEditor()).getTextField().removeMouseWheelListener(mouseWheelListener);
	}

	private void addInternalListener() {
		((DefaultEditor) getEditor()).getTextField().addMouseWheelListener(mouseWheelListener);
	}

	/**
	 * Set the number format according to the actual configuration
	 */
	private void setFormat() {
		SpinnerDouble_Model model = (SpinnerDouble_Model) getModel();

		int fracDigit = model.fractionDigits;

		// Assumes the editor is a NumberEditor. With 3 fraction digits, 12345.6789 is shown as "12
		// 345.679": a space groups thousands, a dot separates decimals, and rounding is half up.
		final JSpinner.NumberEditor editor 		= (JSpinner.NumberEditor) getEditor();
		final DecimalFormat formater 			= editor.getFormat();
		final DecimalFormatSymbols symbols 		= formater.getDecimalFormatSymbols();
		symbols.setDecimalSeparator('.');
		symbols.setGroupingSeparator(' ');
		symbols.setMonetaryDecimalSeparator('.');
		formater.setDecimalFormatSymbols(symbols);
		formater.setGroupingSize(3);
		formater.setGroupingUsed(true);

		// A negative digit count is treated as 0, so the value is shown as a whole number.
		if (fracDigit < 0)	fracDigit = 0;
		formater.setMinimumFractionDigits(fracDigit);
		formater.setMaximumFractionDigits(fracDigit);
		formater.setMinimumIntegerDigits(1);
		formater.setRoundingMode(RoundingMode.HALF_UP);

		// inform the editor that the formate changed
		fireStateChanged();
	}

	/**
	 * Increment the value several times.
	 *
	 * @param increments 	+ new value is bigger; - new value is smaller
	 */
	private void spinnValue(int increments) {
		((SpinnerDouble_Model) getModel()).spinnValue(increments);
	}

	/**
	 * Get the model serialized into a string in XML format.
	 * <b>Note!</b> It is the serialized model. The value (current number) is not serialized.
	 *
	 * @return the current configuration in XML format
	 */
	public String getConfigAsXML() {
		SpinnerModel  model = getModel();
		if (model instanceof SpinnerDouble_Model) {
			SpinnerDouble_Model  model_ = (SpinnerDouble_Model) model;
			return model_.getConfigAsXML();
		}
		// An empty string stands for "nothing to save"; setConfigFromXML turns an empty string
		// into a default add model.
		return "";
	}

	/**
	 * Set the model from an XML string (output from method getConfigAsXML()).
	 * <b>Note!</b> Only the model is set from the string. The value (current number) is not changed.
	 *
	 * @param xmlString
	 * @throws Exception
	 */
	public void setConfigFromXML(String xmlString) throws Exception {
		logger.entry(xmlString);

		removeInternalListener();

		final SpinnerDouble_Model model;
		// A null or empty string installs a default add-mode model instead of parsing.
		if (xmlString != null && !xmlString.isEmpty()) {
			InputStreamReader isr = new InputStreamReader(IOUtils.toInputStream(xmlString));
			XMLInputFactory xmlFactory = XMLInputFactory.newInstance();
			// no DTDs or external entities in the configuration
			xmlFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			xmlFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader xmlReader = xmlFactory.createXMLStreamReader(isr);

			// Skips prolog events such as the declaration and comments up to the root element.
			while (xmlReader.getEventType() != XMLStreamConstants.START_ELEMENT) {
				xmlReader.next();
			}

			if (!xmlReader.isStartElement()) {
				throw logger.throwing(new RuntimeException("error reading xml: " + xmlString));
			}

			String name = xmlReader.getLocalName();
			name = name.trim();

			// The root element name picks the model type; the full string is handed to that
			// model's constructor.
			if ("SpinnerDoubleMult".equals(name)) {
				model = new SpinnerDouble_ModelMult(xmlString);
			}
			else
			if ("SpinnerDoubleAdd".equals(name)) {
				model = new SpinnerDouble_ModelAdd(xmlString);
			}
			else {
				throw logger.throwing(new RuntimeException("not implemented"));
			}
		}
		else {
			model = new SpinnerDouble_ModelAdd();
		}

		setModel(model);

		// Formatting follows setModel because it reads the fraction digits of the newly installed
		// model.
		setFormat();

		addInternalListener();

		logger.exit();
	}
}
