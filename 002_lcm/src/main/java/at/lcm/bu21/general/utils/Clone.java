package at.lcm.bu21.general.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Deep copies of objects by serialization.
 * 
 */
public class Clone {

	/**
	 * Returns a deep copy of <code>obj</code>: the object and everything it references are
	 * serialized and read back. All referenced objects must be serializable
	 * (transient fields are not copied).
	 * 
	 * @param obj object to copy
	 * @return the copy
	 * @throws CloneException if the object cannot be serialized or read back
	 */
	public static Object deepClone(Object obj) throws CloneException {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Closing the object stream flushes it before the bytes are taken below.
			try (ObjectOutputStream oos = new ObjectOutputStream(bos)) {
				oos.writeObject(obj);
			}
			try (ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))) {
				// A null obj comes back as null.
				return ois.readObject();
			}
		} catch (IOException | ClassNotFoundException ex) {
			// An object that is not serializable raises NotSerializableException, an IOException,
			// and ends here.
			throw new CloneException("Object could not be cloned: " + ex.getMessage(), ex);
		}
	}
}
