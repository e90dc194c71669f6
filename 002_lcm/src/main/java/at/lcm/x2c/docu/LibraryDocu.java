package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Documentation class
 * This class creates a TeX file that contains the documentation for one 
 * specific library.
 */
public class LibraryDocu extends Documentation
{
	private String libName;
	private String projectPath;
	private boolean isExtern;
	/**
	 * Defaults to REGULAR, which adds no title suffix and no TeX switch.
	 */
	private DocType docuType= DocType.REGULAR;
	
   /**
     * parameterized constructor
     * Uses project home path from environment
     */
    public LibraryDocu(String libName)
    {
    	this(libName, Utils.getRootDirectory().toString());
    }
    /**
     * parameterized constructor
     */
    public LibraryDocu(String libName, String projectPath)
    {
    	this.libName = libName;
    	this.projectPath = projectPath;
        // Plain string concatenation adds no separator, so this relies on the returned root ending
        // in one. The result is <root><lib>/<lib>.
        texFile = new File(LibraryUtils.getLibraryRootDirectory(projectPath)
        		+ this.libName, this.libName).toString();
        // This constructor never marks the library as extern, even when main passes an external
        // project path.
        isExtern = false;
    }
    
    /**
     * constructor to add lib to extern libs documentation
     */
    public LibraryDocu(String libName, String projectPath, boolean isExtern)
    {
    	this.libName = libName;
    	this.projectPath = projectPath;
        texFile = new File(LibraryUtils.getLibraryRootDirectory(projectPath) 
							+ this.libName, this.libName).toString();
        this.isExtern = isExtern;
    }
                               
    /**
     * generates the content for the TeX file
     * @param texWriter DocTeXWriter instance to write the TeX file
     * @throws Exception 
     */
    @Override
    public void addContent(DocTexWriter texWriter) throws Exception
    {
    	File[] blockFiles;
    	
    	String libRoot = LibraryUtils.getLibraryRootDirectory(projectPath).toString();
    	// Files with block descriptions (.tex or .xml depending on lib)
		if(libName.equals("Basic")){
    		File docPath=  LibraryUtils.getDocumentationDirectory(libName, libRoot);	
    		blockFiles = docPath
				.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(File dir, String name) {
						// The match has no dot, yet the cut at 472 removes four characters, so
						// names are expected to end in ".tex" or ".xml". A missing directory gives
						// null, and the loop throws.
						return name.endsWith("tex");
					}
				});
    	}else{
    		File xmlPath = LibraryUtils.getXmlDirectory(libName, libRoot);
    		blockFiles = xmlPath
    		.listFiles(new FilenameFilter() {
    			@Override
    			public boolean accept(File dir, String name) {
    				return name.endsWith("xml");
    			}
    		});
    	}
    	
    	// Forward slashes are needed because this path goes into LaTeX commands.
    	String libPathTex = libRoot.replace(File.separator,"/") + libName + "/";
    	String imgFileTex = LibraryUtils.getDocumentationDirectory(libName, libRoot)
    							.toString().replace(File.separator, "/") 
    							+ libName + ".png";
    	// The whole section is skipped by TeX when <lib>/<lib>.tex is missing. That is why write()
    	// must run before any standalone or collection output. The brace opened here is closed at
    	// 486.
    	texWriter.add("\\IfFileExists{" + libPathTex + libName + ".tex}{"+EOL);
		texWriter.add("\\section{");
		texWriter.addString(libName);
		texWriter.add("}" + EOL);
        // The label is lower-cased, for example "sec:lib_basic".
        texWriter.add("\\label{sec:lib_"+libName.toLowerCase()+"}"+EOL);
    	texWriter.add(EOL);   
    	
    	texWriter.add("% Library description" + EOL);
    	texWriter.addString(LibraryUtils.readDescription(libName, new File(libRoot)));
    	texWriter.add(EOL);
    	texWriter.add(EOL);   
    	
    	// Add the lib overview pic, if the pic exists
    	texWriter.add("% Library overview" + EOL);
    	texWriter.add("\\IfFileExists{" + imgFileTex + "}" + EOL);
    	texWriter.add("  {\\includegraphics[width=\\textwidth]{" + imgFileTex + "}" + EOL);
    	texWriter.add("   \\clearpage}" + EOL);
    	texWriter.add("  {}" + EOL);
    	texWriter.add(EOL);
    	
    	texWriter.add("% Library blocks" + EOL);
    	Block block;
    	
        for(File curBlockFile : blockFiles){
        	// Strips the four-character extension, for example "Gain.xml" becomes "Gain".
        	String blockName = curBlockFile.getName().substring(0, curBlockFile.getName().length() - 4);
        	if(!libName.equals("Basic")){ 
        		// A ControlBlock's .tex is regenerated before it is inserted below. Other block
        		// types rely on a .tex that already exists.
        		String blockFile = new File(LibraryUtils.getXmlDirectory(libName,libRoot),blockName+".xml").toString();
        		block=Block.loadBlockXML(blockFile);
        		if(block instanceof ControlBlock){
        			BlockDocu blockDocu = new BlockDocu((ControlBlock)block, projectPath); 
        			blockDocu.write();
        		}
        	}
        	texWriter.addTex(LibraryUtils.getDocumentationDirectory(libName, libRoot)+blockName+".tex");  	
        	texWriter.add(EOL);
        	texWriter.add("\\clearpage"+EOL);
        }
        
        texWriter.add("}{}"+EOL);
    }
    
    @Override
    public void writeWithHeader(boolean addTestReports) throws Exception
    {
        DocTexWriter texWriter = new DocTexWriter(texFile + SUFFIX_HEADER);

        // document settings
        texWriter.add("\\documentclass[11pt,nenglish]{article} "); 
        texWriter.add("% use larger type; default would be 10pt" + EOL);
        texWriter.add("\\newcommand{\\XtoCDoku}{1}");      
        String relDir = FileUtils.getRelativePath(new File(texFile).getParent(), projectPath)
        							.replace(File.separator, "/");
        String docTypeStr = "";
        if (docuType.equals(DocType.OVERVIEW))
        {
        	docTypeStr = " \\vspace{0.2em}\\LARGE (Overview)\\\\";
        }
        else if (docuType.equals(DocType.EXPERT))
        {
        	docTypeStr = " \\vspace{0.2em}\\LARGE (Expert - Confidential)\\\\";
        }
        
        texWriter.add("\\newcommand{\\XcHomePath}{" + relDir + "}" + EOL);
        texWriter.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" + EOL);
		texWriter.add("\\usepackage{\\XcHomePath/Documentation/");
		texWriter.addString(PKG_VERSIONINFO);
		texWriter.add("}" + EOL);
        texWriter.add("\\title{" + libName + "\\\\Library Documentation\\\\"
        			   + docTypeStr + "\\vspace{1em}\\normalsize X2C v\\" + CMD_VERSIONINFO + "}" + EOL);
        texWriter.add("\\author{LCM}" + EOL);

        texWriter.add(EOL);
        texWriter.add("% Comment/Uncomment if test reports from unit tests should/shouldn't be added" + EOL);
        // The command is always written, commented out with "%" when not requested, so it can be
        // toggled by hand in the source file.
        if (!addTestReports)
        {
        	texWriter.add("%");
        }
        texWriter.add("\\newcommand{\\AddTestReports}{}" + EOL);
        texWriter.add(EOL);

        texWriter.add("% Selection of documentation type" + EOL);
        if (docuType.equals(DocType.OVERVIEW))
        {
        	texWriter.add("\\newcommand{\\XcOverviewDocu}{}" + EOL);
        	texWriter.add(EOL);
        }
        else if (docuType.equals(DocType.EXPERT))
        {
        	texWriter.add("\\newcommand{\\XcExpertDocu}{}" + EOL);
        	texWriter.add(EOL);
        }

        texWriter.add("\\begin{document}" + EOL);
        texWriter.add("\\selectlanguage{american}" + EOL);
        texWriter.add("\\maketitle" + EOL);
        texWriter.add("\\tableofcontents{}" + EOL);
        texWriter.add("\\newpage" + EOL);
        texWriter.add(EOL);

        // Here test settings follow the content, unlike in the base class.
        addContent(texWriter);
        if (addTestReports)
        { 
        	addTestSettings(texWriter);
        }

        // close file
        texWriter.add("\\end{document}" + EOL);

        texWriter.write();
        texWriter.compile();
    }

    /**
     * Writes the content to a TeX file without document header
     * @throws Exception 
     */
    @Override
    public void write() throws Exception
    {
        DocTexWriter texWriter = new DocTexWriter(texFile + ".tex");
        addContent(texWriter);
        texWriter.write();
    }

    
    /**
     * Sets the type of documentation that is generated. Valid types are defined in the enumeration
     * DocType. The default is regular/standard documentation
     * @param docuType Type of documentation to generate
     */
    public void setDocType(DocType docuType)
    {
    	this.docuType = docuType;
    }
    
    
    /**
     * Returns the type of documentation that is used for the documentation generation
     * @return Type of documentation
     */
    public DocType getDocType()
    {
    	return docuType;
    }
    
    /**
     * Command line interface to the documentation generation. The first (optional) argument 
     * is the type of documentation, the second (optional) argument is the name of the 
     * library that is to be documented. If this parameter is not given or is "all", documentation
     * is generated for all the libraries. The third (optional) argument is the project path
     * of external libraries.
     * @param args First argument: docType, second argument ([optional]): library name,
     *             third argument ([optional]): project path
     * @throws Exception 
     */
    public static void main(String[] args) throws Exception{
    	DocType docuType = DocType.REGULAR;
    	String[] libNames = new String[0];
    	boolean isExtern = false;
    	
    	if (args.length > 0)
    	{
    		// A type name that is not in DocType makes valueOf throw IllegalArgumentException.
    		// Case does not matter.
    		docuType = DocType.valueOf(args[0].toUpperCase());
    	}
    	if (args.length > 1)
    	{
    		if(args[1].equalsIgnoreCase("all")){
    			// With a project path, the libraries of that project are documented.
    			libNames = (args.length > 2) ? LibraryUtils.getLibraryNames(LibraryUtils.getLibraryRootDirectory(args[2]))
    					: LibraryUtils.getLibraryNames();
    		}
    		else{
    			libNames =new String[1];
    			libNames[0]=args[1];
    		}
    	}
    	else{
    		libNames = LibraryUtils.getLibraryNames();
    	}
    	// Any third argument switches to extern mode and is used as the project path.
    	if (args.length > 2)
    	{
    		isExtern = true;
    	}
    	for (String curLib: libNames){
    		LibraryDocu ld; 
    		File libDir;
    	  	if (isExtern == true)
    	  	{
    	  		ld = new LibraryDocu(curLib, args[2]);
        		libDir = LibraryUtils.getLibraryRootDirectory(args[2]);
    	  	}
    	  	else
    	  	{
    	  		ld = new LibraryDocu(curLib);
    	  		libDir = LibraryUtils.getLibraryRootDirectory();
    	  	}
    		ld.setDocType(docuType);
    		// write() must come first, so that the \IfFileExists guard in the standalone file
    		// finds <lib>.tex.
    		ld.write();
    		// The command line never adds test reports.
    		ld.writeWithHeader(false);
    		
    		// Move the resulting file to a file that contains the documentation type
    		File docuFile = new File(libDir, curLib + File.separator + curLib + ".source.pdf");
    		// For example, the EXPERT type gives "<lib>.ExpertDoc.pdf" and REGULAR gives
    		// "<lib>.Doc.pdf".
    		File renamedDocuFile = new File(libDir, curLib + File.separator + curLib + "." + getDocName(docuType) + ".pdf"); 
    		if (docuFile.exists())
    		{
        		FileUtils.move(docuFile,  renamedDocuFile, true);        		
        	}
    	}
	}
    
    
    /**
     * Returns the name of the document
     * @param docuType Type of the document
     * @return Name of the document
     */
    private static String getDocName(DocType docuType)
    {
    	String typeName;
    	
    	if (docuType.equals(DocType.REGULAR))
    	{
    		typeName = "";
    	}
    	else
    	{
    		// Capitalizes the enum name, so OVERVIEW becomes "Overview".
    		typeName = docuType.toString().toUpperCase().substring(0, 1) + docuType.toString().toLowerCase().substring(1);
    	}
    	return typeName + "Doc";
    }
}
