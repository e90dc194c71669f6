/*
 * Turns one ControlBlock into a LaTeX documentation section, and can also wrap a written section
 * file into an HTML page. The constructor derives the target path from the block's library
 * documentation directory. addContent, called through the inherited write or writeWithHeader,
 * emits the heading, picture, port and parameter tables, description, optional extra TeX file and
 * implementation list, then each implementation's own section via ImplementationDocu. Test-result
 * inputs sit inside an \ifdefined guard, so they take effect only when writeWithHeader defined
 * \AddTestReports. generateHtml is static and separate: it wraps an existing .tex file and runs
 * ebb and htlatex on it as external processes.
 */
package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.bu21.general.utils.TexWriter;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.MaskInport;
import at.lcm.x2c.core.structure.MaskOutport;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.IOException;

/**
 * class that takes Block informations and visualize it in latex files
 * 
 */
public class BlockDocu extends Documentation
{
    /** definition string for TeX to generate reports about test results **/
    final static String ADDREPORTS_DEFINE = "\\AddTestReports";
    
    /**
     * Source of every name, description, port, parameter and implementation that addContent
     * writes; it is set once in the constructor.
     */
    private ControlBlock block;

    /**
     * constructor that will include x2c project path
     * @param block ControlBlock containing all block informations
     */
    public BlockDocu(ControlBlock block)
    {
        this(block, Utils.getRootDirectory().toString());
    }
    
    /**
     * constructor that will include a given path to a x2c project
     * @param block ControlBlock containing all block informations
     * @param projectPath string with path to a x2c project
     */
    public BlockDocu(ControlBlock block, String projectPath)
    {
        // The inherited Documentation constructor has already run at this point, so the shared
        // version .sty file is written before the block is stored, and only until one write has
        // succeeded.
        this.block = block;
        // The stored path has no extension: write appends ".tex" and writeWithHeader appends
        // ".source.tex", so a block named Gain yields Gain.tex or Gain.source.tex in its library's
        // documentation directory.
        texFile = new File(LibraryUtils.getDocumentationDirectory(this.block.getLibraryName(), 
                LibraryUtils.getLibraryRootDirectory(projectPath).toString()), this.block.getName()).toString();
    }
    
    /* (non-Javadoc)
     * @see at.lcm.x2c.docu.Documentation#addContent(at.lcm.x2c.docu.DocTexWriter)
     */
    @Override
    public void addContent(DocTexWriter texWriter) throws Exception
    {
        
        texWriter.add("\\XtoCBlock{");
        texWriter.addString(block.getName());
        texWriter.add("}" + EOL);
        texWriter.add("\\label{block:");
        // The label key keeps only ASCII letters and digits, so "PI_Ctrl 2" becomes block:PICtrl2;
        // two names that differ only in removed characters map to the same label.
        texWriter.add(block.getName().replaceAll("[^a-zA-Z0-9]+",""));
        texWriter.add("}" + EOL);
        
        // now include masked block in a graphic
        texWriter.addGraphic(block.getName() + ".png", block.getName());

        // Inports ##################################
        texWriter.add(EOL + EOL);
        MaskInport[] maskInports = block.getMask().getInports();
        // Each port table is emitted only when the mask has entries, so a block without inports
        // gets no empty table; each row is name & description, with one trailing dot removed from
        // the description.
        if(maskInports.length > 0)
        {
            texWriter.add("\\begin{XtoCtabular}{Inports}" + EOL);
            for(MaskInport maskInport : maskInports)
            {    
                texWriter.addString(maskInport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(maskInport.getDescription()));
                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL + EOL);
        }

        // Outports ###################################
        MaskOutport[] maskOutports = block.getMask().getOutports();
        if(maskOutports.length > 0)
        {
            texWriter.add("\\begin{XtoCtabular}{Outports}" + EOL);
            for(MaskOutport maskOutport : maskOutports)
            {
                texWriter.addString(maskOutport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(maskOutport.getDescription()));
                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }

        // Mask Parameter ###########################
        MaskParameter[] maskParams = block.getMask().getParameters();
        // The parameter table adds a gray header row and an ID column, which is the running
        // 1-based position in mask order, so the third parameter gets ID 3 whatever its name.
        if(maskParams.length > 0)
        {
            texWriter.add("\\begin{XtoCMaskParamTabular}{Mask Parameters}" + EOL);
            texWriter.add("\\rowcolor[gray]{0.8}\\textbf{Name} & \\textbf{ID} & \\textbf{Description}");
            texWriter.add("\\tabularnewline\\hline" + EOL);
            int maskParamId = 1;
            for(MaskParameter maskParam : maskParams)
            {    
                texWriter.addString(maskParam.getName());
                texWriter.add(" & ");
                texWriter.add(String.valueOf(maskParamId));
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(maskParam.getDescription()));
                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
                maskParamId++;
            }
            texWriter.add("\\end{XtoCMaskParamTabular}" + EOL);
            texWriter.add(EOL);
        }

        // Description ##############################
        texWriter.add("\\subsubsection*{Description:}" + EOL);
        texWriter.addString(block.getDescription() + EOL);

        // optional documentation
        String strTexFile = block.getTexFileName();
        // Extra documentation is referenced only when the block names a non-empty tex file; a name
        // without the suffix gets ".tex" appended, so "GainDoc" becomes "GainDoc.tex".
        if(strTexFile != null && strTexFile.isEmpty() == false)
        {
            if(!strTexFile.endsWith(".tex")) { strTexFile = strTexFile.concat(".tex"); }
            texWriter.add("% include optional documentation file" + EOL);
            // Internal library blocks resolve the file under \XcHomePath/Library/<library>/Doc/;
            // other library types pass the name unchanged, so LaTeX resolves it relative to its
            // working directory.
            if(block.getLibraryType().equals(Block.LibraryType.INTERNAL))
            {
                texWriter.add("\\InputIfFileExists{\\XcHomePath");
                texWriter.add("/Library/" + block.getLibraryName());
                texWriter.add("/Doc/" + strTexFile);
            } else
            {
                texWriter.add("\\InputIfFileExists{" + strTexFile);
            }
            // \InputIfFileExists inputs the file plus a 1ex gap when it exists and emits nothing
            // otherwise, so a missing optional file does not stop compilation.
            texWriter.add("}{\\vspace{1ex}}{}" + EOL);
            texWriter.add(EOL);
        }

        // Implementations ###########################
        texWriter.add("\\subsubsection*{Implementations:}" + EOL);
        // With no implementations this tabular is still opened and closed, just without rows.
        texWriter.add("\\begin{tabular}{l l}" + EOL);
        Implementation[] imps = block.getImplementations();
        for (Implementation imp : imps)
        {
            texWriter.add("\\textbf{");
            texWriter.addString(imp.getName());
            texWriter.add("} & ");
            texWriter.addString(removeTrailingDot(imp.getDescription()));
            texWriter.add("\\tabularnewline" + EOL);
        }
        texWriter.add("\\end{tabular}" + EOL);
        texWriter.add(EOL);

        // add content of every implementation
        for (Implementation imp : imps)
        {
            // Each implementation's full section follows the overview table, in the same order as
            // its row.
            new ImplementationDocu(imp).addContent(texWriter);
        }

        // test results inclusion
        texWriter.add("\\ifdefined " + ADDREPORTS_DEFINE + EOL);
        for (Implementation imp : imps) 
        {
            // One guarded input per implementation from the library's Doc/Test-Results folder:
            // block Gain with implementation FiP16 looks for Test_Gain_FiP16.tex, and an absent
            // file is skipped.
            String testFileName = "Test_" + block.getName() + "_" + imp.getName() + ".tex";
            texWriter.add("\\InputIfFileExists");
            texWriter.add("{\\XcHomePath/Library/");
            texWriter.add(block.getLibraryName());
            texWriter.add("/");
            texWriter.add("Doc");
            texWriter.add("/");
            texWriter.add("Test-Results");
            texWriter.add("/");
            texWriter.add(testFileName);
            texWriter.add("}");
            texWriter.add("{}{}" + EOL);
        }
        // Closes the \ifdefined guard, which holds only when writeWithHeader(true) defined
        // \AddTestReports in the preamble.
        texWriter.add("\\fi" + EOL);
    }
    
    
    
    public static boolean generateHtml(String source)
    {
        return generateHtml(new File(source));
    }
    
    /**
     * Returns true only when htlatex exited with 0 and produced the expected HTML file; a missing
     * source, an unsupported OS, an IOException or an interruption all give false.
     */
    public static boolean generateHtml(File source)
    {
        boolean valid = false;
    
        if (source.exists())
        {
            String name = source.getName();
            // Drops the last four characters, taking a ".tex" source: Gain.tex gives Gain, the
            // wrapper becomes Gain_.tex, and htlatex is expected to produce Gain_.html beside it.
            name = name.substring(0, name.length() - 4);
            TexWriter content = new TexWriter(new File(source.getParentFile(), name + "_" + ".tex"));
            
            content.add("\\documentclass[12pt]{article}");
            content.add(EOL + EOL);
            content.add("% load fake uarial package, so the real one (which causes ligature and equation display problems) won't be loaded" + EOL);
            content.add("\\makeatletter" + EOL);
            content.add("  \\newcommand{\\dontusepackage}[2][]{%" + EOL);
            content.add("    \\@namedef{ver@#2.sty}{9999/12/31}%" + EOL);
            content.add("    \\@namedef{opt@#2.sty}{#1}}" + EOL);
            content.add("\\makeatother" + EOL);
            content.add("\\dontusepackage[scaled]{uarial}" + EOL);
            content.add("\\dontusepackage{subfig}" + EOL);
            
            
            content.add(EOL);
            content.add("\\newcommand{\\XcHomePath}{");
            
            content.add(FileUtils.getRelativePath(source.getParent(), Utils.getRootDirectory().toString()).replace('\\', '/'));
            
            content.add("}" + EOL);
            content.add("\\newcommand{\\XtoCDoku}{1}" + EOL);
            content.add("\\newcommand{\\usehtml}{1}" + EOL);
            content.add("\\renewcommand{\\hrule}{\\HCode{<HR>}}" + EOL + EOL);
            content.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" + EOL);
    
            content.add("\\begin{document}" + EOL);
            content.add("\\selectlanguage{american}" + EOL + EOL);
            // The body only inputs the original file by base name, so a file from write(), which
            // has no preamble, becomes a complete document.
            content.add("\\input{");
            content.add(name);
            content.add("}" + EOL + EOL);
            content.add("\\end{document}");
            
            try
            {
                content.write();
                // The config is copied into the source folder because both processes run with that
                // folder as working directory; it is deleted again only on success.
                FileUtils.copy(FileUtils.getFile(Utils.getRootDirectory() + "Documentation" + File.separator + "General" + File.separator + "Styles" + File.separator + "htlatexconfig.cfg"), new File(source.getParentFile(), "htlatexconfig.cfg"), true);
                File html = new File(source.getParentFile(), name + "_.html");
                ProcessBuilder pb, pbImg;
                
                // OP system check
                String OS = System.getProperty("os.name", "generic").toLowerCase();
                if (OS.indexOf("windows") >= 0)
                {
                        // On Windows each tool runs through start /wait in its own console and the
                        // outer cmd waits for it; ebb -x writes an .xbb bounding-box file for the
                        // block picture.
                        pbImg = new ProcessBuilder("cmd", "/c", "start", "/wait", "cmd", "/c", "ebb -x " + name + ".png");
                        pb = new ProcessBuilder("cmd", "/c", "start", "/wait", "cmd", "/c", "htlatex", name + "_" + ".tex", "\"htlatexconfig,html,png\"");
                }
                else if (OS.indexOf("linux") >= 0)
                {
                        pbImg = new ProcessBuilder("/usr/bin/bash", "-c", "ebb -x " + name + ".png");
                        pb = new ProcessBuilder("/usr/bin/bash", "-c", "htlatex " + name + "_" + ".tex" + " /htlatexconfig,html,png/");
                }
                else
                {
                    // Returning here leaves the wrapper .tex and the copied config in the source
                    // folder.
                    System.out.println("BlockDocu with current operating system not supported.");
                    return false;
                }
                
                pbImg.directory(source.getParentFile());
                // Both processes share this program's stdout and stderr, so tool output appears on
                // its console.
                pbImg.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                pbImg.redirectError(ProcessBuilder.Redirect.INHERIT);
                Process pImg = pbImg.start();
                // The image step is awaited before htlatex starts so its .xbb output exists; its
                // exit value is not checked.
                pImg.waitFor();
                pb.directory(source.getParentFile());
                pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
                pb.redirectError(ProcessBuilder.Redirect.INHERIT);
                Process p = pb.start();
                p.waitFor();
                
                // Success needs both a zero exit value and the HTML file; the page is then moved
                // from Gain_.html to Gain.html.
                if (p.exitValue() == 0 && html.exists())
                {
                    FileUtils.move(html, new File(source.getParentFile(), name + ".html"), true);
                    FileUtils.delete(new File(source.getParentFile(), "htlatexconfig.cfg"));
                    for (File f : source.getParentFile().listFiles())
                    {
                        // Removes htlatex by-products named Gain_.* except .css and .png files, so
                        // Gain_.tex and log or aux files go while stylesheets and images stay;
                        // Gain.html lacks the prefix and is kept.
                        if (f.isFile() && f.getName().startsWith(name + "_.") && (f.getName().toLowerCase().endsWith(".css") == false) && (f.getName().toLowerCase().endsWith(".png") == false))
                        {
                            f.delete();
                        }
                        // Every .xbb file in the folder is removed, including ones this run did
                        // not create.
                        if (f.isFile() && f.getName().toLowerCase().endsWith(".xbb"))
                        {
                            f.delete();
                        }
                    }
                    valid = true;
                }
            }
            catch (IOException | InterruptedException e)
            {
            }
        }
        
        return valid;
    }
}
