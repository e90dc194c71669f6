package at.lcm.x2c.core.structure;

import java.io.File;

/** Options for the model writer
 * 
 */
public class ModelWriterOptions {
	/**
	 * Flags not set by a constructor stay false.
	 */
	boolean enableRTOS;
	boolean enableHotint;
	boolean enableSignalFiles;
	boolean enableGlobalBlocks;
	boolean enableOptimization;
	File workDirectory;
	
	/** Initialize the model writer options. If this constructor is used, 
	 * RTOS, Hotint, Signal Files and Global Blocks are disabled.  
	 */
	public ModelWriterOptions() {
		workDirectory = new File(".");
	}
	
	/** Initialize the model writer options.
	 * 
	 * @param enableRTOS RTOS support.
	 * @param enableHotint Hotint support.
	 * @param enableSignalFiles Support for signal files.
	 * @param enableGlobalBlocks Support for global blocks.
	 */
	public ModelWriterOptions(boolean enableRTOS, boolean enableHotint, 
			boolean enableSignalFiles, boolean enableGlobalBlocks) {
		this.enableRTOS = enableRTOS;
		this.enableHotint = enableHotint;
		this.enableSignalFiles = enableSignalFiles;
		this.enableGlobalBlocks = enableGlobalBlocks;
	}
	
	/** Enables or disables the RTOS support.
	 * 
	 * @param enabled Enables RTOS if true.
	 */
	public void enableRTOS(boolean enabled) {
		this.enableRTOS = enabled;
	}

	/** Enables or disables the Hotint support.
	 * 
	 * @param enabled Enables Hotint if true.
	 */
	public void enableHotint(boolean enabled) {
		this.enableHotint = enabled;
	}

	/** Enables or disables the signal file support.
	 * 
	 * @param enabled Enables signal files if true.
	 */
	public void enableSignalFiles(boolean enabled) {
		this.enableSignalFiles = enabled;
	}

	/** Enables or disables the global blocks support.
	 * 
	 * @param enabled Enables global blocks if true.
	 */
	public void enableGlobalBlocks(boolean enabled) {
		this.enableGlobalBlocks = enabled;
	}

	/** Enables or disables the code optimizations.
	 * 
	 * @param enabled Enables optimizations if true.
	 */
	public void enableOptimization(boolean enabled) {
		this.enableOptimization = enabled;
	}
	
	public void setWorkDirectory(File workDir) {
		this.workDirectory = workDir;
	}

}
