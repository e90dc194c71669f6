/*
 * Swing panel that starts and aborts scope sample runs, edits the sample time factor and
 * single-shot flag, and shows the resulting sample and total time. The sampling worker and the
 * button listener call the fire methods to switch the controls between idle and running state and
 * to forward each event to every registered SampleListener. A blocked reason, set separately,
 * keeps SAMPLE disabled even while idle.
 */
package at.lcm.x2c.gui.scope.samplecontrol;

import at.lcm.x2c.scope.Scope;

import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SampleControlPane extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LogManager.getLogger();

	/**
	 * Package-visible so the button listener, the factor listener and the worker can drive the
	 * scope directly.
	 */
	Scope mScope;

	JButton mStartSample;
	JButton mAbortSample;
	JTextField mSampleTime;
	JTextField mTotalTime;

	JTextField mFactor;
	
	private JCheckBox singleShot;

	/**
	 * Non-null while sampling is blocked; used as the SAMPLE tooltip while idle.
	 */
	private String blockedReason;
	/**
	 * Remembers the idle state so setBlocked can change the block without enabling SAMPLE during a
	 * run.
	 */
	private boolean idle = true;

	private ArrayList<SampleListener> listener = new ArrayList<>();

	public SampleControlPane(Scope scope) {
		mScope = scope;
		// draw must come first, because updateGui and enableGui dereference the components it
		// creates.
		draw();
		updateGui();
		enableGui(true);
	}
	
	public void addSampleListener(SampleListener listener) {
		this.listener.add(listener);
	}

	protected void fireSampleStart() {
		enableGui(false);
		for (SampleListener listener : this.listener) {
			listener.sampleStarted();
		}
	}
	
	protected void fireSampleDone() {
		// If the scope still reports itself active after a run, the controls stay in running state
		// so ABORT remains usable.
		if (!mScope.isActive()) {
			enableGui(true);
		}
		for (SampleListener listener : this.listener) {
			listener.sampleDone();
		}
	}

	protected void fireSampleAbort() {
		enableGui(true);
		for (SampleListener listener : this.listener) {
			listener.sampleAborted();
		}
	}

	protected void fireSampleError(String error) {
		enableGui(true);
		for (SampleListener listener : this.listener) {
			listener.sampleError(error);
		}
	}
	
	/**
	 * Idle means SAMPLE enabled unless blocked, ABORT disabled, factor and single-shot editable;
	 * running inverts this.
	 */
	private void enableGui(boolean enable) {
		idle = enable;
		mStartSample.setEnabled(enable && blockedReason == null);
		mStartSample.setToolTipText(enable ? blockedReason : null);
		mAbortSample.setEnabled(!enable);
		mFactor.setEnabled(enable);
		singleShot.setEnabled(enable);
	}

	/**
	 * Disables sampling with the given reason (tooltip), or re-enables it when
	 * {@code reason} is {@code null}.
	 */
	public void setBlocked(String reason) {
		blockedReason = reason;
		mStartSample.setEnabled(idle && reason == null);
		// During a run the tooltip is cleared; enableGui(true) restores it from blockedReason
		// afterwards.
		mStartSample.setToolTipText(idle ? reason : null);
	}

	public void draw() {
		setLayout(new MigLayout("wrap 3"));

		ControlListener ctrListener = new ControlListener(this);

		mStartSample = new JButton("SAMPLE");
		mStartSample.addActionListener(ctrListener);
		
		mAbortSample = new JButton("ABORT");
		mAbortSample.addActionListener(ctrListener);

		mSampleTime = new JTextField(5);
		mSampleTime.setEnabled(false);
		
		mTotalTime = new JTextField(5);
		mTotalTime.setEnabled(false);

		mFactor = new JTextField(5);
		FactorListener listener = new FactorListener(this);
		mFactor.addActionListener(listener);
		mFactor.addFocusListener(listener);
		
		singleShot = new JCheckBox("Single-shot");
		singleShot.addItemListener(e -> mScope.setSingleShotEnabled(((JCheckBox)e.getSource()).isSelected()));
		
		add(mStartSample, "sgx button, span 3, split");
		add(mAbortSample, "sgx button");
		add(singleShot, "wrap");
		add(new JLabel("Sample time factor:"));
		add(mFactor, "span, wrap");
		add(new JLabel("Sample time:"));
		add(mSampleTime);
		add(new JLabel("us"), "wrap");
		add(new JLabel("Total time:"));
		add(mTotalTime);
		add(new JLabel("ms"));
	}

	
	/**
	 * Triggers a sample run programmatically, equal to clicking the sample button.
	 * No effect if sample is currently disabled (e.g. a sample is still running).
	 */
	public void startSample() {
		if (mStartSample.isEnabled()) {
			// Goes through the registered ControlListener exactly like a user click, with no press
			// delay.
			mStartSample.doClick(0);
		}
	}

	
	/**
	 * Triggers sample abortion programmatically, equal to clicking the abort button.
	 * No effect if abort is currently disabled (e.g. no sampling running).
	 */
	public void abortSample() {
		if (mAbortSample.isEnabled()) {
			mAbortSample.doClick(0);
		}
	}
	

	public void updateGui() {
		try {
			DecimalFormat formatter = new DecimalFormat("#");

			mFactor.setText(String.valueOf(mScope.getSampleTimePrescaler()+1));
			// Sample time in seconds is shown in microseconds, rounded to a whole number by the
			// "#" pattern.
			mSampleTime.setText(String.valueOf(formatter.format(mScope.getModel().getSampleTime() * 1e6)));
			singleShot.setSelected(mScope.isSingleShotEnabled());
			
			if (mScope.getDatasetSize() > 0) {
				// Integer division of data size by dataset size, so any remainder is dropped.
				int vpc = mScope.getDataSize() / mScope.getDatasetSize();
				// Total time in ms is count × factor × sample time; for example 250 × 2 × 10 µs
				// gives 5000 µs, shown as 5.
				mTotalTime.setText(formatter.format(vpc * (mScope.getSampleTimePrescaler()+1) * 1e6 * mScope.getModel().getSampleTime() * 1e-3));
			} else {
				// A placeholder is shown with no datasets, which also keeps the division above
				// from dividing by zero.
				mTotalTime.setText("---");
			}
			
			
		} catch (Exception e) {
			logger.warn(e);
			JOptionPane.showMessageDialog(this, "Error updating sample time", "Error", JOptionPane.ERROR_MESSAGE);
		}
	}
}
