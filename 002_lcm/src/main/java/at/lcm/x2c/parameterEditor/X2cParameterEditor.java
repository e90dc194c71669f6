/*
 * Wraps one X2C block for parameter editing. The public constructor prepares the block by
 * evaluating its parameters and static parameter id and converting its implementation parameters,
 * logging any failure so that construction still completes. runGUI then builds a GUI bound to this
 * editor, warns in a dialog when the block was migrated, runs the GUI and returns the validity
 * flag, which only the package-private setter changes. In this base class the communicator and
 * target always report offline.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import javax.swing.JOptionPane;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cParameterEditor {
	/** Generate logger */
	protected static final Logger logger = LogManager.getLogger(X2cParameterEditor.class);

	/** Manager to get access to scilab */
	protected final X2cManager x2cManager = X2cManager.getInstance();
	
	// X2C Block which has been edited
	X2cBlock x2cBlock;
	
	static boolean send2Target = true;
	static boolean send2TargetOnChange = true;
	/**
	 * Starts false, so runGUI returns false unless setIsResultValid(true) was called before the
	 * GUI run ends.
	 */
	private boolean isResultValid =false;	

	X2cParameterEditorGUI gui;	
	
	// constructor for subclasses
	protected X2cParameterEditor(){
		
	}
	
	/**
	 * The two try blocks are separate, so a failure in evalParameters does not skip the static id
	 * or the conversion. A failure in evalStaticParamId does skip convertParameters.
	 */
	public X2cParameterEditor(X2cBlock block) {
		logger.entry(block);
		
		x2cBlock = block;

		// Evaluate parameters (e.g implementation, used parameters, ..) already in the constructor to get them available in next step.
		try {
			x2cBlock.evalParameters();
		} catch (Exception e) {
			logger.catching(e);
		}
		
		try {
			x2cBlock.evalStaticParamId();
			// initialize implementation parameter data
			x2cBlock.convertParameters();
		} catch (Exception e) {
			logger.catching(e);
		}

		logger.exit();
	}

	public boolean runGUI() throws Exception{
		logger.entry();

		try {
			gui = X2cParameterEditorGUI.getNewInstance(this);
	
			// The dialog uses the raw migration messages. getMigrationWarning instead adds the
			// block label first.
			if(isMigrated()){
				String[] warning = XcosExprs.getBlockMigrationWarning(x2cBlock.getMigrationMessages());
				JOptionPane.showMessageDialog(gui, StringUtils.join( warning, "\n" ), "X2C Block Migration", JOptionPane.WARNING_MESSAGE);
			}
	
			gui.runGUI();
		} catch (Exception e) {
			// GUI creation, dialog and run failures are logged and rethrown unchanged, so the
			// caller gets no result flag.
			logger.catching(e);
			throw e;
		}
		
		return logger.exit(isResultValid);
	}

	public X2cBlock getX2cBlock(){
		return x2cBlock;
	}
	
	public boolean isMigrated(){
		return x2cBlock.isMigrated();
	}
	
	public String[] getMigrationWarning(){
		return XcosExprs.getMigrationWarning( XcosExprs.addBlockName(x2cBlock,x2cBlock.getLabel(), x2cBlock.getMigrationMessages() )  );
	}
	
	
	void setIsResultValid(boolean isValid){
		isResultValid = isValid;
	}
	
	public boolean isResultValid(){
		return logger.exit(isResultValid);
	}
	
	/**
	 * X2cParameterEditor_Xcos overrides this to ask the manager. isTargetOnline is not overridden
	 * here and stays false.
	 */
	public boolean isCommunicatorOnline(){			
		return false;
	}
	
	public boolean isTargetOnline(){
		return false;
	}

	@Override
	public String toString() {
		return "X2cParameterEditor [x2cBlock=" + x2cBlock + ", isResultValid=" + isResultValid + "]";
	}
	
	
	public String identifyBlock(){
		// Builds the same text as toString.
		return "X2cParameterEditor [x2cBlock=" + x2cBlock + ", isResultValid=" + isResultValid + "]";
	}
	
	public String printBlockParameter(){
		StringBuilder ret = new StringBuilder();
		
		try {
			
			Block block = x2cBlock.getBlock();
			Mask mask = block.getMask();
			
			// Writes one line per mask parameter, in the order getMaskParameterNames returns them.
			for ( String pn : mask.getMaskParameterNames() ) {
				MaskParameter p = mask.getMaskParameter(pn);
				ret.append(p.toString());
				ret.append("\n");			
			}
			
			
		} catch (Exception e) {
			logger.catching(e);			
			// On failure the exception message is appended after any lines already written, so the
			// result may be partial.
			ret.append(e.getMessage());			
		}
		
		return ret.toString();
	}


}
