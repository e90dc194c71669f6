package at.lcm.x2c.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.apache.commons.io.FileUtils;

/**
 * The TexConverter converts several attributes of a TeX file.
 */
public class TexConverter {

  /**
   * The new-line character.
   */
  protected static final String EOL = System.getProperty("line.separator");

  /**
   * A file marker which should not occur in the original source text.
   * The file marker is used to avoid multiple processing of source text.
   */
  private static final String FILE_MARKER = "% File was converted by " + Utils.SOFTWARE_NAME + EOL;

  /**
   * Reduces the section depth. The following levels are reduced:
   * <ul>
   *   <li>chapter &#8594; section</li>
   *   <li>section &#8594; subsection</li>
   *   <li>subsection &#8594; subsubsection</li>
   *   <li>subsubsection &#8594; paragraph</li>
   * </ul>
   * @param texFile The TeX file to be processed.
   */
  public void reduceSectionDepth(File texFile) {
    try {
      String content = FileUtils.readFileToString(texFile, "UTF-8");
      // The marker makes the conversion run once per file; without it a second run would shift
      // every heading down another level.
      if (!content.startsWith(FILE_MARKER)) {
        // Replace deepest level first so each command moves down exactly one level; in reverse
        // order \chapter would cascade all the way to \paragraph.
        content = content.replace("\\subsubsection", "\\paragraph"); // is it okay to have all sections with depth 6?
        content = content.replace("\\subsection", "\\subsubsection");
        content = content.replace("\\section", "\\subsection");
        content = content.replace("\\chapter", "\\section");

        // mark this file as already processed.
        content = FILE_MARKER + content;

        Writer fw = new EolWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(texFile),
            "UTF-8")));
        try {
          fw.write(content);
        } finally {
          fw.close();
        }
      }
    } catch (IOException e) {
      throw new RuntimeException("Reduction of section depth for file " + texFile.toString() + " failed", e);
    }
  }

  /**
   * Only files whose name ends in .tex, in any letter case, are converted; subdirectories are not
   * searched. The directory must exist, since listFiles returns null otherwise.
   */
  public void reduceAllSectionDepth(File directory) {
    for (File file : directory.listFiles()) {
      if (file.getName().toLowerCase().endsWith(".tex")) {
        reduceSectionDepth(file);
      }
    }
  }
}
