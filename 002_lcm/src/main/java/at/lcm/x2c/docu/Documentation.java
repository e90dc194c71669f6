package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.x2c.utils.Utils;
import at.lcm.x2c.utils.Version;

import java.io.File;
import java.io.IOException;

/**
 * Base class for the generation of LaTeX files that form the documentation of
 * the whole project.
 */
public abstract class Documentation
{
    /** line break to separate two sentences */
    protected static final String EOL = System.getProperty("line.separator");

    /** suffix to identify the standalon LaTeX source code */
    protected static final String SUFFIX_HEADER = ".source.tex";
	
	/** name of the tex command in the version info file which will generate the version string */
	protected static final String CMD_VERSIONINFO = "VersionInfo";

	/** name of the version info style file (no file suffix or path) */
	protected static final String PKG_VERSIONINFO = "X2C.VersionInfo";

	/**
	 * Only LibraryDocu reads this type; it selects the title suffix, the TeX switch in the
	 * preamble and the name of the renamed PDF.
	 */
	public enum DocType { REGULAR, OVERVIEW, EXPERT }

    protected String texFile;  /**< name of the LaTeX file without suffix */
	
	/** flag to indicate if version file should be written */
	private static boolean isVersionFileWritten = false;

	/**
	 * Writes the version info style file once.
	 */
	protected Documentation()
	{
		// The flag is static, so the style file is written at most once per run, shared by every
		// subclass. When writing fails the flag stays false and the next constructor tries again.
		super();
		
		// Add file containing the version information
		if (!isVersionFileWritten)
		{
			File file = new File(new File(Utils.getRootDirectory(), "Documentation"), 
								 PKG_VERSIONINFO + ".sty");
			try
			{
				DocTexWriter writer = new DocTexWriter(file.getAbsolutePath());
				
				// Defines \VersionInfo and \VersionEdition in italics; the title refers to
				// \VersionInfo through CMD_VERSIONINFO.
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
			}
			catch (IOException e)
			{
				// A failure is only printed. Construction goes on, and later headers still load
				// the package.
				e.printStackTrace();
			}
		}
	}
	
    /**
     * Writes a standalone TeX file including the document header and compiles it
     * @param addTestReports true if the test settings and reports should be added
     * @throws Exception 
     */
    public void writeWithHeader(boolean addTestReports) throws Exception
    {
        DocTexWriter texWriter = new DocTexWriter(texFile+SUFFIX_HEADER);
        
        
        // document settings
        texWriter.add("\\documentclass[11pt,nenglish]{article} ");
        texWriter.add("% use larger type; default would be 10pt"+EOL);
        texWriter.add("\\newcommand{\\XtoCDoku}{1}"+EOL);
        // Path from the TeX file's directory to the root, with forward slashes because the path is
        // pasted into LaTeX commands.
        String relDir = FileUtils.getRelativePath(new File(texFile).getParent(), Utils.getRootDirectory().toString()).replace(File.separator, "/");
        texWriter.add("\\newcommand{\\XcHomePath}{"+ relDir +"}"+EOL);
        texWriter.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}"+EOL);
		texWriter.add("\\usepackage{\\XcHomePath/Documentation/");
		texWriter.addString(PKG_VERSIONINFO);
		texWriter.add("}" + EOL);
        texWriter.add("\\title{Documentation\\\\\\normalsize X2C v\\" + CMD_VERSIONINFO + "}"+EOL);
        texWriter.add("\\author{LCM}"+EOL);
        if(addTestReports){
        	texWriter.add("\\newcommand{\\AddTestReports}{}"+EOL);
        }
        texWriter.add(EOL);
        
        // Details
        texWriter.add("% definition of Matlab"+EOL);
        texWriter.add("\\IfFileExists{\\XcHomePath/Documentation/Matlab.sty}"+EOL);
        texWriter.add("    {\\usepackage{\\XcHomePath/Documentation/Matlab}}"+EOL);
        texWriter.add("    {\\typeout{Note: Matlab.sty file doesn't exist and will therefore be skipped!}}"+EOL);
        
        texWriter.add(EOL);
        texWriter.add("\\begin{document}"+EOL);
        texWriter.add("\\selectlanguage{american}"+EOL);
        texWriter.add("\\maketitle"+EOL);
        texWriter.add("\\tableofcontents{}"+EOL);
        texWriter.add("\\newpage"+EOL);
        texWriter.add(EOL);

        // The test settings section comes before the content here, unlike in LibraryDocu.
        if(addTestReports){
        	addTestSettings(texWriter);
        }
        
        // generate content
        addContent(texWriter);
     
        // close file
        texWriter.add("\\end{document}"+EOL);
        texWriter.write();
        texWriter.compile();
    }
    
    /**
     * Writes the content to a TeX file without document header
     * @throws Exception 
     */
    public void write() throws Exception
    {
        // Produces <texFile>.tex without a preamble, so that another document can include it. The
        // standalone variant is <texFile>.source.tex.
        DocTexWriter texWriter = new DocTexWriter(texFile+".tex");
        addContent(texWriter);
        texWriter.write();
    }

    /**
     * generates the content for the TeX file
     * @param texWriter DocTeXWriter instance to write the TeX file
     * @throws Exception 
     */
    public abstract void addContent(DocTexWriter texWriter) throws Exception;
    
    /**
     * Removed a trailing . from the source string
     * @param src Source string
     * @return String that has a trailing . at the end removed
     */
    protected String removeTrailingDot(String src)
    {
    	// Removes only one dot, so "a.." becomes "a.". A null src throws.
    	if (src.endsWith("."))
    	{
    		return src.substring(0, src.length() - 1);
    	}
    	else
    	{
    		return src;
    	}
    }

	/**
	 * The TestSettings folder must exist: listFiles returns null otherwise and the loop throws.
	 * Java leaves the file order unspecified, so the order of the inputs may vary.
	 */
	protected void addTestSettings(DocTexWriter texWriter) {
		 texWriter.add("\\section{Test Settings}"+EOL);
		 File folder = new File(Utils.getRootDirectory() + "/Documentation/TestSettings");
		 File[] listOfFiles = folder.listFiles(); 
		 
		 for (int i = 0; i < listOfFiles.length; i++) 
		 {
		   if (listOfFiles[i].isFile()) 
		   {
			 String fileName = listOfFiles[i].getName();
			 if(fileName.startsWith("TestSettings_") && fileName.endsWith(".tex"))
			 {
				 // Empty branches make a file that disappears before the TeX run a silent no-op.
				 texWriter.add("\\InputIfFileExists{\\XcHomePath/Documentation/TestSettings/"+fileName+"}{}{}"+EOL);  
			 }
		   }
		 }
		 texWriter.add("\\newpage"+EOL);
		 texWriter.add(EOL);
	 }
}
