package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.bu21.general.utils.TexWriter;

import java.io.File;
import java.io.IOException;

/**
 * class that extends a standard TexWriter to have a special tex documentation layout
 * 
 */
public class DocTexWriter extends TexWriter
{
    /** a latex file has this suffix ".tex" */
    final static String LATEX_SUFFIX = ".tex";

    /**
     * constructor to write a tex file for a given string path
     * @param strFile string containing path to tex file
     */
    public DocTexWriter(String strFile)
    {
        super(strFile);
    }
    
    /**
     * constructor with no assigned file
     */
    protected DocTexWriter()
    {
        super();
    }

    /**
     * Escapes TeX special characters for plain text. A null string becomes "[]", a double quote
     * becomes two single quotes, and backslashes are left as they are.
     */
    public String replaceSpecialSigns(String str)
    {
        if(str==null){ str = "[]";}
        str = str.replace("\"", "''");
        str = str.replace("#", "\\#");
        str = str.replace("%", "\\%");
        str = str.replace("$", "\\$");
        str = str.replace("&", "\\&");
        str = str.replace("_", "\\_");
        // A single newline becomes a blank line, which TeX reads as a paragraph break.
        str = str.replace("\n","\n\n");
        str = str.replace("{", "\\{");
        str = str.replace("}", "\\}");
        // These run after brace escaping so the {} they insert stays TeX grouping. Run earlier,
        // "\euro{}" would become "\euro\{\}".
        str = str.replace("\u20AC", "\\euro{}");
        str = str.replace("\u00B2", "\\textsuperscript{2}");
        str = str.replace("\u00B3", "\\textsuperscript{3}");
        str = str.replace("~", "\\textasciitilde{}");
        str = str.replace("^", "\\textasciicircum{}");
        return str;
    }

    /**
     * Adds a graphic to this source (if it cannot be included a link to that file will
     * be added; if not found a missing figure placeholder will be added)
     * @param file
     *            Graphic file (if its path is absolute it will be made relative and only the name will
     *            be added to the tex file)
     * @param description
     *            Graphic description (in case of a missing figure this will
     *            be visualized)
     * @param property
     * 			  graphic property
     * 
     * @return true, if the file exists
     */
    public boolean addGraphic(File file, String description, String property) 
    {
        boolean status = true;
        if (file != null)
        {
            // The path is taken relative to this writer's folder, and the existence check uses the
            // same base.
            File relFile = FileUtils.getRelativePath(getDirectoryFile(), file.isAbsolute() ? file : new File(getDirectoryFile(), file.getPath()));
            if (new File(getDirectoryFile(), relFile.getPath()).exists())
            {
                String str = includeGraphic(relFile,property);
                // If includeGraphic returns null, a hyperlink with the description as text is
                // written instead.
                if (str != null)
                {
                	add("\\begin{figure}[H]");
                    add(str);
                    add("\\end{figure} ");
                }              
                else
                {
                    add("\\href{");
                    add(relFile.getPath().replace(File.separatorChar, '/'));
                    add("}{");
                    addString(description);
                    add("}\\newline");
                }
            } else
            {
                status = false;
            }
        } else
        {
            status = false;
        }
        
        // A null or nonexistent file adds a \missingfigure placeholder with the description and
        // path, and returns false.
        if (!status)
        {
            add("\\missingfigure{");
            addString(description + " : " + (file != null ? file.getPath().replace("\\","/") : ""));
            add("} ");
        }
        return status;
    }

    /**
     * Adds a tex-file to this source (if not found a missing figure placeholder will
     * be added)
     * 
     * @param file
     *            File (if its path is absolute it will be made relative and only the name will
     *            be added to the tex file)
     * 
     * @return true, if the file exists
     */
    public boolean addTex(File file)
    {
        boolean status = true;
        if (file != null)
        {
            File relFile = FileUtils.getRelativePath(getDirectoryFile(), file.isAbsolute() ? file : new File(getDirectoryFile(), file.getPath()));
            if (new File(getDirectoryFile(), relFile.getPath()).exists())
            {
                String str = relFile.getPath();
                if (str.toLowerCase().endsWith(LATEX_SUFFIX))
                {
                    // Drops ".tex" because \input adds it back.
                    str = str.substring(0, str.length() - 4);
                    str = str.replace(File.separatorChar, '/');
                    String path = relFile.getParent();
                    if (path != null)
                    {
                        path = path.replace(File.separatorChar, '/');
                        // During the \input, image and input paths point into the included file's
                        // folder, so its own relative references resolve. They are reset to "."
                        // afterwards.
                        add("\\graphicspath{{" + path + "/}} ");
                        add("\\renewcommand{\\InputPath}{" + path + "/} ");
                    }
                    add("\\input{" + str + "} ");
                    if (path != null)
                    {
                        add("\\graphicspath{{.}} ");
                        add("\\renewcommand{\\InputPath}{.} ");
                    }
                } else
                {
                    // A file that is not .tex is not input; it gets a placeholder and false.
                    status = false;
                }
            } else
            {
                status = false;
            }
        } else
        {
            status = false;
        }
        if (!status)
        {
            add("\\missingfigure{");
            addString(file != null ? file.getPath().replace("\\","/") : "");
            add("} ");
        }
        return status;
    }

    
    /** creates a pdf from the temporary written tex file */
    public void compile() throws IOException
    {
        // Runs texify through cmd, so this works only on Windows. It blocks until texify ends, and
        // an interruption returns silently.
        ProcessBuilder pb = new ProcessBuilder("cmd", "/c", "start", "/wait", "cmd", "/c", "texify", "-p", "-b", "-c", "-q", file.getName());
        pb.directory(getDirectoryFile());
        Process p = pb.start();
        try
        {
            p.waitFor();
        }
        catch(InterruptedException e)
        {
        }
    }
    
    public static void compile(String fileName) throws IOException
    {
    	DocTexWriter writer = new DocTexWriter();
    	// Sets the file directly because the no-argument constructor assigns none.
    	writer.file = new File(fileName);
    	writer.compile();
    }
}
