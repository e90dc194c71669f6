/*
 * Collects the execution time entries of one block, tagged with an implementation name and a DSP
 * name that are set separately and stay null until set.
 */
package at.lcm.x2c.blocktest;

import java.util.ArrayList;
import java.util.List;

public class ExecutionInfo {
	private String impl;
	private String blockName;
	private String dsp;
	private List<ExecutionTime> execTimes;

	public ExecutionInfo(String blockName) {
		this.blockName = blockName;
		this.execTimes = new ArrayList<ExecutionTime>();
	}
	
	public void addElement(ExecutionTime execTime) {
		execTimes.add(execTime);
	}
	
	public void setDSP(String dsp) {
		this.dsp = dsp;
	}
	
	public void setImplementation(String impl) {
		this.impl = impl;
	}
	
	public String getBlockName() {
		return blockName;
	}

	public String getImplementation() {
		return impl;
	}
	
	public String getDSP() {
		return dsp;
	}
	
	/**
	 * Returns the internal list itself, so callers see and can change the stored entries.
	 */
	public List<ExecutionTime> getExecutionTime() {
		return execTimes;
	}
}
