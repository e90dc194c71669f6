package at.lcm.x2c.utils;

import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.Implementation;
import at.lcm.x2c.core.structure.ImplementationParameter;
import at.lcm.x2c.core.structure.MaskComboBox;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskDouble;
import at.lcm.x2c.core.structure.MaskParameter;

/**
 * Buffer sizes (in bytes) a Conversion-on-Target block needs on the target: the backup of its
 * mask parameter structure, its implementation parameter structure and the data of its save
 * function (cf. {@link at.lcm.x2c.core.structure.CConversion}).
 * 
 */
public class TargetResources {

	/** size of the mask parameter structure (float64 per double, uint8 per combo box) */
	public int maxMaskParamBufferSize = 0;

	/** size of the implementation parameter structure (saveable parameters, no flash arrays) */
	public int maxImpParamBufferSize = 0;

	/** number of bytes handed to the save function */
	public int maxSaveFncBufferSize = 0;

	/**
	 * Creates empty resources.
	 */
	public TargetResources() {
	}

	/**
	 * Creates the resources of the given block.
	 * 
	 * @param block control block
	 */
	public TargetResources(ControlBlock block) {
		// mask parameter structure: members in mask order, C alignment
		StructLayout maskStruct = new StructLayout();
		for (MaskParameter param : block.getMask().getParameters()) {
			MaskDataType type = param.getMaskDataType();
			if (type instanceof MaskDouble) {
				// Only doubles (8 bytes) and combo boxes (1 byte) take space; other mask types add
				// nothing.
				maskStruct.add(8, 1);
			} else if (type instanceof MaskComboBox) {
				maskStruct.add(1, 1);
			}
		}
		maxMaskParamBufferSize = maskStruct.size();

		StructLayout impStruct = new StructLayout();
		Implementation implementation = block.getUsedImplementation();
		if (implementation != null) {
			for (ImplementationParameter param : implementation.getParameters()) {
				if (param.isSaveable() && !param.isFlashArray()) {
					// Arrays count their RAM size in elements, and flash arrays are left out
					// entirely.
					int count = param.isArray() ? param.getRamArraySize() : 1;
					impStruct.add(param.getDataType().getByteSize(), count);
					// This is an unpadded sum, so it can be smaller than the structure. A uint8
					// followed by an int32 gives a structure of 8 bytes but 5 save bytes.
					maxSaveFncBufferSize += param.getDataType().getByteSize() * count;
				}
			}
		}
		maxImpParamBufferSize = impStruct.size();
	}

	/**
	 * Returns resources large enough for both this and <code>other</code>.
	 * 
	 * @param other resources to merge
	 * @return new resources holding the element-wise maximum
	 */
	public TargetResources merge(TargetResources other) {
		TargetResources merged = new TargetResources();
		// Each maximum is taken separately, so the three sizes may come from different blocks.
		merged.maxMaskParamBufferSize = Math.max(maxMaskParamBufferSize, other.maxMaskParamBufferSize);
		merged.maxImpParamBufferSize = Math.max(maxImpParamBufferSize, other.maxImpParamBufferSize);
		merged.maxSaveFncBufferSize = Math.max(maxSaveFncBufferSize, other.maxSaveFncBufferSize);
		return merged;
	}

	/**
	 * Size of a C structure whose members are aligned to their own size.
	 */
	private static class StructLayout {
		private int size = 0;
		private int alignment = 1;

		void add(int memberSize, int count) {
			// Each member starts at a multiple of its own size. For example, a double after a
			// 1-byte member starts at 8, so the size is 16.
			size = align(size, memberSize) + memberSize * count;
			alignment = Math.max(alignment, memberSize);
		}

		int size() {
			// Trailing padding to the largest member keeps the size a multiple of its alignment,
			// as C does for arrays of the structure.
			return align(size, alignment);
		}

		private static int align(int offset, int alignment) {
			// Alignment must be positive. For example, align(9, 8) gives 16.
			return (offset + alignment - 1) / alignment * alignment;
		}
	}
}
