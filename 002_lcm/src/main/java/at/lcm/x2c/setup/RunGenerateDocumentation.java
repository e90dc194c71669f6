/*
 * Starts GenerateDocumentation in a separate Java process with a class path assembled from the X2C
 * installation. All paths are static fields that the private constructor derives from the working
 * directory, so getClassPath and findExternalJar depend on the constructor having run first. The
 * class path holds Core.jar, Setup.jar, one wildcard entry per library and one wildcard entry per
 * jar-holding subdirectory of System/Java/lib, joined by the platform path separator. The child is
 * started and not waited for.
 */
package at.lcm.x2c.setup;

import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Map;

public class RunGenerateDocumentation
{
    /**
     * Set by the constructor. X2C_ROOT, JAVA_DIR and EXT_DIR end with a file separator, so names
     * can be appended to them directly.
     */
    private static String X2C_ROOT;
    private static String LIB_DIR;
    private static String EXT_DIR;
    private static String JAVA_DIR;

    /**
     * The java class is started in a new process because otherwise locks are
     * given on the java library used by the class.
     */
    public static void main(String[] args)
    {
        try
        {
            RunGenerateDocumentation runner = new RunGenerateDocumentation();

            ProcessBuilder pb = new ProcessBuilder("java",
                                                   "-cp",
                                                   runner.getClassPath(),
                                                   GenerateDocumentation.class.getName());
            Map<String, String> env = pb.environment();
            // The child process receives the canonical root, without a trailing separator, in its
            // X2C_Root environment variable.
            env.put("X2C_Root", new File(X2C_ROOT).getCanonicalPath());

            // start() returns at once; this process neither waits for the child nor reads its
            // output.
            pb.start();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    private RunGenerateDocumentation() throws Exception
    {
        // Resolved against the working directory, two levels up: when started in /a/b/c, X2C_ROOT
        // becomes "/a/".
        X2C_ROOT = new File("..", "..").getCanonicalPath() + File.separator;
        JAVA_DIR = X2C_ROOT + "System" + File.separator + "Java" + File.separator;
        LIB_DIR = LibraryUtils.getLibraryRootDirectory(X2C_ROOT).getCanonicalPath();
        EXT_DIR = JAVA_DIR + "lib" + File.separator;
    }


    private String getClassPath() throws Exception
    {
        // Entries are joined with the path separator of the platform; every entry ends with it and
        // the last one is cut off below.
        String cp = JAVA_DIR + "Core.jar" + File.pathSeparator;
        cp = cp.concat(JAVA_DIR + "Setup.jar" + File.pathSeparator);

        String[] libNames = LibraryUtils.getLibraryNames(LIB_DIR);
        for (String curLibName : libNames)
        {
            // The trailing * is the Java class-path wildcard, so every jar in that library's
            // directory is included without listing each one.
            cp = cp.concat(LibraryUtils.getConversionJavaDirectory(curLibName).getCanonicalPath() + "*" + File.pathSeparator);
        }

        cp = cp.concat(this.findExternalJar(EXT_DIR));

        // delete last separator
        if (!cp.isEmpty())
            cp = cp.substring(0, cp.length() - 1);

        return cp;
    }


    /**
     * Get the class path entries of all external directories containing jar files.
     */
    private String findExternalJar(String extDir)
    {
        // The filter accepts only subdirectories that directly hold at least one file ending in
        // .jar; plain files and folders without jars are skipped.
        String[] extNames = (new File(extDir)).list(new FilenameFilter()
                                                    {
                                                        @Override
                                                        public boolean accept(File dir, String name)
                                                        {
                                                            File curExt = new File(dir + File.separator + name);
                                                            if (curExt.exists() && curExt.isDirectory())
                                                            {
                                                                String[] jarFiles = curExt.list(new FilenameFilter()
                                                                                        {
                                                                                            @Override
                                                                                            public boolean accept(File dir,
                                                                                                                  String name)
                                                                                            {
                                                                                                return name.endsWith(".jar");
                                                                                            }
                                                                                        });
                                                                return jarFiles.length > 0;
                                                            }
                                                            return false;
                                                        }
                                                    });

        // convert to full name
        String cp = "";
        for (String curExtGenName : extNames)
        {
            cp = cp.concat(extDir + curExtGenName + File.separator + "*" + File.pathSeparator);
        }
        return cp;
    }

}
