/*
 * Computes a CRC32 checksum that identifies a model's structure. Blocks are sorted by parameter
 * ID. For each block, the CRC is fed its unique label, an implementation ID, its parameter ID, and
 * the parameter IDs of the blocks feeding each mask inport. IO blocks have no used implementation
 * of their own, so a scratch ControlBlock in tmpBlock is reused across calls to derive a virtual
 * implementation ID from the IO block's data type.
 */
package at.lcm.x2c.core.structure;

import java.util.Arrays;
import java.util.Comparator;
import java.util.zip.CRC32;

public class ModelIdentifier {

	private static final int BLOCK_ID_INPORT = 32;
	private static final int BLOCK_ID_OUTPORT = 33;

	/**
	 * Created on the first IO block and reused afterwards; only its ID and its single
	 * implementation's ID change between uses.
	 */
	private ControlBlock tmpBlock;

	private final Model model;

	public ModelIdentifier(Model model) {
		this.model = model;
	}

	public long getIdentifier() throws Exception {

		Block[] blocks = model.getAllBlocks();

		// Sorting makes the checksum independent of the order getAllBlocks returns. Blocks with
		// equal parameter IDs keep their relative order, because object sorting is stable.
		Arrays.sort(blocks, new Comparator<Block>() {
			@Override
			public int compare(Block b1, Block b2) {
				return Integer.valueOf(b1.getParameterId()).compareTo(b2.getParameterId());
			}
		});

		CRC32 crc = new CRC32();

		for (Block block : blocks) {

			String uniqueLabel = block.getUniqueId(true);
			int paramId = block.getParameterId();
			int uniqueId = getBlockIdentifier(block);
			int[] inportsParamId = getConnectedBlockParamId(block);

			// string2byte keeps only the low byte of each character.
			byte[] uniqueLabelBytes = string2byte(uniqueLabel);
			crc.update(uniqueLabelBytes);

			// Each ID is cut to 16 bits and fed low byte first. For example, 70000 (0x11170)
			// becomes 0x1170 and is fed as 0x70, 0x11.
			byte[] uniqueIdBytes = short2byte((short) (uniqueId & 0xffff));
			crc.update(uniqueIdBytes);

			byte[] uniqueParamIdBytes = short2byte((short) (paramId & 0xffff));
			crc.update(uniqueParamIdBytes);

			// Unconnected inports contribute 0, so they still change the checksum by their
			// position.
			for (int inportParamId : inportsParamId) {
				byte[] inportParamIdBytes = short2byte((short) (inportParamId & 0xffff));
				crc.update(inportParamIdBytes);
			}
		}

		// The CRC32 value occupies the low 32 bits of the returned long.
		return crc.getValue();
	}

	private int getBlockIdentifier(Block block) throws Exception {

		final int id;

		if (block instanceof IoBlock) {
			id = getBlockIdentifier((IoBlock) block);
		} else if (block instanceof ControlBlock) {
			id = getBlockIdentifier((ControlBlock) block);
		} else {
			throw new IllegalArgumentException("Unsupported block type");
		}

		return id;
	}

	private int getBlockIdentifier(IoBlock block) throws Exception {

		int blockId;

		// Only blocks named Inport or Outport with ID 1 are mapped to the fixed constants; every
		// other IO block keeps its own ID.
		if (block.getName().equals("Inport") && block.getId() == 1) {
			blockId = BLOCK_ID_INPORT;
		} else if (block.getName().equals("Outport") && block.getId() == 1) {
			blockId = BLOCK_ID_OUTPORT;
		} else {
			blockId = block.getId();
		}

		final Implementation tmpImp;

		if (tmpBlock == null) {

			tmpBlock = new ControlBlock();
			tmpImp = new Implementation();

			tmpBlock.addExistingImplementation(tmpImp);
		} else {
			tmpImp = tmpBlock.getImplementations()[0];
		}

		tmpBlock.setId(blockId);

		int virtualImpId;

		// Only these seven data types have a virtual implementation ID; any other type throws.
		switch (block.getDataType()) {
		case BOOL:
			virtualImpId = 0;
			break;
		case INT8:
			virtualImpId = 1;
			break;
		case INT16:
			virtualImpId = 2;
			break;
		case INT32:
			virtualImpId = 3;
			break;
		case INT64:
			virtualImpId = 4;
			break;
		case FLOAT32:
			virtualImpId = 9;
			break;
		case FLOAT64:
			virtualImpId = 10;
			break;
		default:
			throw new IllegalArgumentException(String.format("Data type %s not supported for virtual I/O Block Implementation", block.getDataType().getName()));
		}

		tmpImp.setId(virtualImpId);

		// The unique ID comes from the scratch implementation, whose ID and block ID were just set
		// for this block.
		return tmpImp.getUniqueId();
	}

	private int getBlockIdentifier(ControlBlock block) throws Exception {
		return block.getUsedImplementation().getUniqueId();
	}

	private static int[] getConnectedBlockParamId(Block block) {
		MaskInport[] inports = block.getMask().getInports();

		// Entries stay 0 for inports with no connected block.
		int[] paramId = new int[inports.length];

		for (int i = 0; i < paramId.length; i++) {

			Block connectedBlock = inports[i].getConnectedBlock();

			if (connectedBlock != null) {
				paramId[i] = connectedBlock.getParameterId();
			}
		}

		return paramId;
	}

	private static byte[] short2byte(short data) {
		byte[] result = new byte[2];

		// The low byte goes first. 0x1234 gives {0x34, 0x12}; the 0xff mask drops sign-extended
		// bits from the shift.
		result[0] = (byte) (data >> 0 & 0xff);
		result[1] = (byte) (data >> 8 & 0xff);

		return result;
	}

	private static byte[] string2byte(String data) {
		byte[] result = new byte[data.length()];

		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) data.charAt(i);
		}

		return result;
	}
}
