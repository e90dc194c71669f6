package at.lcm.x2c.core.structure;

import java.io.Serializable;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * Named part of a block (mask parameter, mask port, implementation and its ports and parameters)
 * that knows the block it belongs to.
 */
public abstract class BlockComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String name = "";

	/**
	 * Back reference to the owning block; null until a block adopts the component.
	 */
	protected Block dedicatedBlock;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Block getDedicatedBlock() {
		return dedicatedBlock;
	}

	/**
	 * Set by the owning block when the component is added, e.g. by Block.setMask or
	 * ControlBlock.addExistingImplementation.
	 */
	protected void setDedicatedBlock(Block block) {
		this.dedicatedBlock = block;
	}

	/**
	 * The reader stands on the component's start element.
	 */
	abstract void readFromXml(XMLStreamReader reader) throws Exception;

	abstract void writeToXml(XMLStreamWriter writer) throws XMLStreamException;
}
