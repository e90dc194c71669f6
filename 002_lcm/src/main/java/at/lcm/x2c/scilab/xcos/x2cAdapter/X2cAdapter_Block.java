package at.lcm.x2c.scilab.xcos.x2cAdapter;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.scilab.xcos.x2cManager.X2cManager;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosAdapter_Block;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the X2C block of an Xcos X2C block for a model transformation: a new library block,
 * labelled and set up from the exprs the same way the block dialog does it.
 */
public class X2cAdapter_Block {

	private static final Logger logger = LogManager.getLogger(X2cAdapter_Block.class);

	private final X2cBlock x2cBlock;

	/**
	 * @param xcosBlock Xcos X2C block
	 * @param x2cModel model the block is made for; receives the block's migration messages
	 * @throws Exception if the component is unknown or the exprs do not fit the block
	 */
	public X2cAdapter_Block(XcosAdapter_Block xcosBlock, X2cAdapter_Model x2cModel) throws Exception {
		logger.entry(xcosBlock);
		XcosExprs exprs = xcosBlock.getExprs();
		// A fresh library block per Xcos block; label and model identification are set before the
		// exprs values are applied.
		x2cBlock = new X2cBlock(X2cLibraryManager.getInstance().getComponent(exprs.getComponentName()).getNewBlock());
		x2cBlock.setLabel(exprs.getBlockLabel());
		x2cBlock.setModelIdentification(exprs.getModelIdentification());
		X2cManager.getInstance().applyExprs(exprs, x2cBlock);
		// This must come before the walk calls addBlock with this Block, otherwise the model wraps
		// the Block in a new X2cBlock and loses this one.
		x2cModel.putX2cBlock(x2cBlock);
		// Each message gets the block label and type as its prefix.
		x2cModel.addMigrationMessages(XcosExprs.addBlockName(x2cBlock, x2cBlock.getLabel(), x2cBlock.getMigrationMessages()));
		logger.exit();
	}

	public Block getBlock() {
		return x2cBlock.getBlock();
	}
}
