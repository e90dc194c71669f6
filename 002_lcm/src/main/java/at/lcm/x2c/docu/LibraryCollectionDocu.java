package at.lcm.x2c.docu;

import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;

/**
 * This class creates a TeX file that contains the documentation for the whole
 * library collection. For each library the content is obtained from the
 * LibraryDocu class.
 * 
 */
public class LibraryCollectionDocu extends Documentation
{
	private String[] libNames;
	private Boolean isExtern;
	private String projectPath;
	
    /** 
     * Constructor called when libraries are in default directory
     * @throws Exception 
     */
    public LibraryCollectionDocu() throws Exception
	{
		// Uses the default library root for both the libraries and the output.
		this(LibraryUtils.getLibraryRootDirectory().toString());
	}

    /** 
     * Constructor called to add wrapping documentation around existing libraries 
     * @throws Exception 
     */
    public LibraryCollectionDocu(String libRootPath) throws Exception
	{ 
		// The documentation is stored in the library root itself.
		this(libRootPath,libRootPath);
	}

    /** 
     * Constructor called to alsolut path to root to libs and pathto store doc
     * @throws Exception 
     */
	public LibraryCollectionDocu(String libRootPath, String destPath) throws Exception
	{
		this(libRootPath,destPath, false);
	}
	
    /** 
     * Constructor called to add wrapping documentation around existing libraries 
     * @throws Exception 
     */
	public LibraryCollectionDocu(String libRootPath, String destPath, boolean isExtern) throws Exception
	{
		this.isExtern = isExtern;
		// The project path is the parent of the library root, written as "<libRootPath>/.." and
		// not normalized.
		projectPath = new File(libRootPath, "..").toString();
		libNames = LibraryUtils.getLibraryNames(new File(libRootPath));
		// The outputs are Library.tex and Library.source.tex in destPath.
		texFile = destPath + File.separator + "Library";
	}
	
    /**
     * Writes the documentation of each library and adds its content to the TeX file
     * @throws Exception 
     */
    @Override
    public void addContent(DocTexWriter texWriter) throws Exception
    {
    	for (String curLibName : libNames)
    	{
    		LibraryDocu libDocu;
    		
    		// Both cases document the libraries of libRootPath; only the extern case passes
    		// projectPath as it is.
    		if (isExtern)
    		{
    			libDocu  = new LibraryDocu(curLibName, projectPath, true);
    		}
    		else
    		{
    			libDocu = new LibraryDocu(curLibName, new File(projectPath).getCanonicalPath());
    		}
    		// Each library's own .tex must exist before its content is added, because LibraryDocu
    		// wraps that content in \IfFileExists on this file. As a result, addContent runs twice
    		// per library.
    		libDocu.write();
    		libDocu.addContent(texWriter);
    		texWriter.add(EOL);
    	}
    }

}
