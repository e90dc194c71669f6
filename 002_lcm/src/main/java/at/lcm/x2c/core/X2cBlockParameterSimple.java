/*
 * Holds one block parameter as a user-entered value, an expression and a format, and turns them
 * into a typed result. eval() evaluates the expression through the X2cEnvironment singleton, using
 * the mask data type given by setMaskParameterDataType. It then picks the result: a non-empty
 * value wins, otherwise a successful evaluation is used, and otherwise the parameter becomes
 * invalid. The result is kept both as TData and as a string that callers write into a mask.
 */
package at.lcm.x2c.core;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.environment.ExpressionEvaluationResult;
import at.lcm.x2c.core.environment.X2cEnvironment;
import at.lcm.x2c.core.environment.X2cEnvironmentRuntimeException;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class X2cBlockParameterSimple {
	private static final Logger logger = LogManager.getLogger();
	
	private String name;
	private String value;
	private String expression;
	
	/**
	 * Result of the last eval() and null before it; getEvaluationErrorMessage reads it, so eval()
	 * has to run first.
	 */
	private ExpressionEvaluationResult expression_res;
	private String format;
	
	private TData parameter_value;
	private String parameter_valueStr;
	private TData expression_value;
	private boolean valid = false;	
	private MaskDataType maskParameterDataType = null;
	
	
	
	public X2cBlockParameterSimple(String name, String value, String expression, String format) {
		this.name = name;
		this.value = value;
		this.expression = expression;
		this.format = format;
	}
	
	@Deprecated
	public ArrayList<String> getFileds(){
		return this.getFields(); 
	}
	
	
	public ArrayList<String> getFields(){
		// The order is fixed as name, value, expression, format, and null fields stay null
		// entries.
		ArrayList<String> r = new ArrayList<>();
		r.add(this.name);
		r.add(this.value);
		r.add(this.expression);
		r.add(this.format);
		return r;		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	public String getFormat() {
		return format;
	}

	public void setFormat(String format) {
		this.format = format;
	}
	
	
	public void eval() {
		logger.entry();
		try {
			try {
				// The expression is evaluated even when the value will win, so getEvaluationResult
				// still shows the expression's outcome. An exception here is logged and replaced
				// by a default ExpressionEvaluationResult.
				this.expression_res = X2cEnvironment.getInstance().evaluateExpression(this.expression, maskParameterDataType);
			} catch (Exception e) {
				logger.catching(e);
				this.expression_res = new ExpressionEvaluationResult();
			}
			this.expression_value = expression_res.getValue();
			
			// A value beats the expression: with value "2" and a MaskDouble type, parameter_value
			// becomes TNumeric("2") whatever the expression gave. Only double and combo box types
			// are handled; any other type, null included, ends in an exception.
			if ( (this.value != null) && (!this.value.isEmpty()) ) {
				// if isValue Set=> it wins against the eval expression
				if( maskParameterDataType instanceof MaskDouble) {
					this.parameter_value = new TNumeric(this.value);
					this.parameter_valueStr = this.parameter_value.toString();
					valid = true;					
				}
				else if( maskParameterDataType instanceof MaskComboBox) {
					this.parameter_value = new TString(this.value);
					this.parameter_valueStr = this.value;
					valid = true;
				}
				else {
					NotImplementedException e = new NotImplementedException (maskParameterDataType.toString());
					throw logger.throwing(e);				
				}
			}
			else if (expression_res.isSuccessful()) {
				this.parameter_value = expression_res.getValue();
				// Numeric results are turned into text with toFullString, strings keep their raw
				// text, and anything else uses toString.
				if (this.parameter_value instanceof TNumeric) {
					this.parameter_valueStr = ((TNumeric) this.parameter_value).toFullString();
				}
				else if (this.parameter_value instanceof TString) {
					this.parameter_valueStr = ((TString) this.parameter_value).getString();
				}
				else  {
					this.parameter_valueStr = this.parameter_value.toString();
				}
				valid = true;
			}
			else {
				//fall back
				this.parameter_value= null;
				this.parameter_valueStr = null;
				valid = false;
			}
			
			
			
		} catch (Exception e) {
			// Every exception from the branches above leaves this method wrapped in an
			// X2cEnvironmentRuntimeException, NotImplementedException included.
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentRuntimeException(e.getMessage(),e));
		}
		logger.exit();
	}
	
	public boolean isValid() {
		return valid;
	}

	public void setMaskParameterDataType(MaskDataType mpdt) {
		maskParameterDataType = mpdt;
		
	}
	public TData getParameterValue() {
		return parameter_value;
	}
	
	public String getParameterValueStr() {
		return parameter_valueStr;
	}

	public TData getEvaluationResult() {
		return this.expression_value;
	}
	public String getEvaluationErrorMessage() {
		return this.expression_res.getErrorMessage();
	}
	
	public String getEvaluationResultStr() {
		// Gives an empty string when no expression value exists, for example before eval() or
		// after a failed evaluation.
		if (this.expression_value == null) {
			return "";
		}
		return this.expression_value.toString();
	}
	
	@Override
	public String toString() {
		return 
			"Parameter [name=" + name + ", paramValue=" + this.parameter_valueStr + ", value=" + value + ", expression=" + expression + ", format=" + format 
			+ "]";
	}
}
