package at.lcm.x2c.core.structure.converter;

import at.lcm.bu21.general.utils.XMLNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts a x2c structure to the next structure version.
 */
public class Converter_26 {

	protected static XMLNode convert(XMLNode node) {
		if (node.getName() == null) {
			return node;
		}
		addSystems(node);
		// With an empty map, only this node itself is updated: blocks not found in any map get the
		// root path. Descent is left to convert.
		updateConnectedOutport(node, new HashMap<String, List<String>>());
		for (XMLNode nextnode : node.getNodes()) {
			convert(nextnode);
		}
		return node;
	}

	/*
	 * The block container of the model is replaced by three root systems: control blocks,
	 * inports and outports. The systems take the place of the container. Control blocks of an
	 * enabled subsystem (blocks with enable blocks) move to a subsystem of the control block
	 * root, one per enable configuration, e.g. "Enabled_u_Out" for blocks enabled by outport Out
	 * of block u. Links to blocks and enable blocks get the system path of their block.
	 */
	private static void addSystems(XMLNode node) {
		if (node.getName().equals("Model")) {
			XMLNode[] subNodes = node.getNodes();
			for (int i = 0; i < subNodes.length; i++) {
				if (subNodes[i].getName().equals("BlockContainer")) {
					XMLNode blocks = newSystem("blocks", "Control Blocks");
					XMLNode inports = newSystem("inports", "Inports");
					XMLNode outports = newSystem("outports", "Outports");
					Map<String, List<String>> paths = new HashMap<>();
					for (XMLNode block : subNodes[i].getNodes()) {
						// Computed before the block moves; IoBlocks ignore it.
						String systemName = getEnabledSystemName(block);
						List<String> path = new ArrayList<>();
						if (block.getName().equals("IoBlock")) {
							// Any BlockName other than "Inport" goes to the outports system.
							if (block.getAttribute("BlockName").equals("Inport")) {
								inports.addNode(block);
							} else {
								outports.addNode(block);
							}
						} else if (systemName.isEmpty()) {
							blocks.addNode(block);
						} else {
							XMLNode system = getNode(blocks, "System", systemName);
							if (system == null) {
								system = newSystem(systemName, "Enabled subsystem");
								blocks.addNode(system);
							}
							system.addNode(block);
							// Paths leave out the root system: [] for blocks in the root,
							// [systemName] for enabled blocks.
							path.add(systemName);
						}
						// Blocks without a mask share the key "". A later block with the same
						// label replaces the earlier path.
						paths.put(getLabel(block), path);
					}
					// The three systems are inserted at the same index in reverse order, so they
					// follow as blocks, inports, outports where the container was.
					node.rmNode(i);
					node.addNode(i, outports);
					node.addNode(i, inports);
					node.addNode(i, blocks);
					// Runs over the whole model once all paths are known. Converted outports lose
					// their OriginBlock, and converted enable blocks gain a child, so the later
					// call from convert leaves both unchanged.
					updateConnectedOutport(node, paths);
				}
			}
		}
	}

	private static XMLNode newSystem(String name, String description) {
		XMLNode system = new XMLNode("System");
		system.setAttribute("Name", name);
		system.setAttribute("Description", description);
		return system;
	}

	/**
	 * Returns the first direct child with the given name (and Name attribute, if given), or null.
	 */
	private static XMLNode getNode(XMLNode root, String nodeName, String name) {
		for (XMLNode curChild : root.getNodes()) {
			// A missing Name attribute never matches a given name.
			if (curChild.getName().equals(nodeName) && (name == null || name.equals(curChild.getAttribute("Name")))) {
				return curChild;
			}
		}
		return null;
	}

	/**
	 * Returns the label (mask name) of a block, or "" if it has no mask.
	 */
	private static String getLabel(XMLNode block) {
		XMLNode mask = getNode(block, "Mask", null);
		return (mask == null) ? "" : mask.getAttribute("Name");
	}

	/**
	 * Returns the name of the enabled subsystem of a block, or "" if the block is not enabled.
	 */
	private static String getEnabledSystemName(XMLNode block) {
		StringBuilder name = new StringBuilder();
		for (XMLNode curChild : block.getNodes()) {
			if (curChild.getName().equals("EnableBlock")) {
				// Enable blocks u/Out and v/En give "Enabled_u_Out_v_En". The same enable blocks
				// in a different order give a different system.
				name.append("_").append(curChild.getAttribute("BlockName"));
				name.append("_").append(curChild.getAttribute("OutportName"));
			}
		}
		return (name.length() == 0) ? "" : "Enabled" + name;
	}

	/*
	 * The origin block and port of a connected outport are replaced by a link to the source block
	 * with the system path of the block, enable blocks get the system path of their block. Blocks
	 * not in paths (e.g. in block files) are in a root system.
	 */
	private static void updateConnectedOutport(XMLNode node, Map<String, List<String>> paths) {
		if (node.getName().equals("ConnectedOutport")) {
			XMLNode origin = getNode(node, "OriginBlock", null);
			if (origin != null) {
				String blockName = origin.getAttribute("Name");
				// Removes the OriginBlock together with every other child of the outport.
				node.clearNodes();
				XMLNode link = new XMLNode("BlockLink");
				link.setAttribute("Name", blockName);
				// A block missing from paths gets an empty path, i.e. the root system.
				for (String system : getPath(paths, blockName)) {
					XMLNode systemNode = new XMLNode("System");
					systemNode.setText(system);
					link.addNode(systemNode);
				}
				node.addNode(link);
			}
		} else if (node.getName().equals("EnableBlock") && node.getNodeSize() == 0) {
			XMLNode systems = new XMLNode("Systems");
			for (String system : getPath(paths, node.getAttribute("BlockName"))) {
				XMLNode item = new XMLNode("Item");
				item.setText(system);
				systems.addNode(item);
			}
			node.addNode(systems);
		} else if (!paths.isEmpty()) {
			for (XMLNode nextnode : node.getNodes()) {
				updateConnectedOutport(nextnode, paths);
			}
		}
	}

	private static List<String> getPath(Map<String, List<String>> paths, String blockName) {
		List<String> path = paths.get(blockName);
		return (path == null) ? new ArrayList<String>() : path;
	}

}
