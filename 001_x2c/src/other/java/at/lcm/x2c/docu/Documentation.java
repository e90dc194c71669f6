package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.Version;

import java.io.File;
import java.io.IOException;

/**
 * class that generates tex files for given ControlBlock informations
 * 
 */
public abstract class Documentation
{
    /** EOL character */
    protected final static String EOL = System.getProperty("line.separator");
    /** suffix to distinguish between a standard tex file und its header */
    protected final static String SUFFIX_HEADER = ".source.tex";
    /** name of tex definition for a given version */
    protected final static String CMD_VERSIONINFO = "VersionInfo";
    /** name of tex file to have access to the version information */
    protected final static String PKG_VERSIONINFO = "X2C." + CMD_VERSIONINFO;
    /** used path for the tex file */
    protected String texFile;
    
    /** whether the version file has already been written */
    private static boolean isVersionFileWritten = false;

    /**
     * constructor for Documentation class
     */
    protected Documentation()
    {
        // The version package is written once per JVM, by the first instance. A failed write
        // leaves the flag false, so the next instance retries.
        if (!isVersionFileWritten)
        {
            // write TeX package to provide version information
            File file = new File(new File(Utils.getRootDirectory(), "Documentation"), PKG_VERSIONINFO + ".sty");
            try
            {
                DocTexWriter writer = new DocTexWriter(file.getAbsolutePath());
                writer.add("\\newcommand{\\" + CMD_VERSIONINFO + "}{\\textit{");
                writer.add(Version.getVersion());
                writer.add("}}");
                writer.add(EOL);
                writer.add("\\newcommand{\\VersionEdition}{\\textit{");
                writer.add(Version.EDITION);
                writer.add("}}");
                writer.add(EOL);
                writer.write();
                isVersionFileWritten = true;
            } catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * writes defined content to a header tex file which will be compiled into a pdf
     * and optionally includes the test reports
     * @param addTestReports true = include defined TestReports else false
     * @throws Exception if an error occurs during compile process
     */
    public void writeWithHeader(boolean addTestReports) throws Exception
    {
        // Base "Doc/Gain" gives "Doc/Gain.source.tex" here, while write() gives "Doc/Gain.tex".
        DocTexWriter texWriter = new DocTexWriter(this.texFile + SUFFIX_HEADER);
        
        texWriter.add("\\documentclass[11pt,nenglish]{article} ");
        texWriter.add("% use larger type; default would be 10pt" + EOL);
        texWriter.add("\\newcommand{\\XtoCDoku}{1}" + EOL);
        
        // calculate relative path to the root of the package from the place the tex file will be created:
        String relDir = FileUtils.getRelativePath(new File(this.texFile).getParent(), 
                Utils.getRootDirectory().toString()).replace(File.separator,"/");
        // \XcHomePath leads from the tex file's folder to the project root and prefixes every
        // include below.
        texWriter.add("\\newcommand{\\XcHomePath}{" + relDir + "}" + EOL);
        texWriter.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" + EOL);
        texWriter.add("\\usepackage{\\XcHomePath/Documentation/");
        texWriter.addString(PKG_VERSIONINFO);
        texWriter.add("}" + EOL);
        
        texWriter.add("\\title{Documentation\\\\\\normalsize X2C v\\" + CMD_VERSIONINFO + "}" + EOL);
        texWriter.add("\\author{ACME}" + EOL);
        if(addTestReports)
        {
            // This definition enables the \ifdefined test-report block that BlockDocu writes per
            // block.
            texWriter.add("\\newcommand{\\AddTestReports}{}" + EOL);
        }
        texWriter.add(EOL);
        texWriter.add("% definition of Matlab" + EOL);
        texWriter.add("\\IfFileExists{\\XcHomePath/Documentation/Matlab.sty}" + EOL);
        texWriter.add("    {\\usepackage{\\XcHomePath/Documentation/Matlab}}" + EOL);
        texWriter.add("    {\\typeout{Note: Matlab.sty file doesn't exist and will therefore be skipped!}}"  + EOL);
        
        
        texWriter.add(EOL);
        texWriter.add("\\begin{document}" + EOL);
        texWriter.add("\\selectlanguage{american}" + EOL);
        texWriter.add("\\maketitle" + EOL);
        texWriter.add("\\tableofcontents{}" + EOL);
        texWriter.add("\\newpage" + EOL);
        texWriter.add(EOL);
        
        if(addTestReports)
        {
            // Test settings come before the documented content.
            addTestSettings(texWriter);
        }

        addContent(texWriter);
        
        texWriter.add("\\end{document}" + EOL);
        texWriter.add("\\end" + EOL);
        
        texWriter.write();
        // The file must be written before compiling, since texify reads it from disk.
        texWriter.compile();
    }
    
    
    
    /**
     * writes defined content to a tex file
     * @throws Exception if an error occurs during write process
     */
    public void write() throws Exception
    {
        DocTexWriter texWriter = new DocTexWriter(this.texFile + ".tex");

        addContent(texWriter);
        
        texWriter.write();
    }
    

    /**
     * abstract function that writes the documentation content of the special library part
     * @param texWriter DocTexWriter to be written in
     * @throws Exception if an error occurs during write process of the tex file
     */
    public abstract void addContent(DocTexWriter texWriter) throws Exception;
    
    /**
     * helper function to remove trailing dots from description text ans therefore prevent multiple dots
     * @param src description string
     */
    protected String removeTrailingDot(String src)
    {
        // Removes only one dot, so "Gain.." becomes "Gain.". A null src throws
        // NullPointerException.
        if(src.endsWith("."))
        {
            return src.substring(0, src.length()-1);
        }
        return src;
    }
    

    /**
     * visualize Test-Setting information to test reports
     * @param texWriter DocTexWriter
     */
    protected void addTestSettings(DocTexWriter texWriter)
    {
        // Test Settings ###########################
        texWriter.add("\\section{Test Settings}" + EOL);

        File folder = new File(Utils.getRootDirectory() + "/Documentation/TestSettings");
        // Requires the TestSettings folder to exist; otherwise listFiles returns null and the loop
        // throws.
        File[] listOfFiles = folder.listFiles();
        
        for (int i = 0; i < listOfFiles.length; i++)
        {
          if (listOfFiles[i].isFile())
          {
              String fileName = listOfFiles[i].getName();
              // Only files named "TestSettings_*.tex" are included, in listFiles order, which need
              // not be sorted.
              if (fileName.startsWith("TestSettings_") && fileName.endsWith(".tex"))
              {
                  texWriter.add("\\InputIfFileExists{\\XcHomePath/Documentation/TestSettings/" +fileName + "}{}{}" + EOL);
              }
          }
        }
        texWriter.add("\\newpage" + EOL);
        texWriter.add(EOL);
    }
}
