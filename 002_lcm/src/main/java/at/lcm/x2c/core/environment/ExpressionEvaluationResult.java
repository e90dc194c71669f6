/*
 * Holds the outcome of evaluating one mask expression: the expression text, a success flag, the
 * resulting value or an error message, and the requested mask data type. Evaluators in this
 * package fill the fields directly, and callers read them through the getters.
 */
package at.lcm.x2c.core.environment;

import at.lcm.bu21.general.dtypes.TData;
import at.lcm.x2c.core.structure.MaskDataType;

public class ExpressionEvaluationResult {
	protected String expression = null;
	protected boolean success = false;
	/**
	 * Stays empty unless an evaluator records a failure.
	 */
	protected String errorMessage = "";
	protected TData value = null;
	MaskDataType maskParameterDataType = null;

	public ExpressionEvaluationResult(MaskDataType maskParameterDataType) {
		this.maskParameterDataType = maskParameterDataType;
	}

	public ExpressionEvaluationResult() {
		this(null);
	}

	public boolean isSuccessful() {
		return success;
	}

	public TData getValue() {
		return value;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getExpression() {
		return expression;
	}

	@Override
	public String toString() {
		return "ExpressionEvaluationResult [expression=>" + expression + "<, success=" + success + ", value=>" + value
				+ "<, errorMessage=>" + errorMessage + "<, maskParameterDataType=>" + maskParameterDataType + "<]";
	}
}
