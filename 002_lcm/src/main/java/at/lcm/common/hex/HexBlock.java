package at.lcm.common.hex;

import java.util.LinkedList;
import java.util.List;

/**
 * One continuous block of an IntelHexData image: start address (in units of the image's data
 * width) and its bytes. Blocks are chained to their neighbours in address order.
 */
public class HexBlock {
	long address;

	LinkedList<Byte> data = new LinkedList<Byte>();

	HexBlock next;

	HexBlock previous;

	boolean hasNext() {
		return next != null;
	}

	/**
	 * Takes this block out of the chain by linking its neighbours to each other. The block keeps
	 * its own next link, so a walk over the chain can continue from it.
	 */
	void unlink() {
		// The first block of a chain has no previous and the last has no next.
		if (previous != null) {
			previous.next = next;
		}
		// The block also keeps its previous link, though no neighbour points to it any more.
		if (next != null) {
			next.previous = previous;
		}
	}

	/**
	 * @return start address in units of the image's data width
	 */
	public long getAddress() {
		return address;
	}

	/**
	 * @return the bytes of this block
	 */
	public List<Byte> getData() {
		// The live list: changes go straight into the block.
		return data;
	}
}
