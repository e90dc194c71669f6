/*
 * Writes the LaTeX section for one Implementation: a heading, its description and, when present,
 * tables mapping each inport and outport name to its data type name. BlockDocu.addContent creates
 * one instance per implementation and passes its own writer, so this output lands inside the
 * block's section.
 */
package at.lcm.x2c.docu;

import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.ImplementationInport;
import at.lcm.x2c.core.structure.ImplementationOutport;

/**
 * class that takes an Implementation and visualize it in latex files
 * 
 */
public class ImplementationDocu extends Documentation
{
    /**
     * Supplies the name, description and port lookups; set once in the constructor.
     */
    private Implementation imp;
    
    /**
     * constructor for a given Implementation
     * @param imp Implementation to be written in documentation
     */
    public ImplementationDocu(Implementation imp)
    {
        // The implicit Documentation constructor runs first, so the first instance created in a
        // run may write the version .sty file.
        this.imp = imp;
    }
    
    
    @Override
    public void addContent(DocTexWriter texWriter) throws Exception
    {
        texWriter.add("\\XtoCImplementation{");
        texWriter.addString(imp.getName());
        texWriter.add("}" + EOL);
        
        texWriter.add("\\nopagebreak[0]" + EOL);
        
        texWriter.add(EOL);
        texWriter.addString(imp.getDescription());
        texWriter.add(EOL + EOL);
        
        // inports
        String[] strInports = imp.getInportNames();
        if(strInports.length > 0)
        {
            texWriter.add("\\begin{XtoCtabular}{Inports Data Type}" + EOL);
            for(String strCurInport : strInports)
            {
                // Ports are fetched by the names from getInportNames, so rows follow that order;
                // each shows the port name and its data type name with one trailing dot removed.
                ImplementationInport implInport = imp.getInport(strCurInport);
                texWriter.addString(implInport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(implInport.getDataType().getName()));
                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }
        
        // outports
        String[] strOutports = imp.getOutportNames();
        // Mirrors the inport table; neither table is emitted when the implementation has no ports
        // of that kind.
        if(strOutports.length > 0)
        {
            texWriter.add("\\begin{XtoCtabular}{Outports Data Type}" + EOL);
            for(String strCurOutport : strOutports)
            {
                ImplementationOutport implOutport = imp.getOutport(strCurOutport);
                texWriter.addString(implOutport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(implOutport.getDataType().getName()));
                texWriter.add("\\tabularnewline" + EOL);
                texWriter.add("\\hline" + EOL);
            }
            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }
    }
}
