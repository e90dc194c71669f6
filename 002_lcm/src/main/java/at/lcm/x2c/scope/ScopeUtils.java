/*
 * Two static helpers with no shared state. The first gathers a model's control blocks that have
 * any inport or outport and sorts them case-insensitively by unique id. The second merges a
 * block's mask inport and outport names into one array sorted case-insensitively.
 */
package at.lcm.x2c.scope;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class ScopeUtils {

	private ScopeUtils() {
		/* Prevent instantiating */
	}


	public static ControlBlock[] getPortBlocks( Model model ) {
		List<ControlBlock> portBlocks = new ArrayList<ControlBlock>();

		for( ControlBlock block : model.getControlBlocks() ) {
			// A block with at least one inport or outport qualifies; blocks with neither are left
			// out of the result.
			if( (block.getInportSize() > 0) || (block.getOutportSize() > 0) ) {
				portBlocks.add( block );
			}
		}
		
	    Collections.sort( portBlocks, new Comparator<ControlBlock>() {
	    	public int compare( ControlBlock o1, ControlBlock o2 ) {
	    		// Ids differing only in case compare equal, and because Collections.sort is
	    		// stable, such blocks keep the order in which the model returned them.
	    		return o1.getUniqueId().compareToIgnoreCase( o2.getUniqueId() );
	    	}
	    });

	    return portBlocks.toArray( new ControlBlock[ portBlocks.size() ] );
	}
	
	public static String[] getPortNames( ControlBlock block ) {
		// Read port names
		String[] strInports = block.getMask().getMaskInportNames();
		String[] strOutports = block.getMask().getMaskOutportNames();
		// The capacity is the sum of both name counts, so the list never grows while the two
		// arrays are appended.
		ArrayList<String> portNameList = new ArrayList<String>(strInports.length + strOutports.length);
		Collections.addAll(portNameList, strInports);
		Collections.addAll(portNameList, strOutports);
		String[] strPortNames = portNameList.toArray(new String[portNameList.size()]);
	    // Sort
	    Arrays.sort(strPortNames, new Comparator<String>() {
	    	// The object sort is stable, so two names differing only in case keep their merged
	    	// order, with inport names ahead of outport names.
	    	public int compare( String o1, String o2 ) {
	    		return o1.compareToIgnoreCase( o2 );
	    	}
	    });
	    
	    return strPortNames;
	}

}
