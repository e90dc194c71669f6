package at.lcm.x2c.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Locations inside the block library.
 * 
 * The library root is <code>&lt;root&gt;/Library/</code>, where root is the X2C root (work)
 * directory or a project directory. Every library is a folder below the library root which
 * holds the library identifier file <code>x2c_library.xml</code>:
 * <pre>
 * &lt;Library Name="..."&gt;&lt;Description&gt;...&lt;/Description&gt;&lt;/Library&gt;
 * </pre>
 * Every returned folder ends with {@link File#separator} (in its path, absolute and
 * canonical path), so file names can be appended to it as strings.
 * 
 */
public class LibraryUtils {

	private static final Logger logger = LogManager.getLogger(LibraryUtils.class);

	/** name of the library root folder */
	public static final String LIBRARY_DIRECTORY_NAME = "Library";

	/** name of the library identifier file */
	public static final String LIBRARY_FILE_NAME = "x2c_library.xml";

	private static final String XML_DIRECTORY_NAME = "XML";
	private static final String DOC_DIRECTORY_NAME = "Doc";
	private static final String CONVERSION_DIRECTORY_NAME = "Conversion";
	private static final String CONVERSION_JAVA_DIRECTORY_NAME = "Java";
	private static final String CONVERSION_C_DIRECTORY_NAME = "C";
	private static final String CONTROLLER_DIRECTORY_NAME = "Controller";
	private static final String CONTROLLER_HEADER_DIRECTORY_NAME = "inc";
	private static final String CONTROLLER_SOURCE_DIRECTORY_NAME = "src";
	private static final String CONTROLLER_LIBRARY_DIRECTORY_NAME = "lib";
	private static final String MATLAB_DIRECTORY_NAME = "Matlab";

	private static final String XML_LIBRARY = "Library";
	private static final String XML_NAME = "Name";
	private static final String XML_DESCRIPTION = "Description";

	/**
	 * Folder whose path ends with the file separator.
	 */
	private static class Directory extends File {

		private static final long serialVersionUID = 1L;

		/**
		 * Children are appended in order below parent; a null parent makes the path relative to
		 * the first child.
		 */
		Directory(File parent, String... children) {
			super(join(parent, children).getPath());
		}

		private static File join(File parent, String... children) {
			File file = parent;
			for (String child : children) {
				file = new File(file, child);
			}
			return file;
		}

		private static String withSeparator(String path) {
			// Avoids a doubled separator for paths that already end with one, such as a file
			// system root.
			return path.endsWith(File.separator) ? path : path + File.separator;
		}

		@Override
		public String getPath() {
			return withSeparator(super.getPath());
		}

		@Override
		public String getAbsolutePath() {
			return withSeparator(super.getAbsolutePath());
		}

		@Override
		public String getCanonicalPath() throws IOException {
			return withSeparator(super.getCanonicalPath());
		}

		@Override
		public String toString() {
			// Overridden too, so string concatenation like dir + "x2c_library.xml" gives a usable
			// file path.
			return getPath();
		}
	}

	/**
	 * @return library root folder of the X2C work directory
	 *         ({@link Utils#getWorkDirectory()})
	 */
	public static File getLibraryRootDirectory() {
		return getLibraryRootDirectory(Utils.getWorkDirectory());
	}

	/**
	 * @param rootDirectory X2C root or project directory
	 * @return library root folder <code>&lt;rootDirectory&gt;/Library/</code>
	 */
	public static File getLibraryRootDirectory(File rootDirectory) {
		return new Directory(rootDirectory, LIBRARY_DIRECTORY_NAME);
	}

	/**
	 * @param rootDirectory X2C root or project directory
	 * @return library root folder <code>&lt;rootDirectory&gt;/Library/</code>
	 */
	public static File getLibraryRootDirectory(String rootDirectory) {
		return getLibraryRootDirectory(new File(rootDirectory));
	}

	/**
	 * @return names of the libraries in the library root folder of the X2C work directory
	 */
	public static String[] getLibraryNames() {
		return getLibraryNames(getLibraryRootDirectory());
	}

	/**
	 * @param libraryRoot library root folder
	 * @return names of the libraries (folders holding x2c_library.xml) in alphabetical order;
	 *         empty if the folder does not exist
	 */
	public static String[] getLibraryNames(File libraryRoot) {
		List<String> names = new ArrayList<String>();
		// listFiles gives null if the folder is missing, is not a folder, or cannot be read; the
		// result is then empty.
		File[] dirs = libraryRoot.listFiles();
		if (dirs != null) {
			for (File dir : dirs) {
				// Only subfolders holding the identifier file count; plain files and other folders
				// are ignored.
				if (new File(dir, LIBRARY_FILE_NAME).isFile()) {
					names.add(dir.getName());
				}
			}
		}
		String[] result = names.toArray(new String[names.size()]);
		// Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
		Arrays.sort(result);
		return result;
	}

	/**
	 * @param libraryRoot library root folder
	 * @return names of the libraries in alphabetical order
	 */
	public static String[] getLibraryNames(String libraryRoot) {
		return getLibraryNames(new File(libraryRoot));
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the block XML files <code>&lt;Lib&gt;/XML/</code>
	 */
	public static File getXmlDirectory(String libName, File libraryRoot) {
		return new Directory(libraryRoot, libName, XML_DIRECTORY_NAME);
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the block XML files <code>&lt;Lib&gt;/XML/</code>
	 */
	public static File getXmlDirectory(String libName, String libraryRoot) {
		return getXmlDirectory(libName, new File(libraryRoot));
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the block documentation <code>&lt;Lib&gt;/Doc/</code>
	 */
	public static File getDocumentationDirectory(String libName, String libraryRoot) {
		return new Directory(new File(libraryRoot), libName, DOC_DIRECTORY_NAME);
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the conversion files <code>&lt;Lib&gt;/Conversion/</code>
	 */
	public static File getConversionDirectory(String libName, String libraryRoot) {
		return new Directory(new File(libraryRoot), libName, CONVERSION_DIRECTORY_NAME);
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the Java conversion files <code>&lt;Lib&gt;/Conversion/Java/</code>
	 */
	public static File getConversionJavaDirectory(String libName, String libraryRoot) {
		return new Directory(new File(libraryRoot), libName, CONVERSION_DIRECTORY_NAME,
				CONVERSION_JAVA_DIRECTORY_NAME);
	}

	/**
	 * @param libName library name
	 * @return folder of the Java conversion files of a library of the X2C work directory
	 */
	public static File getConversionJavaDirectory(String libName) {
		// The trailing separator of the root path is harmless; File drops it when the path is
		// parsed again.
		return getConversionJavaDirectory(libName, getLibraryRootDirectory().getPath());
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the C conversion files <code>&lt;Lib&gt;/Conversion/C/</code>
	 */
	public static File getConversionCDirectory(String libName, String libraryRoot) {
		return new Directory(new File(libraryRoot), libName, CONVERSION_DIRECTORY_NAME,
				CONVERSION_C_DIRECTORY_NAME);
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the controller header files <code>&lt;Lib&gt;/Controller/inc/</code>
	 */
	public static File getControllerHeaderDirectory(String libName, String libraryRoot) {
		return new Directory(new File(libraryRoot), libName, CONTROLLER_DIRECTORY_NAME,
				CONTROLLER_HEADER_DIRECTORY_NAME);
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the controller source files <code>&lt;Lib&gt;/Controller/src/</code>
	 */
	public static File getControllerSourceDirectory(String libName, String libraryRoot) {
		return new Directory(new File(libraryRoot), libName, CONTROLLER_DIRECTORY_NAME,
				CONTROLLER_SOURCE_DIRECTORY_NAME);
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the controller libraries <code>&lt;Lib&gt;/Controller/lib/</code>
	 */
	public static File getControllerLibraryDirectory(String libName, String libraryRoot) {
		return new Directory(new File(libraryRoot), libName, CONTROLLER_DIRECTORY_NAME,
				CONTROLLER_LIBRARY_DIRECTORY_NAME);
	}

	/**
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return folder of the Matlab files <code>&lt;Lib&gt;/Matlab/</code>
	 */
	public static File getMatlabDirectory(String libName, String libraryRoot) {
		return new Directory(new File(libraryRoot), libName, MATLAB_DIRECTORY_NAME);
	}

	/**
	 * Creates the folders of a library and its identifier file (an existing identifier file is
	 * kept).
	 * 
	 * @param libName library name
	 * @param projectDirectory X2C root or project directory
	 */
	public static void createLibrary(String libName, String projectDirectory) {
		String libRoot = getLibraryRootDirectory(projectDirectory).getPath();
		File[] dirs = { getXmlDirectory(libName, libRoot), getDocumentationDirectory(libName, libRoot),
				getConversionJavaDirectory(libName, libRoot), getConversionCDirectory(libName, libRoot),
				getControllerHeaderDirectory(libName, libRoot), getControllerSourceDirectory(libName, libRoot),
				getControllerLibraryDirectory(libName, libRoot), getMatlabDirectory(libName, libRoot) };
		for (File dir : dirs) {
			// Also creates missing parents (library folder, Conversion, Controller); folders that
			// already exist are left as they are.
			dir.mkdirs();
		}
		File libFile = new File(new File(libRoot, libName), LIBRARY_FILE_NAME);
		// An existing identifier file keeps its name and description.
		if (!libFile.exists()) {
			// Closing the XML writer does not close the stream, so the try block is what closes
			// the file.
			try (OutputStream os = new FileOutputStream(libFile)) {
				XMLStreamWriter writer = XmlWriterFactory.create(os, "UTF-8");
				writer.writeStartDocument("UTF-8", "1.0");
				writer.writeComment(VersionHistory.getLatestVersion());
				writer.writeStartElement(XML_LIBRARY);
				writer.writeAttribute(XML_NAME, libName);
				// The Description element is empty, so readDescription gives "" for a new library.
				writer.writeStartElement(XML_DESCRIPTION);
				writer.writeEndElement();
				writer.writeEndElement();
				writer.writeEndDocument();
				writer.close();
			} catch (IOException | XMLStreamException ex) {
				// Errors are only logged; the caller gets no exception and the created folders
				// stay.
				logger.error("Library file {} could not be written: {}", libFile, ex.getMessage());
			}
		}
	}

	/**
	 * Reads the description of a library (Description element of its identifier file).
	 * 
	 * @param libName library name
	 * @param libraryRoot library root folder
	 * @return the description; empty if the library has none or the file cannot be read
	 */
	public static String readDescription(String libName, File libraryRoot) {
		File libFile = new File(new File(libraryRoot, libName), LIBRARY_FILE_NAME);
		String description = "";
		// A missing identifier file raises FileNotFoundException, which is logged, and "" is
		// returned.
		try (InputStream is = new FileInputStream(libFile)) {
			XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(is);
			while (reader.hasNext()) {
				// Takes the first Description element anywhere in the document, whatever its
				// parent.
				if (reader.next() == XMLStreamReader.START_ELEMENT
						&& reader.getLocalName().equals(XML_DESCRIPTION)) {
					// getElementText fails with XMLStreamException if Description contains child
					// elements; that case is logged and "" is returned.
					description = reader.getElementText().trim();
					break;
				}
			}
			reader.close();
		} catch (IOException | XMLStreamException ex) {
			logger.warn("Description of library {} could not be read: {}", libName, ex.getMessage());
		}
		return description;
	}
}
