package at.lcm.x2c.utils;

import java.io.File;
import java.io.IOException;

/**
 * Utility class to convert LaTeX code
 */
public class TexConverter {
	protected static final String EOL = System.getProperty("line.separator");
	/**
	 * The marker placed at the top makes a second run skip the file, so levels shift only once.
	 */
	private static final String FILE_MARKER = "% File was converted by X2C." + EOL;
	
	/**
	 * Sets the minimum section depth for a latex file from chapter to paragraph
	 * 
	 * @param file
	 * 			File path of the tex file
	 */
	public void reduceSectionDepth(File file){
		try{
			String content = org.apache.commons.io.FileUtils.readFileToString(file, "UTF-8");
			if(!content.startsWith(FILE_MARKER)){
				// The lowest level is shifted first so no command is shifted twice. In reverse
				// order "\section" would become "\subsection" and then "\subsubsection".
				content = content.replace("\\subsubsection", "\\paragraph");
				content = content.replace("\\subsection", "\\subsubsection");
				content = content.replace("\\section", "\\subsection");
				content = content.replace("\\chapter", "\\section");
				content = FILE_MARKER + content;
				org.apache.commons.io.FileUtils.writeStringToFile(file, content, "UTF-8");
			}
		} catch (IOException e){
			throw new RuntimeException("Reduction of section depth for file " + file.toString() + " failed", e);
		}
	}
	
	/**
	 * Reduce section depth for all tex files within a directory
	 * 
	 * @param directory
	 * 			Directory containing tex files
	 */
	public void reduceAllSectionDepth(File directory){
		// Only files directly in the directory are handled. The extension match ignores case, so
		// ".TEX" counts.
		for (File file : directory.listFiles()){
			if(file.getName().toLowerCase().endsWith(".tex")){
				reduceSectionDepth(file);
			}
		}
	}
}
