/*
 * Resolves mask parameter expressions against a Javasci Scilab session and packs the result as
 * TData in an ExpressionEvaluationResult. In the two-argument evaluator, a name that exists in the
 * session is fetched and converted according to the mask type: MaskDouble gives a number or
 * matrix, and MaskComboBox gives a string. Any other expression is parsed as a literal. Failures
 * wrapped in X2cEnvironmentException end as an error message with success false, while unsupported
 * mask types escape as NotImplementedException. The session is opened once in the constructor and
 * shared by all calls, and direct evaluation and reset only log.
 */
package at.lcm.x2c.core.environment;

import at.lcm.bu21.general.dtypes.TDataException;
import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.dtypes.TString;
import at.lcm.x2c.core.NotImplementedException;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;

import org.apache.logging.log4j.Level;
import org.scilab.modules.javasci.JavasciException;
import org.scilab.modules.javasci.Scilab;
import org.scilab.modules.types.ScilabDouble;
import org.scilab.modules.types.ScilabString;
import org.scilab.modules.types.ScilabType;
import org.scilab.modules.types.ScilabTypeEnum;

public class X2cEnvironment_Scilab extends X2cEnvironment {
	/**
	 * Javasci session opened by the constructor and used by both evaluators on this instance.
	 */
	protected Scilab scilab = null;

	/**
	 * Called by X2cEnvironment.getInstance when the SCI environment variable is set; an
	 * initialisation failure is logged and rethrown as X2cEnvironmentRuntimeException.
	 */
	protected X2cEnvironment_Scilab() throws X2cEnvironmentRuntimeException {
		try {
			scilab = new Scilab();
		} catch (JavasciException.InitializationException e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentRuntimeException(e));
		}
	}

	/**
	 * Evaluate expression
	 * 
	 * DEPRECATED
	 * 
	 * @param expression .. expression
	 * @return expressionResult
	 */
	@Override
	@Deprecated
	public ExpressionEvaluationResult evaluateExpression(String expression) {
		logger.entry(expression);
		ExpressionEvaluationResult result = new ExpressionEvaluationResult();
		result.expression = expression;

		// Only variables already defined in the session are resolved; a null or empty name yields
		// the empty-expression message with success false.
		if ((expression != null) && !expression.isEmpty()) {
			try {
				if (scilab.isExistingVariable(expression)) {
					ScilabTypeEnum svt = scilab.getVariableType(expression);
					logger.debug(svt);

					ScilabType foo = scilab.get(expression);
					if (foo instanceof ScilabDouble) {
						ScilabDouble v = (ScilabDouble) foo;
						// Only a real 1x1 double converts, e.g. a variable holding 4.5 gives
						// TNumeric 4.5; a 1x3 row or a complex value takes the else branch.
						if (v.isReal() && (v.getHeight() == 1) && (v.getWidth() == 1)) {
							try {
								result.value = new TNumeric(v.getRealPart()[0][0]);
								result.success = true;
							} catch (TDataException e) {
								logger.catching(e);
								result.errorMessage = e.getLocalizedMessage();
								result.success = false;
							}
						} else {
							// TODO: double value empty or 1xN
							result.errorMessage = "Type not implemented";
						}
					} else {
						result.errorMessage = "Type not implemented";
					}
				} else {
					result.errorMessage = "Variable not found: >" + expression + "<";
				}

			} catch (JavasciException e) {
				// Session access failures keep success false and carry the Javasci message.
				result.errorMessage = e.getLocalizedMessage();
			}

		} else {
			result.errorMessage = "expression is empty";
		}

		return logger.exit(result);
	}

	/**
	 * Evaluate expression.
	 * 
	 * TODO: Make stateless. Currently: do not use same instance of X2C environment
	 * to evaluate multiple expressions at the same time
	 * 
	 * @param expression              expression
	 * @param maskParameterDataType   data type of mask parameter
	 * @return expressionResult.
	 */
	@Override
	public ExpressionEvaluationResult evaluateExpression(/* in */ String expression,
			/* in */ MaskDataType maskParameterDataType) throws Exception {
		// The mask type drives the conversion below and must be non-null for a non-empty
		// expression, because every later path dereferences it.
		ExpressionEvaluationResult result = new ExpressionEvaluationResult(maskParameterDataType);
		result.expression = expression;

		try {

			// check if value not null
			if ((expression == null) || expression.isEmpty()) {
				logger.debug("Empty expression");
				// Caught by the outer handler, so an empty expression returns with success false
				// and this message instead of throwing.
				X2cEnvironmentException e = new X2cEnvironmentException("Empty expression");
				throw e;
			}

			// evaluate expression
			try {
				if (!scilab.isExistingVariable(expression)) {
					String temp_scilab_var_name = "X2C_JAVA_ACCESS";
					// Built only for the debug log; no Scilab command is run.
					String expressionFull = temp_scilab_var_name + " = " + expression + ";";
					logger.debug("Javasci: Evaluation expression: {}", expressionFull);

					// not evaluated in Scilab; the handler below parses the expression as a literal
					logger.warn("Javasci: Expression evaluation in concurrent Scilab session currently not working");
					throw new NotImplementedException("Expression evaluation currently not supported");

				} else {
					logger.debug("Javasci: Fetch variable: {}", expression);
					ScilabTypeEnum svtT = scilab.getVariableType(expression);
					ScilabType svt = scilab.get(expression);
					logger.debug("{} :: {}  :: {}", svtT, svt, maskParameterDataType.getMaskDataTypeName());

					/*
					 * TODO: find solution also for other types, e.g., string array, etc. or
					 * dependending on variable type chose mask parameter type??
					 */

					if (maskParameterDataType instanceof MaskDouble) {
						// A variable of the wrong Scilab type ends as an error message, with no
						// conversion attempted.
						if (!(svt instanceof ScilabDouble)) {
							X2cEnvironmentException xee = new X2cEnvironmentException(
									"Invalid data type for variable '" + expression + "'");
							logger.info(xee.getMessage());
							throw xee;
						}
						ScilabDouble svt_ = (ScilabDouble) svt;

						// A non-empty real scalar becomes a single number; otherwise the whole
						// real-part array is passed, so a 2x3 matrix gives a 2x3 TNumeric, and an
						// empty double also lands there.
						if (!svt_.isEmpty() && svt_.isReal() && (svt_.getHeight() == 1) && (svt_.getWidth() == 1)) {
							result.value = new TNumeric(svt_.getRealPart()[0][0]);
							result.success = true;

						} else {
							// empty or matrix value
							result.value = new TNumeric(svt_.getRealPart());
							result.success = true;
						}

					} else if (maskParameterDataType instanceof MaskComboBox) {
						if (!(svt instanceof ScilabString)) {
							X2cEnvironmentException xee = new X2cEnvironmentException(
									"Invalid data type for variable '" + expression + "'");
							logger.info(xee.getMessage());
							throw xee;
						}

						// Only the first cell of a string matrix is used, so a variable holding
						// ['a','b'] yields the item name a.
						String itemName = ((ScilabString) svt).getData()[0][0];
						result.value = new TString(itemName);
						result.success = true;

					} else {
						// Because this sits inside the inner try, the NotImplementedException
						// handler below catches it and throws the same kind again; it then reaches
						// the caller, since only X2cEnvironmentException is turned into an error
						// message.
						NotImplementedException e = new NotImplementedException(maskParameterDataType.toString());
						throw logger.throwing(Level.ERROR, e);
					}
				}

			} catch (JavasciException je) {
				// Wrapped so that the outer handler records the Javasci message as the result's
				// error.
				X2cEnvironmentException e = new X2cEnvironmentException(je.getMessage(), je);
				throw logger.throwing(Level.WARN, e);

			} catch (NotImplementedException nie) {
				// not a scilab variable
				if (maskParameterDataType instanceof MaskDouble) {
					// TNumeric does the parsing; a NumberFormatException is logged at info and any
					// other failure at warn, and both reach the outer handler as error messages.
					try {
						// think about replacing this with regex for finer control ?
						result.value = new TNumeric(expression);
						result.success = true;

					} catch (NumberFormatException nfe) {
						X2cEnvironmentException xee = new X2cEnvironmentException(
								"Invalid variable or expression '" + expression + "'", nfe);
						logger.info(xee.getMessage());
						throw xee;

					} catch (Exception e) {
						X2cEnvironmentException xee = new X2cEnvironmentException(
								"Invalid variable or expression '" + expression + "'", e);
						throw logger.throwing(Level.WARN, xee);
					}

				} else if (maskParameterDataType instanceof MaskComboBox) {
					// Strips one matching pair of surrounding quotes, so 'auto' becomes auto,
					// while a lone quote or a mismatched pair stays as typed; the length check
					// keeps the substring bounds valid.
					String v = expression.trim();
					if (v.length() >= 2
							&& ((v.startsWith("'") && v.endsWith("'")) || (v.startsWith("\"") && v.endsWith("\"")))) {
						v = v.substring(1, v.length() - 1);
					}
					result.value = new TString(v);
					result.success = true;

				} else {
					NotImplementedException e = new NotImplementedException(maskParameterDataType.toString());
					throw logger.throwing(Level.ERROR, e);
				}
			}

		} catch (X2cEnvironmentException e) {
			// TODO rename error message
			result.errorMessage = e.getMessage();
		}

		// Success stays false on every path that went through the outer handler.
		return result;
	}

	/**
	 * Evaluate expression in current javasci session (currently skipped)
	 * 
	 * @param expression expression
	 */
	@Override
	public void evaluateExpressionDirect(String expression) {
		// Only logs; the expression is not sent to the session.
		logger.debug("evaluateExpressionDirect : skipped FIXME");
	}

	/**
	 * Reset javasci session (currently skipped)
	 */
	@Override
	public void reset() {
		// Only logs; the session and its variables are left as they are.
		logger.debug("reset : skipped");
	}

}
