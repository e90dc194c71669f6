package at.lcm.x2c.setup;

import at.lcm.x2c.core.structure.Block;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.utils.LibraryUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;

/**
 * Reduces the content of X2C according to an edition content file.
 *
 * The content file contains an entry per line. An entry is either "library <LibName>" to keep an
 * entire library or "exclude-block <LibName>/<BlockName>" to exclude a single block of a kept
 * library. Empty lines and lines starting with '#' are ignored.
 *
 * The class works in two phases. {@link #read(File, File)} resolves the content file against the
 * present libraries and blocks and collects all files that belong to a removed library or to an
 * excluded block, without modifying anything. Only {@link #apply(PrintStream)} removes the
 * collected files from the library root. The check-only mode prints the same information without
 * deleting anything.
 *
 * The command-line tool removes versioned source files and is therefore guarded: the apply mode is
 * only executed if the Jenkins environment variable {@value #ENV_JENKINS_HOME} is set. Outside of
 * Jenkins the check-only mode (option {@value #OPTION_CHECK}) can be used; option
 * {@value #OPTION_FORCE} forces execution.
 */
public final class EditionContent
{

    /**
     * Keyword of a library entry.
     */
    public static final String KEY_LIBRARY = "library";

    /**
     * Keyword of an excluded block entry.
     */
    public static final String KEY_EXCLUDE_BLOCK = "exclude-block";

    /**
     * Force the apply mode although the environment variable {@value #ENV_JENKINS_HOME} is not set.
     */
    public static final String OPTION_FORCE = "--force";

    /**
     * Check-only mode: the content file is checked and the removed files are printed, but nothing
     * is deleted.
     */
    public static final String OPTION_CHECK = "--check";

    /**
     * Environment variable of the Jenkins server. The apply mode is only executed if it is set.
     */
    public static final String ENV_JENKINS_HOME = "JENKINS_HOME";

    private static final String BASIC_LIBRARY = "Basic";
    private static final String DIRNAME_DOC_IMAGES = "Images";
    private static final String DIRNAME_MATLAB = "Matlab";
    private static final String DIRNAME_SCILAB = "Scilab";
    private static final String XML_SUFFIX = ".xml";

    private final File libRoot;
    private final List<String> removedLibraries;
    private final List<String> excludedBlocks;
    private final List<File> excludedBlockFiles;

    private EditionContent(File libRoot,
                           List<String> removedLibraries,
                           List<String> excludedBlocks,
                           List<File> excludedBlockFiles)
    {
        this.libRoot = libRoot;
        // The lists are wrapped read-only so the getters cannot alter what apply deletes.
        this.removedLibraries = Collections.unmodifiableList(removedLibraries);
        this.excludedBlocks = Collections.unmodifiableList(excludedBlocks);
        this.excludedBlockFiles = Collections.unmodifiableList(excludedBlockFiles);
    }

    /**
     * Reads the edition content file and resolves it against the present libraries and blocks.
     *
     * @param x2cRoot directory of the X2C repository
     * @param contentFile edition content file to resolve
     * @return resolved edition content
     * @throws Exception if the content is invalid or the directories cannot be read
     */
    public static EditionContent read(File x2cRoot, File contentFile) throws Exception
    {
        File libRoot = LibraryUtils.getLibraryRootDirectory(x2cRoot);
        Set<String> allLibraries = EditionContent.getLibraries(libRoot);
        List<String> keptLibraries = new ArrayList<>();
        List<String[]> blockEntries = new ArrayList<>();
        Set<String> entries = new HashSet<>();

        // parse the content file
        String[] lines = EditionContent.readLines(contentFile);
        for (int i = 0; i < lines.length; i++)
        {
            String line = lines[i].trim();
            String where = contentFile.getName() + ":" + (i + 1) + ": ";

            // empty lines and comments are ignored
            if (line.isEmpty() || line.startsWith("#"))
                continue;

            String[] parts = line.split("\\s+");
            // The keyword is checked before the part count so that a misspelled keyword is
            // reported as unknown rather than as an invalid entry.
            if (!KEY_LIBRARY.equals(parts[0]) && !KEY_EXCLUDE_BLOCK.equals(parts[0]))
                throw new IllegalArgumentException(where + "unknown keyword '" + parts[0] + "'");
            if (parts.length != 2)
                throw new IllegalArgumentException(where + "invalid entry '" + line + "'");
            // Duplicates are detected on the normalized "keyword name" pair, so extra whitespace
            // between the two words does not hide a repeated entry.
            if (!entries.add(parts[0] + " " + parts[1]))
                throw new IllegalArgumentException(where + "duplicate entry '" + parts[0] + " " + parts[1] + "'");

            if (KEY_LIBRARY.equals(parts[0]))
            {
                if (!allLibraries.contains(parts[1]))
                    throw new IllegalArgumentException(where + "library '" + parts[1] + "' does not exist");
                keptLibraries.add(parts[1]);
            }
            else
            {
                // The limit -1 keeps trailing empty strings, so "Lib/" yields two names with an
                // empty second one and is rejected instead of silently accepted.
                String[] names = parts[1].split("/", -1);
                if (names.length != 2 || names[0].isEmpty() || names[1].isEmpty())
                    throw new IllegalArgumentException(where + "invalid block '" + parts[1] + "', <Library>/<Block> expected");
                blockEntries.add(new String[] { names[0], names[1], where });
            }
        }

        // if any library is kept, all other libraries are removed completely
        List<String> removedLibraries = new ArrayList<>();
        // With no library entry at all, no library is removed; only block exclusions apply.
        if (!keptLibraries.isEmpty())
            for (String lib : allLibraries)
                if (!keptLibraries.contains(lib))
                    removedLibraries.add(lib);

        // resolve the blocks the library files of which have to be deleted
        List<String> excludedBlocks = new ArrayList<>();
        List<File> excludedBlockFiles = new ArrayList<>();
        for (String[] entry : blockEntries)
        {
            String lib = entry[0];
            String blockName = entry[1];
            String id = lib + "/" + blockName;

            // A block entry must name a kept library, checked after all lines are read so the
            // order of library and block entries in the file does not matter.
            if (!allLibraries.contains(lib) || removedLibraries.contains(lib))
                throw new IllegalArgumentException(entry[2] + "library '" + lib + "' of block '" + id + "' does not exist or is removed");
            if (BASIC_LIBRARY.equals(lib))
                throw new IllegalArgumentException(entry[2] + "blocks of library " + BASIC_LIBRARY + " cannot be excluded");

            File libDir = new File(libRoot, lib);
            File xmlFile = new File(LibraryUtils.getXmlDirectory(lib, libRoot), blockName + XML_SUFFIX);
            if (!xmlFile.isFile())
                throw new IllegalArgumentException(entry[2] + "block '" + id + "' does not exist");

            Block block = Block.loadBlockXML(xmlFile);
            if (!(block instanceof ControlBlock))
                throw new IllegalArgumentException(entry[2] + "block '" + id + "' is an IO block and cannot be excluded");

            excludedBlocks.add(id);
            // Block names are taken from the library's XML directory so ownership of shared doc
            // files is decided against every block of the library, not only the excluded ones.
            for (File file : collectBlockFiles((ControlBlock) block, x2cRoot, libDir, EditionContent.getBlockNames(libDir)))
                if (!excludedBlockFiles.contains(file))
                    excludedBlockFiles.add(file);
        }

        return new EditionContent(libRoot, removedLibraries, excludedBlocks, excludedBlockFiles);
    }

    /**
     * @return names of all library directories of the library root directory
     */
    private static Set<String> getLibraries(File libRoot) throws FileNotFoundException
    {
        File[] dirs = libRoot.listFiles();
        if (dirs == null)
            throw new FileNotFoundException("Library directory not found: " + libRoot);

        // A sorted set gives a stable order for removal and reporting.
        Set<String> libraries = new TreeSet<>();
        for (File dir : dirs)
        {
            // library directories contain an x2c_library.xml file
            if (new File(dir, "x2c_library.xml").isFile())
                libraries.add(dir.getName());
        }
        return libraries;
    }

    /**
     * @return names of all blocks that are part of the given library (from the XML files)
     */
    private static List<String> getBlockNames(File libDir)
    {
        List<String> names = new ArrayList<>();
        String[] xmlFiles = new File(libDir, "XML").list();
        if (xmlFiles != null)
            for (String xmlFile : xmlFiles)
                if (xmlFile.endsWith(XML_SUFFIX))
                    names.add(xmlFile.substring(0, xmlFile.length() - XML_SUFFIX.length()));
        return names;
    }

    /**
     * Reads the content file and splits it into lines (handles BOM and all line ending styles).
     */
    private static String[] readLines(File contentFile) throws IOException
    {
        // The whole file is decoded as UTF-8; -1 keeps trailing empty lines, which the parser
        // skips.
        String text = new String(Files.readAllBytes(contentFile.toPath()), StandardCharsets.UTF_8);
        if (text.startsWith("\uFEFF"))
            text = text.substring(1);  // strip a UTF-8 byte order mark
        return text.split("\r\n|\r|\n", -1);
    }

    /**
     * Collects all library files that belong exclusively to the given block.
     *
     * Only files that exist are included in the result.
     */
    private static List<File> collectBlockFiles(ControlBlock block, File x2cRoot, File libDir, List<String> libBlockNames)
    {
        String name = block.getName();
        String[] impls = block.getExistingImplementationNames();
        List<File> files = new ArrayList<>(block.getBlockFilesExternal(x2cRoot));

        // the block's documentation
        File docDir = new File(libDir, "Doc");
        files.addAll(EditionContent.getOwnedFiles(docDir, name, libBlockNames));

        // the block's images
        File[] docSubDirs = docDir.listFiles();
        if (docSubDirs != null)
        {
            Arrays.sort(docSubDirs);
            for (File subDir : docSubDirs)
                if (subDir.isDirectory() && subDir.getName().equalsIgnoreCase(DIRNAME_DOC_IMAGES))
                    files.addAll(EditionContent.getOwnedFiles(subDir, name, libBlockNames));
        }

        // the block's test results: Test_<Block>_<Impl>[_<Build>].tex of all implementations and
        // the measured execution time of all implementations
        File testDir = new File(docDir, "Test-Results");
        StringBuilder implAlternatives = new StringBuilder();
        for (String impl : impls)
            implAlternatives.append(implAlternatives.length() > 0 ? "|" : "").append(Pattern.quote(impl));
        // Example: block "Gain", implementations "FiP16" and "Float32" match "Test_Gain_FiP16.tex"
        // and "Test_Gain_Float32_Build.tex", but not "Test_Gain_FiP16_a_b.tex". With no
        // implementations the group is empty and only "Test_Gain_.tex" style names match.
        Pattern testPattern = Pattern.compile("^" + Pattern.quote("Test_" + name + "_")
                                              + "(" + implAlternatives + ")(_[^_]+)?\\.tex$");
        File[] testFiles = testDir.listFiles();
        if (testFiles != null)
        {
            Arrays.sort(testFiles);
            for (File testFile : testFiles)
                if (testFile.isFile() && testPattern.matcher(testFile.getName()).matches())
                    files.add(testFile);
        }
        files.add(new File(testDir, "ExecTime_" + name + ".json"));

        // the block's Matlab mex files
        File matlabDir = new File(libDir, EditionContent.DIRNAME_MATLAB);
        for (String impl : impls)
        {
            files.add(new File(matlabDir, name + "_" + impl + "_s.c"));
            files.add(new File(matlabDir, name + "_" + impl + "_s.mexw64"));
        }

        // the block's Scilab source
        File scilabDir = new File(libDir, EditionContent.DIRNAME_SCILAB);
        files.add(new File(new File(scilabDir, "Blocks"), name));
        files.add(new File(new File(scilabDir, "Icons"), name + ".png"));

        // the block's Scilab help (one directory per language)
        File[] helpLangDirs = new File(scilabDir, "help").listFiles();
        if (helpLangDirs != null)
        {
            Arrays.sort(helpLangDirs);
            for (File langDir : helpLangDirs)
                if (langDir.isDirectory())
                    files.add(new File(langDir, "x2c_" + name + ".xml"));
        }

        // keep only the files that exist and have not been added twice
        List<File> existing = new ArrayList<>();
        // Candidate paths are built without checking them, so missing ones are dropped here;
        // contains keeps the first occurrence and the sorted order.
        for (File file : files)
            if (file.exists() && !existing.contains(file))
                existing.add(file);
        return existing;
    }

    /**
     * @return all files of the given directory that belong to the given block
     */
    private static List<File> getOwnedFiles(File dir, String blockName, List<String> libBlockNames)
    {
        List<File> owned = new ArrayList<>();
        File[] files = dir.listFiles();
        if (files != null)
        {
            Arrays.sort(files);
            for (File file : files)
                if (file.isFile() && blockName.equals(EditionContent.getOwner(file.getName(), libBlockNames)))
                    owned.add(file);
        }
        return owned;
    }

    /**
     * Determines the longest block name that is followed by a file name separator ('.' or '_') and
     * is therefore the prefix of the file name.
     *
     * @return the owner block name or {@code null} if no block owns the file
     */
    static String getOwner(String fileName, List<String> blockNames)
    {
        String owner = null;
        for (String blockName : blockNames)
            // separator behind blockName, longest matching name wins
            if (fileName.length() > blockName.length() &&
                fileName.startsWith(blockName) &&
                (fileName.charAt(blockName.length()) == '.' || fileName.charAt(blockName.length()) == '_') &&
                (owner == null || blockName.length() > owner.length()))
                owner = blockName;
        return owner;
    }

    /**
     * Removes all collected files. All directories of removed libraries are removed completely.
     *
     * @param out stream for the result report
     * @throws IOException if not all files could be removed
     */
    public void apply(PrintStream out) throws IOException
    {
        List<File> notRemoved = new ArrayList<>();

        for (String lib : this.removedLibraries)
        {
            File libDir = new File(libRoot, lib);
            EditionContent.delete(libDir, notRemoved);
            out.println("Removed library " + lib + ": " + libDir);
        }

        for (File file : this.excludedBlockFiles)
        {
            EditionContent.delete(file, notRemoved);
            out.println("Removed " + file);
        }

        // All deletions are attempted before failing, so one locked file does not stop the rest
        // from being removed.
        if (!notRemoved.isEmpty())
        {
            StringBuilder message = new StringBuilder("Not all files could be removed:");
            for (File file : notRemoved)
                message.append(System.getProperty("line.separator")).append(file.getAbsolutePath());
            throw new IOException(message.toString());
        }

        out.println("Edition content: " + this.removedLibraries.size() + " libraries and "
                    + this.excludedBlocks.size() + " blocks removed");
    }

    /**
     * Prints the files that would be removed by {@link #apply(PrintStream)} (check-only mode).
     *
     * @param out stream for the result report
     */
    public void print(PrintStream out)
    {
        for (String lib : this.removedLibraries)
            out.println("Would remove library " + lib + ": " + new File(libRoot, lib));
        for (File file : this.excludedBlockFiles)
            out.println("Would remove " + file);
        out.println("Edition content check: " + this.removedLibraries.size() + " libraries and "
                    + this.excludedBlocks.size() + " blocks would be removed");
    }

    /**
     * Deletes the given file or directory. Write-protected files are write-enabled first so that
     * they can be removed. Files that could not be removed are reported in {@code notRemoved}.
     */
    private static void delete(File file, List<File> notRemoved)
    {
        // Children are deleted first because a directory can only be deleted once it is empty.
        if (file.isDirectory())
        {
            File[] children = file.listFiles();
            if (children != null)
                for (File child : children)
                    EditionContent.delete(child, notRemoved);
        }
        file.setWritable(true);
        // A failed delete is only reported if the file still exists, so a file vanished in the
        // meantime does not count as an error.
        if (!file.delete() && file.exists())
            notRemoved.add(file);
    }

    /**
     * Command-line entry point.
     *
     * @return 0 on success, 1 if the content is invalid or processing failed, 2 on wrong usage,
     *         3 if the apply mode is refused outside of Jenkins
     */
    public static int run(String[] args, Map<String, String> env, PrintStream out, PrintStream err)
    {
        List<String> positional = new ArrayList<>();
        boolean force = false;
        boolean check = false;
        boolean unknownOption = false;
        for (String arg : args)
            if (OPTION_FORCE.equals(arg))
                force = true;
            else if (OPTION_CHECK.equals(arg))
                check = true;
            else if (arg.startsWith("--"))
                unknownOption = true;
            else
                positional.add(arg);

        // Force and check together are rejected because one asks to delete and the other to delete
        // nothing.
        if (positional.size() != 2 || unknownOption || (force && check))
        {
            err.println("Usage: EditionContent <x2cRoot> <contentFile>"
                        + " [" + OPTION_FORCE + " | " + OPTION_CHECK + "]");
            return 2;
        }

        try
        {
            EditionContent content = EditionContent.read(new File(positional.get(0)),
                                                         new File(positional.get(1)));
            // Check mode runs before the environment guard, so it works outside Jenkins.
            if (check)
            {
                // check-only mode: print the files that would be removed, delete nothing
                content.print(out);
                return 0;
            }

            // the removal of versioned source files is only allowed on Jenkins
            String jenkinsHome = env.get(ENV_JENKINS_HOME);
            // A blank value counts as unset, same as a missing variable.
            if (!force && (jenkinsHome == null || jenkinsHome.trim().isEmpty()))
            {
                err.println("EditionContent removes versioned files and is intended for edition"
                            + " builds on Jenkins only (" + ENV_JENKINS_HOME + " not set)."
                            + " Use " + OPTION_FORCE + " to remove anyway or " + OPTION_CHECK
                            + " to check the content file.");
                return 3;
            }

            content.apply(out);
            return 0;
        }
        catch (IllegalArgumentException e)
        {
            err.println("Invalid edition content: " + e.getMessage());
            return 1;
        }
        catch (Exception e)
        {
            err.println("Edition content failed: " + e.getMessage());
            return 1;
        }
    }

    /**
     * @param args '<x2cRoot> <contentFile> [--force | --check]'
     */
    public static void main(String[] args)
    {
        System.exit(EditionContent.run(args, System.getenv(), System.out, System.err));
    }

    public List<String> getRemovedLibraries()
    {
        return this.removedLibraries;
    }

    public List<String> getExcludedBlocks()
    {
        return this.excludedBlocks;
    }

    public List<File> getExcludedBlockFiles()
    {
        return this.excludedBlockFiles;
    }

    File getLibraryRoot()
    {
        return this.libRoot;
    }
}
