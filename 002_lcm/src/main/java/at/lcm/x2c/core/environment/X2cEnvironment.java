package at.lcm.x2c.core.environment;

import at.lcm.x2c.core.NotImplementedException;
import at.lcm.x2c.core.structure.MaskDataType;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Process-wide entry point for expression evaluation. This base class is the fallback when no
 * environment is detected, and every evaluate method here throws NotImplementedException.
 */
public class X2cEnvironment {
	protected static final Logger logger = LogManager.getLogger();

	/**
	 * Singleton instance of X2C environment
	 */
	private static X2cEnvironment singletonInstance = null;

	public static X2cEnvironment getInstance() throws X2cEnvironmentRuntimeException {
		logger.entry();
		// Detection runs once. Later calls return the cached instance even if the environment
		// variables change.
		if (singletonInstance == null) {
			Map<String, String> env = System.getenv();
			logger.debug(env.keySet().toString());
			// Only the presence of SCI matters, not its value.
			if (env.containsKey("SCI")) {
				// If the Scilab session fails to start, the exception escapes, the singleton stays
				// null, and the next call retries detection.
				singletonInstance = new X2cEnvironment_Scilab();
			} else {
				singletonInstance = new X2cEnvironment();
				logger.error("Environment not recognized");
			}
		}
		return logger.exit(singletonInstance);
	}

	/**
	 * Set the singleton instance of the X2C environment
	 * 
	 * ONLY FOR UNIT TEST PURPOSES
	 * 
	 * @param environment
	 */
	public static void setInstance_TestingOnly(X2cEnvironment environment) {
		logger.entry(environment);
		logger.warn("replacine Singleton instance");
		// Passing null makes the next getInstance detect the environment again.
		singletonInstance = environment;
		logger.exit();
	}

	/*
	 * member functions
	 */
	protected X2cEnvironment() {
	}

	/**
	 * Evaluate expression
	 * 
	 * @param expression .. expression
	 * @return expressionResult
	 */
	public ExpressionEvaluationResult evaluateExpression(String expression) {
		throw new NotImplementedException();
	}

	/**
	 * <p>
	 * Evaluate expression.
	 * </p>
	 * 
	 * <p>
	 * TODO: Make stateless. Currently: do not use same instance of X2C environment
	 * to evaluate multiple expressions at the same time
	 * </p>
	 * 
	 * @param expression              expression
	 * @param maskParameterDataType   data type of mask parameter
	 * @return expressionResult.
	 */
	public ExpressionEvaluationResult evaluateExpression(String expression, MaskDataType maskParameterDataType)
			throws Exception {
		throw new NotImplementedException();
	}

	/**
	 * Returns the text description for this environment. This method may be
	 * overwritten to provide custom descriptions. By default it returns the class
	 * name.
	 * 
	 * @return A text description for this environment.
	 */
	@Override
	public String toString() {
		// Subclasses report their own class name here.
		return this.getClass().getName();
	}

	public void evaluateExpressionDirect(String expression) {
		throw new NotImplementedException();
	}

	public void reset() {
		throw new NotImplementedException();
	}
}
