package at.lcm.x2c.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Configuration archives (.xccf, .xscf): a ZIP file holding named XML entries, e.g.
 * "Protocol.xml" and "Communicator.xml". Several tools share one archive, each replacing only its
 * own entries.
 */
public final class ConfigArchive {

	/** Characters a configuration file name must not contain */
	private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";

	private ConfigArchive() {
	}

	/**
	 * Reads all entries of an archive, in the order they are stored.
	 *
	 * @param file archive
	 * @return entry name to content
	 * @throws IOException if the file cannot be read or is no archive
	 */
	public static Map<String, byte[]> read(File file) throws IOException {
		// The signature is checked first, so a file in another format fails here with a clear
		// message instead of being read as an archive.
		if (!isZipFile(file)) {
			throw new IOException("'" + file.getPath() + "' is not a configuration archive");
		}
		// Insertion order matches storage order, so a map passed back to write() keeps the entry
		// order. If an entry name repeats, the later content replaces the earlier one.
		Map<String, byte[]> entries = new LinkedHashMap<>();
		try (ZipInputStream zis = new ZipInputStream(new FileInputStream(file))) {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				// Directory entries are skipped; file entry names keep any folder path as stored.
				if (!entry.isDirectory()) {
					// Reads only up to the end of the current entry, because the zip stream
					// reports end of input there.
					entries.put(entry.getName(), readAll(zis));
				}
			}
		}
		return entries;
	}

	/**
	 * Like {@link #read(File)}, but gives an empty map if the file does not exist yet.
	 */
	public static Map<String, byte[]> readExisting(File file) throws IOException {
		if (!file.exists()) {
			return new LinkedHashMap<>();
		}
		return read(file);
	}

	/**
	 * Writes the entries as new archive, replacing the file. The archive is built in memory first,
	 * so a failure does not leave a truncated file behind.
	 */
	public static void write(File file, Map<String, byte[]> entries) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// The zip stream must be closed before toByteArray(), since closing writes the central
		// directory that completes the archive.
		try (ZipOutputStream zos = new ZipOutputStream(bos)) {
			for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
				zos.putNextEntry(new ZipEntry(entry.getKey()));
				zos.write(entry.getValue());
				zos.closeEntry();
			}
		}
		// Creates the file or truncates and replaces its whole content in one write.
		Files.write(file.toPath(), bos.toByteArray());
	}

	/**
	 * @return true if the file exists and starts with a ZIP signature
	 */
	public static boolean isZipFile(File file) {
		if (file == null || !file.isFile()) {
			return false;
		}
		byte[] head = new byte[4];
		try (InputStream is = new FileInputStream(file)) {
			// A file shorter than 4 bytes cannot carry a signature and counts as no archive.
			if (is.read(head) != head.length) {
				return false;
			}
		} catch (IOException e) {
			return false;
		}
		// "PK\3\4" starts an archive with entries, "PK\5\6" an empty one
		return head[0] == 'P' && head[1] == 'K'
				&& ((head[2] == 3 && head[3] == 4) || (head[2] == 5 && head[3] == 6));
	}

	/**
	 * Turns a model name into the base name of its configuration file.
	 *
	 * @return the trimmed name, or {@code null} for a missing name or one that cannot be a file
	 *         name
	 */
	public static String toFileName(String modelName) {
		if (modelName == null) {
			return null;
		}
		String name = modelName.trim();
		// "." and ".." would name the folder itself or its parent, not a file.
		if (name.isEmpty() || name.equals(".") || name.equals("..")) {
			return null;
		}
		for (char c : name.toCharArray()) {
			// Control characters below space are rejected as well. For example, "  Motor " gives
			// "Motor", and "a/b" gives null.
			if (c < ' ' || INVALID_NAME_CHARS.indexOf(c) >= 0) {
				return null;
			}
		}
		return name;
	}

	/**
	 * @see #getCandidates(File, File, String)
	 */
	public static List<File> getCandidates(File dir, String name) {
		return getCandidates(dir, null, name);
	}

	/**
	 * Places where a file of the given name is looked for, in order: the directory (the working
	 * directory if {@code null}), then the work directory if given and different.
	 */
	public static List<File> getCandidates(File dir, File workDir, String name) {
		List<File> candidates = new ArrayList<>();
		// With dir null, the name resolves against the working directory.
		candidates.add(new File(dir, name));
		// Folders are compared by absolute path, so a relative and an absolute path to the same
		// folder give one candidate. With dir null, the work directory is always added.
		if (workDir != null && (dir == null || !workDir.getAbsoluteFile().equals(dir.getAbsoluteFile()))) {
			candidates.add(new File(workDir, name));
		}
		return candidates;
	}

	/**
	 * @return the first candidate that is an existing file, {@code null} if none
	 */
	public static File getFirstExisting(List<File> candidates) {
		for (File candidate : candidates) {
			if (candidate.isFile()) {
				return candidate;
			}
		}
		return null;
	}

	private static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
