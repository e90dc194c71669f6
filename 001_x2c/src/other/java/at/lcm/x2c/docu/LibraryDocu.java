/*
 * Generates the LaTeX documentation for one block library. For the library "Basic" it includes the
 * existing .tex block files from the documentation directory. For any other library it lists the
 * XML block definitions, regenerates each control block's documentation through BlockDocu and then
 * includes the resulting .tex file. Everything is wrapped in \IfFileExists, so the section appears
 * only if the library's own .tex file is found. write() saves the content as <lib>.tex, while
 * writeWithHeader wraps it in a full document and writes <lib>.source.tex before compiling it.
 */
package at.lcm.x2c.docu;

import at.lcm.bu21.general.utils.FileUtils;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.utils.LibraryUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.FilenameFilter;

public class LibraryDocu extends Documentation {

   private String libName;
   private String projectPath;
   private boolean isExtern;

   /**
    * Without a project path, the root directory reported by Utils is used.
    */
   public LibraryDocu(String libName) {
      this(libName, Utils.getRootDirectory().toString());
   }

   public LibraryDocu(String libName, String projectPath) {
      this.libName = libName;
      this.projectPath = projectPath;
      // texFile becomes <library root><libName>/<libName> without an extension. The outputs append
      // ".tex" or ".source.tex".
      texFile = new File(LibraryUtils.getLibraryRootDirectory(projectPath) + this.libName, this.libName).toString();
      this.isExtern = false;
   }

   public LibraryDocu(String libName, String projectPath, boolean isExtern) {
      this.libName = libName;
      this.projectPath = projectPath;
      texFile = new File(LibraryUtils.getLibraryRootDirectory(projectPath) + this.libName, this.libName).toString();
      this.isExtern = isExtern;
   }

   @Override
   public void addContent(DocTexWriter texWriter) throws Exception {
      File[] blockFiles;
      
      String libRoot = LibraryUtils.getLibraryRootDirectory(projectPath).toString();
      
      // "Basic" is matched exactly and case-sensitively. Its blocks are never loaded from XML;
      // only the existing documentation files are included.
      if (libName.equals("Basic")) {
         File docPath = LibraryUtils.getDocumentationDirectory(libName, libRoot);
         blockFiles = docPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
               return name.endsWith("tex");
            }
         });
      } else {
         File xmlPath = LibraryUtils.getXmlDirectory(libName, libRoot);
         blockFiles = xmlPath.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
               return name.endsWith("xml");
            }
         });
      }
      // The condition uses a fixed relative path. Its false branch is the empty "{}" written after
      // the loop, and that closing text must follow every block include.
      texWriter.add("\\IfFileExists{../Library/" + libName + "/" + libName + ".tex}{");
      texWriter.add("\\section{");
      texWriter.addString(libName);
      texWriter.add("}" + Documentation.EOL);
      for (File curBlockFile : blockFiles) {
         // Both ".tex" and ".xml" are four characters long, so "Gain.xml" or "Gain.tex" both give
         // the name "Gain".
         String blockName = curBlockFile.getName().substring(0, curBlockFile.getName().length() - 4);
         if (!libName.equals("Basic")) {
            // Each control block's documentation is written before its .tex file is included, so
            // the include refers to freshly generated content. Blocks that are not ControlBlock
            // instances are included without being regenerated.
            String blockFile = new File(LibraryUtils.getXmlDirectory(libName, libRoot), blockName + ".xml").toString();
            Block block = Block.loadBlockXML(blockFile);
            if (block instanceof ControlBlock) {
               BlockDocu blockDocu = new BlockDocu((ControlBlock) block, projectPath);
               blockDocu.write();
            }
         }
         texWriter.addTex(LibraryUtils.getDocumentationDirectory(libName, libRoot) + blockName + ".tex");
         texWriter.add(EOL);
         // \clearpage starts every block on a new page.
         texWriter.add("\\clearpage" + EOL);
      }
      texWriter.add("}{}");
   }

   @Override
   public void writeWithHeader(boolean addTestReports) throws Exception {
      DocTexWriter texWriter = new DocTexWriter(texFile + ".source.tex");
      texWriter.add("\\documentclass[11pt,nenglish]{article} ");
      texWriter.add("% use larger type; default would be 10pt" + EOL);
      
      texWriter.add("\\newcommand{\\XtoCDoku}{1}");
      // This is the path from the .tex file's directory to the project, with forward slashes for
      // LaTeX. It becomes \XcHomePath, the prefix for the style and version packages.
      String relDir = FileUtils.getRelativePath(new File(texFile).getParent(), projectPath).replace(File.separator, "/");
      texWriter.add("\\newcommand{\\XcHomePath}{"+relDir+"}" + EOL);
      texWriter.add("\\usepackage{\\XcHomePath/Documentation/General/Styles/generalDoc}" + EOL);
      texWriter.add("\\usepackage{\\XcHomePath/Documentation/");
      texWriter.addString("X2C.VersionInfo");
      texWriter.add("}" + EOL);
 
      texWriter.add("\\title{" + libName + "\\\\Library Documentation\\\\\\normalsize X2C v\\" + "VersionInfo" + "}" + EOL);
      texWriter.add("\\author{Acme Controls}" + EOL);
      // \AddTestReports is defined, and the test settings are appended after the library content,
      // only when test reports are requested.
      if(addTestReports){
         texWriter.add("\\newcommand{\\AddTestReports}{}" + EOL);
      }
      texWriter.add("\\begin{document}" + EOL);
      texWriter.add("\\selectlanguage{american}" + EOL);
      texWriter.add("\\maketitle" + EOL);

      texWriter.add("\\tableofcontents{}" + EOL);
      texWriter.add("\\newpage" + EOL);
      texWriter.add(EOL);
      
      addContent(texWriter);
      if(addTestReports){
         addTestSettings(texWriter);
      }
      texWriter.add("\\end{document}" + EOL);
      texWriter.add("\\end" + EOL);
      texWriter.write();
      // The document is compiled only after write() has produced the .source.tex file.
      texWriter.compile();
   }

   @Override
   public void write() throws Exception {
      DocTexWriter texWriter = new DocTexWriter(texFile + ".tex");
      addContent(texWriter);
      texWriter.write();
   }
}
