package at.lcm.x2c.core.structure;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * System of a model: holds blocks and subsystems. A system can be enabled by outports of blocks
 * (enable blocks); its blocks then only run while all enable blocks of the system and of its
 * parent systems are set.
 */
public class XSystem implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Separator of the system and block names of unique ids. */
	static final String SEPARATOR = "/";

	private static final String XML_SYSTEM = "System";
	private static final String XML_NAME = "Name";
	private static final String XML_DESCRIPTION = "Description";

	private final String name;
	private final String description;
	private XSystem parent;
	private final List<XSystem> systems = new ArrayList<>();
	private final List<Block> blocks = new ArrayList<>();
	private final List<EnableBlock> enableBlocks = new ArrayList<>();

	public XSystem(String name) {
		this(name, "");
	}

	public XSystem(String name, String description) {
		this.name = name;
		this.description = description;
	}

	/**
	 * Adds a block and sets this system as the block's system.
	 * 
	 * @return false if the system holds a block of the same label
	 */
	public boolean addBlock(Block block) {
		// Labels are unique within one system. A duplicate label is rejected, and neither the list
		// nor the block is changed.
		if (getBlock(block.getMaskName()) != null) {
			return false;
		}
		blocks.add(block);
		// The owner is set only after the block is accepted. A block added to a second system
		// points to that one, while the first system still lists it.
		block.system = this;
		return true;
	}

	/**
	 * @return false if the system holds a subsystem of the same name
	 */
	public boolean addSystem(XSystem system) {
		// Subsystem names are unique among siblings. The parent is set only when the subsystem is
		// accepted.
		if (getSystem(system.getName()) != null) {
			return false;
		}
		systems.add(system);
		system.parent = this;
		return true;
	}

	/**
	 * @return the subsystem of this name; it is created if absent
	 */
	public XSystem addSystem(String name) {
		XSystem system = getSystem(name);
		if (system == null) {
			system = new XSystem(name);
			// Overridden in XSystemCollector, so there the created subsystem is a collector too.
			addSystem(system);
		}
		return system;
	}

	/**
	 * @return the subsystem of this name, or null
	 */
	public XSystem getSystem(String name) {
		for (XSystem system : systems) {
			if (system.getName().equals(name)) {
				return system;
			}
		}
		return null;
	}

	public XSystem[] getSystems() {
		return systems.toArray(new XSystem[systems.size()]);
	}

	/**
	 * @return the block of this label, or null
	 */
	public Block getBlock(String label) {
		for (Block block : blocks) {
			if (block.getMaskName().equals(label)) {
				return block;
			}
		}
		return null;
	}

	/**
	 * @param recursive true to include the blocks of all subsystems
	 */
	public Block[] getBlocks(boolean recursive) {
		// Own blocks come first, then the blocks of each subsystem depth first, in the order the
		// subsystems were added.
		List<Block> all = new ArrayList<>(blocks);
		if (recursive) {
			for (XSystem system : systems) {
				for (Block block : system.getBlocks(true)) {
					all.add(block);
				}
			}
		}
		return all.toArray(new Block[all.size()]);
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * @return the parent system, or null for a root system
	 */
	public XSystem getParent() {
		return parent;
	}

	/**
	 * @return a new list of all parent systems, root first, without this system
	 */
	public List<XSystem> getParentSystems() {
		List<XSystem> parents = new ArrayList<>();
		for (XSystem system = parent; system != null; system = system.parent) {
			// Inserting at the front puts the root first. For root/A/B, walking up from B gives A
			// and then root, and the result is [root, A].
			parents.add(0, system);
		}
		return parents;
	}

	/**
	 * @param excludeRoot true to leave out the root system
	 * @return a new list of the system names from the root down to this system
	 */
	public List<String> asSystemNames(boolean excludeRoot) {
		List<String> names = new ArrayList<>();
		List<XSystem> path = getParentSystems();
		// The list from getParentSystems is new, so adding to it changes no system.
		path.add(this);
		if (excludeRoot) {
			// For a root system the path becomes empty, and getUniqueId(true) then returns "".
			path.remove(0);
		}
		for (XSystem system : path) {
			names.add(system.getName());
		}
		return names;
	}

	/**
	 * @param excludeRoot true to leave out the root system
	 * @return the system path, e.g. "blocks/Sub"
	 */
	public String getUniqueId(boolean excludeRoot) {
		// For system Sub under root "blocks", the result is "blocks/Sub" with false and "Sub" with
		// true.
		return String.join(SEPARATOR, asSystemNames(excludeRoot));
	}

	/**
	 * Enables this system by an outport of a block.
	 * 
	 * @throws Exception if the block has no such outport
	 */
	public void addEnableBlock(Block block, String outportName, EnableMode mode) throws Exception {
		// The order of adding matters: getNextEnableBlock returns the last one added.
		enableBlocks.add(new EnableBlock(block, outportName, mode));
	}

	/**
	 * @return a new list of the enable blocks of all parent systems (root first) and of this system
	 */
	public List<EnableBlock> getEnableBlocks() {
		List<EnableBlock> all = new ArrayList<>();
		for (XSystem system : getParentSystems()) {
			all.addAll(system.enableBlocks);
		}
		all.addAll(enableBlocks);
		return all;
	}

	/**
	 * @return the nearest enable block of this system or its parents, or null
	 */
	public EnableBlock getNextEnableBlock() {
		for (XSystem system = this; system != null; system = system.parent) {
			if (!system.enableBlocks.isEmpty()) {
				// Only the last enable block of the nearest system that has any is returned;
				// earlier ones and those of parents are ignored.
				return system.enableBlocks.get(system.enableBlocks.size() - 1);
			}
		}
		return null;
	}

	/**
	 * @return mode of the nearest enable block, or null if the system is not enabled
	 */
	public EnableMode getEnableMode() {
		EnableBlock enableBlock = getNextEnableBlock();
		return (enableBlock == null) ? null : enableBlock.getMode();
	}

	/**
	 * Writes enable blocks, blocks and subsystems.
	 */
	public void writeXml(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeStartElement(XML_SYSTEM);
		writer.writeAttribute(XML_NAME, name);
		writer.writeAttribute(XML_DESCRIPTION, description);
		for (EnableBlock enableBlock : enableBlocks) {
			// data2xml declares Exception. Other exceptions are wrapped so that this method only
			// throws XMLStreamException, and an XMLStreamException passes through unwrapped.
			try {
				enableBlock.data2xml(writer);
			} catch (XMLStreamException e) {
				throw e;
			} catch (Exception e) {
				throw new XMLStreamException(e);
			}
		}
		for (Block block : blocks) {
			block.data2xml(writer);
		}
		for (XSystem system : systems) {
			system.writeXml(writer);
		}
		writer.writeEndElement();
	}

	/**
	 * Reads enable blocks, blocks and subsystems into this system. The reader stands on the System
	 * start element; it is left on the event after the System end element.
	 */
	public void readXml(XMLStreamReader reader) throws Exception {
		if (!reader.isStartElement() || !reader.getLocalName().equals(XML_SYSTEM)) {
			throw new Exception("Error parsing XML file!");
		}
		// Moves off the System start element onto the first child.
		reader.next();
		// every reader below leaves the reader on the event after its element
		while (reader.isStartElement()) {
			String element = reader.getLocalName();
			if (element.equals(EnableBlock.XML_CLASS)) {
				EnableBlock enableBlock = new EnableBlock();
				enableBlock.xml2data(reader);
				enableBlocks.add(enableBlock);
			} else if (element.equals(XML_SYSTEM)) {
				// Name and description must be read here, because the nested readXml moves the
				// reader past the start element.
				XSystem system = new XSystem(reader.getAttributeValue(null, XML_NAME),
						reader.getAttributeValue(null, XML_DESCRIPTION));
				system.readXml(reader);
				// The subsystem is fully read before the name check, so a duplicate aborts the
				// whole read.
				if (!addSystem(system)) {
					throw new Exception("System " + system.getName() + " already exists in system " + getUniqueId(false));
				}
			} else {
				Block block;
				if (element.equals(ControlBlock.XML_ELEMENT)) {
					block = new ControlBlock();
				} else if (element.equals(IoBlock.class.getSimpleName())) {
					block = new IoBlock();
				} else {
					// An unknown child element aborts the read; nothing is skipped.
					throw new Exception("Error parsing XML file: unknown element '" + element + "'");
				}
				block.xml2data(reader);
				if (!addBlock(block)) {
					throw new Exception("Block " + block.getMaskName() + " already exists in system "
							+ getUniqueId(false));
				}
			}
		}
		// Any event other than the System end element after the children, e.g. text, ends the read
		// with this error.
		if (!reader.isEndElement() || !reader.getLocalName().equals(XML_SYSTEM)) {
			throw new Exception("Error parsing XML file!");
		}
		// Moving past the end element lets the caller's loop see the next sibling.
		reader.next();
	}
}
