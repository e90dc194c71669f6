package at.lcm.x2c.utils;

import java.io.File;
import java.io.IOException;

/**
 * Compiler (build tool) for generated projects.
 * 
 */
public interface Compiler {

	/**
	 * Builds the given project.
	 * 
	 * @param project project file or folder
	 * @throws IOException if the build could not be run or failed
	 */
	void build(File project) throws IOException;
}
