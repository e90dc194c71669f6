package at.lcm.x2c.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds the version string MAJOR.MINOR.revision; the revision is looked up once and cached.
 */
public class Version {

  private static final Logger logger = LogManager.getLogger();
  public static final String VERSION_FILE = "VersionInfo.txt";
  public static final String VERSION_PROP = "Version";
  // <Major>.<Minor>.<Revision>
  public static final int MAJOR = 6;
  public static final int MINOR = 6;
  /**
   * -1 means not yet determined; after the first getRevision call it is at least 0.
   */
  private static int REVISION = -1;

  /**
   * Resolved once when the class loads; if it is null, the version file is looked up relative to
   * the current directory and the svn lookup yields null.
   */
  private static File root = Utils.getRootDirectory();
  public static final String EDITION = "Free";
  public static final String EDITION_SHORT = "free";


  /**
   * Returns the subversion revision of the working copy.
   * @return Subversion revision or 0 if not available.
   */
  public static int getRevision() {
    if (REVISION < 0) {
      // Lookup order: Subversion working copy first, then the version file, otherwise 0.
      String strRevision = Version.fromSubversionCommand();

      if (strRevision != null) {
        REVISION = Integer.parseInt(strRevision);
      } else {
        strRevision = Version.fromFile();
        if (strRevision != null) {
          REVISION = Integer.parseInt(strRevision);
        } else {
          REVISION = 0;
        }
      }

      // synchronize the version file.
      if (REVISION > 0) {
        try {
          VersionFile vfile = new VersionFile();
          vfile.read();

          if ((vfile.major != Version.MAJOR) || (vfile.minor != Version.MINOR) || (vfile.revision != REVISION)) {
            vfile.major = Version.MAJOR;
            vfile.minor = Version.MINOR;
            vfile.revision = REVISION;
            vfile.write();
          }
        } catch (Exception e) {
          logger.catching(Level.WARN, e);
        }
      }
    }

    return REVISION;
  }

  /**
   * Returns the release version number (<Major>.<Minor>.<Revision> using a dot as separator)
   * @return The version string
   */
  public static String getVersion() {
    String sep = ".";
    // For example "6.6.1234", or "6.6.0" when no revision was found.
    return Version.MAJOR + sep + Version.MINOR + sep + Version.getRevision();
  }

  /**
   * Reads the version information from the version file.
   * @return Revision number or null.
   */
  private static String fromFile() {
    final File versionFile = new File(root, VERSION_FILE);

    String version;
    try {
      final InputStream is = new FileInputStream(versionFile);
      final Properties props = new Properties();
      props.load(is);

      version = props.getProperty(VERSION_PROP);
    } catch (Exception e) {
      // no version file was available
      version = null;
    }

    return version;
  }

  /**
   * Fetch the last changed revision of the Subversion working directory by using svn command.
   * @return Revision number or null.
   */
  private static String fromSubversionCommand() {
    String version;
    try {
      final Process proc = new ProcessBuilder("svn", "info",
        root.getAbsolutePath(),
        "--show-item", "last-changed-revision").start();
      proc.waitFor();
      if (proc.exitValue() == 0) {
        final InputStream is = proc.getInputStream();
        final BufferedReader br = new BufferedReader(new InputStreamReader(is));
        // The first output line holds the revision number.
        version = br.readLine();
      } else {
        version = null;
      }
    } catch (Exception e) {
      // no svn command was available
      version = null;
    }

    return version;
  }
}
