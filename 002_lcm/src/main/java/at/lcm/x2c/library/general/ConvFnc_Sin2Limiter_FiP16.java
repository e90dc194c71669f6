package at.lcm.x2c.library.general;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.x2c.core.structure.JavaConversionFunction;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.utils.QFormat;

/**
 * Converts the Tr, Tf and ts_fact mask values into the fixed-point RateUp and RateDown
 * implementation parameters, and back again.
 */
public class ConvFnc_Sin2Limiter_FiP16 extends JavaConversionFunction {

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
		
		// The block sample time is the model sample time times the factor, e.g. 4 * 0.0001 s =
		// 0.0004 s.
		bp_ts=mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();	
		// A zero or negative model sample time would make Ts/Tr zero or negative, so it is
		// rejected here.
		if(bp_ts<=0){
			throw new Exception("Block sample time must be greater than zero");
		}else{
			
			// data conversion to implementation
			double Ts = 0.0;	//		Sample Time
			int    BITS = 32;	//		Intended integer size for the convertion to fractional data
								//		The fractional Bit-Size itself will be up to one Sign-Bit less.
			
/**Rising Time*/
			//   Internal Rising Time
				double Tr = Double.valueOf(TrMaskVal.getValue());	//		...fill from mask parameter data
/**Falling Time*/
				//   Internal Falling Time
				double Tf = Double.valueOf(TfMaskVal.getValue());	//		...fill from mask parameter data
/**Sample Time Factor*/
				//   Sample Time Factor
				int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();	//		...fill from mask parameter data
				
				// This fallback only matters if getValue() disagrees with the data checked above.
				if(ts_fact<=0) ts_fact = 1;
				
				Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
				
				// Clamping the times to Ts keeps each rate ratio at or below 1, so it stays inside
				// the Q31 range.
				if(Tr<Ts) Tr=Ts;
				if(Tf<Ts) Tf=Ts;

				// Stores Ts/Tr in Q31; e.g. Ts = 0.0001 and Tr = 0.01 give a ratio of 0.01, about
				// 21474836.
				RateUpCtrVal.setReal(0, 0, 
				    Double.valueOf(QFormat.getQValue(Ts/Tr, BITS-1, BITS, true))); //		...fill to implementation parameter data
				RateDownCtrVal.setReal(0, 0, 
					Double.valueOf(QFormat.getQValue(Ts/Tf, BITS-1, BITS, true))); //		...fill to implementation parameter data
											
		// writing implementation parameter data
			if(Double.isNaN(cp_RateUp)) setImplementationParameterData("RateUp", RateUpCtrVal);
		else							setImplementationParameterData("RateUp", new TNumeric(cp_RateUp));
			if(Double.isNaN(cp_RateDown)) setImplementationParameterData("RateDown", RateDownCtrVal);
		else							setImplementationParameterData("RateDown", new TNumeric(cp_RateDown));
	
		}
		
	}

	/**
	 * Inverse conversion: it recovers Tr and Tf as Ts divided by the decoded Q31 rate.
	 */
	@Override
	public void convertImplementationToMask() throws Exception {
		
		// mask parameter declaration
/**Rising Time*/
		MaskDouble TrMaskVal = (MaskDouble) getMaskParameter("Tr").getMaskDataType();
		TNumeric TrMaskData = (TNumeric) TrMaskVal.getData();
		// Left as NaN so the writing step below takes the recomputed value.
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
		// The stored rate is read as a double and then cast to long before it is decoded as Q31.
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
		
		// This repeats the mask-side checks so that both directions reject the same factors.
		bp_ts=mp_ts_fact * getDedicatedBlock().getModel().getSampleTime();	
		if(bp_ts<=0){
			throw new Exception("Block sample time must be greater than zero");
		}else{
			
			// data conversion to mask
			double Ts = 0.0;	//		Sample Time
			int    BITS = 32;	//		Intended integer size for the convertion to fractional data
								//		The fractional Bit-Size itself will be up to one Sign-Bit less.
			
/**Rate Up*/
			//   Implementation Rate Up
				double RateUp = cp_RateUp;//		...fill from implementation parameter data
/**Rate Down*/
				//   Implementation Rate Down
				double RateDown = cp_RateDown;//		...fill from implementation parameter data
/**Sample Time Factor*/
				//   Sample Time Factor
				int ts_fact = Double.valueOf(ts_factMaskVal.getValue()).intValue();	//		...fill from mask parameter data
				
				// Ts is rebuilt from the current model sample time, so a changed model time
				// changes the Tr and Tf that come back.
				Ts = ts_fact * this.getDedicatedBlock().getModel().getSampleTime();
				
/**Rising Time*/
				TrMaskData.setReal(0, 0,
				    Ts/QFormat.getDecValue((long)RateUp, BITS-1, BITS, true)); //		...fill to mask parameter data
/**Falling Time*/
				TfMaskData.setReal(0, 0,
				Ts/QFormat.getDecValue((long)RateDown, BITS-1, BITS, true)); //		...fill to mask parameter data
											
		// writing mask parameter data
			if(Double.isNaN(mp_Tr)) getMaskParameter("Tr").setValue(TrMaskData.toFullString());
		else						getMaskParameter("Tr").setValue(new TNumeric(mp_Tr).toFullString());
			if(Double.isNaN(mp_Tf)) getMaskParameter("Tf").setValue(TfMaskData.toFullString());
		else						getMaskParameter("Tf").setValue(new TNumeric(mp_Tf).toFullString());
		
		}

	}

}
