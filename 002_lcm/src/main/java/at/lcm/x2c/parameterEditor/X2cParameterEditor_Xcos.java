/*
 * Adapts an X2C block to the Xcos Java API. The block comes from an existing X2cBlock, from the
 * manager with a dummy model by component name, or from Xcos exprs plus a block id. Every getter
 * then flattens the block's state into plain arrays Xcos can take: exprs strings, port names and
 * counts, per-port definitions, and controller parameters split into integer, double and array
 * groups. Failures in the exprs, controller-parameter and parameter-value getters are logged and
 * rethrown wrapped in X2cEnvironmentScilabException.
 */
package at.lcm.x2c.parameterEditor;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.environment.X2cEnvironmentScilabException;
import at.lcm.x2c.core.structure.ImplementationParameter;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.VisualizationScilabXcos;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import java.util.ArrayList;
import java.util.Arrays;

public class X2cParameterEditor_Xcos extends X2cParameterEditor {
	

	/**
	 * Constructor for an existing X2C Block
	 * @param block
	 */
	public X2cParameterEditor_Xcos(X2cBlock block) {
		// The base constructor evaluates the block and converts its parameters before this class
		// uses it.
		super(block);
		logger.entry(block);		
		logger.exit();
	}
	
	/**
	 * Constructor for a block given only by its component name, using a dummy model.
	 * @param componentName
	 * @param sampletimePreset
	 * @throws X2cEnvironmentScilabException
	 */
	public X2cParameterEditor_Xcos(String componentName, double sampletimePreset) throws X2cEnvironmentScilabException {
		// There is no explicit super call, so the protected no-argument base constructor runs and
		// the block is not evaluated or converted here. A manager failure is rethrown as
		// X2cEnvironmentScilabException.
		logger.entry( componentName, sampletimePreset );

		try {
			x2cBlock = x2cManager.getBlockWithDummyModel( componentName, sampletimePreset );
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
		logger.exit();		
	}
	
	/**
	 * Constructor for a block given by its exprs and xcos block id
	 * @param exprs
	 * @param xcosBlockId
	 * @param sampletimePreset
	 * @throws Exception
	 */
	public X2cParameterEditor_Xcos(String[][] exprs, String xcosBlockId, double sampletimePreset) throws Exception {
		logger.entry( java.util.Arrays.deepToString(exprs), xcosBlockId, sampletimePreset);		
		// As with the component-name constructor, no evaluation or conversion happens here.
		// Exceptions from getBlock propagate unwrapped.
		x2cBlock = x2cManager.getBlock(exprs, xcosBlockId, sampletimePreset );
		logger.exit();		
	}
	
	
	// -- getter methods for Xcos Java-API --
	public String[][] getXcosExprs() throws X2cEnvironmentScilabException{		

		logger.entry();
		try {
			/*
			 * Create exprs string array for xcos
			 */
			XcosExprs exprs = new XcosExprs(x2cBlock);		
			// The exprs are rebuilt from the block's current state on each call.
			String[][] exprs_str = exprs.getExprs();
			
			logger.exit(java.util.Arrays.deepToString(exprs_str));
			return exprs_str;
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}
	
	public X2cXcosControllerParameter getControlerParameter() throws X2cEnvironmentScilabException{
		
		logger.entry();
		try {
			// this should always be done before using the getter!
			try {
				// A conversion failure is only logged, and collection continues with whatever data
				// the block already held.
				x2cBlock.convertParameters();	
			} catch (Exception e) {
				logger.catching(e);
			}
				
			X2cXcosControllerParameter xcp = new X2cXcosControllerParameter();
	
			for (String pn : x2cBlock.getUsedControllerParameterNames() ) {
				ImplementationParameter cp = x2cBlock.getUsedControllerParameter(pn);
	
				// Parameters that are neither saveable nor flash arrays are left out of every
				// group.
				if(cp.isSaveable() || cp.isFlashArray()){
					
					// Arrays go to the array group as their TNumeric data whatever their data
					// type, so an integer array lands there too.
					if (cp.isArray()) {
						xcp.doubleArrayParameter_names.add( cp.getName() );
						TNumeric cpd = cp.getData();
						xcp.doubleArrayParameter_values.add(cpd);
					} else {
						if(cp.getDataType().isInteger()){
							xcp.integerParameter_names.add( cp.getName() );
							TNumeric cpd = cp.getData();
							// A non-scalar or complex integer parameter aborts the whole
							// collection. The outer catch wraps the exception.
							if(!cpd.isScalar() || !cpd.isReal() ){
								RuntimeException e = new RuntimeException("Controllerparameter is not a real valued scalar");
								throw logger.throwing( e );
							}
							// The conversion to int truncates toward zero, so 2.9 becomes 2 and
							// -2.9 becomes -2.
							xcp.integerParameter_values.add( Double.valueOf(cpd.getReal(0,0)).intValue() );
						}else{
							xcp.doubleParameter_names.add( cp.getName() );
							TNumeric cpd = cp.getData();
							if(cpd.isScalar() && cpd.isReal() ){
								xcp.doubleParameter_values.add( cpd.getReal(0, 0) );
							}else{
								xcp.doubleParameter_values.add( cpd.getReal(0, 0) ); //TODO : Complex!
							}
						}
					}
				}
			}
			return logger.exit(xcp);
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}
	/**
	 * Each typed getter rebuilds the complete set, including the conversion. A names list and a
	 * values list fetched by separate calls line up index by index only if the block is unchanged
	 * in between.
	 */
	public String[] getControlerParameter_IntegerParameter_names() throws X2cEnvironmentScilabException{
		return logger.exit(getControlerParameter().getIntegerParameter_names());
	}
	
	public int[] getControlerParameter_IntegerParameter_values() throws X2cEnvironmentScilabException{
		try {			
			int[] r = getControlerParameter().getIntegerParameter_values();
			logger.exit(java.util.Arrays.toString(r));
			return r;
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}
	
	public String[] getControlerParameter_DoubleParameter_names() throws X2cEnvironmentScilabException{
		return logger.exit(getControlerParameter().getDoubleParameter_names());
	}
	
	public double[] getControlerParameter_DoubleParameter_values() throws X2cEnvironmentScilabException{
		try {			
			double[] r = getControlerParameter().getDoubleParameter_values();
			logger.exit(java.util.Arrays.toString(r));
			return r;
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}
	
	public String[] getControlerParameter_DoubleArrayParameter_names()  throws X2cEnvironmentScilabException{
		return logger.exit(getControlerParameter().getDoubleArrayParameter_names());
	}
	
	public ArrayList<double[][]> getControlerParameter_DoubleArrayParameter_values() throws X2cEnvironmentScilabException{
		try {			
			ArrayList<double[][]> r = getControlerParameter().getDoubleArrayParameter_values();
			return logger.exit(r);
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}	
	
	
	/** 
	 * TODO move this method to x2cBlock?
	 * Get the name of the used simulation block implementation function
	 */
	public String getUsedImplementationName(){
		String impl = x2cBlock.getUsedImplementationName();    		
		return impl;
	}
	
	
	public String[][] getBlockInportNames(){
		logger.entry();
		
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskInportNames();
		// The names become a single row of a 1×n matrix, for example {{"u","v"}} for two inports.
		String[][] names2d = {names};		
		
		logger.exit(java.util.Arrays.deepToString(names2d));
		return names2d;
	}
	
	public int getBlockInportCount(){
		logger.entry();
		
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskInportNames();
		return logger.exit(names.length);
	}
	
	/**
	 * Builds one row holding a 1 for each inport. Three inports give {{1,1,1}}, and none give
	 * {{}}.
	 */
	public double[][] getBlockInport_xcosDef(){
		logger.entry();
		
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskInportNames();
		int dim = names.length;
		
		double[][] ret = new double[1][];
		ret[0] = new double[dim];
		for (int i = 0; i < dim; i++) {
			ret[0][i] = 1;			
		}
		
		logger.exit(java.util.Arrays.deepToString(ret));
		return ret;
	}
	
	
	public String[][] getBlockOutportNames(){
		logger.entry();
		
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskOutportNames();
		String[][] names2d = {names};
		
		logger.exit(java.util.Arrays.deepToString(names));
		return names2d;
	}
	
	public int getBlockOutportCount(){
		logger.entry();
		
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskOutportNames();		
		return logger.exit(names.length);
	}
	
	/**
	 * Works like the inport version, with one 1 per outport.
	 */
	public double[][] getBlockOutport_xcosDef(){
		logger.entry();
		
		Mask mask = x2cBlock.getMask();
		String[] names = mask.getMaskOutportNames();
		int dim = names.length;
		
		double[][] ret = new double[1][];
		ret[0] = new double[dim];
		for (int i = 0; i < dim; i++) {
			ret[0][i] = 1;			
		}
		
		logger.exit(java.util.Arrays.deepToString(ret));
		return ret;
	}
	
	public VisualizationScilabXcos getVisualization() throws Exception{		
		logger.entry();
		
		Mask mask = x2cBlock.getMask();
		VisualizationScilabXcos vis = mask.getVisualizationScilabXcos();
		
		return logger.exit(vis);
	}
	
	
	public boolean isBlockPartOfModel(){
		return x2cBlock.isPartOfModel();
	}
	
	@Override
	public boolean isCommunicatorOnline(){		
		// The connection is looked up by the model identification of the block, so blocks in the
		// same model share the answer.
		String xcosModelIdentification = x2cBlock.getModelIdentification();
		return x2cManager.isCommunicatorConnected(xcosModelIdentification);
	}
	
	
	public String getParameterValue(String parameterName) throws X2cEnvironmentScilabException{
		logger.entry();
		try {
			// A failed lookup or read of the named parameter is wrapped in
			// X2cEnvironmentScilabException.
			X2cBlockParameterSimple param = x2cBlock.getBlockParameter(parameterName);
			return logger.exit(param.getValue());
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}
	
}
