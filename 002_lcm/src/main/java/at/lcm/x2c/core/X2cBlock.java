/*
 * Wraps a structure Block and sends each operation one way for a ControlBlock and another for an
 * IoBlock, throwing for any other subclass. For a control block, the implementation is a named
 * implementation. For an IO block, it is a data type chosen by writing the mask's DataType
 * parameter. The wrapper also keeps user-edited block parameters and an optional static parameter
 * id expression. evalParameters and evalStaticParamId evaluate these and push the results into the
 * block's mask and the block. Migration messages, the model identification and the part-of-model
 * flag are plain state kept alongside.
 */
package at.lcm.x2c.core;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.ImplementationParameter;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.ControllerDataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cBlock {
	/** static logger for this class */
	private static final Logger logger = LogManager.getLogger(X2cBlock.class);

	/**
	 * The wrapped block that every delegating method reads; unlike the other fields it has package
	 * access.
	 */
	Block block;
	private String modelIdentification = null;
	private boolean isPartOfModel = false;

	/**
	 * User-entered parameters keyed by name; putting a second parameter with the same name
	 * replaces the first. Only these entries are evaluated by evalParameters.
	 */
	private final Map<String, X2cBlockParameterSimple> blockParameters = new HashMap<>();
	/**
	 * Null means the block's own parameter id applies; see getParameterId.
	 */
	private StaticParamIdExpr staticParamId;
	private final List<String> migrationMessages = new ArrayList<>();

	/**
	 * Picks an initial implementation: the control block's default, or int16 for an IO block;
	 * other block types get none here. For an IO block, failures while writing the mask are only
	 * logged, as in setUsedImplementation.
	 */
	public X2cBlock(Block block) throws Exception {
        logger.entry();
		this.block = block;
        if (this.block instanceof ControlBlock) {
        	ControlBlock b = (ControlBlock) this.block;
            setUsedImplementation(b.getDefaultImplementation().getName());
        }
        else if (this.block instanceof IoBlock) {
            setUsedImplementation("int16");
        }
		logger.exit();
	}

	public String getLabel() {
		return block.getMaskName();
	}

	public void setLabel(String label) throws Exception {
		block.setMaskName(label);
	}

	public String getBlockLibType() {
		// For example, library "Math" and block "Add" give "Math.Add".
		String type = block.getLibraryName() + '.' + block.getName();
		return type;
	}

	public String getLibraryName() {
		return block.getLibraryName();
	}

	public String getComponentName() {
		return block.getName();
	}
	
	public String getComponentPrompt() {
		return block.getPrompt();
	}

	public String getDescription() {
		return block.getDescription();
	}

	/**
	 * Unlike getUsedImplementationName, an unknown block class raises a checked Exception here
	 * rather than NotImplementedException.
	 */
	public String getImplementation() throws Exception {
		String impl = null;
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
	        impl = b.getUsedImplName();
		}
		else if (block instanceof IoBlock) {
			IoBlock b = (IoBlock) block;
	        impl = b.getDataType().getName();
		}
        else {
            Exception e = new Exception("block class not known");
            throw logger.throwing(e);
	   }
		return impl;
	}

	public Mask getMask() {
		return block.getMask();
	}
	
	
	/**
	 * Set Static Parameter Id
	 * @param id
	 * @throws Exception
	 */
	@Deprecated
	public void setStaticParamId(int id) throws Exception {
		this.setStaticParamId(new StaticParamIdExpr(id));
	}
	
	public void setStaticParamId(StaticParamIdExpr id) {
		this.staticParamId = id;
	}
	
	public void clearStaticParamId() {
		staticParamId = null;
	}
	
	public boolean isStaticParameterId() {
		return staticParamId != null;
	}

	@Deprecated
	public int getParameterId() {
		// A static id, when set, wins over the block's own id. Its stored value is returned even
		// before eval(), so an id built only from an expression reports 0 until evaluated.
		if (staticParamId == null) {
			return block.getParameterId();
		}
		return staticParamId.getValue();
	}

	public StaticParamIdExpr getStaticParamId() {
		return staticParamId;
	}


	public void setCoT(boolean cotEnabled){
        // Any non-control block gets an IllegalStateException logged at ERROR level; isCoT applies
        // the same rule.
        if (block instanceof ControlBlock) {
        	((ControlBlock) block).setCoT(cotEnabled);
        }
        else {
            IllegalStateException e = new IllegalStateException("CoT only allowed for ControlBlocks"); 
        	throw logger.throwing(Level.ERROR, e);
        }
	}

	public boolean isCoT(){
        if (block instanceof ControlBlock) {
        	return ( ( (ControlBlock) block).isCoT() );
        }
        else {
            IllegalStateException e = new IllegalStateException("CoT only allowed for ControlBlocks"); 
        	throw logger.throwing(Level.ERROR,e);
        }
	}	
	
	
	public String[] getExistingImplementationNames() {
		String[] impNames;
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			impNames = b.getExistingImplementationNames();
		}
		else if (block instanceof IoBlock) {
			// IO blocks offer every ControllerDataType name in enum declaration order, which
			// getUsedImplementationIndex relies on when it matches the used name.
			ArrayList<String> impL = new ArrayList<>();
			for (ControllerDataType t : ControllerDataType.values()) {
				impL.add(t.getName());
			}
			impNames = impL.toArray(new String[0]);
		}
		else {
			NotImplementedException e = new NotImplementedException("block class not known");
			throw logger.throwing(e);
		}
		return impNames;
	}
	
	public String getUsedImplementationName() {
		String impName;
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			impName = b.getUsedImplName();
		}
		else if (block instanceof IoBlock) {
			IoBlock b = (IoBlock) block;
			impName = b.getDataType().getName();
		}
		else {
			NotImplementedException e = new NotImplementedException("block class not known");
			throw logger.throwing(e);
		}
		return impName;
	}
	
	public int getUsedImplementationIndex() throws Exception {
		List<String> implList = new ArrayList<String>();
		Collections.addAll(implList, getExistingImplementationNames());
		// List.indexOf gives -1 when the used name is not offered. For example, names {a, b, c}
		// with b in use give 1.
		int i = implList.indexOf(getUsedImplementationName());
		return i;
	}

	// TODO proper Exception handling
	public void setUsedImplementation(String impl) throws Exception {
        logger.entry(impl);
        if (block instanceof ControlBlock) {
           ControlBlock b = (ControlBlock) block;
           b.setUsedImplementation(impl);
        }
        else if (block instanceof IoBlock) {
           // The name is written into the mask's DataType parameter, and setUsedDataType then
           // applies it to the block. Any failure, such as a missing parameter or a rejected
           // value, is only logged, so the call still returns normally.
           IoBlock b = (IoBlock) block;
           try {
        	   Mask mask = b.getMask();
        	   MaskParameter mp = mask.getMaskParameter("DataType");
        	   mp.setValue(impl);
			   b.setUsedDataType();
		   } catch (Exception e) {
			   logger.catching(e);
		   }
         }
        else {
             NotImplementedException e = new NotImplementedException("block class not known");
             throw logger.throwing(e);
        }
        // Logging the result reads the implementation from the block again, so this line can still
        // throw after the change was made.
        logger.exit(getImplementation());
	}

	public String[] getUsedControllerParameterNames() throws Exception {
        logger.entry();
		String[] impl;
        if (block instanceof ControlBlock) {
        	ControlBlock b = (ControlBlock) block;
 	        impl = b.getUsedImplementationParameterNames();
        }
        else if (block instanceof IoBlock) {
        	// IO blocks have no controller parameters, so they get an empty array rather than
        	// null.
        	impl = new String[0];
        }
        else {
            Exception e = new Exception("block class not known");
            throw logger.throwing(e);
        }
        logger.exit(Arrays.toString(impl));
        return impl;
	}

	public ImplementationParameter getUsedControllerParameter(String strCtrlParameter) throws Exception {
		ImplementationParameter cp;
        if (block instanceof ControlBlock) {
        	ControlBlock b = (ControlBlock) block;
 	        cp = b.getUsedImplementationParameter(strCtrlParameter);
        }
        else if (block instanceof IoBlock) {
        	// IO blocks yield null here, so callers must check the result before using it.
        	cp = null;
        }
 	    else {
            Exception e = new Exception("block class not known");
            throw logger.throwing(e);
        }
       return cp;
	}    
	
	
	@Deprecated
	public String getMaskName() {
		return block.getMaskName();
	}

	public Block getBlock() {
		return block;
	}

	public String getModelIdentification() {
		return modelIdentification;
	}

	public void setModelIdentification(String modelIdentification) {
		this.modelIdentification = modelIdentification;
	}

	public boolean isCurrentModel(String modelIdentification) {
		// A null identification is first replaced by an empty string and kept. The comparison then
		// matches only an empty argument, and a null argument always gives false.
		if (this.modelIdentification == null) {
			this.modelIdentification = new String("");
		}
		return logger.exit(this.modelIdentification.equals(modelIdentification));
	}

	public void convertParameters() throws Exception {
        logger.entry();
		if (block instanceof ControlBlock) {
			ControlBlock b = (ControlBlock) block;
			b.convertParameters();
		} else if (block instanceof IoBlock) {
			// nothing to do, not implemented yet
		} else {
			Exception e = new Exception("block class not known");
			throw logger.throwing(e);
		}
		logger.exit();
	}

	public boolean isPartOfModel() {
		return isPartOfModel;
	}

	public void setPartOfModel(boolean isPartOfModel) {
		this.isPartOfModel = isPartOfModel;
	}

	public void setModel(Model model) {
		block.setModel(model);
		// Besides linking the block to the model, this marks the wrapper as part of a model;
		// setPartOfModel sets the flag without any model.
		isPartOfModel = true;
	}

	public void setBlockParameter(X2cBlockParameterSimple param) {
		blockParameters.put(param.getName(), param);
	}
	
	public X2cBlockParameterSimple getBlockParameter(String parameterName) throws Exception {
		X2cBlockParameterSimple param = blockParameters.get(parameterName);
		// When nothing is stored, a fresh parameter is built from the mask's current value with
		// empty expression and format, and it is not stored. If the mask parameter is missing or
		// its value cannot be read, the value is empty too.
		if (param == null) {
			Mask m = getMask();
		    MaskParameter mp = m.getMaskParameter(parameterName);
		    try {
				param = new X2cBlockParameterSimple(parameterName, mp.getValue(),"","");
			} catch (Exception e) {
				param = new X2cBlockParameterSimple(parameterName, "","","");
			}
		}
		return param;
	}

	public void setMigrationMessages(List<String> messages) {
		// Copies the given list, so later changes to the caller's list do not reach this block;
		// getMigrationMessages likewise hands out a copy.
		migrationMessages.clear();
		migrationMessages.addAll(messages);
	}

	public List<String> getMigrationMessages() {
		return new ArrayList<>(migrationMessages);
	}

	public boolean isMigrated() {
		// A block counts as migrated as soon as at least one message is recorded.
		return !migrationMessages.isEmpty();
	}

	@Deprecated
	public void evaluateParameters() {
		// Evaluation failures are dropped silently; any other exception is only logged, so callers
		// never see an error.
		try {
			this.evalParameters();
		} catch (EvaluationException e) {
			// ignoring this exception;
			// TODO: find better solution
		} catch (Exception e) {
			logger.catching(e);
		}
	}
	
	public void evalParameters() throws EvaluationException {
		// Evaluates each stored parameter against its mask parameter's data type and writes each
		// valid result into the mask. A failing parameter does not stop the loop: only the first
		// failure is kept and thrown after all others were tried. Because HashMap order is
		// unspecified, which failure counts as first is not fixed.
		EvaluationException ee = null;
		try {
			Mask mask = block.getMask();
			for (String paramName : blockParameters.keySet()) {
				logger.debug("Eval Mask Param : {}", paramName);
				X2cBlockParameterSimple parameter = blockParameters.get(paramName);
				MaskParameter mp = mask.getMaskParameter(paramName);
				MaskDataType mpdt = mp.getMaskDataType();
				
				parameter.setMaskParameterDataType(mpdt);
				parameter.eval();
				if (parameter.isValid()) {
					String tmp = parameter.getParameterValueStr();
					try {
						mp.setValue(tmp);
						logger.info("Valid eval value : {}", tmp);
					}
					catch (Exception e) {
						if (ee == null) {
							ee = new EvaluationException(e.getMessage(), e);
						}
						logger.info("Invalid eval setting Mask Param : {}", e.getMessage());
					}
				}
				else {
					if (ee == null) {
						ee = new EvaluationException(parameter.getEvaluationErrorMessage());
					}
					logger.info("Invalid eval : {}", parameter.getEvaluationErrorMessage());
				}
			}
		}
		catch (Exception e) {
			logger.error("Eval error : {}", e.getMessage());
			throw new EvaluationException(e.getMessage(), e);
		}
		if (ee != null) {
			throw ee;
		}
	}

	
	public void evalStaticParamId() throws EvaluationException {
		// A null static id clears the block's static id. Otherwise the expression is evaluated,
		// which may throw EvaluationException, and a valid value is copied into the block. Errors
		// the block raises while taking the id are only logged.
		if (staticParamId == null) {
			block.clearStaticParamId();
		}
		else {
			staticParamId.eval();
			try {
				if (staticParamId.isValid()) {
					block.setStaticParamId(staticParamId.getValue());
				}
			}
			catch (Exception e) {
				logger.info("Error setting Static Param ID: {}", e.getMessage());
			}
		}
	}
	
	@Override
	public String toString() {
		return 
				"X2cBlock " + getLabel() + "(" + getLibraryName() + "." + getComponentName() + ") ["
				+ "m2cBlock=" + block + ", modelIdentification=" + modelIdentification + "]";
	}

	public String identifyBlock() {
		// Same text as toString but without the wrapped block and the model identification.
		return "X2cBlock " + getLabel() + "(" + getLibraryName() + "." + getComponentName() + ")";
	}

	public boolean isTimeDependent() {
		return block.isTimeDependent();
	}

	public void setSampleTimeFactor(Integer sampleTimeFactor) throws Exception {
		block.setSampleTimeFactor(sampleTimeFactor);
	}
}
