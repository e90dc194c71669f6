/*
 * Groups control blocks that share one sample-time factor, tsFact, keeping them in the order add
 * is called.
 */
package at.lcm.x2c.core.structure;

import java.util.ArrayList;

class SampleTimeBlocks {
	ArrayList<ControlBlock> blocks = new ArrayList<ControlBlock>();

	int tsFact;
	
	SampleTimeBlocks(int tsFact) {
		this.tsFact = tsFact;
	}
	
	void add(ControlBlock block) {
		this.blocks.add(block);
	}
}
