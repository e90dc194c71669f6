package at.lcm.x2c.docu;

import at.lcm.x2c.utils.TexConverter;
import at.lcm.x2c.utils.Utils;

import java.io.File;

import org.apache.commons.io.FileUtils;

/**
 * Creates a project documentation
 * This class can use the result of doxygen in doc\\latex\\refman.tex
 * You have to create this file before executing this code.
 * 
 * This class includes:
 *   - A user specific documentation if a non-empty value is given
 *   - A hardware specific documentation file if a non-empty value is given
 *   - A object styled documentation if the folder \doc\latex exists
 *   - A info about the used blocks
 *   - Test descriptions
 * The following information are highly project dependent.
 */
public class ProjectDocu extends Documentation {
	
	//Variables
	private String projectName;
	private String projectPath;
	
	private String UserDoc = "";
	private String HardwareDoc = "";
	
	//Defines
	private static final String DOXY_START_STRING = "%--- Begin generated contents ---";
	private static final String DOXY_END_STRING = "%--- End generated contents ---";
	private static final String DOXY_CONFIG_FILE = "Docu.doxyfile";
	
	/** Constructor
	 * 
	 * @param ProjectPath is the absolute path to the project root folder
	 * @param ProjectName contains the project's name
	 */
	public ProjectDocu(String ProjectPath, String ProjectName ) {
	    //Save project name
		projectName = ProjectName;
		projectPath = ProjectPath;
		
		//Save all to given path
		texFile = ( ProjectPath + File.separator + "doc" + File.separator + "ProjectDocumentation"
		          + "_" + ProjectName);
	}
	
	//Setters
	public void setUserDocu( String UserDoc ) { this.UserDoc = UserDoc; }
	public void setHardwareDoc( String HardwareInfo ) { this.HardwareDoc = HardwareInfo; }
	
	/** Creates the documentation with the help of doxygen and the doxyfile
	 * 
	 * @return True if success, false otherwise
	 */
	public boolean createDoxyDoc() {
    	
        //Build the command line
        boolean success = false;
        String docuPath = projectPath + File.separator + "doc" + File.separator;
        File doxyfile = new File( docuPath + DOXY_CONFIG_FILE );
        // Without the doxyfile nothing runs, and existing latex and html output is left untouched.
        if ( !doxyfile.exists() ) { return false; }
        
	    try {
    	    //Remove old documentation
            File latexDir = new File( docuPath + "latex" );
            File htmlDir = new File( docuPath + "html" );
            // Old output is removed first so that a refman.tex left from an earlier run cannot
            // count as success.
            FileUtils.deleteDirectory(latexDir);
            FileUtils.deleteDirectory(htmlDir);
            
            //Exec command line
            String OS = System.getProperty("os.name", "generic").toLowerCase();
            ProcessBuilder pb = null;
            if (OS.indexOf("windows") >= 0) {
                // "start /wait" runs doxygen in its own console window and blocks until it ends.
                // The quotes keep a path with spaces as one argument.
                pb = new ProcessBuilder( "cmd", "/c", "start", "/wait", "cmd", "/c",
                                                "doxygen \"" + doxyfile.toString() + "\"" );
            } else if ( OS.indexOf("linux") >= 0) {
                // The shell path is fixed. Any OS name without "windows" or "linux" ends up in the
                // else branch and returns false.
                pb = new ProcessBuilder( "/usr/bin/bash", "-c", "doxygen \"" + doxyfile.toString() + "\"" );
            } else {
    	        System.out.println("Doxygen with current operating system not supported.");
    	        return false;
	    	}
            
	        //Start process
            pb.directory( doxyfile.getParentFile() );
            pb.redirectOutput( ProcessBuilder.Redirect.INHERIT );
            pb.redirectError( ProcessBuilder.Redirect.INHERIT );
            // The working directory is the doc folder, so relative paths in the doxyfile resolve
            // from there.
            Process p = pb.start();
            p.waitFor();
            
            //Check existence of the mainTexFile
            File mainTexFile = new File( latexDir + File.separator + "refman.tex");
            // Success needs both exit code 0 and a generated refman.tex; either one alone is not
            // enough.
            if ( !(p.exitValue() != 0 || !mainTexFile.exists()) ) { //=> Success, otherwise false
            
                //Reformat all sections, subsections etc.
                TexConverter tc = new TexConverter();
                // The generated section levels are reduced so the doxygen content can be nested
                // under a \part of this article.
                tc.reduceAllSectionDepth( latexDir );
                success = true;
            }
	    } catch ( Exception e ) {
	    }
		
		// Any exception thrown above, including an interrupted wait, yields false.
		return success;
	}
	
	/** Adds nothing; the project specific documentation is written by writeWithHeader.
	 */
	@Override
	public void addContent(DocTexWriter texWriter) throws Exception {
		//The actual document is written in writeWithHeader!
	}
	
	/** Method to write and compile the documentation
	 * 
	 * @param addTestReports Shall test reports be written?
	 * @throws Exception
	 */
	@Override
	public void writeWithHeader(boolean addTestReports) throws Exception {
		
		//Open a new file for project specific documentation
		DocTexWriter texWriter = new DocTexWriter( texFile + ".tex" );
		
		//Header
		texWriter.add( "\\documentclass[11pt,nenglish]{article} " );
		// The first add has no EOL, so this TeX comment ends up on the same line as the command.
		texWriter.add( "% use larger type; default would be 10pt" + EOL );
		texWriter.add( "\\usepackage{etex} " );
		texWriter.add( "% needed to prevent compiling errors (too many packages used ->"
		             + " allocation mechanism of insertion classes fails)" + EOL );
		// This macro is defined before the generalDoc style below is loaded, so it already exists
		// when that package is read.
		texWriter.add( "\\newcommand{\\XtoCDoku}{1}" );
		// TeX reads a backslash as the start of a command, so the path uses forward slashes. The
		// quotes keep spaces in the path intact.
		texWriter.add( "\\newcommand{\\XcHomePath}{\"" + 
                       Utils.getRootDirectory().toString().replace( File.separator, "/" )
                       + "\"}"  + EOL );
		texWriter.add( "\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" + EOL );
		texWriter.add( "\\usepackage[Export]{adjustbox} % package for automatic scaling of graphics" + EOL );
		texWriter.add( "\\usepackage{tabu} % tabularx tables with support for long tables" + EOL );
		texWriter.add( "\\usepackage[space]{grffile} % package to allow spaces in graphic paths" + EOL );
		texWriter.add(EOL);
		texWriter.add( "\\title{Project Documentation\\\\" );
	    texWriter.addString(projectName);
        texWriter.add("}" + EOL);
	    texWriter.add("\\author{");
	    texWriter.addString(System.getProperty("user.name"));
	    texWriter.add("}" + EOL);
	    texWriter.add(EOL);
		
	    //Set test report command
	    if ( addTestReports ) {
            texWriter.add("% Add test reports from unit tests" + EOL);
            texWriter.add("\\newcommand{\\AddTestReports}{}" + EOL);
	    } else {
	        texWriter.add("% Do not add test reports from unit tests" + EOL);
	        // The line stays commented out, so \AddTestReports is only defined when reports are
	        // requested.
	        texWriter.add("%\\newcommand{\\AddTestReports}{}" + EOL);
	    }
	    texWriter.add(EOL);	    
	    
        //Include objectstyle documentation settings if the latex-folder exists
        File latexDir = new File( projectPath + File.separator + "doc"
                                      + File.separator + "latex" );
        // This check must match the one further down: these settings are written only when the
        // doxygen part is included.
        if ( latexDir.exists() && latexDir.isDirectory() ) { 
            //Unique usepackage for x2c like head of refman.tex:
            texWriter.add("% Settings required by Doxygen" + EOL);
            texWriter.add("\\makeatletter" + EOL);
            // This makes \input look in latex/, so the files that refman.tex includes are found
            // from the doc folder.
            texWriter.add("\\def\\input@path{{latex/}}" + EOL);
            texWriter.add("\\makeatother" + EOL);
            texWriter.add(EOL);
            
            texWriter.add("\\usepackage{calc}" + EOL);
            texWriter.add("\\usepackage{doxygen}" + EOL);
            texWriter.add(EOL);
           
            texWriter.add("\\PassOptionsToPackage{warn}{textcomp}" + EOL);
            texWriter.add("\\usepackage{textcomp}" + EOL);
            texWriter.add("\\usepackage[nointegrals]{wasysym}" + EOL);
            texWriter.add(EOL);
            
            texWriter.add("\\usepackage{titlesec}" + EOL);
            texWriter.add("\\setcounter{secnumdepth}{4}" + EOL);
            texWriter.add("\\titleformat{\\paragraph}" + EOL);
            texWriter.add("{\\normalfont\\normalsize\\bfseries}{\\theparagraph}{1em}{}" + EOL);
            texWriter.add("\\titlespacing*{\\paragraph}" + EOL);
            texWriter.add("{0pt}{3.25ex plus 1ex minus .2ex}{1.5ex plus .2ex}" + EOL);
            texWriter.add(EOL);
            
            // The article class has no \chapter, so the chapters in the doxygen output become
            // sections.
            texWriter.add("\\def\\chapter{\\section}" + EOL);
            // An empty definition makes any \+ in the generated text expand to nothing.
            texWriter.add("\\newcommand{\\+}{}" + EOL);
            texWriter.add(EOL);
        }
        
        //Settings for listings:
        texWriter.add( "% Settings for listings" + EOL);
        texWriter.add( "\\lstset{" + EOL);
        texWriter.add( "  basicstyle=\\scriptsize\\ttfamily," + EOL +
                       "  keywordstyle=\\color[rgb]{0,0,1}," + EOL +
                       "  commentstyle=\\color[rgb]{0.133,0.545,0.133}," + EOL +
                       "  stringstyle=\\color[rgb]{0.627,0.126,0.941}," + EOL +
                       "  showstringspaces=false," + EOL +
                       "  flexiblecolumns=false," + EOL +
                       "  tabsize=2," + EOL +
                       "  numbers=left," + EOL +
                       "  numberstyle=\\tiny," + EOL +
                       "  numberblanklines=true," + EOL +
                       "  stepnumber=1," + EOL +
                       "  numbersep=10pt," + EOL +
                       "  xleftmargin=15pt," + EOL +
                       "  language=c," + EOL +
                       "  emphstyle=\\color{red}" + EOL
                       );
        texWriter.add( "}" + EOL);
        texWriter.add(EOL);
        texWriter.add( "\\begin{document}" + EOL);
        texWriter.add( "\\selectlanguage{american}" + EOL );
        texWriter.add( "\\maketitle" + EOL);
        texWriter.add( "\\tableofcontents{}" + EOL);
        texWriter.add( "\\newpage" + EOL);
        texWriter.add(EOL);
        texWriter.add( "\\part{X2C Model}" + EOL);
        
        //Structure, parameter
        texWriter.add( "\\InputIfFileExists{VersionInfo}{}{}" + EOL);
        texWriter.add( "\\InputIfFileExists{ModelStructure}{}{}" + EOL);
        texWriter.add( "\\clearpage" + EOL);
        texWriter.add( "\\InputIfFileExists{ModelParameter}{}{}" + EOL);
        texWriter.add( "\\clearpage" + EOL);
        texWriter.add( "\\input{MaskParameter}" + EOL);
        texWriter.add( "\\clearpage" + EOL);
        texWriter.add(EOL);

        //User specific documentation if an according file exists:
        if ( UserDoc != null && !UserDoc.isEmpty() ) { 
            texWriter.add( "\\part{User Specific Documentation}" + EOL);
            // The value is inserted unchanged as a TeX file name. A null or empty value skips this
            // whole part.
            texWriter.add( "\\InputIfFileExists{" + UserDoc + "}{}{}" + EOL);
            texWriter.add( "\\clearpage" + EOL);
            texWriter.add(EOL);
        }
        
        //Hardware specific documentation if an according file exists:
        if ( HardwareDoc != null && !HardwareDoc.isEmpty() ) { 
            texWriter.add( "\\part{Hardware Documentation}" + EOL);
            texWriter.add( "\\InputIfFileExists{" + HardwareDoc + "}{}{}" + EOL);
            texWriter.add( "\\clearpage" + EOL);
            texWriter.add(EOL);
        }
        
        //Include objectstyle documentation if the latex-folder exists
        if ( latexDir.exists() && latexDir.isDirectory() ) { 
            texWriter.add( "\\part{Frame Program Documentation}" + EOL);
            texWriter.add("\\graphicspath{{latex/}}" + EOL);
            
            //Get the result content of the doxy-generated main file
            File mainFile = new File( latexDir.toString() + File.separator + "refman.tex" );
            if ( mainFile.exists() ) {
                String content = FileUtils.readFileToString( mainFile, "UTF-8" );
                if ( content.indexOf( DOXY_START_STRING ) != -1 &&
                        content.indexOf( DOXY_END_STRING ) != -1 ) {
                    // The copy starts just after the begin marker plus one character for its line
                    // break, and ends before the end marker. The marker is 33 characters long, so
                    // with the marker at index 100 the copy starts at 134.
                    String result = content.substring(
                            content.indexOf( DOXY_START_STRING ) +
                            DOXY_START_STRING.length() + 1, content.indexOf( DOXY_END_STRING ) );
                    texWriter.add( result );
                } else {
                    // This note is written only when refman.tex exists but lacks a marker. A
                    // missing refman.tex adds nothing here.
                    texWriter.add( "% No input files found!" );
                    texWriter.add(EOL);
                }
            }
            // The graphics path is reset so later parts resolve images from the doc folder again.
            texWriter.add("\\graphicspath{{.}}" + EOL);
            texWriter.add( "\\clearpage" + EOL);
            texWriter.add(EOL);
        }
        
        //List used X2C-blocks
        texWriter.add( "\\part{Used X2C-Blocks}" + EOL);
        
        //Add test descriptions
        if ( addTestReports ) { this.addTestSettings(texWriter); }
        
        //Used blocks
        texWriter.add( "\\input{UsedBlocks}" + EOL);
        // UsedBlocks.tex is loaded with \input, so it must already exist (written by
        // UsedBlockDocu) before compiling.
        texWriter.add( "\\clearpage" + EOL);
        texWriter.add(EOL);
        
        //EndDocument
        texWriter.add( "\\end{document}" + EOL);
        texWriter.add( "\\end" + EOL);
        texWriter.write();                
        // The file is written completely before compile is called.
        texWriter.compile();

	}
}
