/*
 * Builds the X2C documentation in two stages: library documentation sources are written below the
 * library root and the Documentation directory, then three LaTeX files in that directory are
 * compiled with DocTexWriter. The constructor fixes both directories once from the X2C root. Both
 * generate() and main run the same fixed sequence: write, then the main document, the LNet
 * document and the Getting Started document. An exception in any step stops the steps after it.
 */
package at.lcm.x2c.setup;

import at.lcm.x2c.docu.DocTexWriter;
import at.lcm.x2c.docu.LibraryCollectionDocu;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/*
 * Generate the documentation using the model and configuration parts of the
 * library files and wrap it with files containing LaTex format information.
 */
public class Documentation
{
    /**
     * File names, relative to docRoot, of the three LaTeX documents that are compiled after
     * writing.
     */
    private static final String DOCFILE_NAME = "X2C.Doc.tex";
    private static final String DOCFILE_LNET_NAME = "LNet.Doc.tex";
    private static final String DOCFILE_GETTINGSTARTED_NAME = "GettingStarted.tex";
    protected static final Logger logger = LogManager.getLogger();

    private final String libRoot;
    private final String docRoot;  // /<X2C_Root>/Documentation/

    public Documentation()
    {
        logger.entry();

        File x2cRoot = Utils.getRootDirectory();

        // Both roots are kept as path strings, the form in which write passes them to
        // LibraryCollectionDocu.
        libRoot = LibraryUtils.getLibraryRootDirectory().toString();
        docRoot = new File(x2cRoot, "Documentation").toString();

        logger.exit();
    }

    private void write() throws Exception
    {
        logger.entry();

        // first write lib overview header files
        LibraryCollectionDocu libDoc = new LibraryCollectionDocu(this.libRoot);
        // The first instance gets only the library root and writes the library overview headers;
        // this happens before the full write with the documentation root below.
        libDoc.writeWithHeader(true);

        // write all the docu files
        LibraryCollectionDocu docu = new LibraryCollectionDocu(this.libRoot, this.docRoot);
        docu.write();

        logger.exit();
    }

    private void compile() throws IOException
    {
        logger.entry();

        // Called only after write() in both generate() and main, so the generated documentation
        // files are in place when the main document is compiled.
        String docFileName = new File(this.docRoot, DOCFILE_NAME).toString();
        DocTexWriter.compile(docFileName);

        logger.exit();
    }

    private void compileLNet() throws IOException
    {
        logger.entry();

        String docFileName = new File(this.docRoot, DOCFILE_LNET_NAME).toString();
        DocTexWriter.compile(docFileName);

        logger.exit();
    }

    private void compileGettingStarted() throws IOException
    {
        logger.entry();

        String docFileName = new File(this.docRoot, DOCFILE_GETTINGSTARTED_NAME).toString();
        DocTexWriter.compile(docFileName);

        logger.exit();
    }

    @Deprecated
    public void generate(boolean isOpenVersion) throws Exception
    {
        this.generate();
    }

    public void generate() throws Exception
    {
        logger.entry();

        this.write();
        this.compile();
        this.compileLNet();
        this.compileGettingStarted();

        logger.exit();
    }


    // ########################################################################
    // ### MAIN ###############################################################

    public static void main(String[] args) throws Exception
    {
        Documentation docu = new Documentation();

        docu.write();
        docu.compile();
        docu.compileLNet();
        docu.compileGettingStarted();
    }
}
