package at.lcm.x2c.utils;

import java.awt.Image;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * This is a utility class that allows access to several constants and operations.
 * The available methods range from retrieving the X2C root directory and
 * getting the application icons to testing if a file or package name matches certain rules
 * in order to work correctly in the context of X2C.
 */
public final class Utils {

  /**
   * The environment variable name that is used to store X2C root path
   */
  public static final String ENV_VAR_NAME = "X2C_Root";

  /**
   * The environment variable name that is used to store the X2C Library path
   */
  public static final String ENV_X2C_LIBPATH = "X2C_LibPath";

  /**
   * The X2C application root package name.
   */
  public static final String PKG_ROOT_NAME = "at.lcm.x2c";

  /**
   * The software name.
   */
  public static final String SOFTWARE_NAME = "X2C";

  /**
   * The name of the generated source code directory.
   */
  public static final String CODEGEN_PATH_NAME = SOFTWARE_NAME + "Code";


  /**
   * The directory, where the documentation of the project (reports, system description, etc.) is stored.
   */
  public static final String PROJECT_DOC_PATH = "doc";

  /**
   * The name of the Java-Jar directory
   */
  public static final String JAVA_DIRECTORY_NAME = "Java";

  /**
   * The name of the system-directory
   */
  public static final String SYSTEM_DIRECTORY_NAME = "System";

  /**
   * The name of the directory, where all external Jars are located (Used jar-files).
   */
  public static final String EXTERNAL_JAR_DIRECTORY_NAME = "lib";

  /**
   * The rule description for a reduced character set: letters, digits and '_',
   * starting with a letter.
   */
  public static final String REDUCED_CHARACTERSET_RULE =
      "Allowed: a-z, A-Z, 0-9, _\n"
      + "First character: a-z, A-Z";

  /**
   * Returns the name of the include path define flag.
   * @return The define name.
   */
  @Deprecated
  public static String getIncludePathDefine() {
    return "__USE_INCLUDEPATH__";
  }

  /**
   * Upper bound on the number of characters accepted by isValidDirectoryName.
   */
  private static final int MAX_DIRECTORY_NAME_LENGTH = 255;

  /**
   * Characters rejected anywhere in a directory name; both path separators are included, so a name
   * cannot span several directories.
   */
  private static final String INVALID_DIRECTORY_NAME_CHARACTERS = "<>:\"/\\|?*";

  /**
   * Rejected both alone and with an extension, in any letter case (see isReservedDeviceName).
   */
  private static final String[] RESERVED_DEVICE_NAMES = {
    "CON", "PRN", "AUX", "NUL",
    "COM0", "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
    "LPT0", "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9"};



  /**
   * Cached by getWorkDirectory; null means it is derived again on the next call.
   */
  private static File workDirectory = null;


  private Utils() {
    // do nothing.
  }


  /**
   * Checks whether a string is a valid directory name on a Windows and Unix filesystem.
   * Thereby all file names are allowed wich match the following regular expression:
   * <pre>[^\<\>:\"\/\\|\?\*]+(?&lt;![\.\s])</pre>
   * Control characters and reserved device names (e.g. CON, NUL, COM1, LPT1) are rejected as well.
   * UNC paths, etc. are not further tested.
   * @param name The string to be tested.
   * @return True if {@code name} represents a valid file system directory name.
   */
  public static boolean isValidDirectoryName(String name) {
    boolean isValid;

    // trim() makes names made only of whitespace invalid as well.
    if (name == null || name.trim().isEmpty()) {
      isValid = false;
    } else if (name.length() > MAX_DIRECTORY_NAME_LENGTH) {
      isValid = false;
    } else if (name.equals(".") || name.equals("..")) {
      isValid = false;
    } else {
      // A name ending in a dot or a space is rejected, e.g. "data." or "data ".
      char lastChar = name.charAt(name.length() - 1);
      if (lastChar == '.' || lastChar == ' ') {
        isValid = false;
      } else {
        isValid = true;
        for (int i = 0; i < name.length(); i++) {
          char curChar = name.charAt(i);
          // Characters below 32 are the ASCII control characters.
          if (curChar < 32 || (INVALID_DIRECTORY_NAME_CHARACTERS.indexOf(curChar) >= 0)) {
            isValid = false;
            break;
          }
        }

        // Checked last, so it only runs for names that passed every character test.
        if (isValid && isReservedDeviceName(name)) {
          isValid = false;
        }
      }
    }

    return isValid;
  }

  /**
   * The base name is the text before the first dot, so "con.txt" and "LPT1.tar.gz" both count as
   * reserved, while "console" does not.
   */
  private static boolean isReservedDeviceName(String name) {
    String baseName;
    int dotIdx = name.indexOf('.');
    if (dotIdx >= 0) {
      baseName = name.substring(0, dotIdx);
    } else {
      baseName = name;
    }

    boolean reserved = false;
    for (String curDeviceName : RESERVED_DEVICE_NAMES) {
      if (curDeviceName.equalsIgnoreCase(baseName)) {
        reserved = true;
        break;
      }
    }

    return reserved;
  }

  /**
   * Tests if a package name is accepted by X2C.
   * Following rules apply:
   * - may consist of alphanumeric characters, '_' and '.'
   * - every subpackage must begin with a letter.
   * - Names not starting or ending with a '.' and not containing '..'.
   * @param name Package name to be tested.
   * @return True if the package name is accepted by X2C, false otherwise.
   */
  public static boolean isValidPackageName(String name) {
    boolean valid = true;
    // These cases must be rejected here: split drops trailing empty parts, so "a." would pass the
    // loop, and "a..b" would yield an empty part whose charAt(0) throws.
    if (name.isEmpty() || name.startsWith(".") || name.endsWith(".") || name.contains("..")) {
      valid = false;
    } else {
      String[] parts = name.split("\\.");
      for (String curPart : parts) {
        // Character.isLetter also accepts non-ASCII letters, so "ä.b" is accepted here although
        // getCName would change it.
        if (!Character.isLetter(curPart.charAt(0))) {
          valid = false;
          break;
        }
        for (int i = 0; i < curPart.length(); i++) {
          if (!Character.isLetterOrDigit(curPart.charAt(i)) && (curPart.charAt(i) != '_')) {
            valid = false;
            break;
          }
        }
      }
    }

    return valid;
  }


  /**
   * Wrapped in html with <br> so a Swing label shows the rule on two lines.
   */
  public static String getReducedCharactersetRuleHtml() {
    return "<html>" + REDUCED_CHARACTERSET_RULE.replace("\n", "<br>") + "</html>";
  }

  /**
   * Tests if a string consists only of a reduced character set. Only all letters (a-z and A-Z), decimal digits (0-9)
   * and the underscore ('_') are allowed. The string must have at least length 1 and must begin with an alphabetical
   * character.
   * @param stringToTest String to test.
   * @return True if the string consists only of a reduced character set.
   */
  public static boolean isReducedCharacterset(String stringToTest) {

    // Valid only if getCName changes nothing, e.g. "Gain1" passes, "Gain-1" becomes "Gain_1" and
    // fails, and "1Gain" fails on its first character.
    boolean isValidExec;

    // there must be at least 1 character and it must be in the [Aa-Zz] range
    if (stringToTest.length() > 0) {
      char firstChar = stringToTest.charAt(0);
      if (Character.isLetter(firstChar)) {
        // check the other remaining characters
        String cName = getCName(stringToTest);

        if (cName.equals(stringToTest)) {
          isValidExec = true;
        } else {
          isValidExec = false;
        }
      } else {
        isValidExec = false;
      }
    } else {
      isValidExec = false;
    }

    return isValidExec;
  }

  /**
   * Same test as isReducedCharacterset, except that a leading '_' is also accepted, e.g. "_x1" is
   * valid here but not there.
   */
  public static boolean isCSymbolName(String symbolName) {
    boolean isValidCName;

    // there must be at least 1 character and it must be in the [A-Za-z_] range
    if (symbolName.length() > 0) {
      char firstChar = symbolName.charAt(0);
      if (Character.isLetter(firstChar) || (firstChar == '_')) {
        // check the other remaining characters
        String cName = getCName(symbolName);

        if (cName.equals(symbolName)) {
          isValidCName = true;
        } else {
          isValidCName = false;
        }
      } else {
        isValidCName = false;
      }
    } else {
      isValidCName = false;
    }

    return isValidCName;
  }

  /**
   * Every character outside [a-zA-Z0-9_] becomes one '_', so the length is kept: "a-b.c" gives
   * "a_b_c".
   */
  public static String getCName(String name) {
    return name.replaceAll("[^a-zA-Z0-9_]", "_");
  }

  /**
   * Reads the system environment variable 'X2C_Root' and returns the value of that variable,
   * if set. Otherwise the X2C root directory is determined by performing the following steps:
   * <ul>
   * <li>Navigate to {@code ../..}</li>
   * <li>Check if a System or Library directory exists there</li>
   * </ul>
   * If none of the above steps is successful, {@code null} is returned.
   * @return The X2C root directory, if existing, {@code null} otherwise.
   */
  public static File getRootDirectory() {
    File rootFile = null;

    // The key is matched ignoring case, so "X2C_ROOT" or "x2c_root" is found too.
    Map<String, String> env = System.getenv();
    for (String key : env.keySet()) {
      if (ENV_VAR_NAME.equalsIgnoreCase(key)) {
        rootFile = new File(System.getenv(key));
        break;
      }
    }

    if (rootFile != null) {
      if (!rootFile.toString().endsWith(File.separator)) {
        rootFile = new File(rootFile, File.separator);
      }
    } else {
      // "../.." is resolved against the current working directory of the process, not against the
      // location of the application files.
      File tmpRootDir = new File(new File("..", ".."), File.separator);
      File[] x2cDirs = tmpRootDir.listFiles(new FileFilter() {

        @Override
        public boolean accept(File pathname) {
          String tmpPathName = pathname.getName();
          boolean accept = (pathname.isDirectory() && (
              tmpPathName.equals("System") || tmpPathName.equals("Library")));
          return accept;
        }
      });

      if (x2cDirs.length > 0) {
        // Only this fallback returns an absolute path; a path from the environment variable is
        // used as given.
        rootFile = tmpRootDir.getAbsoluteFile();
      } else {
        rootFile = null;
      }
    }

    return rootFile;
  }

  /**
   * Returns the content of the environment variable {@link Utils#ENV_X2C_LIBPATH} if
   * it has been defined in the current environment (i.e., it is specified in the operating system).
   * @return The content of the environment variable {@link Utils#ENV_X2C_LIBPATH}.
   * If not specified in the current environment, {@code null} is returned.
   */
  public static String getEnvX2cLibraryPath() {
    String path = null;

    // Matched ignoring case, as in getRootDirectory.
    Map<String, String> env = System.getenv();
    for (String key : env.keySet()) {
      if (ENV_X2C_LIBPATH.equalsIgnoreCase(key)) {
        path = System.getenv(key);
        break;
      }
    }

    return path;
  }

  /**
   * Returns the system-directory of X2C (containing platform specific files).
   * @param rootDirectory The detected X2C root directory. Can be retrieved by
   * means of {@link #getRootDirectory()}.
   * @return System-directory of X2C or {@code null} if the rootDirectory parameter was {@code null}.
   */
  public static File getSystemDirectory(File rootDirectory) {
    File systemDirectory;
    if (rootDirectory != null) {
      // Only builds the path; whether the directory exists is not checked.
      systemDirectory = new File(new File(rootDirectory, SYSTEM_DIRECTORY_NAME), File.separator);
    } else {
      systemDirectory = null;
    }

    return systemDirectory;
  }

  /**
   * Returns the system-directory of X2C (containing platform specific files).
   * @return System-directory of X2C or {@code null} if the root directory could not be determined.
   */
  public static File getSystemDirectory() {
    File rootDirectory = Utils.getRootDirectory();
    return Utils.getSystemDirectory(rootDirectory);
  }

  /**
   * Returns the directory in the X2C root directory which contains the Java jar distributions
   * used by the current version of X2C.
   * @param rootDirectory The detected X2C root directory. Can be retrieved by
   * means of {@link #getRootDirectory()}.
   * @return The directory of the internal used Jars which are delivered with the X2C distribution.
   * If the root directory was provided as {@code null}, the return value is also null.
   */
  public static File getInternalJarDirectory(File rootDirectory) {
    File jarDirectory;
    if (rootDirectory != null) {
      File systemDirectory = Utils.getSystemDirectory(rootDirectory);
      // Gives [root]/System/Java; getExternalJarDirectory adds /lib below it.
      jarDirectory = new File(new File(systemDirectory, JAVA_DIRECTORY_NAME), File.separator);
    } else {
      jarDirectory = null;
    }

    return jarDirectory;
  }

  /**
   * Returns the directory in the X2C root directory which contains the Java jar distributions
   * used by the current version of X2C.
   * @return The directory of the internal used Jars which are delivered with the
   * X2C distribution. If the root path could not be determined, the return value is also null.
   */
  public static File getInternalJarDirectory() {
    File rootDirectory = Utils.getRootDirectory();
    return Utils.getInternalJarDirectory(rootDirectory);
  }

  /**
   * Returns the directory in the X2C root directory which contains all external Jar files
   * <code>[X2C-Root]/System/Java/lib</code>.
   * @param rootDirectory The detected X2C root directory. Can be retrieved by
   * means of {@link #getRootDirectory()}.
   * @return The directory where the external Jar files are located. If the root
   * directory was provided as {@code null}, the return value is also null.
   */
  public static File getExternalJarDirectory(File rootDirectory) {
    File extJarDirectory;
    if (rootDirectory != null) {
      File intJarDirectory = Utils.getInternalJarDirectory(rootDirectory);
      extJarDirectory = new File(new File(intJarDirectory, EXTERNAL_JAR_DIRECTORY_NAME), File.separator);
    } else {
      extJarDirectory = null;
    }

    return extJarDirectory;
  }

  /**
   * Returns the directory in the X2C root directory which contains all external Jar files
   * <code>[X2C-Root]/System/Java/lib</code>.
   * @return The directory where the external Jar files are located. If the root
   * directory could not be found, the return value is {@code null}.
   */
  public static File getExternalJarDirectory() {
    File rootDirectory = Utils.getRootDirectory();

    return Utils.getExternalJarDirectory(rootDirectory);
  }

  /**
   * This method writes the path to the X2C root path into the environment variable 'X2C_Root'.
   * @param rootDirectory The X2C root directory.
   * @return {@code true} if the value in the environment variable differs from the previous value (and was therefore changed)
   * @throws IOException If the environment variable could not be written (e.g. because process rights are insufficient)
   * @throws InterruptedException If the environment variable could not be written (e.g. because process rights are insufficient)
   */
  public static boolean setEnvironmentRootVariable(File rootDirectory) throws IOException, InterruptedException {
    String rootDirName;
    // The stored value always ends with a separator, e.g. "C:\X2C" is stored as "C:\X2C\".
    if (!rootDirectory.getAbsolutePath().endsWith(File.separator)) {
      rootDirName = rootDirectory.getAbsolutePath() + File.separator;
    } else {
      rootDirName = rootDirectory.getAbsolutePath();
    }

    boolean hasChanged = Utils.writeEnvironmentRootVariable(rootDirName);

    return hasChanged;
  }

  /**
   * This method clears the environment variable 'X2C_Root'.
   * @return {@code true} if the X2C Root variable was successfully cleared.
   * {@code false} if the variable was already empty (and therefore no change was necessary).
   * @throws IOException If the environment variable could not be written (e.g. because process rights are insufficient)
   * @throws InterruptedException If the environment variable could not be written (e.g. because process rights are insufficient)
   */
  public static boolean clearEnvironmentRootVariable() throws IOException, InterruptedException {
    boolean hasChanged;
    if (System.getenv(ENV_VAR_NAME) != null) {
      // Reports a change whenever the variable is visible to this process, without comparing the
      // old value.
      Utils.writeEnvironmentRootVariable("\"\"");
      hasChanged = true;
    } else {
      hasChanged = false;
    }

    return hasChanged;
  }

  /**
   * Tries to write the given value to the environment variable 'X2C_Root'. Only Windows is supported;
   * {@code "setx"} or {@code "reg add"} is executed depending on the Windows version.
   * @param value The value to be set on the environment variable
   * @return {@code true} if the value in the environment variable has been changed, {@code false} otherwise
   * @throws IOException If the environment variable could not be written (e.g. because process rights are insufficient
   * or the operating system is not Windows)
   * @throws InterruptedException If the environment variable could not be written (e.g. because process rights are insufficient)
   */
  private static boolean writeEnvironmentRootVariable(String value) throws IOException, InterruptedException {
    String osName = System.getProperty("os.name");
    boolean envVarRefreshRequired = false;
    boolean hasChanged;

    // System.getenv reflects the environment at process start, so a value written earlier in this
    // run is not seen here.
    String prevValue = System.getenv(ENV_VAR_NAME);
    if (prevValue == null) {
      hasChanged = true;
    } else {
      hasChanged = !prevValue.equals(value);
    }

    if (hasChanged) {

      // An unchanged value returns false on any OS; only an actual write requires Windows.
      if (!osName.startsWith("Windows")) {
        IOException ioe = new IOException("Error writing environment variable '" + ENV_VAR_NAME + "' to value '" + value + "'");
        throw ioe;
      }

      // Expects a plain number such as "10.0"; versions below 6.0 use the registry, e.g. "5.1"
      // selects reg add, "10.0" selects setx.
      double osVersion = Double.valueOf(System.getProperty("os.version"));

      ProcessBuilder pb;
      if (osVersion < 6.0) {
        // old windows method (envvar refresh needed)
        pb = new ProcessBuilder("reg", "add", "HKCU\\Environment", "/v", "X2C_Root", "/t", "REG_SZ", "/d", value, "/f");
        envVarRefreshRequired = true;
      } else {
        // newer windows method
        pb = new ProcessBuilder("setx", "X2C_Root", value);
      }

      Process p = pb.start();
      // Blocks until the command finishes; any nonzero exit code is reported as an IOException.
      int exitCode = p.waitFor();

      boolean writeOk = exitCode == 0;

      if (!writeOk) {
        IOException ioe = new IOException("Error writing environment variable '" + ENV_VAR_NAME + "' to value '" + value + "'");
        throw ioe;
      }

      if (envVarRefreshRequired) {
        System.out.println("Automatic environment update is currently not supported for your system.");
        System.out.println("Please update your environment variables manually or reboot your system.");
      }
    }

    return hasChanged;
  }

  /**
   * Loads the X2C application icon images from the resource directory.
   * @return Icon images.
   * @throws IOException If the images could not be loaded.
   */
  public static List<Image> getApplicationIconImages() throws IOException {
    List<Image> images = new ArrayList<>();

    String imgRoot = "/at/lcm/x2c/resource/";
    images.add(ImageIO.read(Utils.class.getResource(imgRoot + "AppIcon.png")));
    images.add(ImageIO.read(Utils.class.getResource(imgRoot + "AppIcon32.png")));
    images.add(ImageIO.read(Utils.class.getResource(imgRoot + "AppIcon64.png")));
    images.add(ImageIO.read(Utils.class.getResource(imgRoot + "AppIcon96.png")));
    images.add(ImageIO.read(Utils.class.getResource(imgRoot + "AppIcon128.png")));

    return images;
  }

  /**
   * Joins several strings into one string using a delimiter string between the parts.
   * @param delimiter Delimiter string to be used.
   * @param elements A list of string objects which should be combined in a string separated by the delimiter.
   * @return Delimiter separated string.
   */
  public static String joinString(String delimiter, List<String> elements) {
    // An empty list gives "", and the delimiter only goes between elements: ["a", "b"] with ", "
    // gives "a, b".
    Iterator<String> it = elements.iterator();
    StringBuilder builder = new StringBuilder();
    while (it.hasNext()) {
      builder.append(it.next());
      if (it.hasNext()) {
        builder.append(delimiter);
      }
    }

    return builder.toString();
  }

  /**
   * Passing null makes the next getWorkDirectory call derive the directory again.
   */
  public static void setWorkDirectory(File workDir) {
    workDirectory = workDir;
  }

  /**
   * Returns the currently valid X2C work root directory depending on whether an alternative directory with X2C directory
   * structure to the default X2C root directory was defined by {@link #setWorkDirectory(File)}.
   * The default work directory is the X2C root directory itself which is identified by the following processing order
   * <ul>
   * <li>If variable {@code %X2C_Root%} is set: Path defined by this variable directly.</li>
   * <li>Else: Location {@code ../..} is assumed and existence of {@code System} or {@code Library} sub-directory is checked.</li>
   * <li>If both steps were not successful: no work directory exists, default is the current directory.</li>
   * </ul>
   * @return The path on the access system.
   */
  public static File getWorkDirectory() {

    // Computed on first use and cached; if no root directory is found, the current directory "."
    // is used.
    if (workDirectory == null) {

      File x2cRootDir = getRootDirectory();

      if (x2cRootDir == null) {
        workDirectory = new File(".");
      } else {
        workDirectory = x2cRootDir;
      }
    }

    return workDirectory;
  }

}
