/*
 * Models one implementation of a control block: its id, names, ports, parameters, a Conversion and
 * an optional FunctionLink to another block's implementation. It also generates the C source and
 * header for that implementation. Ports and parameters are kept in ordered lists, with names
 * unique per kind. Most mutators stamp dateLastChange, and assigning a dedicated block passes it
 * to every element and renames the C files to BlockName_ImplName. writeToXml and readFromXml
 * mirror each other, so the reader depends on the writer's element order. writeHFile emits the
 * structure, function table and prototypes, while writeCFile emits the function bodies or, for a
 * link, macros that reuse the linked source.
 */
package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.dtypes.TNumeric;
import at.lcm.bu21.general.utils.Clone;
import at.lcm.bu21.general.utils.CloneException;
import at.lcm.x2c.utils.ControllerDataType;
import at.lcm.x2c.utils.StringUtils;
import at.lcm.x2c.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uses the inherited fields name and dedicatedBlock directly in several places. It overrides
 * setName and setDedicatedBlock so that a rename or a block change also refreshes the generated C
 * file names.
 */
public class Implementation extends BlockComponent
{
    private static final Logger logger = LogManager.getLogger();

    static final String RAM_FNC_UPDATE_C2000 = "__ALL_UPDATE_FUNC_2_RAM_C2000__";
    static final String RAM_FNC_SECTION_NAME = "ramfuncs";

    /**
     * Preprocessor symbol that selects, in the generated header, the structure variant in which
     * inports and array parameters use the pointer union types from getUnionTypeName instead of
     * plain pointers.
     */
    static final String UNION_FOR_POINTER = "X2C_USE_UNION_FOR_POINTER";
    public static final String UNION_POINTER_NAME = ".ptr";
    /*
     * serialVersionUID - for Java serialization of a class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Valid range for the implementation id, enforced by setId. The range fits the four low bits
     * that getUniqueId reserves below the block id.
     */
    private static final int MIN_ID = 0;
    private static final int MAX_ID = 15;

    private static final String XML_FNCLINK = "FunctionLink";
    private static final String XML_FNCLINKSTATUS = "Status";
    private static final String XML_FNCLINKBLOCKNAME = "BlockName";
    private static final String XML_FNCLINKIMPNAME = "ImplementationName";
    private static final String XML_DESCRIPTION = "Description";
    private static final String XML_ALLOWEMPTYLOADFNC = "AllowEmptyLoadFnc";
    public static final String CTRLPARAM_FLASHTABLE = "StAddrFlashTable";
    /**
     * Parameter names that addParameter rejects. The array holds no entries, so that check accepts
     * every name.
     */
    private static final String[] RESERVED_CTRLPARAM =
    { };

    /**
     * Records which implementation of which block this one reuses for its C code. It also records
     * whether that target had update, load and save functions at the moment the link was set.
     * status is the single switch: while it is false, getFullName returns an empty string and the
     * writers treat the implementation as unlinked.
     */
    private class FunctionLink implements Serializable
    {
        /*
         * serialVersionUID - for Java serialization of a class.
         */
        private static final long serialVersionUID = 1L;

        /**
         * Status of function link
         */
        private boolean status = false;
        /**
         * Block name
         */
        private String blockName = "";
        /**
         * Implementation name
         */
        private String impName = "";
        /**
         * Update function is available
         */
        private boolean hasUpdateFnc = false;
        /**
         * Save function is available
         */
        private boolean hasSaveFnc = false;
        /**
         * Load function is available
         */
        private boolean hasLoadFnc = false;

        /**
         * Set the function link
         * 
         * @param blockName
         *            Block name of the linked block
         * @param impName
         *            Implementation name of the linked implementation
         * @throws Exception
         */
        private void setLink(Implementation imp, String blockName, String impName) throws Exception
        {
            // Finds the target by loading its block from the library of this implementation's
            // dedicated block, so a dedicated block must be set first. Both lookups run before any
            // field changes; if either one throws, the previous link stays as it was.
            ControlBlock linkBlock = (ControlBlock) Block.loadBlockXML(imp.getDedicatedBlock().getLibraryName(),
                    blockName);
            Implementation linkImp = linkBlock.getExistingImplementation(impName);
            // The names are taken from the loaded objects rather than from the arguments, so the
            // stored names are exactly those the loaded block and implementation report.
            this.blockName = linkBlock.getName();
            this.impName = linkImp.getName();
            status = true;
            // These flags are copied once, here. Later changes to the linked implementation are
            // not seen until setLink runs again, for example when readFromXml rebuilds the link.
            hasUpdateFnc = linkImp.isUpdateEnabled();
            hasLoadFnc = linkImp.hasLoadFunction();
            hasSaveFnc = linkImp.hasSaveFunction();
        }

        /**
         * Clear the function link
         */
        private void clearLink()
        {
            // Resets to the unlinked state. These blank names and false flags are what writeToXml
            // then stores, together with Status false.
            blockName = "";
            impName = "";
            status = false;
            hasUpdateFnc = false;
            hasSaveFnc = false;
            hasLoadFnc = false;
        }

        /**
         * Get the linked blockname
         * 
         * @return Linked blockname
         */
        private String getBlockName()
        {
            return blockName;
        }

        /**
         * Get the linked implementation name
         * 
         * @return Linked implementation name
         */
        private String getImplementationName()
        {
            return impName;
        }

        /**
         * Get the full name of the link (blockName_impName)
         * 
         * @return Full name of the link or empty string if no link is available
         */
        private String getFullName()
        {
            // Gives the prefix of the linked C names; for example, block PI with implementation
            // Fast gives PI_Fast. Callers upper-case it for the type and ID macros.
            if (status)
            {
                return blockName + "_" + impName;
            }
            else
            {
                return "";
            }
        }

        /**
         * Check whether a link is available
         * 
         * @return true if link available
         */
        private boolean isLinked()
        {
            return status;
        }

        /**
         * Read update function status from link
         * 
         * @return Status of update function
         */
        private boolean hasUpdateFunction()
        {
            return hasUpdateFnc;
        }

        /**
         * Read save function status from link
         * 
         * @return Status of save function
         */
        private boolean hasSaveFunction()
        {
            return hasSaveFnc;
        }

        /**
         * Read load function status from link
         * 
         * @return Status of load function
         */
        private boolean hasLoadFunction()
        {
            return hasLoadFnc;
        }
    }

    /**
     * Layout for CodeWriter: lines run from column 0 to 120 and each indent level is four columns
     * wide, which puts TAB_0 to TAB_3 at columns 0, 4, 8 and 12.
     */
    private static final int LINE_START_POS = 0;
    private static final int LINE_END_POS = 120;
    private static final int INDENT = 4;
    private static final int TAB_0 = LINE_START_POS;
    private static final int TAB_1 = TAB_0 + INDENT;
    private static final int TAB_2 = TAB_1 + INDENT;
    private static final int TAB_3 = TAB_2 + INDENT;
    /**
     * Column 20, two indents past TAB_3. Structure member names are aligned here after their type.
     */
    private static final int TAB_5 = TAB_3 + 2 * INDENT;
    private static final String COMMENT_BEGIN_STRING = "/*";
    private static final String COMMENT_END_STRING = "*/";

    /**
     * Implementation id, combined with the block id in getUniqueId. Only setId checks the 0..15
     * range; the constructors and readFromXml store the value as given.
     */
    private int id;
    private String author;
    private String revision;
    private String dateCreated;
    private String dateLastChange;
    private String description;
    private String cFileName;
    private String hFileName;
    /**
     * When this is true and no link is set, writeCFile emits an Update body and writeHFile puts
     * cName_Update in the function table. Otherwise the table gets Common_Update.
     */
    private boolean updateEnabled;
    private String checksumCFile;
    private String checksumHFile;

    private String friendlyName;
    /**
     * The order of these lists matters. It sets the order of the C structure members and the
     * element ids from getElementIdentifierTable. For parameters it also sets the byte layout of
     * the Load and Save buffers.
     */
    private List<ImplementationInport> inports;
    private List<ImplementationOutport> outports;
    List<ImplementationParameter> parameters;
    /**
     * Never null; the implementation counts as unlinked while this object's status flag is false.
     */
    private FunctionLink functionLink = new FunctionLink();
    /**
     * Forces a Load function to be generated even when no parameter is loadable. It is stored as
     * the AllowEmptyLoadFnc attribute.
     */
    private boolean allowEmptyLoadFnc;
    /**
     * Strategy that converts between mask parameters and implementation parameters. It starts as
     * NoneConversion and is replaced by setConversion, or by readFromXml according to the stored
     * Type.
     */
    Conversion conversion;

    /**
     * Builds an empty implementation: id 0, blank names and file names, updates enabled and a
     * NoneConversion. Both date stamps are set to today.
     */
    public Implementation()
    {
        super();
        id = 0;
        name = "";
        friendlyName = "";
        this.author = "";
        this.revision = "";
        // Dates are kept as yyyy-MM-dd strings, so a stamp has day resolution and several edits on
        // the same day leave it unchanged.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        this.dateCreated = df.format(new Date());
        this.dateLastChange = df.format(new Date());
        this.description = "";
        this.cFileName = "";
        this.hFileName = "";
        this.updateEnabled = true;
        this.checksumCFile = "";
        this.checksumHFile = "";
        this.inports = new ArrayList<ImplementationInport>();
        this.outports = new ArrayList<ImplementationOutport>();
        this.parameters = new ArrayList<ImplementationParameter>();
        allowEmptyLoadFnc = false;
        this.conversion = new NoneConversion();
    }

    /**
     * Runs the default constructor first so that the lists and the conversion exist, then
     * overwrites the fields. friendlyName starts out equal to name.
     */
    public Implementation(int id, String name, String author, String revision, String description,
            boolean updateEnabled)
    {
        this();
        this.id = id;
        this.name = name;
        this.friendlyName = name;
        this.author = author;
        this.revision = revision;
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        this.dateCreated = df.format(new Date());
        this.dateLastChange = df.format(new Date());
        this.description = description;
        // No block is assigned yet, so the file names use only the implementation name, for
        // example Fast.c. setDedicatedBlock later turns this into BlockName_Fast.c.
        this.cFileName = getName() + ".c";
        this.hFileName = getName() + ".h";
        this.updateEnabled = updateEnabled;
    }

    @Deprecated
    public int getControllerElementNumber(String name, boolean isInport) throws Exception
    {
        return getElementNumber(name, isInport);
    }

    /**
     * Get the corresponding number of an Implementation Inport or Outport.
     * 
     * @param name
     *            name of the implementation inport or outport
     * @param isInport
     *            true - if getting id of inport<br>
     *            false - if getting id of outport
     * @return Returns the corresponding number of the Inport or Outport.
     * @throws Exception
     */
    public int getElementNumber(String name, boolean isInport) throws Exception
    {
        // By default the inports are first in the table
        Map<Integer, BlockComponent> ctrlElementList = getElementIdentifierTable();
        // Searches the same numbering that the generated GetAddress switch uses, so the returned
        // number is the elementId to pass to that C function.
        Iterator<Integer> ctrlElementIdListIterator = ctrlElementList.keySet().iterator();
        while (ctrlElementIdListIterator.hasNext())
        {
            int elementNumber = ctrlElementIdListIterator.next();
            BlockComponent component = ctrlElementList.get(elementNumber);
            if (component.getName().equals(name))
            {
                // Every table entry is either an inport or an outport, so both halves of this test
                // agree. An inport matches only when isInport is true, and an outport only when it
                // is false. An inport and an outport may share a name; the flag picks which one is
                // meant.
                if ((component instanceof ImplementationInport) == isInport
                        || (component instanceof ImplementationOutport) != isInport)
                {
                    return elementNumber;
                }
            }
        }
        // Reached when no element of the requested kind has the name. The exception is logged at
        // ERROR through logger.throwing before it propagates.
        String typeName;
        if (isInport)
        {
            typeName = "Inport";
        }
        else
        {
            typeName = "Outport";
        }
        throw logger.throwing(Level.ERROR,
                new Exception("Implementation " + typeName + " element '" + name + "' not found"));
    }

    /**
     * @return Returns the unique Id of the control algorithm (BlockID + ImpID)
     * @throws Exception
     */
    public int getUniqueId() throws Exception
    {
        // Requires a dedicated block. The block id is shifted left by four bits and the
        // implementation id is added, so block 3 with implementation 5 gives 48 + 5 = 53.
        // writeHFile emits this value as the _ID macro.
        if (getDedicatedBlock() == null)
        {
            throw new Exception("No Dedicated Block");
        }
        // the number of bits to shift describes how many IDs are possible for an implementation
        return (getDedicatedBlock().getId() << 4) + this.id;
    }

    @Override
    void writeToXml(XMLStreamWriter xmlWriter) throws XMLStreamException
    {

        // Writes the attributes first, then Description, the three containers, Conversion and
        // FunctionLink, in that order. readFromXml walks the events in the same order, so a
        // reorder here needs the same change there. Author, revision and the two dates are not
        // written.
        xmlWriter.writeStartElement("Implementation");
        xmlWriter.writeAttribute("Id", String.valueOf(this.id));
        xmlWriter.writeAttribute("Name", this.getName());
        xmlWriter.writeAttribute("FriendlyName", this.friendlyName);
        xmlWriter.writeAttribute("CFileName", this.cFileName);
        xmlWriter.writeAttribute("HFileName", this.hFileName);
        xmlWriter.writeAttribute("UpdateEnabled", Boolean.toString(updateEnabled));
        xmlWriter.writeAttribute("ChecksumCFile", checksumCFile);
        xmlWriter.writeAttribute("ChecksumHFile", checksumHFile);
        xmlWriter.writeAttribute(XML_ALLOWEMPTYLOADFNC, Boolean.toString(allowEmptyLoadFnc));

        // Line endings in the description are converted by StringUtils.toSystemEOL before writing.
        xmlWriter.writeStartElement(XML_DESCRIPTION);
        xmlWriter.writeCharacters(StringUtils.toSystemEOL(this.description));
        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("InportContainer");

        for (ImplementationInport inport : inports)
        {
            inport.writeToXml(xmlWriter);
        }

        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("OutportContainer");

        for (ImplementationOutport outport : outports)
        {
            outport.writeToXml(xmlWriter);
        }

        xmlWriter.writeEndElement();

        xmlWriter.writeStartElement("ParameterContainer");

        for (ImplementationParameter parameter : parameters)
        {
            parameter.writeToXml(xmlWriter);
        }

        xmlWriter.writeEndElement();

        // The Type attribute holds the ConversionType name. readFromXml uses it to choose the
        // Conversion subclass before that subclass reads its own content.
        xmlWriter.writeStartElement("Conversion");
        xmlWriter.writeAttribute("Type", conversion.getType().toString());
        conversion.writeToXml(xmlWriter);
        xmlWriter.writeEndElement();

        // The names are written even when the link is off. They are then empty strings, and the
        // reader ignores them because Status is false.
        xmlWriter.writeStartElement(XML_FNCLINK);
        xmlWriter.writeAttribute(XML_FNCLINKSTATUS, Boolean.toString(functionLink.isLinked()));
        xmlWriter.writeAttribute(XML_FNCLINKBLOCKNAME, functionLink.getBlockName());
        xmlWriter.writeAttribute(XML_FNCLINKIMPNAME, functionLink.getImplementationName());
        xmlWriter.writeEndElement();

        xmlWriter.writeEndElement();
    }

    /**
     * Adds an Implementation Inport at the end of the list of Implementation Inports.
     * 
     * @param inport
     * @throws Exception
     */
    @Deprecated
    protected void addControllerInport(ImplementationInport inport) throws Exception
    {
        addInport(inport);
    }

    /**
     * Adds an Implementation Inport at the end of the list of Implementation Inports.
     * 
     * @param inport
     * @throws Exception
     */
    protected void addInport(ImplementationInport inport) throws Exception
    {
        // Appending uses the current size as the index, so the duplicate check and block
        // assignment of the indexed overload still apply.
        addInport(inport, this.inports.size());
    }

    /**
     * @deprecated Use {@link #addInport(ImplementationInport, int)} instead
     */
    @Deprecated
    protected void addControllerInport(ImplementationInport inport, int index) throws Exception
    {
        addInport(inport, index);
    }

    /**
     * Adds an Implementation Inport at the given position in the list of Implementation Inports.
     * 
     * @param inport
     * @throws Exception
     */
    protected void addInport(ImplementationInport inport, int index) throws Exception
    {
        // check if the new inport already exists
        for (int i = 0; i < inports.size(); i++)
        {
            // Names are compared with equals, so the check is case-sensitive. A duplicate raises
            // an exception and leaves the list unchanged.
            if (inports.get(i).getName().equals(inport.getName()))
            {
                throw new Exception("Implementation Inport '" + inport.getName() + "' already exist");
            }
        }
        // Without a block, the port keeps whatever block it had. setDedicatedBlock later assigns
        // the block to all ports, so adding ports before or after a block is set gives the same
        // result.
        if (getDedicatedBlock() != null)
        {
            inport.setDedicatedBlock(getDedicatedBlock());
        }
        // List.add throws IndexOutOfBoundsException when the index is negative or larger than the
        // size. That happens after the duplicate check and the block assignment have already run.
        inports.add(index, inport);
        updateDateLastChange();
    }

    /**
     * Adds an Implementation Outport at the end of the list of Implementation Outports.
     * 
     * @param outport
     * @throws Exception
     */
    @Deprecated
    protected void addControllerOutport(ImplementationOutport outport) throws Exception
    {
        addOutport(outport);
    }

    /**
     * Adds an Implementation Outport at the end of the list of Implementation Outports.
     * 
     * @param outport
     * @throws Exception
     */
    protected void addOutport(ImplementationOutport outport) throws Exception
    {
        addOutport(outport, this.outports.size());
    }

    /**
     * @deprecated Use {@link #addOutport(ImplementationOutport, int)} instead
     */
    @Deprecated
    protected void addControllerOutport(ImplementationOutport outport, int index) throws Exception
    {
        addOutport(outport, index);
    }

    /**
     * Adds an Implementation Outport at the given position in the list of Implementation Outports.
     * 
     * @param outport
     * @throws Exception
     */
    protected void addOutport(ImplementationOutport outport, int index) throws Exception
    {
        // check if the new Outport already exists
        for (int i = 0; i < outports.size(); i++)
        {
            if (outports.get(i).getName().equals(outport.getName()))
            {
                throw new Exception("Implementation Outport '" + outport.getName() + "' already exist");
            }
        }
        if (getDedicatedBlock() != null)
        {
            outport.setDedicatedBlock(getDedicatedBlock());
        }
        // Same rules as for inports: the name must be unique, the block is passed on, the outport
        // is inserted at the index and the date is stamped.
        outports.add(index, outport);
        updateDateLastChange();
    }

    /**
     * @deprecated Use {@link #addParameter(ImplementationParameter, int)} instead
     */
    @Deprecated
    public void addControllerParameter(ImplementationParameter parameter, int index) throws Exception
    {
        addParameter(parameter, index);
    }

    /**
     * Add a parameter to the implementation at the given position. Reserved parameter names are checked.
     * 
     * @param parameter
     * @throws Exception
     */
    public void addParameter(ImplementationParameter parameter, int index) throws Exception
    {
        // check if the new parameter name is equal to the reserved names:
        for (String curResName : RESERVED_CTRLPARAM)
        {
            // Reserved names are checked before duplicates. Either case raises an exception
            // without changing the list.
            if (parameter.getName().equals(curResName))
            {
                throw new Exception("Reserved Implementation Parameter name");
            }
        }
        // check if the new parameter already exists
        for (int i = 0; i < parameters.size(); i++)
        {
            if (parameters.get(i).getName().equals(parameter.getName()))
            {
                throw new Exception("Implementation Parameter '" + parameter.getName() + "' already exist");
            }
        }
        if (getDedicatedBlock() != null)
        {
            parameter.setDedicatedBlock(getDedicatedBlock());
        }
        // The parameter's position decides where it appears in the C structure and in the Load and
        // Save byte layouts.
        parameters.add(index, parameter);
        updateDateLastChange();
    }

    /**
     * @deprecated Use {@link #addParameter(ImplementationParameter)} instead
     */
    @Deprecated
    public void addControllerParameter(ImplementationParameter parameter) throws Exception
    {
        addParameter(parameter);
    }

    /**
     * Add a parameter to the implementation at the end. Reserved parameter names are checked.
     * 
     * @param parameter
     * @throws Exception
     */
    public void addParameter(ImplementationParameter parameter) throws Exception
    {
        addParameter(parameter, this.parameters.size());
    }

    /**
     * Removes an existing Inport element.
     * 
     * @param name
     * @return Removed Implementation inport.
     * @throws Exception
     */
    @Deprecated
    protected ImplementationInport removeControllerInport(String name) throws Exception
    {
        return removeInport(name);
    }

    /**
     * Removes an existing Inport element.
     * 
     * @param name
     * @return Removed Implementation inport.
     * @throws Exception
     */
    protected ImplementationInport removeInport(String name) throws Exception
    {
        // Removes the first element whose name matches. The date is stamped only when something is
        // removed; otherwise an exception names the missing inport. Removing a port renumbers
        // every later element id.
        for (int i = 0; i < inports.size(); i++)
        {
            if (inports.get(i).getName().equals(name))
            {
                updateDateLastChange();
                return inports.remove(i);
            }
        }

        throw new Exception("Implementation Inport '" + name + "' doesn't exist");
    }

    /**
     * Removes an existing Outport element.
     * 
     * @param name
     * @return Removed Implementation outport.
     * @throws Exception
     */
    @Deprecated
    protected ImplementationOutport removeControllerOutport(String name) throws Exception
    {
        return removeOutport(name);
    }

    /**
     * Removes an existing Outport element.
     * 
     * @param name
     * @return Removed Implementation outport.
     * @throws Exception
     */
    protected ImplementationOutport removeOutport(String name) throws Exception
    {
        // Same lookup as removeInport. Removing an outport shifts the ids of the outports after it
        // down by one.
        for (int i = 0; i < outports.size(); i++)
        {
            if (outports.get(i).getName().equals(name))
            {
                updateDateLastChange();
                return outports.remove(i);
            }
        }

        throw new Exception("Implementation Outport '" + name + "' doesn't exist");
    }

    /**
     * Removes an existing Parameter element.
     * 
     * @param name
     *            parameter name
     * @return Removed Implementation parameter.
     * @throws Exception
     */
    @Deprecated
    public ImplementationParameter removeControllerParameter(String name) throws Exception
    {
        return removeParameter(name);
    }

    /**
     * Removes an existing Parameter element.
     * 
     * @param name
     *            parameter name
     * @return Removed Implementation parameter.
     * @throws Exception
     */
    public ImplementationParameter removeParameter(String name) throws Exception
    {
        // Removes the parameter by name. This changes the byte layout that the generated Load and
        // Save functions use for every later parameter.
        for (int i = 0; i < parameters.size(); i++)
        {
            if (parameters.get(i).getName().equals(name))
            {
                updateDateLastChange();
                return parameters.remove(i);
            }
        }

        throw new Exception("Implementation Parameter '" + name + "' doesn't exist");
    }

    /**
     * Updates the date of last change.
     */
    private void updateDateLastChange()
    {
        // Called by most mutators. setFriendlyName, allowEmptyLoadFunction, setParameter and the
        // function link setters do not stamp the date.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        this.dateLastChange = df.format(new Date());
    }

    public void setUpdateEnabled(boolean updateEnabled)
    {
        this.updateEnabled = updateEnabled;
        updateDateLastChange();
    }

    public void setId(int id) throws Exception
    {
        // Rejects values outside 0..15 before storing, so the id stays within the four bits that
        // getUniqueId gives it. For example, 16 throws and the old id is kept.
        if ((id < MIN_ID) || (id > MAX_ID))
        {
            throw new Exception("Implementation ID must be a Value between " + String.valueOf(MIN_ID) + " and "
                    + String.valueOf(MAX_ID));
        }

        this.id = id;
        updateDateLastChange();
    }

    public void setAuthor(String author)
    {
        this.author = author;
        updateDateLastChange();
    }

    public void setRevision(String revision)
    {
        this.revision = revision;
        updateDateLastChange();
    }

    public Conversion getConversion()
    {
        return conversion;
    }

    public void setConversion(Conversion conversion)
    {
        this.conversion = conversion;
        updateDateLastChange();
    }

    @Override
    public void setName(String name)
    {
        // Each guard returns silently. A caller can tell a refused rename from a successful one
        // only by reading getName afterwards.
        if (this.name.equals(name))
            return;
        // Names that fail Utils.isReducedCharacterset are ignored.
        if (!Utils.isReducedCharacterset(name))
            return;
        // With a block set, a name already used by another implementation of that block is
        // refused, which keeps implementation names unique within the block.
        if (dedicatedBlock != null)
        {
            // check if the block contains a implementation with the same name
            if (((ControlBlock) dedicatedBlock).isImplementation(name))
                return;
        }
        super.setName(name);
        // After the rename, the C file names are rebuilt as BlockName_NewName.c and .h.
        updateBlockFileNames();
        updateDateLastChange();
    }

    public void setFriendlyName(String name)
    {
        friendlyName = name;
    }

    public String getFriendlyName()
    {
        return friendlyName;
    }

    public void setDescription(String description)
    {
        this.description = description;
        updateDateLastChange();
    }

    /*
     * Adds a link to a block implementations parameters, and thereby sets the links status to true.
     */
    public void setFunctionLink(String blockName, String impName) throws Exception
    {
        functionLink.setLink(this, blockName, impName);
    }

    /*
     * Removes a link to a block implementations parameters, and thereby sets the links status to false.
     */
    public void clearFunctionLink()
    {
        functionLink.clearLink();
    }

    /**
     * get function link
     * 
     * @return Linked blockname
     */
    public String getFunctionLinkBlockname()
    {
        return functionLink.getBlockName();
    }

    /**
     * get function link
     * 
     * @return Linked Implementation name
     */
    public String getFunctionLinkImplementationName()
    {
        return functionLink.getImplementationName();
    }

    /**
     * check function link
     * 
     * @return true if a link is available
     */
    public boolean hasFunctionLink()
    {
        return functionLink.isLinked();
    }

    public String getFullName()
    {
        String name;
        // With a block this is BlockName_ImplName, for example Speed and Fast give Speed_Fast.
        // Without a block it is just the implementation name.
        if (getDedicatedBlock() != null)
        {
            name = getDedicatedBlock().getName() + "_" + getName();
        }
        else
        {
            name = getName();
        }
        return name;
    }

    protected void updateBlockFileNames()
    {
        // The file names are always derived here, so any rename or block change overwrites a
        // custom C or H file name.
        this.cFileName = getFullName() + ".c";
        this.hFileName = getFullName() + ".h";
        updateDateLastChange();
    }

    @Override
    protected void setDedicatedBlock(Block block)
    {
        // Passes the block to every port and parameter so that all of them refer to the same block
        // as their implementation. It then renames the C files to match the new block name.
        super.setDedicatedBlock(block);
        for (ImplementationInport inport : inports)
        {
            inport.setDedicatedBlock(block);
        }
        for (ImplementationOutport outport : outports)
        {
            outport.setDedicatedBlock(block);
        }
        for (ImplementationParameter parameter : parameters)
        {
            parameter.setDedicatedBlock(block);
        }
        updateBlockFileNames();
        updateDateLastChange();
    }

    private void convert(boolean isMask2TargetConversion) throws Exception
    {
        // calculate all conversions
        Exception convException = null;
        // The direction flag chooses mask-to-implementation or the reverse. A failure is held back
        // instead of thrown at once, so that every parameter can be rolled back first.
        try
        {
            if (isMask2TargetConversion)
            {
                conversion.convertMaskToImplementation();
            }
            else
            {
                conversion.convertImplementationToMask();
            }
        } catch (Exception ex)
        {
            // remember the exception and throw it later (after restoring the data)
            convException = ex;
        }
        // convOk decides for all parameters at once: either all of them keep the new values or all
        // of them restore the old ones.
        boolean convOk;
        if (convException != null)
        {
            convOk = false;
        }
        else
        {
            convOk = true;
        }

        // update or restore the conversions
        String[] maskParamNames = getDedicatedBlock().getMask().getMaskParameterNames();
        // Requires a dedicated block with a mask. On success, updateData is applied to each mask
        // parameter's data type; on failure, restoreData is applied instead.
        for (String maskParamName : maskParamNames)
        {
            if (convOk)
            {
                getDedicatedBlock().getMask().getMaskParameter(maskParamName).getMaskDataType().updateData();
            }
            else
            {
                getDedicatedBlock().getMask().getMaskParameter(maskParamName).getMaskDataType().restoreData();
            }
        }
        // The same commit-or-rollback is applied to every implementation parameter, so the mask
        // side and the implementation side end in the same state.
        String[] ctrlParamNames = getParameterNames();
        for (String ctrlParamName : ctrlParamNames)
        {
            if (convOk)
            {
                getParameter(ctrlParamName).updateData();
            }
            else
            {
                getParameter(ctrlParamName).restoreData();
            }
        }

        // throw an exception if the conversion was not ok
        if (!convOk)
        {
            // The original exception is rethrown through logger.throwing only after all rollbacks
            // have run.
            throw logger.throwing(convException);
        }
    }

    /**
     * Converts mask values to implementation values; see convert for the commit-or-rollback rule.
     */
    public void convertParameters() throws Exception
    {
        convert(true);
    }

    /**
     * Converts implementation values back to mask values, with the same rollback on failure.
     */
    public void revertParameters() throws Exception
    {
        convert(false);
    }

    /**
     * Set a parameter to a TNumeric value.
     * 
     * @param name
     *            Name of the parameter.
     * @param data
     *            TNumeric value which is set to the parameter.
     * @throws Exception
     */
    @Deprecated
    public void setControllerParameter(String name, TNumeric data) throws Exception
    {
        setParameter(name, data);
    }

    /**
     * Set a parameter to a TNumeric value.
     * 
     * @param name
     *            Name of the parameter.
     * @param data
     *            TNumeric value which is set to the parameter.
     * @throws Exception
     */
    public void setParameter(String name, TNumeric data) throws Exception
    {
        // Stops at the first parameter whose name matches and sets its value. An unknown name
        // raises an exception. This setter does not stamp dateLastChange.
        Iterator<ImplementationParameter> ctrlParamIterator = parameters.iterator();
        boolean found = false;
        while (ctrlParamIterator.hasNext() && !found)
        {
            ImplementationParameter ctrlParam = ctrlParamIterator.next();
            if (ctrlParam.getName().equals(name))
            {
                ctrlParam.setValue(data);
                found = true;
            }
        }
        if (!found)
        {
            throw new Exception("Implementation Parameter '" + name + "' not found!");
        }
    }

    public boolean isUpdateEnabled()
    {
        return this.updateEnabled;
    }

    @Deprecated
    public boolean isControllerParameter(String name)
    {
        return isParameter(name);
    }

    public boolean isParameter(String name)
    {
        for (ImplementationParameter parameter : parameters)
        {
            if (parameter.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public boolean isControllerOutport(String name)
    {
        return isOutport(name);
    }

    public boolean isOutport(String name)
    {
        for (ImplementationOutport outport : outports)
        {
            if (outport.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public boolean isControllerInport(String name)
    {
        return isInport(name);
    }

    public boolean isInport(String name)
    {
        for (ImplementationInport inport : inports)
        {
            if (inport.getName().equals(name))
            {
                return true;
            }
        }
        return false;
    }

    public int getId()
    {
        return this.id;
    }

    public String getAuthor()
    {
        return this.author;
    }

    public String getRevision()
    {
        return this.revision;
    }

    public String getDateCreated()
    {
        return this.dateCreated;
    }

    public String getDateLastChange()
    {
        return this.dateLastChange;
    }

    public String getDescription()
    {
        return this.description;
    }

    /**
     * Returns the Implementation Inport with the given name.
     * 
     * @param name
     *            of the Implementation Inport
     * @return Returns the Implementation Inport with the given name
     * @throws Exception
     */
    @Deprecated
    public ImplementationInport getControllerInport(String name) throws Exception
    {
        return getInport(name);
    }

    /**
     * Returns the Implementation Inport with the given name.
     * 
     * @param name
     *            of the Implementation Inport
     * @return Returns the Implementation Inport with the given name
     * @throws Exception
     */
    public ImplementationInport getInport(String name) throws Exception
    {
        // Leaves the loop right after a match, so ActContrInport holds the matching inport. On an
        // empty list or when nothing matches, found stays false and the method throws instead of
        // returning the last element.
        Iterator<ImplementationInport> itor = inports.iterator();
        ImplementationInport ActContrInport = null;
        boolean found = false;

        // The non-short-circuit & evaluates both sides. Because !found has no side effects, the
        // result is the same as with &&.
        while (itor.hasNext() & !found)
        {
            ActContrInport = itor.next();
            if (ActContrInport.getName().equals(name))
            {
                found = true;
            }

        }

        if (!found)
        {
            throw new Exception("Implementation Inport '" + name + "' not found!");
        }

        return ActContrInport;
    }

    /**
     * Returns the Implementation Outport with the given name.
     * 
     * @param name
     *            of the Implementation Outport
     * @return Returns the Implementation Outport with the given name
     * @throws Exception
     */
    @Deprecated
    public ImplementationOutport getControllerOutport(String name) throws Exception
    {
        return getOutport(name);
    }

    /**
     * Returns the Implementation Outport with the given name.
     * 
     * @param name
     *            of the Implementation Outport
     * @return Returns the Implementation Outport with the given name
     * @throws Exception
     */
    public ImplementationOutport getOutport(String name) throws Exception
    {
        Iterator<ImplementationOutport> itor = outports.iterator();
        ImplementationOutport ActContrOutport = null;
        boolean found = false;

        while (itor.hasNext() & !found)
        {
            ActContrOutport = itor.next();
            if (ActContrOutport.getName().equals(name))
            {
                found = true;
            }

        }

        if (!found)
        {
            throw new Exception("Implementation Outport '" + name + "' not found!");
        }

        return ActContrOutport;
    }

    /**
     * Returns the parameter with the given name.
     * 
     * @param name
     *            of the parameter
     * @return Returns the parameter with the given name
     * @throws Exception
     */
    @Deprecated
    public ImplementationParameter getControllerParameter(String name) throws Exception
    {
        return getParameter(name);
    }

    /**
     * Returns the parameter with the given name.
     * 
     * @param name
     *            of the parameter
     * @return Returns the parameter with the given name
     * @throws Exception
     */
    public ImplementationParameter getParameter(String name) throws Exception
    {
        Iterator<ImplementationParameter> itor = parameters.iterator();
        ImplementationParameter actParam = null;
        boolean found = false;

        while (itor.hasNext() & !found)
        {
            actParam = itor.next();
            if (actParam.getName().equals(name))
            {
                found = true;
            }

        }

        if (!found)
        {
            throw new Exception("Implementation Parameter '" + name + "' not found!");
        }

        return actParam;
    }

    /**
     * @deprecated Use {@link #getInportNames()} instead
     */
    @Deprecated
    public String[] getControllerInportNames()
    {
        return getInportNames();
    }

    public String[] getInportNames()
    {
        // Names come out in list order, which is also the order of the structure members and of
        // the element ids.
        String[] names = new String[inports.size()];

        for (int i = 0; i < names.length; i++)
        {
            names[i] = inports.get(i).getName();
        }

        return names;
    }

    public ImplementationInport[] getInports()
    {
        // toArray returns a new array, so changing the array does not change this implementation's
        // list. The port objects themselves are shared.
        return inports.toArray(new ImplementationInport[inports.size()]);
    }

    /**
     * @deprecated Use {@link #getOutportNames()} instead
     */
    @Deprecated
    public String[] getControllerOutportNames()
    {
        return getOutportNames();
    }

    public String[] getOutportNames()
    {
        String[] names = new String[outports.size()];

        for (int i = 0; i < names.length; i++)
        {
            names[i] = outports.get(i).getName();
        }

        return names;
    }

    /**
     * @deprecated Use {@link #getOutports()} instead
     */
    @Deprecated
    public ImplementationOutport[] getControllerOutports()
    {
        return getOutports();
    }

    public ImplementationOutport[] getOutports()
    {
        ImplementationOutport[] outports = this.outports.toArray(new ImplementationOutport[this.outports.size()]);
        return outports;
    }

    /**
     * Gets the parameter names as String.
     * 
     * @return Returns an Array with all parameter Names.
     */
    @Deprecated
    public String[] getControllerParameterNames()
    {
        return getParameterNames();
    }

    /**
     * Gets the parameter names as String.
     * 
     * @return Returns an Array with all parameter Names.
     */
    public String[] getParameterNames()
    {
        String[] names = new String[parameters.size()];

        for (int i = 0; i < names.length; i++)
        {
            names[i] = parameters.get(i).getName();
        }

        return names;
    }

    /**
     * @deprecated Use {@link #getElementIdentifierTable()} instead
     */
    @Deprecated
    HashMap<Integer, BlockComponent> getControllerElementIdentifierTable()
    {
        // Copies the map into a HashMap to fit the older return type.
        return new HashMap<Integer, BlockComponent>(getElementIdentifierTable());
    }

    /**
     * Gets a table with the element identifiers of the inports and outports.
     * 
     * @return Returns a Map with the Identifier Numbers (Key) and the corresponding element.
     */
    Map<Integer, BlockComponent> getElementIdentifierTable()
    {
        // The numbering is rebuilt on every call. Inports get 1..n in list order, and the outports
        // continue from there. With two inports and three outports, the inports are 1 and 2 and
        // the outports 3, 4 and 5. Parameters get no id.
        Map<Integer, BlockComponent> elementIdTable = new HashMap<Integer, BlockComponent>();
        // Ids start at 1, so 0 is never assigned; the generated GetAddress returns a null pointer
        // for it.
        int elementId = 1;

        for (ImplementationInport inport : inports)
        {
            elementIdTable.put(elementId, inport);
            elementId++;
        }

        for (ImplementationOutport outport : outports)
        {
            elementIdTable.put(elementId, outport);
            elementId++;
        }

        return elementIdTable;
    }

    public String getHeaderFileName()
    {
        return this.hFileName;
    }

    public String getSourceFileName()
    {
        return this.cFileName;
    }

    @Override
    void readFromXml(XMLStreamReader xmlReader) throws Exception
    {
        String convName;
        Conversion.ConversionType convType;
        String tmpDesc;
        String dateCreated;
        String dateLastChange;
        String linkBlockName;
        String linkImpName;
        if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("Implementation"))
        {
            // Runs only when the reader is on the Implementation start element; anything else
            // falls through to the final exception. A missing Id attribute makes Integer.valueOf
            // throw.
            id = Integer.valueOf(xmlReader.getAttributeValue(null, "Id"));
            name = xmlReader.getAttributeValue(null, "Name");
            friendlyName = xmlReader.getAttributeValue(null, "FriendlyName");
            // Author, Revision and the dates are no longer stored (V.0.30); the dates are kept.
            dateCreated = this.dateCreated;
            dateLastChange = this.dateLastChange;
            cFileName = xmlReader.getAttributeValue(null, "CFileName");
            hFileName = xmlReader.getAttributeValue(null, "HFileName");
            updateEnabled = Boolean.parseBoolean(xmlReader.getAttributeValue(null, "UpdateEnabled"));
            checksumCFile = xmlReader.getAttributeValue(null, "ChecksumCFile");
            checksumHFile = xmlReader.getAttributeValue(null, "ChecksumHFile");
            allowEmptyLoadFnc = Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_ALLOWEMPTYLOADFNC));

            // With no whitespace between elements, as writeToXml produces, the first call moves to
            // the Description start. The second moves to its first text event, or to its end
            // element when the description is empty.
            xmlReader.next();
            xmlReader.next();

            tmpDesc = "";
            // get all description data
            while (!xmlReader.isEndElement())
            {
                // Long text can arrive as several character events, so they are joined until the
                // Description end element.
                tmpDesc = tmpDesc.concat(xmlReader.getText());
                xmlReader.next();
            }
            description = tmpDesc;

            // Moves from the Description end to the InportContainer start.
            xmlReader.next();

            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("InportContainer"))
            {
                xmlReader.next();

                // Each ImplementationInport reads its own subtree and is expected to leave the
                // reader on its end element. One next() then reaches the following sibling or the
                // container end.
                while (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ImplementationInport"))
                {
                    ImplementationInport inport = new ImplementationInport();
                    inport.readFromXml(xmlReader);
                    // Adding through addInport means duplicate names in the file raise an
                    // exception, and each port gets this implementation's block if one is set.
                    addInport(inport);
                    xmlReader.next();
                }

                // Any other element inside the container stops parsing with an exception.
                if (!(xmlReader.isEndElement() && xmlReader.getLocalName().equals("InportContainer")))
                {
                    throw new Exception("Error parsing XML file!");
                }
            }

            // Steps past the container end to the next container. The same pattern repeats for
            // outports and parameters.
            xmlReader.next();

            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("OutportContainer"))
            {
                xmlReader.next();

                while (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ImplementationOutport"))
                {
                    ImplementationOutport Outp = new ImplementationOutport();
                    Outp.readFromXml(xmlReader);
                    addOutport(Outp);
                    xmlReader.next();
                }

                if (!(xmlReader.isEndElement() && xmlReader.getLocalName().equals("OutportContainer")))
                {
                    throw new Exception("Error parsing XML file!");
                }
            }

            xmlReader.next();

            if (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ParameterContainer"))
            {
                xmlReader.next();

                while (xmlReader.isStartElement() && xmlReader.getLocalName().equals("ImplementationParameter"))
                {
                    ImplementationParameter parameter = new ImplementationParameter();
                    parameter.readFromXml(xmlReader);
                    addParameter(parameter);
                    xmlReader.next();
                }

                if (!(xmlReader.isEndElement() && xmlReader.getLocalName().equals("ParameterContainer")))
                {
                    throw new Exception("Error parsing XML file!");
                }
            }

            // Moves to the Conversion start element, whose Type attribute names the strategy.
            xmlReader.next();

            // Conversion
            convName = xmlReader.getAttributeValue(null, "Type");
            // valueOf throws IllegalArgumentException for a Type that names no ConversionType
            // constant. The default branch only covers constants not handled below.
            convType = Conversion.ConversionType.valueOf(convName);

            switch (convType)
            {
                case None:
                    conversion = new NoneConversion();
                    break;
                case Java:
                    conversion = new JavaConversion(this);
                    break;
                case Python:
                    conversion = new ScriptConversion(this, ScriptConversion.ScriptLanguage.Python);
                    break;
                case JavaScript:
                    conversion = new ScriptConversion(this, ScriptConversion.ScriptLanguage.JavaScript);
                    break;
                default:
                    throw new IllegalStateException("Invalid conversion type '" + convName + "'");
            }

            // The new Conversion parses its own content. The two next() calls after it are
            // expected to land on the FunctionLink start element, which depends on where that
            // reader stops.
            conversion.readFromXml(xmlReader);

            xmlReader.next();
            xmlReader.next();

            // When Status is true, the link is rebuilt through setLink, which loads the linked
            // block from the library. Reading therefore fails if that block or implementation
            // cannot be found.
            if (Boolean.parseBoolean(xmlReader.getAttributeValue(null, XML_FNCLINKSTATUS)))
            {
                linkBlockName = xmlReader.getAttributeValue(null, XML_FNCLINKBLOCKNAME);
                linkImpName = xmlReader.getAttributeValue(null, XML_FNCLINKIMPNAME);
                functionLink.setLink(this, linkBlockName, linkImpName);
            }
            else
            {
                functionLink.clearLink();
            }

            // Steps over the FunctionLink end to reach the Implementation end element checked
            // below.
            xmlReader.next();
            xmlReader.next();

            if (!(xmlReader.isEndElement() && xmlReader.getLocalName().equals("Implementation")))
            {
                throw new Exception("Error parsing XML file!");
            }

            // set the date of creation and last change at the end,
            // because they were updated in the read methods which create
            // container elements.
            this.dateCreated = dateCreated;
            this.dateLastChange = dateLastChange;
        }
        else
        {
            throw new Exception("Error parsing XML file!");
        }
    }

    public void writeCFile(String path) throws Exception
    {
        int loadSize;
        int saveSize;
        int arrayIndex;
        int posInterval;
        int curStartPos;

        // Both generators need a dedicated ControlBlock and non-empty block and implementation
        // names, because every C identifier is built from them.
        ControlBlock actBlock = (ControlBlock) getDedicatedBlock();
        if (actBlock == null)
        {
            throw new Exception("No dedicated Block is set!");
        }
        if (actBlock.getName().length() == 0)
        {
            throw new Exception("Block name is not set!");
        }
        if (getName().length() == 0)
        {
            throw new Exception("Imlementation name is not set!");
        }

        // The file path is built by plain concatenation, so path must already end with a
        // separator.
        CodeWriter cw = new CodeWriter(path + this.cFileName, LINE_START_POS, LINE_END_POS, COMMENT_BEGIN_STRING,
                COMMENT_END_STRING);

        // The header written first includes the block's license text.
        cw.writeHeader(actBlock.license, CodeWriter.ProgrammingLanguage.C);

        String cTypeName = this.getCTypeName();
        String cName = this.getCName();

        // include own header file
        cw.writeLine("#include \"" + this.getHeaderFileName() + "\"", TAB_0);
        cw.writeNewLine();
        // The update function is placed in RAM only when one will exist: either linked with a
        // target that has an update function, or unlinked with updateEnabled.
        if ((functionLink.isLinked() && functionLink.hasUpdateFnc)
                || (!functionLink.isLinked() && updateEnabled))
        {
            cw.writeCommentLine("all used update functions to ram for c2000", TAB_0);
            cw.writeLine("#if defined(" + RAM_FNC_UPDATE_C2000 + ")", TAB_0);
            cw.writeLine("#pragma CODE_SECTION(" + cName + "_Update, \"" + RAM_FNC_SECTION_NAME + "\")",
                    TAB_1);
            cw.writeLine("#endif", TAB_0);
            cw.writeNewLine();
        }
        cw.writeUserCodeSection("PreProcessor", "");
        cw.writeNewLine();

        // A linked implementation reuses the linked source file. Each define maps a linked name to
        // this implementation's name; for example, linking PI_Fast into Speed_Ctrl writes #define
        // PI_FAST_ID SPEED_CTRL_ID. The included PI_Fast.c then compiles its bodies under this
        // implementation's type and function names.
        if (functionLink.isLinked())
        {
            // Use links
            cw.writeCommentLine("Links", TAB_0);
            cw.writeLine("#define " + functionLink.getFullName().toUpperCase() + "_ID " + getFullName().toUpperCase()
                    + "_ID", TAB_0);
            cw.writeLine("#define " + functionLink.getFullName().toUpperCase() + " " + getFullName().toUpperCase(),
                    TAB_0);
            // update function
            if (functionLink.hasUpdateFunction())
            {
                // A function name is mapped only if the linked implementation had that function
                // when the link was set. The header picks the same set of functions for its table.
                cw.writeLine("#define " + functionLink.getFullName() + "_Update " + getFullName() + "_Update", TAB_0);
            }
            else
            {
                cw.writeCommentLine("No Update function in linked implementation", TAB_0);
            }
            // init function
            cw.writeLine("#define " + functionLink.getFullName() + "_Init " + getFullName() + "_Init", TAB_0);
            // load function
            if (functionLink.hasLoadFunction())
            {
                cw.writeLine("#define " + functionLink.getFullName() + "_Load " + getFullName() + "_Load", TAB_0);
            }
            else
            {
                cw.writeCommentLine("No Load function in linked implementation", TAB_0);
            }
            // save function
            if (functionLink.hasSaveFunction())
            {
                cw.writeLine("#define " + functionLink.getFullName() + "_Save " + getFullName() + "_Save", TAB_0);
            }
            else
            {
                cw.writeCommentLine("No Save function in linked implementation", TAB_0);
            }
            // finalize
            if (functionLink.isLinked())
            {
                // Defines the linked type's _ISLINKED tag before the include. The parts of the
                // linked files guarded by #if !defined of that tag, such as its GetAddress
                // function, are then skipped when its source is included here.
                cw.writeLine("#define " + functionLink.getFullName().toUpperCase() + "_ISLINKED", TAB_0);
            }
            // The linked source is included by file name, so it must be found from this file's
            // include path.
            cw.writeLine("#include \"" + functionLink.getFullName() + ".c\"", TAB_0);
            cw.writeNewLine();
        }
        else
        {
            // Use own functions

            // -------------------------------------------------------------------------------------
            // Update
            if (updateEnabled)
            {
                // Writes an Update body with an editable UpdateFnc section. When updates are
                // disabled, only a comment box is written and the header uses Common_Update
                // instead.
                cw.beginBox('*');
                cw.writeLine("Update", TAB_0);
                cw.endBox();
                // Update takes a pointer to the structure, named pT followed by cName, for example
                // pTSpeed_Ctrl.
                cw.writeLine("void " + cName + "_Update(" + cTypeName + " *pT" + cName + ")", TAB_0);
                cw.writeLine("{", TAB_0);
                cw.writeUserCodeSection("UpdateFnc", "/* TODO Insert your code here */");
                cw.writeNewLine();
                cw.writeLine("}", TAB_0);
            }
            else
            {
                cw.beginBox('*');
                cw.writeLine("No Update function", TAB_0);
                cw.endBox();
            }
            cw.writeNewLine();
            // -------------------------------------------------------------------------------------
            // Init
            cw.beginBox('*');
            cw.writeLine("Initialization", TAB_0);
            cw.endBox();
            // Init always exists. It stores the type's _ID in the ID member, zeroes every outport,
            // then leaves the InitFnc section for hand-written code.
            cw.writeLine("void " + cName + "_Init(" + cTypeName + " *pT" + cName + ")", TAB_0);
            cw.writeLine("{", TAB_0);
            cw.writeLine("pT" + cName + "->ID = " + cTypeName + "_ID;", TAB_1);

            for (ImplementationOutport ctrlOut : outports)
            {
                // Only outports are reset here; inports and parameters are left as they are.
                cw.writeLine("pT" + cName + "->" + ctrlOut.getName() + " = 0;", TAB_1);
            }
            cw.writeUserCodeSection("InitFnc", "");
            cw.writeLine("}", TAB_0);
            cw.writeNewLine();
            // -------------------------------------------------------------------------------------
            // Load
            // check data size for loadable parameters
            loadSize = 0;
            // loadSize and saveSize count bytes, and flash arrays never count. For example, if
            // getByteSize reports 2 for an INT16 scalar and 4 for FLOAT32, a loadable INT16 scalar
            // plus a loadable FLOAT32 array of RAM size 3 gives loadSize 2 + 12 = 14.
            saveSize = 0;
            for (ImplementationParameter param : parameters)
            {
                if (param.isLoadable() && !param.isFlashArray())
                {
                    if (param.isArray())
                    {
                        loadSize += param.getDataType().getByteSize() * param.getRamArraySize();
                    }
                    else
                    {
                        loadSize += param.getDataType().getByteSize();
                    }
                }
                if (param.isSaveable() && !param.isFlashArray())
                {
                    if (param.isArray())
                    {
                        saveSize += param.getDataType().getByteSize() * param.getRamArraySize();
                    }
                    else
                    {
                        saveSize += param.getDataType().getByteSize();
                    }
                }
            }

            // Load copies parameters out of the structure into data[]. It exists when a non-flash
            // parameter is loadable or allowEmptyLoadFnc is set.
            if (hasLoadFunction())
            {
                cw.beginBox('*');
                cw.writeLine("Load block data", TAB_0);
                cw.endBox();
                // The structure pointer is const because Load only reads it. data, dataLength and
                // maxSize describe the output buffer.
                cw.writeLine(
                        "uint8 " + cName + "_Load(const " + cTypeName + " *pT" + cName
                                + ", uint8 data[], uint16 *dataLength, uint16 maxSize)",
                        TAB_0);
                cw.writeLine("{", TAB_0);

                cw.writeLine("uint8 error = (uint8)0;", TAB_1);
                // The generated code returns error 1 and writes nothing when the buffer is smaller
                // than loadSize.
                cw.writeLine("if ((uint16)" + Integer.toString(loadSize) + " > maxSize)", TAB_1);
                cw.writeLine("{", TAB_1);
                cw.writeLine("error = (uint8)1;", TAB_2);
                cw.writeLine("}", TAB_1);
                cw.writeLine("else", TAB_1);
                cw.writeLine("{", TAB_1);

                // arrayIndex numbers the bytes from 0 in parameter list order. For example, an
                // INT16 followed by a UINT32 fill data[0..1] and data[2..5].
                arrayIndex = 0;

                for (ImplementationParameter param : parameters)
                {
                    if (param.isLoadable() && !param.isFlashArray())
                    {
                        int arraySize;

                        // Here posInterval is just the column for the byte assignments, the same
                        // as TAB_2.
                        posInterval = 8;
                        if (param.isArray())
                        {
                            arraySize = param.getRamArraySize();
                        }
                        else
                        {
                            // A scalar is handled as a one-element loop, written without an index
                            // suffix.
                            arraySize = 1; // no array
                        }

                        String src;
                        for (int i = 0; i < arraySize; i++)
                        {
                            if (param.isArray())
                            {
                                src = param.getName() + "[" + i + "]";
                            }
                            else
                            {
                                src = param.getName();
                            }

                            // Integers are split with the least significant byte first. Widths 1
                            // and 8 take one byte; 16, 32 and 64 take 2, 4 and 8 bytes. Any other
                            // width stops generation.
                            if (param.getDataType().isInteger())
                            {
                                switch (param.getDataType().getBitWidth())
                                {
                                    case 1:
                                        cw.writeLine(
                                                "data[" + arrayIndex++ + "] = (uint8)pT" + cName + "->" + src + ";",
                                                posInterval);
                                        break;
                                    case 8:
                                        cw.writeLine(
                                                "data[" + arrayIndex++ + "] = (uint8)pT" + cName + "->" + src + ";",
                                                posInterval);
                                        break;
                                    // For parameter k of Blk_Imp at index 0, this writes data[0] =
                                    // (uint8)(pTBlk_Imp->k & 0x00FF); followed by the same for >>
                                    // 8 into data[1]. The ++ inside each string advances
                                    // arrayIndex in the order the lines are written.
                                    case 16:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)(pT" + cName + "->" + src
                                                + " & 0x00FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 8) & 0x00FF);", posInterval);
                                        break;
                                    case 32:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)(pT" + cName + "->" + src
                                                + " & 0x000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 8) & 0x000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 16) & 0x000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 24) & 0x000000FF);", posInterval);
                                        break;
                                    case 64:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)(pT" + cName + "->" + src
                                                + " & 0x00000000000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 8) & 0x00000000000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 16) & 0x00000000000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 24) & 0x00000000000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 32) & 0x00000000000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 40) & 0x00000000000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 48) & 0x00000000000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((pT" + cName + "->" + src
                                                + " >> 56) & 0x00000000000000FF);", posInterval);
                                        break;
                                    default:
                                        throw new IllegalStateException("Invalid data type!");
                                }
                            }
                            else
                            {
                                // wenn keine Integer Variable, dann ist der Datentyp immer FLOAT und kein Enum
                                switch (param.getDataType().getBitWidth())
                                {
                                    // Floats are reinterpreted bit for bit through a uint32 or
                                    // uint64 pointer cast, then split like integers of the same
                                    // width. Only 32 and 64 bits are accepted.
                                    case 32:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint32*)&(" + "pT"
                                                + cName + "->" + src + ")) & 0x000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint32*)&(" + "pT"
                                                + cName + "->" + src + ") >> 8) & 0x000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint32*)&(" + "pT"
                                                + cName + "->" + src + ") >> 16) & 0x000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint32*)&(" + "pT"
                                                + cName + "->" + src + ") >> 24) & 0x000000FF);", posInterval);
                                        break;
                                    case 64:
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(" + "pT"
                                                + cName + "->" + src + ")) & 0x00000000000000FF);", posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(" + "pT"
                                                + cName + "->" + src + ") >> 8) & 0x00000000000000FF);",
                                                posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(" + "pT"
                                                + cName + "->" + src + ") >> 16) & 0x00000000000000FF);",
                                                posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(" + "pT"
                                                + cName + "->" + src + ") >> 24) & 0x00000000000000FF);",
                                                posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(" + "pT"
                                                + cName + "->" + src + ") >> 32) & 0x00000000000000FF);",
                                                posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(" + "pT"
                                                + cName + "->" + src + ") >> 40) & 0x00000000000000FF);",
                                                posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(" + "pT"
                                                + cName + "->" + src + ") >> 48) & 0x00000000000000FF);",
                                                posInterval);
                                        cw.writeLine("data[" + arrayIndex++ + "] = (uint8)((*(uint64*)&(" + "pT"
                                                + cName + "->" + src + ") >> 56) & 0x00000000000000FF);",
                                                posInterval);
                                        break;
                                    default:
                                        throw new IllegalStateException("Invalid data type!");
                                }
                            }
                        }
                    }
                }

                // dataLength reports the full loadSize, which matches the number of data[]
                // assignments written above.
                cw.writeLine("*dataLength = (uint16)" + Integer.toString(loadSize) + ";", TAB_2);
                cw.writeUserCodeSection("LoadFnc", "");
                cw.writeLine("}", TAB_1); // else
                cw.writeLine("return (error);", TAB_1);
                cw.writeLine("}", TAB_0);
            }
            else
            {
                cw.beginBox('*');
                cw.writeLine("No Load function", TAB_0);
                cw.endBox();
            }
            cw.writeNewLine();
            // -------------------------------------------------------------------------------------
            // Save
            if (hasSaveFunction())
            {
                // Save is the reverse of Load: it rebuilds parameters in the structure from data[]
                // in the same byte order. Bytes are numbered from 0 over the saveable non-flash
                // parameters only.
                cw.beginBox('*');
                cw.writeLine("Save block data", TAB_0);
                cw.endBox();
                // Save writes into the structure, so its pointer is not const; dataLength is the
                // number of bytes received.
                cw.writeLine("uint8 " + cName + "_Save(" + cTypeName + " *pT" + cName
                        + ", const uint8 data[], uint16 dataLength)",
                        TAB_0);
                cw.writeLine("{", TAB_0);
                cw.writeLine("uint8 error;", TAB_1);

                boolean hasFloat32 = false;
                boolean hasFloat64 = false;
                // The tmp32 and tmp64 locals are declared only if a saveable FLOAT32 or FLOAT64
                // parameter exists, because only the float branches assign through them.
                for (ImplementationParameter param : parameters)
                {
                    if (param.getDataType().equals(ControllerDataType.FLOAT32) && param.isSaveable())
                    {
                        hasFloat32 = true;
                    }
                    if (param.getDataType().equals(ControllerDataType.FLOAT64) && param.isSaveable())
                    {
                        hasFloat64 = true;
                    }
                }
                if (hasFloat32)
                {
                    cw.writeLine("uint32 tmp32;", TAB_1);
                }
                if (hasFloat64)
                {
                    cw.writeLine("uint64 tmp64;", TAB_1);
                }
                cw.writeNewLine();
                // Unlike Load's upper bound, Save requires dataLength to equal saveSize exactly.
                // Any other length returns error 1 and leaves the structure unchanged.
                cw.writeLine("if (dataLength != (uint16)" + Integer.toString(saveSize) + ")", TAB_1);
                cw.writeLine("{", TAB_1);
                cw.writeLine("error = (uint8)1;", TAB_2);
                cw.writeLine("}", TAB_1);
                cw.writeLine("else", TAB_1);
                cw.writeLine("{", TAB_1);

                arrayIndex = 0;

                for (ImplementationParameter param : parameters)
                {
                    if (param.isSaveable() && !param.isFlashArray())
                    {
                        int arraySize;
                        // indentation of the continuation lines
                        posInterval = 4;

                        ControllerDataType type = param.getDataType();
                        String strCast;
                        // Signed types wrap the rebuilt unsigned value in a macro named after the
                        // width; for example, INT16 gives UINT16_TO_INT16(...). Unsigned types get
                        // an empty prefix.
                        if (type.isSigned())
                        {
                            strCast = "UINT" + type.getBitWidth() + "_TO_INT" + type.getBitWidth();
                        }
                        else
                        {
                            strCast = "";
                        }
                        if (param.isArray() && !param.isFlashArray())
                        {
                            arraySize = param.getRamArraySize();
                        }
                        else
                        {
                            arraySize = 1;
                        }

                        String target;
                        for (int i = 0; i < arraySize; i++)
                        {
                            if (param.isArray())
                            {
                                target = param.getName() + "[" + i + "]";
                            }
                            else
                            {
                                target = param.getName();
                            }

                            // Statements start at column 8. Continuation lines go four columns
                            // further in, and the position is reset after each element.
                            curStartPos = 8;
                            if (param.getDataType().isInteger())
                            {
                                switch (type.getBitWidth())
                                {
                                    case 1:
                                        cw.writeLine(
                                                "pT" + cName + "->" + target + " = " + strCast + "((uint8)data["
                                                        + arrayIndex++
                                                        + "]);",
                                                curStartPos);
                                        break;
                                    case 8:
                                        cw.writeLine(
                                                "pT" + cName + "->" + target + " = " + strCast + "((uint8)data["
                                                        + arrayIndex++ + "]);",
                                                curStartPos);
                                        break;
                                    case 16:
                                        // The backslash written at the end of each partial line is
                                        // a C line continuation, so the pieces join into one
                                        // statement.
                                        cw.writeLine("pT" + cName + "->" + target + " = " + strCast + "((uint16)data["
                                                + arrayIndex++
                                                + "] + \\", curStartPos);
                                        curStartPos += posInterval;
                                        cw.writeLine("((uint16)data[" + arrayIndex++ + "] << 8));", curStartPos);
                                        curStartPos = 8;
                                        break;
                                    // For UINT32 g starting at index 4, this rebuilds g from
                                    // data[4] plus data[5] << 8, data[6] << 16 and data[7] << 24,
                                    // leaving arrayIndex at 8. Java evaluates each concatenation
                                    // left to right, so the indices rise in order.
                                    case 32:
                                        cw.writeLine("pT" + cName + "->" + target + " = " + strCast + "((uint32)data["
                                                + arrayIndex++
                                                + "] + \\", curStartPos);
                                        curStartPos += posInterval;
                                        cw.writeLine("((uint32)data[" + arrayIndex++ + "] << 8) + ((uint32)data["
                                                + arrayIndex++ + "] << 16) + \\", curStartPos);
                                        cw.writeLine("((uint32)data[" + arrayIndex++ + "] << 24));", curStartPos);
                                        curStartPos = 8;
                                        break;
                                    case 64:
                                        cw.writeLine("pT" + cName + "->" + target + " = " + strCast + "((uint64)data["
                                                + arrayIndex++
                                                + "] + \\", curStartPos);
                                        curStartPos += posInterval;
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 8) + ((uint64)data["
                                                + arrayIndex++ + "] << 16) + \\", curStartPos);
                                        cw.writeLine(
                                                "((uint64)data[" + arrayIndex++ + "] << 24) + ((uint64)data["
                                                        + arrayIndex++
                                                        + "] << 32) + \\",
                                                curStartPos);
                                        cw.writeLine(
                                                "((uint64)data[" + arrayIndex++ + "] << 40) + ((uint64)data["
                                                        + arrayIndex++ + "] << 48) + \\", curStartPos);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 56));", curStartPos);
                                        curStartPos = 8;
                                        break;
                                    default:
                                        throw new RuntimeException("Invalid data type!");
                                }
                            }
                            else
                            {
                                // wenn keine Integer Variable, dann ist der Datentyp immer FLOAT und kein Enum
                                switch (type.getBitWidth())
                                {
                                    // Float bytes are first assembled into tmp32 or tmp64 in
                                    // little-endian order. The result is then reinterpreted
                                    // through a float pointer cast into the member.
                                    case 32:
                                        cw.writeLine("tmp32 = (uint32)data[" + arrayIndex++ + "] + \\", curStartPos);
                                        curStartPos += posInterval;
                                        cw.writeLine("((uint32)data[" + arrayIndex++ + "] << 8) + ((uint32)data["
                                                + arrayIndex++ + "] << 16) + \\", curStartPos);
                                        cw.writeLine("((uint32)data[" + arrayIndex++ + "] << 24);", curStartPos);
                                        cw.writeLine(
                                                "pT" + cName + "->" + target + " = (float32)(*(float32*)&tmp32);",
                                                TAB_2);
                                        curStartPos = 8;
                                        break;
                                    case 64:
                                        cw.writeLine("tmp64 = (uint64)data[" + arrayIndex++ + "] + \\", curStartPos);
                                        curStartPos += posInterval;
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 8) + ((uint64)data["
                                                + arrayIndex++ + "] << 16) + \\", curStartPos);
                                        cw.writeLine(
                                                "((uint64)data[" + arrayIndex++ + "] << 24) + ((uint64)data["
                                                        + arrayIndex++
                                                        + "] << 32) + \\",
                                                curStartPos);
                                        cw.writeLine(
                                                "((uint64)data[" + arrayIndex++ + "] << 40) + ((uint64)data["
                                                        + arrayIndex++ + "] << 48) + \\", curStartPos);
                                        cw.writeLine("((uint64)data[" + arrayIndex++ + "] << 56);", curStartPos);
                                        cw.writeLine(
                                                "pT" + cName + "->" + target + " = (float64)(*(float64*)&tmp64);",
                                                TAB_2);
                                        curStartPos = 8;
                                        break;
                                    default:
                                        throw new RuntimeException("Invalid data type!");
                                }
                            }
                        }
                    }
                }
                // error is cleared only in the branch where the length was accepted, just before
                // the SaveFnc user section.
                cw.writeLine("error = (uint8)0;", TAB_2);
                cw.writeUserCodeSection("SaveFnc", "");
                cw.writeLine("}", TAB_1); // else
                cw.writeLine("return (error);", TAB_1);
                cw.writeLine("}", TAB_0);
            }
            else
            {
                cw.beginBox('*');
                cw.writeLine("No Save function", TAB_0);
                cw.endBox();
            }
            cw.writeNewLine();
        }

        // __get structure element address__
        writeGetAddressFunction(cw);

        // The GetAddress function is written for both linked and own implementations, after all
        // other functions.
        cw.close();
    }

    public void writeHFile(String path) throws Exception
    {
        boolean hasLoadFnc;
        boolean hasSaveFnc;
        boolean hasUpdateFnc;

        // Same preconditions as writeCFile; getUniqueId below also needs the block.
        ControlBlock actBlock = (ControlBlock) getDedicatedBlock();
        if (actBlock == null)
        {
            throw new Exception("No dedicated Block is set!");
        }
        if (actBlock.getName().length() == 0)
        {
            throw new Exception("Block name is not set!");
        }
        if (getName().length() == 0)
        {
            throw new Exception("Implementation name is not set!");
        }

        CodeWriter cw = new CodeWriter(path + this.hFileName, LINE_START_POS, LINE_END_POS, COMMENT_BEGIN_STRING,
                COMMENT_END_STRING);
        cw.writeHeader(actBlock.license, CodeWriter.ProgrammingLanguage.C);

        String cTypeName = this.getCTypeName();
        String cName = this.getCName();
        // The guard symbol comes from the header file name; for example, Speed_Ctrl.h becomes
        // SPEED_CTRL_H.
        String headerGuard = this.getHeaderFileName().replace(".", "_").toUpperCase();
        cw.writeLine("#ifndef " + headerGuard, TAB_0);
        cw.writeLine("#define " + headerGuard, TAB_0);
        cw.writeNewLine();
        // The extern "C" wrapper lets the header be included from C++ code.
        cw.writeLine("#ifdef __cplusplus"); // compiler flag for C++
        cw.writeLine("extern \"C\" {");
        cw.writeLine("#endif");
        cw.writeNewLine();

        // include commonfcts.h
        cw.writeLine("#include \"CommonFcts.h\"", TAB_0);
        cw.writeNewLine();

        // Main Elements
        cw.writeLine("#if !defined(" + getLinkDefineTag() + ")", TAB_0);
        // The #if written just before this skips everything up to the #endif marked ISLINKED when
        // this type's _ISLINKED tag is defined. The _ID macro holds getUniqueId cast to uint16,
        // for example 53.
        cw.write("#define " + cTypeName + "_ID", TAB_0);
        cw.writeLine("((uint16)" + String.valueOf(getUniqueId()) + ")");
        cw.writeNewLine();

        // struct definition
        cw.writeLine("#if !defined(" + UNION_FOR_POINTER + ")", TAB_0);
        // Writes two variants of the structure. The preprocessor keeps the plain-pointer variant
        // unless UNION_FOR_POINTER is defined.
        writeBlockStructureDeclaration(cw, false);
        cw.writeLine("#else", TAB_0);
        writeBlockStructureDeclaration(cw, true);
        cw.writeLine("#endif", TAB_0);
        cw.writeNewLine();

        // The function table macro lists ID, Update, Init, Load, Save and GetAddress in this fixed
        // order. Each function is cast to a generic function pointer type, and each line ends with
        // a continuation backslash.
        cw.writeLine("#define " + cTypeName + "_FUNCTIONS { \\", TAB_0);
        cw.writeLine(cTypeName + "_ID, \\", TAB_1);

        // For a linked implementation, the capability flags come from the link snapshot and match
        // the defines that writeCFile emits. Otherwise they are computed from this implementation.
        if (functionLink.isLinked())
        {
            // Use linked functions
            hasLoadFnc = functionLink.hasLoadFunction();
            hasSaveFnc = functionLink.hasSaveFunction();
            hasUpdateFnc = functionLink.hasUpdateFunction();
        }
        else
        {
            // Use own functions
            hasLoadFnc = hasLoadFunction();
            hasSaveFnc = hasSaveFunction();
            hasUpdateFnc = isUpdateEnabled();
        }
        // Missing Update, Load and Save functions are replaced by Common_Update, Common_Load and
        // Common_Save, so the table always has six entries.
        String updateFncSignature = "(void (*)(void*))";
        if (hasUpdateFnc)
        {
            cw.writeLine(updateFncSignature + cName + "_Update, \\", TAB_1);
        }
        else
        {
            cw.writeLine(updateFncSignature + "Common_Update, \\", TAB_1);
        }
        cw.writeLine("(void (*)(void*))" + cName + "_Init, \\", TAB_1);
        String loadFncSignature = "(tLoadImplementationParameter)";
        if (hasLoadFnc)
        {
            cw.writeLine(loadFncSignature + cName + "_Load, \\", TAB_1);
        }
        else
        {
            cw.writeLine(loadFncSignature + "Common_Load, \\", TAB_1);
        }
        String saveFncSignature = "(tSaveImplementationParameter)";
        if (hasSaveFnc)
        {
            cw.writeLine(saveFncSignature + cName + "_Save, \\", TAB_1);
        }
        else
        {
            cw.writeLine(saveFncSignature + "Common_Save, \\", TAB_1);
        }
        // GetAddress and Init are always listed under this implementation's own names.
        cw.writeLine("(void* (*)(const void*, uint16))" + this.getCName() + "_GetAddress }", TAB_1);
        cw.writeNewLine();

        // function prototypes
        cw.beginBox('*');
        cw.writeLine("Public prototypes", TAB_0);
        cw.endBox();

        // Prototypes are declared only for the functions that exist, matching the choices made for
        // the table above.
        if (hasUpdateFnc)
        {
            cw.writeLine("void " + cName + "_Update(" + cTypeName + " *pT" + cName + ");", TAB_0);
        }
        cw.writeLine("void " + cName + "_Init(" + cTypeName + " *pT" + cName + ");", TAB_0);

        if (hasLoadFnc)
        {
            cw.writeLine(
                    "uint8 " + cName + "_Load(const " + cTypeName + " *pT" + cName
                            + ", uint8 data[], uint16 *dataLength, uint16 maxSize);",
                    TAB_0);
        }
        if (hasSaveFnc)
        {
            cw.writeLine("uint8 " + cName + "_Save(" + cTypeName + " *pT" + cName + ", const uint8 data[], uint16 dataLength);",
                    TAB_0);
        }
        cw.writeLine("void* " + this.getCName() + "_GetAddress(const " + this.getCTypeName()
                + " *block, uint16 elementId);");

        cw.writeNewLine();
        // Closes the _ISLINKED guard opened before the _ID macro.
        cw.writeLine("#endif", TAB_0); // ISLINKED
        cw.writeNewLine();
        cw.writeLine("#ifdef __cplusplus"); // compiler flag for C++
        cw.writeLine("}");
        cw.writeLine("#endif");
        cw.writeNewLine();
        cw.writeLine("#endif", TAB_0); // ifndef
        cw.close();
    }

    protected void writeConversion(File libraryRootDirectory) throws IOException, Exception
    {
        // Hands the current Conversion the library root so it can write its own files there.
        conversion.writeFiles(libraryRootDirectory);
    }

    private String getCTypeName()
    {
        // The upper-cased cName, for example Speed_Ctrl gives SPEED_CTRL. It is used as the C
        // struct type and as the macro prefix.
        String cTypeName = this.getCName().toUpperCase(); // BlockName_ImplName in uppercase
        return cTypeName;
    }

    private String getCName()
    {
        // Reads dedicatedBlock directly, so it must be called only with a block set; the writers
        // check this first.
        String cName = this.dedicatedBlock.getName() + "_" + this.name; // BlockName_ImplName
        return cName;
    }

    private boolean hasParametersToLoad()
    {
        // True as soon as one loadable parameter is not a flash array. Flash arrays are declared
        // const in the structure and are never copied.
        for (ImplementationParameter curCtrlParam : parameters)
        {
            if (curCtrlParam.isLoadable() && !curCtrlParam.isFlashArray())
            {
                return true; // at least one Parameter is loadable
            }
        }
        return false;
    }

    private boolean hasParametersToSave()
    {
        for (ImplementationParameter curCtrlParam : parameters)
        {
            if (curCtrlParam.isSaveable() && !curCtrlParam.isFlashArray())
            {
                return true; // at least one Parameter is savable
            }
        }
        return false;
    }

    public boolean isEmptyLoadFunctionAllowed()
    {
        return allowEmptyLoadFnc;
    }

    public void allowEmptyLoadFunction(boolean allow)
    {
        allowEmptyLoadFnc = allow;
    }

    boolean hasLoadFunction()
    {
        // Load exists when there are loadable parameters or when empty load functions are allowed.
        // With neither, the table uses Common_Load.
        return hasParametersToLoad() || (allowEmptyLoadFnc != false);
    }

    public boolean hasSaveFunction()
    {
        // Save has no empty-function option. It exists only when a saveable non-flash parameter
        // exists.
        return hasParametersToSave();
    }

    @Deprecated
    ArrayList<ImplementationParameter> getControllerParameters()
    {
        // Shallow copy: a new list holding the same parameter objects.
        return new ArrayList<ImplementationParameter>(parameters);
    }

    public ImplementationParameter[] getParameters()
    {
        return parameters.toArray(new ImplementationParameter[parameters.size()]);
    }

    private void writeGetAddressFunction(CodeWriter codeWriter) throws IOException
    {
        int curStartPos;
        // Four columns per nesting level: the function body at 4, case labels at 8 and case
        // statements at 12.
        int posInterval = 4;
        String blockParamName = "block";
        curStartPos = TAB_0;
        codeWriter.beginBox('*');
        codeWriter.writeLine("Get block element address");
        codeWriter.endBox();
        // Guarded by this type's _ISLINKED tag, so a linking implementation that includes this
        // source gets its own GetAddress instead of this one.
        codeWriter.writeLine("#if !defined(" + getLinkDefineTag() + ")");
        codeWriter.writeLine("void* " + this.getCName() + "_GetAddress(const " + this.getCTypeName() + "* "
                + blockParamName + ", uint16 elementId)");
        codeWriter.writeLine("{");
        curStartPos += posInterval;
        codeWriter.writeLine("void* addr;", curStartPos);
        codeWriter.writeLine("switch (elementId)", curStartPos);
        codeWriter.writeLine("{", curStartPos);
        curStartPos += posInterval;

        // cases
        Map<Integer, BlockComponent> elementList = getElementIdentifierTable();
        // Writes one case per inport and outport id from getElementIdentifierTable, in the
        // iteration order of the HashMap's key set.
        Set<Integer> elementIdList = elementList.keySet();
        String preString;

        for (Integer elementId : elementIdList)
        {// iterate through all element ids
            BlockComponent component = elementList.get(elementId);
            // Inport members are already pointers, so their value is the address. Outports are
            // stored by value, so & takes their address; for example, element 3 for outport y
            // gives case 3: addr = (void*)&block->y;.
            if (component instanceof ImplementationInport)
            {
                preString = "(void*)";
            }
            else if (component instanceof ImplementationOutport)
            {
                preString = "(void*)&";
            }
            else
            {
                throw logger.throwing(Level.ERROR,
                        new IllegalStateException("Invalid element in identifier table"));
            }
            codeWriter.writeLine("case " + elementId.toString() + ":", curStartPos);

            curStartPos += posInterval;
            codeWriter.writeLine("addr = " + preString + blockParamName + "->" + component.getName() + ";",
                    curStartPos);
            codeWriter.writeLine("break;", curStartPos);
            curStartPos -= posInterval;
        }
        // default case with null pointer
        codeWriter.writeLine("default:", curStartPos);
        curStartPos += posInterval;
        // Unknown ids, including 0, return a null pointer.
        codeWriter.writeLine("addr = (void*)0;", curStartPos);
        codeWriter.writeLine("break;", curStartPos);
        curStartPos -= posInterval;

        // The two decrements undo the case-statement and case-label indents, leaving the switch's
        // closing brace and the return at column 4.
        curStartPos -= posInterval;

        codeWriter.writeLine("}", curStartPos);
        codeWriter.writeLine("return (addr);", curStartPos);
        codeWriter.writeLine("}");
        codeWriter.writeLine("#endif");
    }

    private String getLinkDefineTag()
    {
        // For example SPEED_CTRL_ISLINKED. A linking implementation's C file defines this tag
        // before it includes this source.
        String linkDefineTag = this.getCTypeName() + "_ISLINKED";
        return linkDefineTag;
    }

    Implementation deepClone() throws CloneException
    {
        // Copying is left to Clone.deepClone. The result is cast back to Implementation, and
        // CloneException propagates.
        return (Implementation) Clone.deepClone(this);
    }

    private void writeBlockStructureDeclaration(CodeWriter cw, boolean useUnion) throws IOException
    {
        // ID is always the first member, followed by inports, outports and parameters in list
        // order. Member names line up at TAB_5.
        cw.writeLine("typedef struct {", TAB_0);
        cw.write("uint16", TAB_1);
        cw.writeLine("ID;", TAB_5);

        for (ImplementationInport inport : inports)
        {
            if (!useUnion)
            {
                // In the plain variant, inports are pointers to their data type, so the data they
                // point to is not part of this structure.
                cw.write(inport.getDataType().getName(), TAB_1);
                cw.writeLine("*" + inport.getName() + ";", TAB_5);
            }
            else
            {
                // In the union variant, an inport becomes a member of the pointer union type, for
                // example INT16 gives INT16_PTR, without the asterisk.
                cw.write(getUnionTypeName(inport.getDataType()), TAB_1);
                cw.writeLine(inport.getName() + ";", TAB_5);
            }
        }

        for (ImplementationOutport outport : outports)
        {
            // Outports are always stored by value, in both variants.
            cw.write(outport.getDataType().getName(), TAB_1);
            cw.writeLine(outport.getName() + ";", TAB_5);
        }

        for (ImplementationParameter param : parameters)
        {
            // Flash array parameters get a const prefix. It is written at the current position,
            // before the type is placed at TAB_1.
            if (param.isFlashArray())
            {
                cw.write("const ");
            }
            if (param.isArray() && useUnion)
            {
                cw.write(getUnionTypeName(param.getDataType()), TAB_1);
            }
            else
            {
                cw.write(param.getDataType().getName(), TAB_1);
            }
            // Array parameters are pointers in the plain variant and union-typed in the other.
            // Scalars are stored by value in both.
            if (param.isArray() && !useUnion)
            {
                cw.writeLine("*" + param.getName() + ";", TAB_5);
            }
            else
            {
                cw.writeLine(param.getName() + ";", TAB_5);
            }
        }

        // Closes the typedef under the upper-case type name, for example SPEED_CTRL.
        cw.writeLine("} " + this.getCTypeName() + ";", TAB_0);
    }

    /**
     * Returns the union type name of the given data type, e.g. INT16_PTR or CONST_INT16_PTR
     * 
     * @param dataType
     * @param isConst true for the union of the pointer to const data
     * @return union type name
     */
    public static String getUnionTypeName(ControllerDataType dataType, boolean isConst) throws IllegalArgumentException
    {
        // Adds a CONST_ prefix when isConst is true; for example, INT16 gives CONST_INT16_PTR.
        // Types that are not listed throw from the single-argument overload.
        return (isConst ? "CONST_" : "") + getUnionTypeName(dataType);
    }

    /**
     * Returns the union type name of the given parameter
     * 
     * @param dataType
     * @return union type name
     */
    public static String getUnionTypeName(ControllerDataType dataType) throws IllegalArgumentException
    {
        String unionType;
        // Maps BOOL and each numeric type to its union name, which is the upper-case type name
        // followed by _PTR.
        switch (dataType)
        {
            case BOOL:
                unionType = "BOOL_PTR";
                break;
            case INT8:
                unionType = "INT8_PTR";
                break;
            case INT16:
                unionType = "INT16_PTR";
                break;
            case INT32:
                unionType = "INT32_PTR";
                break;
            case INT64:
                unionType = "INT64_PTR";
                break;
            case UINT8:
                unionType = "UINT8_PTR";
                break;
            case UINT16:
                unionType = "UINT16_PTR";
                break;
            case UINT32:
                unionType = "UINT32_PTR";
                break;
            case UINT64:
                unionType = "UINT64_PTR";
                break;
            case FLOAT32:
                unionType = "FLOAT32_PTR";
                break;
            case FLOAT64:
                unionType = "FLOAT64_PTR";
                break;
            default:
                // Any data type not listed above is rejected with IllegalArgumentException.
                throw new IllegalArgumentException("Error writing union type - unrecognized data type: " + dataType);
        }
        return unionType;
    }

}
