/*
 * Holds a static parameter id as an int value plus an optional expression, and a flag telling
 * whether the value is up to date. Setting an expression clears the flag until eval() evaluates it
 * through the X2cEnvironment singleton as a double mask value. eval() then stores the real part at
 * row 0, column 0, cut to an int. A plain value with no expression is valid at once.
 */
package at.lcm.x2c.core;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.environment.ExpressionEvaluationResult;
import at.lcm.x2c.core.environment.X2cEnvironment;
import at.lcm.x2c.core.structure.MaskDouble;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StaticParamIdExpr {
	public static final String TAG = "StaticParamId";
    private static final Logger logger = LogManager.getLogger();
    
    private int value;
    private String expression;
    private boolean valid;
    
    public StaticParamIdExpr(int value, String expression) {
		this.value = value;
		this.expression = expression;
	}
    
    public StaticParamIdExpr(int value) {
    	this(value, null);
    	// The two-argument constructor leaves valid false, so only this int-only form starts
    	// valid; new StaticParamIdExpr("k") needs eval() before isValid() is true.
    	valid = true;
    }
    
    public StaticParamIdExpr(String expression) {
    	this(0, expression);
	}
       
    public ArrayList<String> getFields(){
        ArrayList<String> r = new ArrayList<String>();
        r.add(  String.valueOf(value) );
        if (expression == null) {
        	// A missing expression shows up as an empty string, so the list always has exactly two
        	// entries.
        	r.add("");
        }
        else {
        	r.add(expression);
        }
        return r;    	
    }
    
    public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
		// A value set by hand counts as valid only while there is no expression, since eval()
		// would otherwise overwrite it.
		valid = !hasExpression();
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
		valid = false;
	}

	public void eval() throws EvaluationException {
    logger.entry();
    if (expression == null) {
    	valid = true;
    }
    else {
		ExpressionEvaluationResult res;
		try {
			// looked up here, not when the class loads: without a working Scilab session the
			// lookup fails, and only the evaluation may fail then
			res = X2cEnvironment.getInstance().evaluateExpression(this.expression, new MaskDouble());
		} catch (Exception e) {
			throw new EvaluationException(e.getMessage(), e);
		}
		if (!res.isSuccessful()) {
			throw new EvaluationException(res.getErrorMessage());
		}
		// intValue truncates toward zero: an evaluated 3.9 gives 3 and -2.7 gives -2.
		value = Double.valueOf(((TNumeric) res.getValue()).getReal(0, 0)).intValue();
		valid = true;
    }

	logger.exit();
}

	public boolean isValid() {
		return valid;
	}

	public boolean hasExpression() {
		return expression != null;
	}

	@Override
	public String toString() {
		String expr;
		if (expression == null) {
			expr = "";
		}
		else {
			expr = expression;
		}
		return "StaticParamId [value=" + String.valueOf(this.value) + ", expression=" + expr + "]";
	}
}
