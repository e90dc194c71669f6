/*
 * Renders one implementation as a LaTeX fragment: a heading macro with its name, its description,
 * then a two-column table of inports and one of outports, each row a port name and its data type
 * name. All output goes into the writer given to addContent, and the base class decides the file
 * it lands in.
 */
package at.lcm.x2c.docu;

import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.ImplementationInport;
import at.lcm.x2c.core.structure.ImplementationOutport;

/**
 * Documentation of one implementation element.
 */
public class ImplementationDocu extends Documentation
{

    /**
     * Only the reference is held, so each addContent call reads the implementation's current name,
     * description and ports.
     */
    private Implementation imp;

    /**
     * parametrized constructor
     * 
     * This constructor adopts the given implementation to its fields
     * 
     * @param imp : Implementation that has to be written
     * 
     */
    public ImplementationDocu(Implementation imp)
    {
        this.imp = imp;
    }

    /**
     * adds the content for the implementation to the TeX file
     */
    @Override
    public void addContent(DocTexWriter texWriter) throws Exception
    {

        String[] strInports;
        String[] strOutports;

        // Head
        texWriter.add("\\XtoCImplementation{");
        texWriter.addString(this.imp.getName());
        texWriter.add("}" + EOL);
        texWriter.add("\\nopagebreak[0]" + EOL);
        texWriter.add(EOL);

        // Description
        texWriter.addString(this.imp.getDescription());
        texWriter.add(EOL + EOL);

        // Inport
        strInports = this.imp.getInportNames();
        // Only a non-empty list opens a table, so an implementation without inports yields no
        // empty tabular.
        if (strInports.length > 0)
        {
            // Headline
            texWriter.add("\\begin{XtoCtabular}{Inports Data Type}" + EOL);

            for (String strCurInport : strInports)
            {
                // Each listed name is looked up again to get the port object, and a trailing dot
                // is dropped from the type name, so "A." prints as "A".
                ImplementationInport implInport = this.imp.getInport(strCurInport);
                texWriter.addString(implInport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(implInport.getDataType().getName()));
                // The row terminator and the rule after it go after every row, the last included,
                // so the table closes on a rule.
                texWriter.add("\\\\" + EOL);
                texWriter.add("\\hline" + EOL);
            }

            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }

        // OutPort
        strOutports = this.imp.getOutportNames();
        // Same rule as for inports: no outports means no table.
        if (strOutports.length > 0)
        {
            // Headline
            texWriter.add("\\begin{XtoCtabular}{Outports Data Type}" + EOL);

            for (String strCurOutport : strOutports)
            {
                ImplementationOutport implOutport = this.imp.getOutport(strCurOutport);
                texWriter.addString(implOutport.getName());
                texWriter.add(" & ");
                texWriter.addString(removeTrailingDot(implOutport.getDataType().getName()));
                texWriter.add("\\\\" + EOL);
                texWriter.add("\\hline" + EOL);
            }

            texWriter.add("\\end{XtoCtabular}" + EOL);
            texWriter.add(EOL);
        }
    }
}
