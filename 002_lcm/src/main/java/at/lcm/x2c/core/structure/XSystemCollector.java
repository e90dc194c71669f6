package at.lcm.x2c.core.structure;

/**
 * System that only collects blocks of other systems (e.g. for writing a structure of a subset of
 * the model): adding a block leaves the block's own system unchanged.
 */
public class XSystemCollector extends XSystem {

	private static final long serialVersionUID = 1L;

	public XSystemCollector(String name) {
		super(name);
	}

	@Override
	public boolean addBlock(Block block) {
		// Restores the block's own system after the base class set it, so the collector only lists
		// the block.
		XSystem ownSystem = block.system;
		boolean isAdded = super.addBlock(block);
		block.system = ownSystem;
		return isAdded;
	}

	@Override
	public XSystem addSystem(String name) {
		XSystem system = getSystem(name);
		if (system == null) {
			// Subsystems created by name are collectors too, so blocks added to them also keep
			// their own system.
			system = new XSystemCollector(name);
			addSystem(system);
		}
		return system;
	}
}
