package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_29 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		moveEnableBlocks(node);
		// Also strips enable blocks from control blocks outside a model's systems, e.g. in block
		// files, without moving them anywhere.
		removeEnableBlocks(node);
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * The enable blocks of the control blocks move to their system, where they come first. An
	 * enable block held by several blocks of a system, or already held by a parent system, is
	 * kept once.
	 */
	private static void moveEnableBlocks(XMLNode node) {
		if (node.getName().equals("Model")) {
			for (XMLNode system : node.getNodes()) {
				if (system.getName().equals("System")) {
					// Root systems start with no parent enable blocks.
					moveEnableBlocks(system, new ArrayList<XMLNode>());
				}
			}
		}
	}

	private static void moveEnableBlocks(XMLNode system, List<XMLNode> parentEnableBlocks) {
		List<XMLNode> enableBlocks = new ArrayList<>();
		for (XMLNode block : system.getNodes()) {
			if (block.getName().equals("ControlBlock")) {
				for (XMLNode subNode : block.getNodes()) {
					if (subNode.getName().equals("EnableBlock") && !enableBlocks.contains(subNode)
							&& !parentEnableBlocks.contains(subNode)) {
						enableBlocks.add(subNode);
					}
				}
				// Removes the enable blocks from the block only; the system's child list being
				// walked is not changed.
				removeEnableBlocks(block);
			}
		}
		for (int i = 0; i < enableBlocks.size(); i++) {
			// Inserting at index i keeps the order in which the enable blocks were found and puts
			// them before all blocks.
			system.addNode(i, enableBlocks.get(i));
		}
		// Subsystems check against the enable blocks of all ancestors, this system included.
		List<XMLNode> allEnableBlocks = new ArrayList<>(parentEnableBlocks);
		allEnableBlocks.addAll(enableBlocks);
		// The enable blocks just inserted are not named System, so they are skipped here.
		for (XMLNode subSystem : system.getNodes()) {
			if (subSystem.getName().equals("System")) {
				moveEnableBlocks(subSystem, allEnableBlocks);
			}
		}
	}

	/*
	 * Control blocks hold no enable blocks any more (e.g. in block files).
	 */
	private static void removeEnableBlocks(XMLNode node) {
		if (node.getName().equals("ControlBlock")) {
			XMLNode[] subNodes = node.getNodes();
			// Backwards, so removing a node does not shift the nodes still to visit.
			for (int i = subNodes.length - 1; i >= 0; i--) {
				if (subNodes[i].getName().equals("EnableBlock")) {
					node.rmNode(i);
				}
			}
		}
	}

}
