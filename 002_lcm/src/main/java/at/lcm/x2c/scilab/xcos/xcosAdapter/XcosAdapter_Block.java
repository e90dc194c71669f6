package at.lcm.x2c.scilab.xcos.xcosAdapter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.xcos.JavaController;
import org.scilab.modules.xcos.Kind;
import org.scilab.modules.xcos.ObjectProperties;
import org.scilab.modules.xcos.VectorOfDouble;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.io.ScilabTypeCoder;

/**
 * View of one Xcos block (plain or super block) for the model transformation: its label as Xcos
 * shows it (DESCRIPTION property) and, for X2C blocks, the exprs. Changes are written back into
 * the Xcos model object of the block.
 */
public class XcosAdapter_Block {

	private static final Logger logger = LogManager.getLogger(XcosAdapter_Block.class);

	private final BasicBlock block;
	private final long uid;
	private final Kind kind;
	private final XcosExprs exprs;

	/**
	 * @param block Xcos block (also a SuperBlock)
	 * @throws Exception if the exprs of an X2C block are malformed
	 */
	public XcosAdapter_Block(BasicBlock block) throws Exception {
		this.block = block;
		// All later property access goes through the controller by uid and kind.
		this.uid = block.getUID();
		this.kind = block.getKind();
		JavaController controller = new JavaController();
		VectorOfDouble vod = new VectorOfDouble();
		// The EXPRS property comes as an encoded vector and is decoded by ScilabTypeCoder.
		controller.getObjectProperty(uid, kind, ObjectProperties.EXPRS, vod);
		XcosExprs e;
		try {
			e = new XcosExprs(new ScilabTypeCoder().vec2var(vod));
		} catch (IndexOutOfBoundsException | IllegalArgumentException ex) {
			// empty or undecodable exprs: not an X2C block
			logger.debug("exprs not decodable: {}", ex.getMessage());
			// A null matrix gives exprs for which isX2cBlock is false.
			e = new XcosExprs((String[][]) null);
		}
		exprs = e;
	}

	public boolean isX2cBlock() {
		return exprs.isFromX2cBlock();
	}

	public XcosExprs getExprs() {
		return exprs;
	}

	/**
	 * @return the label stored in the exprs of the X2C block
	 */
	public String getX2cBlockLabel() {
		return exprs.getBlockLabel();
	}

	/**
	 * @return the label shown in Xcos ("" if none)
	 */
	public String getXcosBlockLabel() {
		String[] str = new String[1];
		new JavaController().getObjectProperty(uid, kind, ObjectProperties.DESCRIPTION, str);
		return (str[0] == null) ? "" : str[0].trim();
	}

	/**
	 * Stores the model identification in the exprs of the X2C block.
	 */
	public void updateModelIdentification(String modelIdentification) {
		// A null identification compares as "", the same value the setter stores, so nothing is
		// written when the exprs already hold "".
		if (isX2cBlock() && !exprs.getModelIdentification().equals(modelIdentification == null ? "" : modelIdentification)) {
			exprs.setModelIdentification(modelIdentification);
			writeExprs();
		}
	}

	/**
	 * Renames the block: an X2C block gets the label in its exprs and, if Xcos shows a label for
	 * it, that one too; a super block gets the label shown in Xcos. Nothing is written when a label
	 * is unchanged.
	 * @param shortLabel label within its system
	 * @param fullLabel label with the path of super blocks, or null (only logged)
	 */
	public void renameBlock(String shortLabel, String fullLabel) {
		logger.debug("rename {} -> {} ({})", this, shortLabel, fullLabel);
		String shown = getXcosBlockLabel();
		if (isX2cBlock()) {
			// Labels are only written when they change, so unchanged blocks are left untouched.
			if (!exprs.getBlockLabel().equals(shortLabel)) {
				exprs.setBlockLabel(shortLabel);
				writeExprs();
			}
			// An X2C block with no label shown in Xcos keeps showing none; other blocks always get
			// the label.
			if (!shown.isEmpty() && !shown.equals(shortLabel)) {
				block.setValue(shortLabel);
			}
		} else if (!shown.equals(shortLabel)) {
			block.setValue(shortLabel);
		}
	}

	private void writeExprs() {
		// This is encoded back in the layout the constructor decoded.
		VectorOfDouble vod = new ScilabTypeCoder().var2vec(exprs.getScilabExprs());
		new JavaController().setObjectProperty(uid, kind, ObjectProperties.EXPRS, vod);
	}

	@Override
	public String toString() {
		return "XcosAdapter_Block [id=" + block.getId() + ", uid=" + uid + ", x2c=" + isX2cBlock()
				+ (isX2cBlock() ? ", component=" + exprs.getComponentName() + ", label=" + exprs.getBlockLabel() : "")
				+ "]";
	}
}
