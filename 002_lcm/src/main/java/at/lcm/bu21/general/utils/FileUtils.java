package at.lcm.bu21.general.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;

/**
 * This class provides file utilities
 * 
 */
public class FileUtils {
	
	/**
	 * max byte count to copy at once
	 */
	private static final int MAX_COUNT = 67085312;
	
	/**
	 * This method copies the file <code>source</code> to <code>destination</code>
	 * @param source copied file
	 * @param destination new file
	 * @throws IOException
	 */
	public static void copy(String source, String destination) throws IOException {
		copy(new File(source),new File(destination));
	}
	
	/**
	 * This method copies the file <code>source</code> to <code>destination</code>
	 * @param source copied file
	 * @param destination new file
	 * @throws IOException
	 */
	public static void copy(File source, File destination) throws IOException {
		copy(source, destination, false);
	}

	/**
	 * This method copies the file <code>source</code> to <code>destination</code>
	 * @param source copied file
	 * @param destination new file
	 * @param force destination-file will be forcibly replaced.
	 * @throws IOException
	 */
	public static void copy(File source, File destination, boolean force) throws IOException {
		if(!source.exists())
			throw new IOException("Source does not exist");
		// Without force, an existing destination is refused before anything is written.
		if(!force && destination.exists())
			throw new IOException("Destination does already exist");
		if(source.isDirectory()) {
			// Directories named .svn are skipped with all their content.
			if(source.getName().compareTo(".svn")==0) return;
			destination.mkdirs();
			String[] files = source.list();
			for(String file : files) {
				// Nested entries are copied without force, so an existing file inside the
				// destination tree still fails the copy.
				copy(new File(source,file),new File(destination,file));
			}
		} else {
			// The destination needs a parent path, because getParentFile() is dereferenced here.
			destination.getParentFile().mkdirs();
			FileChannel inChannel = new FileInputStream(source).getChannel();
			FileChannel outChannel = new FileOutputStream(destination).getChannel();
			long pos = 0;
			long size = inChannel.size();
			while (pos < size) {
				// transferTo may move fewer bytes than requested, so the position advances by the
				// actual count until the whole size has been copied.
				pos += inChannel.transferTo(pos, MAX_COUNT, outChannel);
			}
			inChannel.close();
			outChannel.close();
		}
	}

	/**
	 * This method copies the bytes from <code>is</code> to <code>os</code>
	 * @param is input-stream
	 * @param os output-stream
	 * @throws IOException
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[1024];
	    int len = 0;
	    while ((len = is.read(buf)) != -1) {
	        os.write(buf, 0, len);
	    }
	}
	
	/**
	 * This method moves the file <code>source</code> to <code>destination</code>
	 * @param source moved file
	 * @param destination new file
	 * @throws IOException
	 */
	public static void move(String source, String destination) throws IOException {
		move(new File(source),new File(destination));
	}
	
	/**
	 * This method moves the file <code>source</code> to <code>destination</code>
	 * @param source moved file
	 * @param destination new file
	 * @throws IOException
	 */
	public static void move(File source, File destination) throws IOException {
		move(source, destination, false);
	}
	
	/**
	 * This method moves the file <code>source</code> to <code>destination</code>
	 * @param source moved file
	 * @param destination new file
	 * @param force destination-file will be forcibly replaced.
	 * @throws IOException
	 */
	public static void move(File source, File destination, boolean force) throws IOException {
		// The source is removed only after copy returned, so a failed copy leaves the source
		// untouched; the move is not atomic.
		copy(source,destination, force);
		delete(source);
	}
	
	/**
	 * This method deletes the file <code>del</code>
	 * @param del 
	 * @return true if the file is deleted otherwise false
	 */
	public static boolean delete(String del) {
		return delete(new File(del));
	}
	
	/**
	 * This method deletes the file <code>del</code>
	 * @param del
	 * @return true if the file is deleted otherwise false
	 */
	public static boolean delete(File del) {
		boolean bool = true;
		// A path that does not exist counts as deleted and yields true.
		if(del.exists()) {
			// A directory must be emptied first, because File.delete fails on a non-empty
			// directory.
			bool &= deleteContent(del);
			bool &= del.delete();
		}
		return bool;
	}
	
	/**
	 * This method deletes the files in <code>del</code>
	 * @param del
	 * @return true if the files are deleted otherwise false
	 */
	public static boolean delete(String... del) {
		boolean success = true;
		for(String d : del) {
			// Every entry is attempted even after a failure; the result is true only if all
			// succeeded.
			success &= FileUtils.delete(d);
		}
		return success;
	}
	
	/**
	 * This method deletes the files in <code>del</code>
	 * @param del
	 * @return true if the files are deleted otherwise false
	 */
	public static boolean delete(File... del) {
		boolean success = true;
		for(File d : del) {
			success &= FileUtils.delete(d);
		}
		return success;
	}

	/**
	 * This method deletes the content (all subdirectories) of the file <code>del</code> 
	 * @param del
	 * @return true if the content of the file is deleted otherwise false
	 */
	public static boolean deleteContent(String del) {
		return deleteContent(new File(del));
	}
	
	/**
	 * This method deletes the content (all subdirectories) of the file <code>del</code> 
	 * @param del
	 * @return true if the content of the file is deleted otherwise false
	 */
	public static boolean deleteContent(File del) {
		boolean bool = true;
		if(del.exists() && del.isDirectory()) {
			String[] files = del.list();
			for(String file : files) {
				bool &= FileUtils.delete(new File(del,file));
			}
		}
		return bool;
	}
	
	/**
	 * This method deletes all files in <code>del</code> without deleting subdirectories
	 * @param del
	 * @return true if the files are deleted otherwise false
	 */
	public static boolean deleteContentFiles(String del) {
		return deleteContentFiles(new File(del));
	}
	
	/**
	 * This method deletes all files in <code>del</code> without deleting subdirectories
	 * @param del
	 * @return true if the files are deleted otherwise false
	 */
	public static boolean deleteContentFiles(File del) {
		boolean bool = true;
		if(del.exists() && del.isDirectory()) {
			File[] files = del.listFiles();
			for(File file : files) {
				// Subdirectories and their content are kept; only plain files directly inside are
				// removed.
				if(!file.isDirectory()) bool &= file.delete();
			}
		}
		return bool;
	}
	
	/**
	 * This method creates a checksum for the file <code>file</code>
	 * @param file
	 * @return the checksum for <code>file</code>
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String checkSum(String file) throws IOException, NoSuchAlgorithmException {
		return checkSum(new File(file));
	}
	
	/**
	 * This method creates a checksum for the file <code>file</code>
	 * @param file
	 * @return the checksum for <code>file</code>
	 * @throws IOException
	 * @throws NoSuchAlgorithmException
	 */
	public static String checkSum(File file) throws IOException, NoSuchAlgorithmException {
		byte[] buff = new byte[1024];
		MessageDigest md = MessageDigest.getInstance("MD5");
	    DigestInputStream is = new DigestInputStream(new FileInputStream(file), md);
	    while (is.read(buff) > 0) {}
	    is.close();
	    // Leading zero bytes vanish in the hex string, so the result can be shorter than 32
	    // characters.
	    return new BigInteger(1, md.digest()).toString(16);
	}
	
	/**
	 * generates the MD5 check-sum of <code>content</code> as string
	 * @param content
	 * @return the check-sum as hexadecimal string
	 * @throws NoSuchAlgorithmException
	 */
	public static String getCheckSum(String content) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		// The bytes come from the platform default charset, so the sum can differ between
		// platforms for non-ASCII text.
		md.update(content.getBytes());
	    return new BigInteger(1, md.digest()).toString(16);
	}
	
	/**
	 * This method returns the file or path given by the array of strings.
	 * Every element of <code>path</code> contains one level of the path.
	 * 
	 * @param path
	 * @return file or path
	 */
	public static File getFile(String... path) {
		// An empty argument list yields null, not a File.
		File file = null;
		if(path.length > 0) {
			file = new File(path[0]);
			for(int k = 1; k < path.length; k++) {
				file = new File(file, path[k]);
			}
		}
		return file;
	}
	
	/**
	 * This method normalize the path given by <code>file</code>
	 * @param file
	 * @return normalized path
	 */
	public static String trimPath(String file) {
		return trimPath(new File(file)).getPath();
	}
	
	/**
	 * This method normalize the path given by <code>file</code>
	 * @param file
	 * @return normalized path
	 */
	public static File trimPath(File file) {
		LinkedList<String> pathList = new LinkedList<String>();
		// Backslash and slash separate levels; an absolute Unix path starts with an empty level.
		String[] strList = file.getPath().split("[\\\\/]");
		for(String str : strList) {
			if(str.compareTo(".") != 0) {
				// A ".." removes the previous level unless that level is a drive (contains ":") or
				// another "..". Example: C:\a\..\b\.\c becomes C:\b\c.
				if(str.compareTo("..") == 0 && pathList.size() > 0 && !pathList.getLast().contains(":") &&
						pathList.getLast().compareTo("..") != 0) {
					pathList.removeLast();
				} else {
					if(str.contains(":")) {
						// A drive element restarts the path, dropping everything before it.
						pathList.clear();
					}
					pathList.add(str);
				}
			}
		}
		String[] strArr = new String[0];
		return getFile(pathList.toArray(strArr));
	}

	/**
	 * This method returns the relative path <code>to</code> from the view of <code>from</code>
	 * @param from
	 * @param to
	 * @return relative path
	 */
	public static String getRelativePath(String from, String to) {
		return getRelativePath(new File(from), new File(to)).getPath();
	}

	/**
	 * This method returns the relative path <code>to</code> from the view of <code>from</code>
	 * @param from
	 * @param to
	 * @return relative path
	 */
	public static File getRelativePath(File from, File to) {
		LinkedList<String> path = new LinkedList<String>();
		boolean add = false;
		String[] strFrom = trimPath(from.getAbsolutePath()).split("[\\\\/]");
		String[] strTo = trimPath(to.getAbsolutePath()).split("[\\\\/]");
		for(String str : strTo) {
			path.add(str);
		}
		// On different drives no relative path exists, so the absolute target is returned.
		if(strFrom[0].compareToIgnoreCase(strTo[0]) == 0) {
			for(String str : strFrom) {
				if(!add) {
					// Once the paths diverge, each remaining level of from adds one "..". Example:
					// from C:\a\b to C:\a\c\d.txt gives ..\c\d.txt.
					add = (path.size() == 0 || str.compareToIgnoreCase(path.getFirst()) != 0);
				}
				if(add) {
					path.addFirst("..");
				} else {
					path.removeFirst();
				}
			}
		}
		if(path.isEmpty()) path.add(".");
		String[] strArr = new String[0];
		return getFile(path.toArray(strArr));
	}

	/**
	 * This method splits the file-name <code>name</code> in name and extension
	 * @param name file-name
	 * @return array with name and extension (including the dot)
	 */
	public static String[] splitName(String name) {
		String[] file = new String[2];
		// The last dot splits, so a.tar.gz gives a.tar and .gz, and .bashrc gives an empty name.
		int index = name.lastIndexOf('.');
		if(index == -1) {
			file[0] = name;
			file[1] = "";
		} else {
			file[0] = name.substring(0, index);
			file[1] = name.substring(index);
		}
		return file;
	}
}
