/*
 * Wraps an Xcos diagram and converts its X2C blocks into blocks of an X2C model. Each constructor
 * builds or takes a diagram from a super block, a loaded diagram, a bare graph model or a Scilab
 * diagram list, and ends with the mxGraphModel that every query reads. walk() goes through that
 * model's cells, recurses into each super block with a fresh adapter, and renames and adds each
 * X2C block. The label prefix path and the model identification are handed down to nested
 * adapters. The X2C model must be set before walk() reaches a super block or an X2C block, because
 * it is dereferenced there.
 */
package at.lcm.x2c.scilab.xcos.xcosAdapter;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.scilab.utils.Utils;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Block;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Model;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGraphModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabMList;
import org.scilab.modules.xcos.JavaController;
import org.scilab.modules.xcos.Kind;
import org.scilab.modules.xcos.ObjectProperties;
import org.scilab.modules.xcos.VectorOfInt;
import org.scilab.modules.xcos.VectorOfScicosID;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.block.SuperBlock;
import org.scilab.modules.xcos.block.TextBlock;
import org.scilab.modules.xcos.graph.XcosDiagram;
import org.scilab.modules.xcos.graph.model.XcosCellFactory;
import org.scilab.modules.xcos.io.ScilabTypeCoder;
import org.scilab.modules.xcos.io.scicos.DiagramElement;
import org.scilab.modules.xcos.io.scicos.ScicosFormatException;

public class XcosAdapter_Diagram {
	
	private static final Logger logger = LogManager.getLogger(XcosAdapter_Diagram.class);
	
	/**
	 * Null when the adapter was built from a bare mxGraphModel; no method here other than the
	 * constructors reads it.
	 */
	private XcosDiagram xcos_diagram;
	private mxGraphModel xcos_model;
	/**
	 * May be null; it is only needed by walk() and the XcosDiagram constructor's naming step.
	 */
	private X2cAdapter_Model x2c_model;
	private String modelIdentification = null;

	@SuppressWarnings("unused")
	private XcosAdapter_Diagram() {	
	}

	public XcosAdapter_Diagram(SuperBlock block, X2cAdapter_Model x2c_model) throws Exception {
		logger.entry();
		this.x2c_model = x2c_model;
		final JavaController controller = new JavaController();
		VectorOfScicosID children = new VectorOfScicosID();
		controller.getObjectProperty(block.getUID(), block.getKind(), ObjectProperties.CHILDREN, children);
		logger.trace("Super Block : UID = {} | KIND = {}", block.getUID(), block.getKind());
		logger.trace("Super Block : CHILDREN = {}", ScilabTypeCoder.toString(children));
	
		//set up the xcos diagramm, it's views for the super block
		xcos_diagram = new XcosDiagram(controller, block.getUID(), Kind.BLOCK, block.getId());
		XcosCellFactory.insertChildren(controller, xcos_diagram);

		// The vector is emptied before it is reused for the diagram's children, so this trace
		// reflects only the second query.
		children.clear();
		controller.getObjectProperty(xcos_diagram.getUID(), xcos_diagram.getKind(), ObjectProperties.CHILDREN, children);
		logger.trace("Super Block As Diagram : UID = {} | KIND = {}", xcos_diagram.getUID(), xcos_diagram.getKind());
		logger.trace("Super Block As Diagram : CHILDREN = {}", ScilabTypeCoder.toString(children));
		
		xcos_model = (mxGraphModel) xcos_diagram.getModel();
		logger.exit();
	}

	public XcosAdapter_Diagram(SuperBlock block) throws Exception {
		this(block, null);
	}

	public XcosAdapter_Diagram(XcosDiagram xcos_diagram, X2cAdapter_Model x2c_model) throws Exception{
		logger.entry();
		this.x2c_model = x2c_model;
		this.xcos_diagram = xcos_diagram;
		
		// The X2C model, when given, takes the diagram title as its name; without one, naming is
		// skipped.
		xcos_model = (mxGraphModel) this.xcos_diagram.getModel();
		if(x2c_model == null) {
			logger.debug("No X2C model - skip setting a name for it");
		} else {
			x2c_model.getModel().setName(xcos_diagram.getTitle());
			logger.info("Set X2C Model name : {}", xcos_diagram.getTitle());
		}
		logger.exit();
	}
	
	public XcosAdapter_Diagram(XcosDiagram xcos_diagram) throws Exception{
		this(xcos_diagram, null);
	}
	
	/**
	 * No XcosDiagram exists for this source, so only the cell queries and walk() can be used.
	 */
	public XcosAdapter_Diagram(mxGraphModel xcos_model, X2cAdapter_Model x2c_model) {
		logger.entry();
		this.x2c_model = x2c_model;
		xcos_diagram = null;
		this.xcos_model = xcos_model;
		logger.exit();
	}

	public XcosAdapter_Diagram(mxGraphModel xcos_model) {
		this(xcos_model, null);
	}
	
	public XcosAdapter_Diagram(ScilabMList diagram_Mlist, X2cAdapter_Model x2c_model) throws ScicosFormatException {
		logger.entry();
		this.x2c_model = x2c_model;

		//and now as graph
		  DiagramElement scilabDiagElem = new DiagramElement(new JavaController());
		  // Decodes the Scilab list into a new XcosDiagram; a malformed list raises
		  // ScicosFormatException before any field beyond x2c_model is set.
		  xcos_diagram = scilabDiagElem.decode(diagram_Mlist, null);
		  xcos_model = (mxGraphModel) xcos_diagram.getModel();
		logger.exit();
	}
	
	public XcosAdapter_Diagram(ScilabMList diagram_Mlist) throws ScicosFormatException {
		this(diagram_Mlist, null);
	}
	
	/**
	 * Collects every cell of the graph model (blocks, links, ports and so on) into a set, so order
	 * is not kept.
	 */
	public Set<Object> getAllCells(){
		logger.entry();
		Set<Object> blockset = new HashSet<Object>();
		for(Object xcos_cell : xcos_model.getCells().values()) {
			blockset.add(xcos_cell);
		}
		return logger.exit(blockset);
	}
	
	/**
	 * Matches the exact runtime class name only, so subclasses of the named class are not
	 * included.
	 */
	public Set<Object> getAllCellsWithType(String className){
		logger.entry();
		Set<Object> blockset = new HashSet<Object>();
		for(Object xcos_cell : xcos_model.getCells().values())
		{
			if(className.equals(xcos_cell.getClass().getName())){
				blockset.add(xcos_cell);
			} else {
				logger.debug("skipping");
			}
		}
		return logger.exit(blockset);
	}
	
	/**
	 * Unlike the name-based variant, isInstance also accepts subclasses of cl.
	 */
	public Set<Object> getAllCellsWithType(Class<?> cl){
		Set<Object> blockset = new HashSet<Object>();
		for(Object xcos_cell : xcos_model.getCells().values())
		{
			if(cl.isInstance(xcos_cell))
			{
				blockset.add(xcos_cell);
			}
				
		}
		return logger.exit(blockset);
	}
	
	/**
	 * Entry point for the top-level diagram: starts with a null prefix, meaning no enclosing super
	 * block.
	 */
	public void walk() throws Exception {
		logger.entry();
		walk(null);
		logger.exit();
	}
	
	/**
	 * Each nested call gets the list of super block labels above it; X2C labels and model entries
	 * are built from that path.
	 */
	private void walk(List<String> superBlockPreFix) throws Exception {
		logger.entry(superBlockPreFix);

		logger.debug("XCos Model : {} | cell size = {}", xcos_model, xcos_model.getCells().size());

		List<Object> cells = new ArrayList<Object>();
		// The loop runs over a copy of the cell values rather than the live map view.
		cells.addAll(xcos_model.getCells().values());
		for (Object xcos_cell : cells) {
			logger.trace("Processing cell : {} | id = {}", xcos_cell, ((mxCell) xcos_cell).getId());

			if (xcos_cell instanceof SuperBlock) {
				logger.debug("cell is SuperBlock");
				SuperBlock superBlock = (SuperBlock) xcos_cell;
				XcosAdapter_Block xcosBlock = new XcosAdapter_Block(superBlock);
				logger.trace("Super Block Prefix = {}", superBlockPreFix);
				logger.trace("Xcos Block Label = {}", xcosBlock.getXcosBlockLabel());
				// The X2C model derives a valid label from the prefix path and the Xcos label, and
				// the super block is renamed to it before its content is walked.
				String currentBlockLabel = x2c_model.getValidSuperBlockLabel(superBlockPreFix, xcosBlock.getXcosBlockLabel());
				xcosBlock.renameBlock(currentBlockLabel, null);
				XcosAdapter_Diagram xcosModelAdapter = new XcosAdapter_Diagram(superBlock, x2c_model);
				// Passes the identification down so nested X2C blocks are updated with the same
				// value as top-level ones.
				xcosModelAdapter.setModelIdentification(modelIdentification);
				logger.trace("Current Block Label = {}", currentBlockLabel);
				List<String> tmp;
				// Each child walk gets its own list, so siblings do not share it. For example,
				// prefix [A] with label B gives [A, B] to the child, while this level keeps [A].
				if (superBlockPreFix == null) {
					tmp = new LinkedList<String>();
				} else {
					tmp = new LinkedList<String>(superBlockPreFix);
				}

				tmp.add(currentBlockLabel);
				xcosModelAdapter.walk(tmp);

			} else if (xcos_cell instanceof BasicBlock && !(xcos_cell instanceof TextBlock)) {
				BasicBlock xcosBlock = (BasicBlock) xcos_cell;
				logger.debug("BasicBlock: {}", xcosBlock.toString());

				JavaController controller = new JavaController();
				
				String[] strValue = new String[1];
				controller.getObjectProperty(xcosBlock.getUID(), xcosBlock.getKind(), ObjectProperties.INTERFACE_FUNCTION, strValue);
				String interfaceFncName = strValue[0];
				
				// Two entries are read: index 0 is logged as the dependency on input u and index 1
				// as the dependency on time t. They are only logged.
				VectorOfInt depends = new VectorOfInt(2);
				controller.getObjectProperty(xcosBlock.getUID(), xcosBlock.getKind(), ObjectProperties.SIM_DEP_UT, depends);
				int dependsOnU = depends.get(0);
				int dependsOnT = depends.get(1);
				
				// strValue is reused here, so its single slot now holds the block type instead of
				// the interface function name.
				controller.getObjectProperty(xcosBlock.getUID(), xcosBlock.getKind(), ObjectProperties.SIM_BLOCKTYPE, strValue);
				String type = strValue[0];
				logger.debug("{} -- {}" ,xcosBlock.getClass().getName(), interfaceFncName);
				logger.debug("BasicBlock: id:{}; BlockType:{}; InterfaceFunctionName:{}; DependsOnT:{}; isDependsOnU:{}",
						xcosBlock.getId(), type, interfaceFncName,dependsOnT,dependsOnU);
				
				XcosAdapter_Block xcosBlockAdapt = new XcosAdapter_Block(xcosBlock);
				if(xcosBlockAdapt.isX2cBlock()) {
					logger.debug("BasicBlock == X2C block: {}", xcosBlockAdapt.toString());
					xcosBlockAdapt.updateModelIdentification(modelIdentification);
					//new Name & then add
					String currentBlockLabel = xcosBlockAdapt.getX2cBlockLabel();
					
					String shortBlockLabel = Utils.getChildLabel(currentBlockLabel);
					logger.trace("generateValidLabel : currentBlockLabel = {} | superBlockPreFix = {}", currentBlockLabel, superBlockPreFix);
					// Combines the block's X2C label with the super block path into a full label
					// that the X2C model accepts. The short label is then taken from that full
					// label.
					String fullBlockLabel = x2c_model.generateValidLabel(currentBlockLabel, superBlockPreFix);
					try {
						logger.trace("getChildLabel : fullBlockLabel = {}", fullBlockLabel);
						shortBlockLabel = Utils.getChildLabel(fullBlockLabel);
						logger.trace("renameBlock : shortBlockLabel = {} | fullBlockLabel = {}", shortBlockLabel, fullBlockLabel);
						xcosBlockAdapt.renameBlock(shortBlockLabel, fullBlockLabel);
						// The label is read again after renaming so the log shows the name
						// actually stored on the block.
						currentBlockLabel = xcosBlockAdapt.getX2cBlockLabel();
						
						X2cAdapter_Block x2cBlockAdapter = new X2cAdapter_Block(xcosBlockAdapt, x2c_model);
						Block x2c_block = x2cBlockAdapter.getBlock();
						// The block is registered under its super block path, together with the
						// Xcos cell it came from.
						x2c_model.addBlock(superBlockPreFix, x2c_block, xcosBlock);
						logger.info("block added: {}", currentBlockLabel);
					} catch (Exception e) {
						// Any failure while renaming, converting or adding is rethrown with the
						// full label in front. For example, label X and message m give "Block X:
						// m", with the cause kept.
						throw new Exception("Block "+fullBlockLabel+": "+e.getMessage(), e);
					}
				} else {
				    logger.debug("block is not a X2C block: {}", xcosBlockAdapt);
				}

			} else {
				logger.debug("cell: skip because other type: {}", xcos_cell);
			}
		}
	}
	
	public void setModelIdentification(String modelIdentification) {
		// A null identification is stored as an empty string, so nested adapters created by walk()
		// never hold null.
		if(modelIdentification == null) {
			modelIdentification = new String("");
		}
		this.modelIdentification = modelIdentification;
		
	}
}
