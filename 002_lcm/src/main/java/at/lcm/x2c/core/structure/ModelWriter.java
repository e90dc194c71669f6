package at.lcm.x2c.core.structure;

import at.lcm.bu21.general.utils.CloneException;
import at.lcm.x2c.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Helper for writing model content.
 */
final class ModelWriter {
	/**
	 * One shared instance whose caches belong to the model last passed to init. Call init before
	 * using it for a different model.
	 */
	private static ModelWriter instance;
	private Model model;
	private List<ControlBlock> cotBlocks;
	private List<ControlBlock> cotSaveFncBlocks;
	private Set<String> conflictingElements;
	private Set<BlockInfo> usedBlockTypes;

	final static String MASKPARAM_VARNAME = "x2cMaskParam";
	/** Prefix for block names. */
	final static String PREFIX_BLOCK = "b";
	/** Prefix for system names. */
	final static String PREFIX_SYSTEM = "s";

	/** Separator for C struct parts. */
	private static final String STRUCT_SEP = ".";

	static ModelWriter getInstance() {
		if (instance == null) {
			instance = new ModelWriter();
		}
		return instance;
	}
	
	private ModelWriter() {
		
	}
	
	/**
	 * Drops every cached result so nothing computed for a previous model is reused.
	 */
	void init(Model model) {
		this.model = model;
		clear();
	}

	/**
	 * Computed once and cached until clear or init. The three roots are checked separately, so
	 * equal names under different roots do not count. The TreeSet keeps the reported ids sorted.
	 */
	boolean hasConflicts() {
		if (conflictingElements == null) {
			conflictingElements = new TreeSet<String>();
			checkBlockNameConflicts(model.getBlockRoot());
			checkBlockNameConflicts(model.getInportRoot());
			checkBlockNameConflicts(model.getOutportRoot());
		}
		if (conflictingElements.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	Set<String> getConflictingElements() {
		if (conflictingElements == null) {
			hasConflicts();
		}
		return conflictingElements;
	}

	/**
	 * Names are compared after conversion with Utils.getCName, because distinct model names can
	 * map to the same C identifier. Sub-systems and blocks of one system share this namespace. On
	 * a clash, both the first holder and the newcomer are recorded.
	 */
	private void checkBlockNameConflicts(XSystem system) {
		Map<String, String> cNames = new HashMap<String, String>();
		XSystem subSystems[] = system.getSystems();
		for (XSystem subSystem : subSystems) {
			String curName = subSystem.getName();
			String curCName = Utils.getCName(curName);
			if (cNames.containsKey(curCName)) {
				conflictingElements.add(cNames.get(curCName));
				conflictingElements.add(subSystem.getUniqueId(true));
			} else {
				cNames.put(curCName, subSystem.getUniqueId(true));
			}
		}

		Block blocks[] = system.getBlocks(false);
		for (Block block : blocks) {
			String curName = block.getMaskName();
			String curCName = Utils.getCName(curName);
			if (cNames.containsKey(curCName)) {
				conflictingElements.add(cNames.get(curCName));
				conflictingElements.add(block.getUniqueId(true));
			} else {
				cNames.put(curCName, block.getUniqueId(true));
			}
		}

		// Recurse only after this level is done; each child gets a fresh name map, since its
		// members live in a nested struct.
		for (XSystem subSystem : subSystems) {
			checkBlockNameConflicts(subSystem);
		}
	}
	
	
	
	/**
	 * Cached until clear; callers get the cached list itself.
	 */
	List<ControlBlock> getCoTBlocks() {
		if (cotBlocks != null) {
			return cotBlocks;
		}
		
		cotBlocks = new ArrayList<ControlBlock>();
		ControlBlock blocks[] = model.getControlBlocks();
		for (ControlBlock block : blocks) {
			if (block.isCoT) {
				cotBlocks.add(block);
			}
		}
		return cotBlocks;
	}
	Set<BlockInfo> getUsedBlockTypes() {
		if (usedBlockTypes != null) {
			return usedBlockTypes;
		}
		
		usedBlockTypes = new HashSet<BlockInfo>();
		for (ControlBlock block : model.getControlBlocks()) {
			usedBlockTypes.add(new BlockInfo(block));
		}
		return usedBlockTypes;
	}
	
	
	/**
	 * Subset of the CoT blocks whose used implementation has a save function.
	 */
	List<ControlBlock> getCoTBlocksWithSaveFnc() {
		if (cotSaveFncBlocks != null) {
			return cotSaveFncBlocks;
		}
		
		List<ControlBlock> cotSaveFncBlocks = new ArrayList<ControlBlock>();
		for (ControlBlock block : getCoTBlocks()) {
			if (block.getUsedImplementation().hasSaveFunction()) {
				cotSaveFncBlocks.add(block);
			}
		}
		return cotSaveFncBlocks;	
	}
	
	/**
	 * Builds the cached list first if needed, so cotBlocks is non-null below.
	 */
	boolean hasCoTBlocks() {
		if (cotBlocks == null) {
			getCoTBlocks();
		}
		return !cotBlocks.isEmpty();
	}
	
	/**
	 * Writes structure that contains calibration data for all corresponding blocks.
	 * The structure contains nested sub-structs that correspond to the systems of the model.
	 * The data is declared as a struct named "x2cMaskParam". The structure follows the model topology and 
	 * has the same number and name of subsystems.    
	 *    
	 * The structure is described like this                         
	 * <pre>                         
	 * struct x2cMaskParam {    // Mask parameter data for all systems and sub-systems    
	 *   //System name  
	 *   struct {    
	 *       
	 *       // Sub-systems when present   
	 *       <Nested structure with systems and sub-systems> 
	 *                  
	 *       // This defines the data for a block     
	 *       MAX_MASK_PARAM bMax;    
	 *    } s<System name>; 
	 * };    
	 * </pre>  
	 *      
	 * To access a value of the x2c mask data variable the following name has to be 
	 * used within the code 
	 * <pre>               
	 * x2cMaskParam.s<System name>[.s<subSystemName>].b<Block name>[.<Data field name>]
	 * </pre>    
	 * The sub-systems are listed with the 's' (for 'struct') prefix. All blocks are 
	 * listed with the 'b' (for 'block') prefix 
	 * The </code>[.<Data field name>]</code> is only added if the struct itself Is actually 
	 * a structure containing several mask parameters not only a single one. For each of
	 * The variant names in the mask an unique field is used. 
	 *      
	 *      
	 * @param cw Output.
	 * @param pos Position where we start.
	 * @param indent Indent width that is passed to the writer. 
	 * @throws CloneException
	 * @throws IOException
	 */
	void writeMaskParamStruct(CodeWriter cw, int pos, int indent) 
			throws CloneException, IOException {
		if (cotBlocks == null) {
			getCoTBlocks();
		}
		
		// Rebuilds a tree holding only CoT blocks, so systems without any CoT block produce no
		// nested struct.
		XSystem sys = new XSystemCollector(MASKPARAM_VARNAME);
		for (ControlBlock block : cotBlocks) {
			List<String> sysNames = block.getSystem().asSystemNames(true);
			XSystem curSys = sys;
			for (String sysName : sysNames) {
				curSys.addSystem(sysName);
				curSys = curSys.getSystem(sysName);
			}
			curSys.addBlock(block);
		}
		
		writeMaskParamStruct(sys, cw, pos, indent, true);
	}
	
	/**
	 * Writes structure that contains subsystem and block data for the system.
	 * 
	 * @param system System that is written under the information for the current system and block.
	 * @param cw Output.
	 * @param pos Position where we start.
	 * @param indent Indent width that is passed to the writer. 
	 * @param isRoot True if this is the root system. 
	 * @throws IOException
	 */
	private static void writeMaskParamStruct(XSystem system, CodeWriter cw, int pos, int indent, boolean isRoot) 
		throws IOException {
		// Only the root becomes a named struct tag; nested systems are anonymous structs declared
		// as member s<name>.
		if (isRoot) {
			cw.writeLine("struct " + system.getName() + " {", pos);
		} else {
			String descr = system.getDescription(); 
			if (descr != null && !descr.isEmpty()) {
				cw.writeCommentLine(descr, pos);
			} else {
				cw.writeCommentLine("Sub-system " + system.getName(), pos);
			}
			cw.writeLine("struct {", pos);
		}

		for (XSystem sys : system.getSystems()) {
			writeMaskParamStruct(sys, cw, pos + indent, indent, false);
		}

		for (Block block : system.getBlocks(false)) {
			// The collector tree only receives ControlBlocks through writeMaskParamStruct above,
			// so the cast holds there.
			ControlBlock tmp = (ControlBlock) block;
			// For example, block name "PI" with implementation "FiP16" gives type
			// PI_FIP16_MASK_PARAM.
			String type = (tmp.getName() + "_" + tmp.getUsedImplName() + "_MASK_PARAM").toUpperCase();
			cw.writeLine(type + " " + PREFIX_BLOCK + Utils.getCName(block.getMask().getName()) + ";", pos + indent);
		}

		String cName = Utils.getCName(system.getName()); 
		if (isRoot) {
			cw.writeLine("};", pos);
		} else {
			cw.writeLine("} " + PREFIX_SYSTEM + cName + ";", pos);
		}
	}
		
	/**
	 * Writes C structure for the given xsystem.
	 * 
	 * @param system Data for this system will be written as a struct.  
	 * @param cw Output.
	 * @param pos Position where we start.
	 * @param indent Indent width that is passed to the writer. 
	 * @param addSystemPrefix If 'true' the system name is prefixed with 's'.  
	 * @throws IOException
	 */
	private static void writeCStruct(XSystem system, CodeWriter cw, int pos, int indent, boolean addSystemPrefix) 
			throws IOException {
		String descr = system.getDescription(); 
		if (descr != null && !descr.isEmpty()) {
			cw.writeCommentLine(descr, pos);
		} else {
			cw.writeCommentLine("Sub-system " + system.getName(), pos);
		}
		cw.writeLine("struct {", pos);
		
		for (XSystem sys : system.getSystems()) {
			writeCStruct(sys, cw, pos + indent, indent, true);
		}
		
		for (Block block : system.getBlocks(false)) {
			String type;
			if (block instanceof ControlBlock) {
				ControlBlock tmp = (ControlBlock) block;
				// For example, "PI" with implementation "FiP16" gives type PI_FIP16.
				type = (tmp.getName() + "_" + tmp.getUsedImplName()).toUpperCase();
			} else if ((block instanceof IoBlock)) {
				IoBlock tmp = (IoBlock) block;
				if (tmp.isInport()) {
					type = tmp.getDataType().getName();
				} else if (tmp.isOutport()) {
					// Outports are stored as pointers to the output variable; inports hold the
					// value itself.
					type = tmp.getDataType().getName() + "*";
				} else {
					throw new IllegalStateException("Block " + block.getUniqueId(true) + ": Invalid IO Block type");
				}
			} else {
				throw new IllegalStateException("Block " + block.getUniqueId(true) + ": Invalid Block type");
			}
			
			cw.writeLine(type + " " + PREFIX_BLOCK + Utils.getCName(block.getMask().getName()) + ";", pos + indent);
		}

		String cName = Utils.getCName(system.getName()); 
		if (addSystemPrefix) {
			cw.writeLine("} " + PREFIX_SYSTEM + cName + ";", pos);
		} else {
			cw.writeLine("} " + cName + ";", pos);
		}
	}

	void writeControlBlockStructure(CodeWriter cw, int pos, int indent) throws IOException {
		writeCStruct(model.getBlockRoot(), cw, pos, indent, false);
	}
	
	void writeInportStructure(CodeWriter cw, int pos, int indent) throws IOException {
		writeCStruct(model.getInportRoot(), cw, pos, indent, false);
	}

	
	void writeOutportStructure(CodeWriter cw, int pos, int indent) throws IOException {
		writeCStruct(model.getOutportRoot(), cw, pos, indent, false);
	}
	
	/**
	 * After this, every lazy getter recomputes from the current model.
	 */
	void clear() {
		if (cotBlocks != null) {
			cotBlocks.clear();
			cotBlocks = null;
		}
		if (conflictingElements != null) {
			conflictingElements.clear();
			conflictingElements = null;
		}
		if (usedBlockTypes != null) {
			usedBlockTypes.clear();
			usedBlockTypes = null;
		}
		if (cotSaveFncBlocks != null) {
			cotSaveFncBlocks.clear();
			cotSaveFncBlocks = null;
		}
	}


	/**
	 * Builds the access path described at writeMaskParamStruct. For a block with mask name Gain in
	 * sub-system Sub below the root, where getCName leaves both names unchanged, it returns
	 * x2cMaskParam.sSub.bGain.
	 */
	static String getUniqueMaskParamName(ControlBlock block) {
		// The list returned by getParentSystems is modified here. Index 0 is taken to be the root,
		// which corresponds to x2cMaskParam itself.
		List<XSystem> systems = block.system.getParentSystems();
		systems.add(block.system);
		
		// Remove root 
		systems.remove(0);
		// Convert to useful structure names
		List<String> cSysNames = new ArrayList<String>();
		cSysNames.add(MASKPARAM_VARNAME);
		for (XSystem system : systems) {
			cSysNames.add(PREFIX_SYSTEM + Utils.getCName(system.getName()));
		}
		
		String sysName = Utils.joinString(ModelWriter.STRUCT_SEP, cSysNames);
		String name = sysName + STRUCT_SEP + PREFIX_BLOCK + Utils.getCName(block.getMask().getName());
		return name;
	}

    /**
     * Emits a rule-checker deviation marker as a comment. The indent argument is passed to the
     * writer as the position.
     */
    static void writeMisraFileDev(CodeWriter cw, String fileName, String type, String devId, int indent) throws IOException {
    	cw.writeCommentLine(String.format("RULECHECKER_comment(\"%s\", %s, \"see X2C MISRA Deviations, %s\", true_no_defect)", fileName, type, devId), indent);
    }

}
