/*
 * Static helpers for model-wide naming and checks. getUniqueBlockName builds a dotted C-style name
 * for a block: from its system path when structure is enabled, otherwise from a prefix chosen by
 * block kind. getStaticParameterIdConflictMessage finds static parameter IDs shared by two or more
 * blocks and formats them as report lines.
 */
package at.lcm.x2c.core.structure;

import at.lcm.x2c.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ModelUtils {

	private static final Logger logger = LogManager.getLogger();

	private static final String UNIQUE_C_SEP = ".";

	public static String getUniqueBlockName(Block block, boolean structureEnabled) {
		final String name;

		if (structureEnabled) {
			// The first entry is treated as the root and gets no prefix; the block's own system is
			// appended last.
			List<XSystem> systems = block.system.getParentSystems();
			systems.add(block.system);

			XSystem root = systems.remove(0);

			List<String> cSysNames = new ArrayList<>();

			for (XSystem system : systems) {
				cSysNames.add("s" + Utils.getCName(system.getName()));
			}

			cSysNames.add(0, Utils.getCName(root.getName()));

			String sysName = Utils.joinString(UNIQUE_C_SEP, cSysNames);

			// For a root named Main, a subsystem Ctrl and a mask named Gain, with getCName leaving
			// them unchanged, this gives "x2cModel.Main.sCtrl.bGain". A block directly in the root
			// gives "x2cModel.Main.bGain".
			name = new StringBuilder().append("x2cModel.").append(sysName).append(UNIQUE_C_SEP).append("b").append(Utils.getCName(block.getMask().getName()))
					.toString();
		} else {
			// Without structure, only ControlBlocks and IoBlocks that are inports or outports get
			// a name; anything else is logged and throws IllegalStateException.
			if (block instanceof ControlBlock) {
				name = "T" + Model.getBlockName(block);
			} else if (block instanceof IoBlock) {
				if (((IoBlock) block).isInport()) {
					name = "Inports." + Model.getBlockName(block);
				} else if (((IoBlock) block).isOutport()) {
					name = "Outports.p" + Model.getBlockName(block);
				} else {
					logger.error("Block {}: Invalid IO-block type", block.getMask().getName());
					throw new IllegalStateException("Invalid IO-block type");
				}

			} else {
				logger.error("Block {}: Invalid block type", block.getMask().getName());
				throw new IllegalStateException("Invalid block type");
			}
		}

		return name;
	}

	public static String[] getStaticParameterIdConflictMessage(Model model) {
		List<String> log = new ArrayList<>();

		log.add("*** Static ID conflicts ***");
		log.add("Static ID | Block names");

		// A TreeMap makes the report list conflicts in ascending ID order.
		Map<Integer, List<Block>> conflicts = new TreeMap<>();
		Map<Integer, Block> staticIds = new HashMap<>();

		Block[] blocks = model.getAllBlocks();

		for (Block block : blocks) {
			if (block.isStaticParameterId()) {
				int id = block.getParameterId();

				// The first block with an ID is only remembered. When a second block appears, the
				// list is seeded with the first one and then the current one. For example, three
				// blocks with ID 5 give one line listing all three.
				if (staticIds.containsKey(id)) {

					if (!conflicts.containsKey(id)) {
						conflicts.put(id, new ArrayList<Block>());
						conflicts.get(id).add(staticIds.get(id));
					}

					conflicts.get(id).add(block);
				} else {
					staticIds.put(id, block);
				}
			}
		}

		for (Map.Entry<Integer, List<Block>> entry : conflicts.entrySet()) {

			StringBuilder names = new StringBuilder();

			for (Block block : entry.getValue()) {
				names.append(block.getUniqueId(true));
				names.append(", ");
			}

			// Removes the trailing ", ". Each list has at least two blocks, so the builder is
			// never too short.
			names.setLength(names.length() - 2);

			String curLine = entry.getKey() + " | " + names.toString();

			log.add(curLine);
		}

		// With no conflicts, only the two header lines are returned.
		return log.toArray(new String[log.size()]);
	}

}
