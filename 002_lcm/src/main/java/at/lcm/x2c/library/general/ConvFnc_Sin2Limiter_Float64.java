package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;

/**
 * Double-precision variant with the same radian-per-sample rate formula as the Float32 conversion.
 */
public class ConvFnc_Sin2Limiter_Float64 extends JavaConversionFunction {

	private static final long serialVersionUID = 1L;

	@Override
	public void convertMaskToImplementation() throws Exception {
		
		// mask parameter declaration
/**Rising Time*/
		MaskDouble TrMaskVal = (MaskDouble) getMaskParameter("Tr").getMaskDataType();
		TNumeric TrMaskData = (TNumeric) TrMaskVal.getData();
		double mp_Tr = TrMaskData.getReal(0,0);
/**Falling Time*/
		MaskDouble TfMaskVal = (MaskDouble) getMaskParameter("Tf").getMaskDataType();
		TNumeric TfMaskData = (TNumeric) TfMaskVal.getData();
		double mp_Tf = TfMaskData.getReal(0,0);
/**Sample Time Factor*/
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);

		double bp_ts = 0.0;//get calculated sample time for block
		
		// code parameter declaration
/**Rate Up*/
		TNumeric RateUpCtrVal = getImplementationParameterData("RateUp");
		double cp_RateUp = Double.NaN;
/**Rate Down*/
		TNumeric RateDownCtrVal = getImplementationParameterData("RateDown");
		double cp_RateDown = Double.NaN;
		
// data checks from mask
		if(Math.rint(mp_ts_fact)!=mp_ts_fact){
			throw new Exception("Sample time factor must be a whole number");
		}else
		if(mp_ts_fact<1||mp_ts_fact>65535){
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		
		// Ts equals ts_fact times the model sample time.
		bp_ts=mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();	
		// A non-positive Ts would make the rates zero or negative, so it is rejected.
		if(bp_ts<=0){
			throw new Exception("Block sample time must be greater than zero");
		}else{
			
			// data conversion to implementation
			double Ts = 0.0;	//		Sample Time
			
/**Rising Time*/
			//   Internal Rising Time
				double Tr = Double.valueOf(TrMaskVal.getValue());	//		...fill from mask parameter data
/**Falling Time*/
				//   Internal Falling Time
				double Tf = Double.valueOf(TfMaskVal.getValue());	//		...fill from mask parameter data
/**Sample Time Factor*/
				//   Sample Time Factor
				int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();	//		...fill from mask parameter data
				
				// Defensive floor for a non-positive parsed factor.
				if(ts_fact<=0) ts_fact = 1;
				
				Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
				
				// With T at least Ts, each rate never exceeds pi/2.
				if(Tr<Ts) Tr=Ts;
				if(Tf<Ts) Tf=Ts;

				// E.g. Ts/Tr = 0.5 gives about 0.785 rad per sample.
				RateUpCtrVal.setReal(0, 0,
					((Ts/Tr)*Math.PI/2.0)); //		...fill to implementation parameter data
				RateDownCtrVal.setReal(0, 0, 
					((Ts/Tf)*Math.PI/2.0)); //		...fill to implementation parameter data
											
		// writing implementation parameter data
			if(Double.isNaN(cp_RateUp)) setImplementationParameterData("RateUp", RateUpCtrVal);
		else							setImplementationParameterData("RateUp", new TNumeric(cp_RateUp));
			if(Double.isNaN(cp_RateDown)) setImplementationParameterData("RateDown", RateDownCtrVal);
		else							setImplementationParameterData("RateDown", new TNumeric(cp_RateDown));
	
		}
		
	}

	/**
	 * Recovers Tr and Tf as (Ts/Rate) * pi/2.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		
		// mask parameter declaration
/**Rising Time*/
		MaskDouble TrMaskVal = (MaskDouble) getMaskParameter("Tr").getMaskDataType();
		TNumeric TrMaskData = (TNumeric) TrMaskVal.getData();
		// NaN selects the recomputed Tr in the writing step.
		double mp_Tr = Double.NaN;
/**Falling Time*/
		MaskDouble TfMaskVal = (MaskDouble) getMaskParameter("Tf").getMaskDataType();
		TNumeric TfMaskData = (TNumeric) TfMaskVal.getData();
		double mp_Tf = Double.NaN;
/**Sample Time Factor*/
		MaskDouble ts_factMaskVal = (MaskDouble) getMaskParameter("ts_fact").getMaskDataType();
		TNumeric ts_factMaskData = (TNumeric) ts_factMaskVal.getData();
		double mp_ts_fact = ts_factMaskData.getReal(0,0);
		
		double bp_ts = 0.0;//get calculated sample time for block
		
		// code parameter declaration
/**Rate Up*/
		TNumeric RateUpCtrVal = getImplementationParameterData("RateUp");
		double cp_RateUp = RateUpCtrVal.getReal(0, 0);
/**Rate Down*/
		TNumeric RateDownCtrVal = getImplementationParameterData("RateDown");
		double cp_RateDown = RateDownCtrVal.getReal(0, 0);
		
		// data checks from mask
		if(Math.rint(mp_ts_fact)!=mp_ts_fact){
			throw new Exception("Sample time factor must be a whole number");
		}else
		if(mp_ts_fact<1||mp_ts_fact>65535){
			throw new Exception("Sample time factor must be at least 1 and at most 65535");
		}
		
		// These checks mirror the forward conversion.
		bp_ts=mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();	
		if(bp_ts<=0){
			throw new Exception("Block sample time must be greater than zero");
		}else{
			
			// data conversion to mask
			double Ts = 0.0;	//		Sample Time
			
/**Rate Up*/
			//   Implementation Rate Up
				double RateUp = cp_RateUp;//		...fill from implementation parameter data
/**Rate Down*/
				//   Implementation Rate Down
				double RateDown = cp_RateDown;//		...fill from implementation parameter data
/**Sample Time Factor*/
				//   Sample Time Factor
				int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();	//		...fill from mask parameter data
				
				// Ts is based on the current model sample time.
				Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
				
/**Rising Time*/
				TrMaskData.setReal(0, 0, ((Ts/RateUp)*Math.PI)/2.0); //		...fill to mask parameter data
/**Falling Time*/
				TfMaskData.setReal(0, 0, ((Ts/RateDown)*Math.PI)/2.0); //		...fill to mask parameter data
											
		// writing mask parameter data
			if(Double.isNaN(mp_Tr)) getMaskParameter("Tr").setValue(TrMaskData.toFullString());
		else						getMaskParameter("Tr").setValue(new TNumeric(mp_Tr).toFullString());
			if(Double.isNaN(mp_Tf)) getMaskParameter("Tf").setValue(TfMaskData.toFullString());
		else						getMaskParameter("Tf").setValue(new TNumeric(mp_Tf).toFullString());
		
		}

	}

}
