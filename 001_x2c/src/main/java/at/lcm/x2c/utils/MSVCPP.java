package at.lcm.x2c.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Compiler for Microsoft Visual C++.
 * 
 */
public class MSVCPP implements Compiler {
    
    /**
     * Logger
     */
    private static final Logger logger = LogManager.getLogger();

    /**
     * Toolchain environment setup file
     */
    private File setup;

    /**
     * Create setup object
     * 
     * @throws FileNotFoundException Supported compiler environment not found
     */
    public MSVCPP() throws FileNotFoundException {
        // Locate tools directory
        File msvsToolsDirectory = getMSVSToolsDirectory();
        // Get path to compiler environment setup batch file
        this.setup = new File(msvsToolsDirectory, "VsDevCmd.bat");
        logger.info("Environment setup file located in {}", this.setup);
    }

    /**
     * A directory is searched for .sln files and only the first entry returned by listFiles is
     * built. That order is not specified, so with several solutions the choice is not fixed.
     */
    @Override
    public void build(File project) throws IOException {
        // Get project file
        final File projectFile;
        if (project.isDirectory()) {
            // Find project file of directory
            File[] projects = project.listFiles(new FileFilter() {
                @Override
                public boolean accept(File file) {
                    // Target solution or project file's name has the file extension .sln
                    return file.getName().endsWith(".sln");
                }
            });
            // Throw exception if no project found
            if (projects.length == 0) {
                IOException e = new IOException("No project files (.sln) found");
                throw logger.throwing(Level.ERROR, e);
            }
            projectFile = projects[0];
        } else {
            // Argument is a file
            projectFile = project;
        }
        logger.info("Project file: {}", projectFile);
        // Start build process
        String cmdEnvironment = "\"" + this.setup + "\"";
        logger.info("Environment setup command: {}", cmdEnvironment);
        String cmdBuild = "msbuild.exe" + " \"" + projectFile + "\"";
        logger.info("Build command: {}", cmdBuild);
        // Setup and msbuild run in one cmd session so the environment set by the batch file is
        // still in place for msbuild. The outer quotes wrap the whole line, e.g. ""<setup>" &
        // msbuild.exe "<project>"", so cmd /C keeps the inner quotes around paths.
        ProcessBuilder pb = new ProcessBuilder("cmd", "/C", "\"" + cmdEnvironment + " & " + cmdBuild + "\"");
        pb.redirectErrorStream(true);
        logger.info("Start compilation process");
        Process process = pb.start();
        // Drain streams with compile progress information
        drain(process.getInputStream());
        drain(process.getErrorStream());
        // Wait for the process
        try {
            process.waitFor();
        } catch (InterruptedException e) {
            logger.error(e);
        } finally {
            // Runs even after an interrupted wait, so the child does not outlive this call.
            process.destroy();
        }
        logger.info("Compilation process finished");
        // Check result
        int exitValue = process.exitValue();
        if (exitValue != 0) {
            // The exit value is shown in hex, e.g. 1 gives "0x1" and -1 gives "0xFFFFFFFF".
            IOException e = new IOException(String.format("Compilation failed with exit value 0x%X", exitValue));
            throw logger.throwing(Level.ERROR, e);
        }
    }

    /**
     * Drain input stream
     * 
     * @param input InputStream
     * @throws IOException Stream can't be read
     */
    private void drain(InputStream input) throws IOException {
        // Reads one byte at a time until read() returns -1 at end of stream.
        int c;
        do {
            c = input.read();
        } while (c != -1);
    }

    /**
     * Get tools directory
     * 
     * Locate Microsoft Visual Studio tools directory from environment variables
     * 
     * @return Tools directory
     * @throws FileNotFoundException Supported compiler environment not found
     */
    private File getMSVSToolsDirectory() throws FileNotFoundException {
        // Environment variable name
        String[] toolsDirNames = new String[] { "VS120COMNTOOLS", "VS110COMNTOOLS" };
        // Read environment variable
        int i = 0;
        // Variables are checked in array order and the first one that is set wins, so
        // VS120COMNTOOLS is preferred when both exist.
        String toolsDirName;
        do {
            toolsDirName = System.getenv(toolsDirNames[i++]);
        } while (toolsDirName == null && i < toolsDirNames.length);
        if (toolsDirName == null) {
            FileNotFoundException e = new FileNotFoundException("Supported compiler environment not found");
            throw logger.throwing(Level.ERROR, e);
        }
        // The directory is not checked for existence here. VsDevCmd.bat is expected directly
        // inside it.
        return new File(toolsDirName);
    }
}
