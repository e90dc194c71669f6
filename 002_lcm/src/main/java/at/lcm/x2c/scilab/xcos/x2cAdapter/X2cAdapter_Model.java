package at.lcm.x2c.scilab.xcos.x2cAdapter;

import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.scilab.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.xcos.JavaController;
import org.scilab.modules.xcos.Kind;
import org.scilab.modules.xcos.ObjectProperties;
import org.scilab.modules.xcos.VectorOfDouble;
import org.scilab.modules.xcos.VectorOfInt;
import org.scilab.modules.xcos.VectorOfScicosID;
import org.scilab.modules.xcos.block.BasicBlock;

/**
 * The X2C model built from an Xcos diagram. The diagram walk adds the blocks; then the links are
 * taken over from the Xcos model objects, the sample time is set and the parameters converted.
 * Xcos objects are addressed by their controller ids (cells of super block contents are made anew
 * on every walk).
 */
public class X2cAdapter_Model {

	private static final Logger logger = LogManager.getLogger(X2cAdapter_Model.class);

	/** Sample time used when no clock drives the X2C blocks (as for blocks outside a model). */
	public static final double DEFAULT_SAMPLE_TIME = 0.001;
	/** Default label of a super block without label. */
	public static final String DEFAULT_SUPERBLOCK_LABEL = "Subsystem";
	/** Default label of a block without label. */
	public static final String DEFAULT_BLOCK_LABEL = "Block";
	/** Mask parameter holding the sample time factor of a time dependent block. */
	public static final String TS_FACT = "ts_fact";

	/**
	 * This bounds the recursion of findSource; a link path that loops through split blocks would
	 * otherwise never end.
	 */
	private static final int MAX_DEPTH = 200;

	/** Path and name of a block in the model. */
	private static final class BlockRef {
		final List<String> systems;
		final String name;
		final X2cBlock block;

		BlockRef(List<String> systems, String name, X2cBlock block) {
			this.systems = systems;
			this.name = name;
			this.block = block;
		}
	}

	/** An output port resolved to an X2C block (data) or to a clock block (events). */
	private static final class Source {
		final long block;
		final int port;

		Source(long block, int port) {
			this.block = block;
			this.port = port;
		}
	}

	private final Model model = new Model();
	/**
	 * Keyed by object identity, not equals, so each Block maps to the exact X2cBlock made for it.
	 */
	private final Map<Block, X2cBlock> x2cBlocks = new IdentityHashMap<>();
	private final Map<String, X2cBlock> blocksById = new HashMap<>();
	/**
	 * Insertion order is walk order, so links, sample time factors and conversions are handled in
	 * the order the blocks were added.
	 */
	private final Map<Long, BlockRef> blocksByUid = new LinkedHashMap<>();
	private final Set<String> usedLabels = new HashSet<>();
	private final List<String> migrationMessages = new ArrayList<>();

	public X2cAdapter_Model() {
		logger.entry();
		logger.exit();
	}

	public Model getModel() {
		return model;
	}

	// ---- labels ----

	private static String path(List<String> prefix) {
		// At top level the path is empty, so the key of a label there is the separator followed by
		// the name.
		return (prefix == null) ? "" : String.join(Utils.SUPERBLOCK_SEP, prefix);
	}

	/**
	 * Names are unique per system path; e.g. with "Gain" and "Gain1" used, "Gain" becomes "Gain2".
	 * The same label in another system does not collide.
	 */
	private String unique(List<String> prefix, String label) {
		String p = path(prefix) + Utils.SUPERBLOCK_SEP;
		String name = label;
		for (int i = 1; usedLabels.contains(p + name); i++) {
			name = label + i;
		}
		usedLabels.add(p + name);
		return name;
	}

	/**
	 * @param prefix labels of the super blocks around the super block (null at top level)
	 * @param label label of the super block as shown in Xcos
	 * @return a label not yet used in the system (a number appended if needed, "/" replaced)
	 */
	public String getValidSuperBlockLabel(List<String> prefix, String label) {
		// The separator is replaced so a label cannot add a path level.
		String l = (label == null) ? "" : label.trim().replace(Utils.SUPERBLOCK_SEP, "_");
		if (l.isEmpty()) {
			l = DEFAULT_SUPERBLOCK_LABEL;
		}
		return unique(prefix, l);
	}

	/**
	 * @param label label of the block (only its last path element counts)
	 * @param prefix labels of the super blocks around the block (null at top level)
	 * @return the full label "Outer/Inner/Block", the block name not yet used in its system
	 */
	public String generateValidLabel(String label, List<String> prefix) {
		String l = Utils.getChildLabel(label);
		if (l.isEmpty()) {
			l = DEFAULT_BLOCK_LABEL;
		}
		List<String> full = new ArrayList<>();
		if (prefix != null) {
			full.addAll(prefix);
		}
		full.add(unique(prefix, l));
		return String.join(Utils.SUPERBLOCK_SEP, full);
	}

	// ---- blocks ----

	/** Called by X2cAdapter_Block for the block it made, before the walk adds its Block. */
	void putX2cBlock(X2cBlock block) {
		x2cBlocks.put(block.getBlock(), block);
	}

	void addMigrationMessages(List<String> messages) {
		migrationMessages.addAll(messages);
	}

	/**
	 * Adds the block to the model in the system given by the prefix.
	 * @param prefix labels of the super blocks around the block (null at top level)
	 * @param block block made by X2cAdapter_Block
	 * @param xcosBlock the Xcos block it stands for
	 * @throws Exception if the model refuses the block
	 */
	public void addBlock(List<String> prefix, Block block, BasicBlock xcosBlock) throws Exception {
		logger.entry(prefix, block, xcosBlock.getId());
		// The model takes the block first, so if it throws, no lookup entry is made for the block.
		model.addBlock(prefix, block);
		X2cBlock x2cBlock = x2cBlocks.get(block);
		if (x2cBlock == null) {
			// A Block that did not come from X2cAdapter_Block gets a fresh wrapper.
			x2cBlock = new X2cBlock(block);
		}
		x2cBlock.setModel(model);
		blocksById.put(xcosBlock.getId(), x2cBlock);
		// The prefix is copied, so later changes to the caller's list do not move the block.
		List<String> systems = (prefix == null) ? new LinkedList<String>() : new LinkedList<String>(prefix);
		blocksByUid.put(xcosBlock.getUID(), new BlockRef(systems, block.getMaskName(), x2cBlock));
		logger.exit();
	}

	/**
	 * @param id Xcos block id (model.uid in Scilab)
	 */
	public boolean hasBlockId(String id) {
		return blocksById.containsKey(id);
	}

	public X2cBlock getBlockByID(String id) {
		return blocksById.get(id);
	}

	public List<String> getMigrationMessages() {
		return new ArrayList<>(migrationMessages);
	}

	// ---- links ----

	private static long single(JavaController ctrl, long id, ObjectProperties p) {
		// getObjectProperty fills one-element arrays as out parameters; 0 stands for no object.
		long[] v = new long[1];
		ctrl.getObjectProperty(id, ctrl.getKind(id), p, v);
		return v[0];
	}

	private static List<Long> ids(JavaController ctrl, long id, ObjectProperties p) {
		VectorOfScicosID v = new VectorOfScicosID();
		ctrl.getObjectProperty(id, ctrl.getKind(id), p, v);
		List<Long> ret = new ArrayList<>();
		for (int i = 0; i < v.size(); i++) {
			ret.add(v.get(i));
		}
		return ret;
	}

	private static String interfaceFunction(JavaController ctrl, long block) {
		String[] s = new String[1];
		ctrl.getObjectProperty(block, Kind.BLOCK, ObjectProperties.INTERFACE_FUNCTION, s);
		return (s[0] == null) ? "" : s[0];
	}

	private static int portNumber(JavaController ctrl, long block) {
		VectorOfInt ipar = new VectorOfInt();
		ctrl.getObjectProperty(block, Kind.BLOCK, ObjectProperties.IPAR, ipar);
		// The first IPAR entry is the port number of a port block; -1 means none and matches no
		// port, since port numbers start at 1.
		return (ipar.size() > 0) ? ipar.get(0) : -1;
	}

	/** Property names and interface functions for following data or event links. */
	private static final class Flow {
		final ObjectProperties inputs;
		final ObjectProperties outputs;
		final List<String> splits;
		final String innerInput;
		final String innerOutput;

		Flow(ObjectProperties inputs, ObjectProperties outputs, List<String> splits, String innerInput, String innerOutput) {
			this.inputs = inputs;
			this.outputs = outputs;
			this.splits = splits;
			this.innerInput = innerInput;
			this.innerOutput = innerOutput;
		}
	}

	private static final Flow DATA = new Flow(ObjectProperties.INPUTS, ObjectProperties.OUTPUTS,
			Arrays.asList("SPLIT_f", "IMPSPLIT_f"), "IN_f", "OUT_f");
	/**
	 * innerOutput is used as a regular expression: "CLKOUTV?_f" matches the name both with and
	 * without the V.
	 */
	private static final Flow EVENTS = new Flow(ObjectProperties.EVENT_INPUTS, ObjectProperties.EVENT_OUTPUTS,
			Arrays.asList("CLKSPLIT_f"), "CLKINV_f", "CLKOUTV?_f");

	/**
	 * Follows the link at an input port back to the output port feeding it.
	 * @return the source, or null if unconnected or not resolvable
	 */
	private Source findSource(JavaController ctrl, long inPort, Flow flow, boolean stopAtX2c, int depth) {
		if (depth > MAX_DEPTH) {
			logger.warn("link path too deep at port {}", inPort);
			return null;
		}
		long link = single(ctrl, inPort, ObjectProperties.CONNECTED_SIGNALS);
		// Unconnected input.
		if (link == 0) {
			return null;
		}
		long port = single(ctrl, link, ObjectProperties.SOURCE_PORT);
		// Xcos keeps the direction in which the link was drawn, so the far end can be either the
		// source or the destination port.
		if (port == inPort) {
			// link drawn from the input to the output
			port = single(ctrl, link, ObjectProperties.DESTINATION_PORT);
		}
		if (port == 0) {
			return null;
		}
		long block = single(ctrl, port, ObjectProperties.SOURCE_BLOCK);
		// -1 if the port is not among the block's outputs of this flow.
		int index = ids(ctrl, block, flow.outputs).indexOf(port);
		// The X2C check comes first, so an X2C block is never looked into as a split or super
		// block.
		if (stopAtX2c && blocksByUid.containsKey(block)) {
			return new Source(block, index);
		}
		String fn = interfaceFunction(ctrl, block);
		if (flow.splits.contains(fn)) {
			List<Long> in = ids(ctrl, block, flow.inputs);
			// A split has one input, and the source lies behind it.
			return in.isEmpty() ? null : findSource(ctrl, in.get(0), flow, stopAtX2c, depth + 1);
		}
		if (fn.equals(flow.innerInput)) {
			// input of the surrounding super block
			long parent = single(ctrl, block, ObjectProperties.PARENT_BLOCK);
			// Port numbers start at 1; e.g. IN_f with port number 2 continues at the parent's
			// input in.get(1).
			int n = portNumber(ctrl, block);
			List<Long> in = (parent == 0) ? new ArrayList<Long>() : ids(ctrl, parent, flow.inputs);
			return (n < 1 || n > in.size()) ? null : findSource(ctrl, in.get(n - 1), flow, stopAtX2c, depth + 1);
		}
		// Otherwise the block is taken as a super block, and the search continues inside it at the
		// inner output block numbered index + 1. A block without such a child falls through.
		for (long child : ids(ctrl, block, ObjectProperties.CHILDREN)) {
			// super block: continue at its inner output block of that port number
			if (ctrl.getKind(child) == Kind.BLOCK && interfaceFunction(ctrl, child).matches(flow.innerOutput)
					&& portNumber(ctrl, child) == index + 1) {
				List<Long> in = ids(ctrl, child, flow.inputs);
				return in.isEmpty() ? null : findSource(ctrl, in.get(0), flow, stopAtX2c, depth + 1);
			}
		}
		// The clock search (stopAtX2c false) accepts any block as the source; the data search only
		// accepts X2C blocks.
		if (stopAtX2c) {
			logger.info("input fed by a non X2C block ({}), not linked", fn);
			return null;
		}
		return new Source(block, index);
	}

	/**
	 * Connects the model blocks as their Xcos blocks are linked: for every input port of an X2C
	 * block the feeding X2C block output is looked up through split blocks and super block borders.
	 * @throws Exception if the model refuses a connection
	 */
	public void generateX2cLinks() throws Exception {
		logger.entry();
		JavaController ctrl = new JavaController();
		for (Map.Entry<Long, BlockRef> e : blocksByUid.entrySet()) {
			BlockRef dest = e.getValue();
			List<Long> inputs = ids(ctrl, e.getKey(), ObjectProperties.INPUTS);
			for (int i = 0; i < inputs.size(); i++) {
				Source src = findSource(ctrl, inputs.get(i), DATA, true, 0);
				if (src == null) {
					logger.debug("{} input {} not connected to an X2C block", dest.name, i);
					continue;
				}
				// Never null: with stopAtX2c true a Source is only returned for a uid in
				// blocksByUid.
				BlockRef s = blocksByUid.get(src.block);
				logger.debug("link {}/{}:{} -> {}/{}:{}", s.systems, s.name, src.port, dest.systems, dest.name, i);
				model.connectBlocks(s.systems, s.name, src.port, dest.systems, dest.name, i);
			}
		}
		logger.exit();
	}

	// ---- sample time ----

	/**
	 * @return the period of the clock block driving the given block, or 0 if none is found
	 */
	private double clockPeriod(JavaController ctrl, long block) {
		// The first event input that leads to a clock with a known period decides.
		for (long evIn : ids(ctrl, block, ObjectProperties.EVENT_INPUTS)) {
			Source clock = findSource(ctrl, evIn, EVENTS, false, 0);
			if (clock != null) {
				VectorOfDouble rpar = new VectorOfDouble();
				ctrl.getObjectProperty(clock.block, Kind.BLOCK, ObjectProperties.RPAR, rpar);
				String fn = interfaceFunction(ctrl, clock.block);
				// SampleCLK: rpar = [period; offset], EVTDLY_c/EVTDLY_f (also inside CLOCK_c): rpar = [delay; ...]
				if (rpar.size() > 0 && rpar.get(0) > 0 && (fn.equals("SampleCLK") || fn.startsWith("EVTDLY"))) {
					return rpar.get(0);
				}
				logger.info("event source {} has no known period", fn);
			}
		}
		return 0;
	}

	/**
	 * Sets the model sample time to the smallest period of the clocks driving the X2C blocks
	 * ({@link #DEFAULT_SAMPLE_TIME} if none), the sample time factors of time dependent blocks
	 * from their ts_fact parameter, and updates the factors of the model.
	 * @throws Exception if a factor cannot be set
	 */
	public void updateSampletime() throws Exception {
		logger.entry();
		JavaController ctrl = new JavaController();
		double ts = 0;
		for (long uid : blocksByUid.keySet()) {
			double p = clockPeriod(ctrl, uid);
			// The smallest positive period wins; e.g. clocks of 0.001 and 0.0005 give 0.0005.
			if (p > 0 && (ts == 0 || p < ts)) {
				ts = p;
			}
		}
		if (ts == 0) {
			ts = DEFAULT_SAMPLE_TIME;
			logger.warn("no clock drives the X2C blocks: using default sample time {}", ts);
		}
		model.setSampleTime(ts);
		logger.info("model sample time: {}", ts);

		for (BlockRef ref : blocksByUid.values()) {
			X2cBlock b = ref.block;
			if (b.isTimeDependent() && Arrays.asList(b.getMask().getMaskParameterNames()).contains(TS_FACT)) {
				MaskDouble md = b.getMask().getMaskParameter(TS_FACT).getMaskDataType();
				double f = md.getData().getReal(0, 0);
				// Rounded to the nearest integer; e.g. 2.6 gives 3 and 2.5 gives 3.
				b.setSampleTimeFactor(Integer.valueOf((int) Math.round(f)));
			}
		}
		// This runs after the model sample time and all block factors are set.
		model.updateSampleTimeFactor();
		logger.exit();
	}

	/**
	 * Converts the block parameters of all blocks (mask values to implementation parameters).
	 * @throws Exception if a conversion fails
	 */
	public void convertParameters() throws Exception {
		logger.entry();
		for (BlockRef ref : blocksByUid.values()) {
			// Converted in walk order; the first failure stops the loop.
			ref.block.convertParameters();
		}
		logger.exit();
	}

	@Override
	public String toString() {
		return "X2cAdapter_Model [model=" + model.getName() + ", blocks=" + blocksByUid.size() + "]";
	}
}
