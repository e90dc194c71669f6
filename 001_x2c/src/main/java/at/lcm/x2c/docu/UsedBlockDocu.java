/*
 * Builds a LaTeX fragment named UsedBlocks in the project's doc folder that pulls in the
 * documentation page of each distinct block type a model uses. The constructor reads the model XML
 * and caches its control blocks, inports and outports. addContent merges these by name and emits
 * one section for external library blocks and one for internal ones. write only fills and writes
 * the file, without a header or compiling, because ProjectDocu's document includes it through
 * \input{UsedBlocks}.
 */
package at.lcm.x2c.docu;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.util.TreeMap;

/**
 * Creates a documentation of the used blocks
 */
public class UsedBlockDocu extends Documentation {
    
    private Model model;
    /**
     * Filled once from the model in the constructor; addContent walks all three arrays.
     */
    private ControlBlock[] blocks;
    private IoBlock[] inports;
    private IoBlock[] outports;
    
    public UsedBlockDocu(String ProjectPath, String ModelXml) throws Exception {
        // Stored without an extension; write appends ".tex".
        texFile = ProjectPath + File.separator + "doc" + File.separator + "UsedBlocks";
        
        model = new Model();
        model.readFromXml(ModelXml);
        this.blocks = model.getControlBlocks();
        this.inports = model.getInports();
        this.outports = model.getOutports();
    }
    
    @Override
    public void addContent(DocTexWriter texWriter) throws Exception {
        
        //Tree:
        TreeMap<String,Block> blockTypes = new TreeMap<String,Block>();
        
        //Add used control blocks: 
        for(ControlBlock block: this.blocks) {
            // Keyed by block name, so a later entry with the same name replaces an earlier one
            // (control blocks, then inports, then outports). The TreeMap sorts by name, so each
            // section lists its blocks alphabetically.
            blockTypes.put(block.getName(), block);
        }
            
        //Iterate inports/outports and list their block types
        for(IoBlock block: this.inports) {
                blockTypes.put(block.getName(), block);
        }
            
        for(IoBlock block: this.outports) {
               blockTypes.put(block.getName(), block);
        }
        
        //BEGIN CHAPTER
        texWriter.add( "\\section{Project Specific Blocks}" + EOL);
        
        //Iterate trough the description list and add all blocks of project-specific blocks
        String GraphicsPath;
        String BlockName;
        for ( Block block : blockTypes.values() ) {
            // External pages are addressed relative to the doc folder: library Foo and block Bar
            // give ../Library/Foo/Doc/Bar after separators become forward slashes.
            // InputIfFileExists silently skips a block that has no page.
            if ( block.getLibraryType().equals( Block.LibraryType.EXTERNAL ) ) {
                
                //Define strings
                GraphicsPath = new String( ".." + File.separator + "Library" 
                                 + File.separator + block.getLibraryName() + File.separator
                                 + "Doc" + File.separator );
                BlockName =  new String( ".." + File.separator + "Library" 
                                 + File.separator + block.getLibraryName() + File.separator
                                 + "Doc" + File.separator + block.getName() );
                
                texWriter.add( "\\graphicspath{{\"" );
                texWriter.add( GraphicsPath.replace( File.separator, "/" ) );
                texWriter.add( "\"}}" + EOL);
                texWriter.add( "\\InputIfFileExists{\"" );
                texWriter.add( BlockName.replace( File.separator, "/" ) );
                texWriter.add( "\"}{}{}" + EOL);
                texWriter.add("\\clearpage" + EOL);
            }
        }
        texWriter.add(EOL);
        
         //BEGIN CHAPTER
        texWriter.add( "\\section{Internal Library Blocks}" + EOL);
         
        //Now list internal library blocks
        for ( Block block : blockTypes.values() ) {
            // Internal paths start at Utils.getRootDirectory(), concatenated directly with
            // "Library" and no separator added. Plain \input is used here, so each internal
            // block's page must exist when the document is compiled.
            if ( block.getLibraryType().equals( Block.LibraryType.INTERNAL ) ) {
                
                 //Define strings
                    GraphicsPath = new String( Utils.getRootDirectory() + "Library" 
                                     + File.separator + block.getLibraryName() + File.separator
                                     + "Doc" + File.separator );
                    BlockName =  new String( Utils.getRootDirectory() + "Library" 
                                     + File.separator + block.getLibraryName() + File.separator
                                     + "Doc" + File.separator + block.getName() );
                    
                texWriter.add( "\\graphicspath{{\"" );
                texWriter.add( GraphicsPath.replace( File.separator, "/" ) );
                texWriter.add( "\"}}" + EOL);
                texWriter.add( "\\input{\"" );
                texWriter.add( BlockName.replace( File.separator, "/" ) );
                texWriter.add( "\"}" + EOL);
                texWriter.add("\\clearpage" + EOL);
            }
        }
        texWriter.add(EOL);
    }
    
    @Override
    public void write() throws Exception {
            
        //Create file
        DocTexWriter texWriter = new DocTexWriter( texFile + ".tex" );
        // The file is written with no document header and is not compiled on its own.
        this.addContent(texWriter);
        texWriter.write();
    }
}
