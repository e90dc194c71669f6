/*
 * Keeps the version properties file that sits in the X2C root directory under
 * Version.VERSION_FILE. The constructor fills major, minor and edition from the Version constants
 * and leaves revision at 0. read() then replaces all four fields from the file, and write() stores
 * all four back. main writes a revision taken from its first argument or from
 * Version.getRevision(). Version.getRevision() itself calls read() and then write() when the
 * stored numbers differ.
 */
package at.lcm.x2c.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class VersionFile {
  private static final String KEY_MAJOR = "Major";
  private static final String KEY_MINOR = "Minor";
  /**
   * The revision is stored under the key "Version", the same property name that Version reads back
   * as VERSION_PROP.
   */
  private static final String KEY_REVISION = "Version";
  private static final String KEY_EDITION = "Edition";

  int major;
  int minor;
  int revision;
  String edition;

  private final File file;

  public static void main(String[] args) throws IOException {
    final VersionFile vfile = new VersionFile();

    int revision;
    // main never calls read(), so the major, minor and edition it writes are the constructor
    // defaults and not the values already in the file.
    if (args.length == 0) {
      revision = Version.getRevision();
    } else {
      revision = Integer.parseInt(args[0]);
    }

    vfile.revision = revision;
    vfile.write();
  }

  VersionFile() {
    file = new File(Utils.getRootDirectory(), Version.VERSION_FILE);
    major = Version.MAJOR;
    minor = Version.MINOR;
    edition = Version.EDITION;
  }

  void read() throws IOException {
    if (file.isFile()) {
      final Properties props = new Properties();
      final InputStream is = new FileInputStream(file);
      props.load(is);
      is.close();

      // Missing keys become 0, but a non-numeric value makes Integer.parseInt throw
      // NumberFormatException.
      this.major = Integer.parseInt(props.getProperty(KEY_MAJOR, "0"));
      this.minor = Integer.parseInt(props.getProperty(KEY_MINOR, "0"));
      this.revision = Integer.parseInt(props.getProperty(KEY_REVISION, "0"));
      this.edition = props.getProperty(KEY_EDITION, Version.EDITION);

    } else {
      // With no file, all numbers read as 0, so Version.getRevision() sees a mismatch for any
      // positive revision and writes a new file.
      this.major = 0;
      this.minor = 0;
      this.revision = 0;
      this.edition = Version.EDITION;
    }
  }

  void write() throws IOException {
    final OutputStream os = new FileOutputStream(file);
    final Properties props = new Properties();
    props.put(KEY_MAJOR, Integer.toString(major));
    props.put(KEY_MINOR, Integer.toString(minor));
    props.put(KEY_REVISION, Integer.toString(revision));
    props.put(KEY_EDITION, edition);
    props.store(os, getComment());
    os.close();
  }


  private String getComment() {
    final StringBuilder str = new StringBuilder();
    str.append("X2C Version Information");
    return str.toString();
  }

}
