package at.lcm.x2c.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** C type names and sizes of {@link ControllerDataType} as the generated code uses them. */
public class ControllerDataTypeTest {

	@Test
	public void namesAndSizes() {
		String[] names = { "bool", "int8", "int16", "int32", "int64", "uint8", "uint16", "uint32",
				"uint64", "float32", "float64" };
		int[] bytes = { 1, 1, 2, 4, 8, 1, 2, 4, 8, 4, 8 };
		ControllerDataType[] types = ControllerDataType.values();
		// The lists follow the enum order; a new type must be added to both lists.
		assertEquals(names.length, types.length);
		for (int i = 0; i < types.length; i++) {
			assertEquals(names[i], types[i].getName());
			assertEquals(bytes[i], types[i].getByteSize());
			assertSame(types[i], ControllerDataType.fromName(names[i]));
		}
		assertEquals(16, ControllerDataType.INT16.getBitWidth());
		// BOOL is a 1 bit integer, so its Q value is the value itself
		assertEquals(1, ControllerDataType.BOOL.getBitWidth());
		assertTrue(ControllerDataType.BOOL.isInteger());
		assertFalse(ControllerDataType.FLOAT32.isInteger());
		assertTrue(ControllerDataType.INT8.isSigned() && !ControllerDataType.UINT32.isSigned());
	}

	@Test(expected = IllegalArgumentException.class)
	public void unknownNameIsRejected() {
		// fromName matches the lower case C name only.
		ControllerDataType.fromName("INT16");
	}
}
