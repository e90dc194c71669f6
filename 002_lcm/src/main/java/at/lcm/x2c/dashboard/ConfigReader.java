package at.lcm.x2c.dashboard;

import at.lcm.x2c.core.structure.Model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for dashboard configuration file reading. This class can open a
 * dashboard configuration and read all items or parts of it.
 * 
 */
public class ConfigReader {
	/**
	 * Tag that indicates a model file name
	 */
	private static final String TAG_MODEL = "MODEL";
	/**
	 * Delimiter between setup command key and value according to the syntax [key]=[value]
	 */
	private static final String CMD_DELIMITER = "=";
	private File file;
	/**
	 * Items are appended on every readItems call, so reading twice duplicates them.
	 */
	private List<Element> elements = new ArrayList<Element>();
	

	/**
	 * Creates a new ConfigReader
	 * 
	 * @param file
	 *            The dashboard setup file
	 */
	public ConfigReader(File file) {
		this();
		this.file = file;
	}

	private ConfigReader() {

	}

	/**
	 * Gets the model file specified in the dashboard configuration. If the
	 * dashboard does not contain any model file name, null is returned. If the
	 * model file name in the dashboard is given as relative file name, it is
	 * resolved against the directory of the dashboard file.
	 * 
	 * @return Model file, or null if no model file is specified
	 * @throws IOException
	 *             If the dashboard configuration cannot be read
	 */
	public File getModelFile() throws IOException {
		File modelFile;
		// readModelFilename returns "" rather than null when there is no model, so the empty check
		// is enough.
		String readModelFileName = readModelFilename();
		/*if no model file is specified*/
		if(readModelFileName.isEmpty())
			return null;
		File readModelFile = new File(readModelFileName);
		/*absolute paths are used as they are, relative ones are resolved against the dashboard directory*/
		if (readModelFile.isAbsolute()) 
		{
			modelFile = readModelFile;
		} else 
		{
			// If the dashboard file has no parent directory, the name is taken relative to the
			// working directory.
			modelFile = new File(file.getParentFile(),
					readModelFileName);
		}
		return modelFile;
	}

	/**
	 * Reads the model file name from the dashboard configuration file.
	 * <b>Note:</b> If no line begins with the MODEL element an empty
	 * string is returned
	 * @return The model file name
	 * @throws RuntimeException
	 *             If the runtime environment sent an exception or an error
	 * @throws IOException	
	 *             If an I/O exception or an error occurs
	 */
	public String readModelFilename() throws IOException {
		// Stops at the first line that starts with MODEL after trimming. curLine then holds that
		// line for splitting below.
		boolean hasModelElement = false;
		BufferedReader reader = new BufferedReader(
				new InputStreamReader(new FileInputStream(file), "utf-8"));
		String curLine;
		String modelFilename;
		try {
			do 
			{
				curLine = reader.readLine();
				/*when curLine is null the end of the file is probably reached*/
				if(curLine != null)
					hasModelElement = curLine.trim().startsWith(TAG_MODEL);
			} while (curLine != null && !hasModelElement);
		} catch (IOException e) 
		{
			reader.close();
			throw e;
		} catch (RuntimeException re)
		{
			reader.close();
			throw re;
		}

		reader.close();
		if(hasModelElement)
		{
			/*model file name follows the delimiter in the MODEL line*/
			String[] strCmd = curLine.split(CMD_DELIMITER);
			if (strCmd.length > 1)
				modelFilename = strCmd[1].trim();
			else
				modelFilename = "";
		}
		else
		{
			/*no model specified*/
			modelFilename = "";
		}
		return modelFilename;
	}

	/**
	 * Returns a key only for lines with at most one '='. "GAIN=2" gives "GAIN", "MIN=" gives "MIN"
	 * (split drops trailing empty parts), and "A=B=C" gives "".
	 */
	static String getConfigurationKey(String cmd) {
		String[] splitCmd = cmd.split(CMD_DELIMITER);
		String key;
		if (splitCmd.length == 1 || splitCmd.length == 2)
			key = splitCmd[0].trim();
		else
			key = "";
		return key;
	}

	/**
	 * Returns a value only for exactly one '=' with a matching key. "MIN=" gives "".
	 */
	static String getConfigurationValue(String key, String cmd) {
		String[] splitCmd = cmd.split(CMD_DELIMITER);
		String value;
		if (splitCmd.length == 2 && splitCmd[0].trim().equals(key))
			value = splitCmd[1].trim();
		else
			value = "";
		return value;
	}
	public void readItems(Model model) throws IOException, Exception {
		BufferedReader reader = new BufferedReader(new FileReader(file));
		// Marks each line so that, when a section key is found, the element can re-read the
		// section from its key line. A line longer than 1024 characters invalidates the mark and
		// reset then throws.
		reader.mark(1024);
		String curLine = reader.readLine();
		while (curLine != null) {
			curLine = curLine.trim();
			String curKey = getConfigurationKey(curLine);
			// VARIABLE and BLOCK start sections. Other lines are skipped, and scanning resumes
			// wherever the element stopped reading.
			if (curKey.equals("VARIABLE")) 
			{
				VariableViewer curElement = new VariableViewer();
				reader.reset();
				curElement.readConfigData(reader);
				elements.add(curElement);
			}
			else if(curKey.equals(MaskParameterEditor.TAG_BLOCK))
			{
				MaskParameterEditor curElement = new MaskParameterEditor();
				reader.reset();
				curElement.readConfigData(reader, model);
				elements.add(curElement);
			}
			reader.mark(1024);
			curLine = reader.readLine();
		}
		reader.close();
	}

	public List<Element> getElements() {
		return elements;
	}

}
