/*
 * Finds and reads communicator configuration files. A model-specific file name comes from
 * ConfigArchive.toFileName plus the "xccf" suffix. getStartupFile and getModelArrivalFile try that
 * file first, then fall back to the single "xccf" file of a directory; getStartupFile then also
 * tries legacy "CommConfig.ccf" candidates from ConfigArchive. readWindowStyle opens an archive
 * with ConfigArchive.read, takes its Communicator.xml entry through getEntry and reads one
 * attribute of the root element. All members are static and share no mutable state.
 */
package at.lcm.x2c.gui.communicator;

import at.lcm.x2c.utils.ConfigArchive;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public final class CommunicatorConfigFile
{
    public static final String SUFFIX = "xccf";
    public static final String DESCRIPTION = "Communicator Configuration File";

    public static final String LEGACY_SUFFIX = "ccf";
    public static final String LEGACY_DESCRIPTION = "Communicator Configuration File of older versions";

    public static final String ENTRY_PROTOCOL = "Protocol.xml";
    public static final String ENTRY_COMMUNICATOR = "Communicator.xml";

    static final String ATTR_WINDOW_STYLE = "WindowStyle";
    static final String DEFAULT_NAME = "CommConfig";

    private static final String LEGACY_FILE_NAME = DEFAULT_NAME + "." + LEGACY_SUFFIX;

    /**
     * Accepts regular files whose name ends in ".xccf" in any letter case; the root locale keeps
     * the lowercasing independent of the default locale.
     */
    private static final FileFilter CONFIG_FILE_FILTER = new FileFilter()
    {

        @Override
        public boolean accept(File file)
        {
            return file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith("." + SUFFIX);
        }

    };

    private CommunicatorConfigFile()
    {
    }

    /**
     * Returns null when ConfigArchive.toFileName gives null, so every caller checks for null. A
     * null dir yields a relative File holding only the name.
     */
    static File getModelFile(File dir, String modelName)
    {
        String name = ConfigArchive.toFileName(modelName);
        if (name == null)
        {
            return null;
        }
        return new File(dir, name + "." + SUFFIX);
    }

    /**
     * Only file names are compared, ignoring case and directories, which is why a null dir is
     * enough here; if toFileName gives "Motor", then "/any/MOTOR.XCCF" matches.
     */
    public static boolean isModelFile(File file, String modelName)
    {
        File modelFile = getModelFile(null, modelName);
        return modelFile != null && modelFile.getName().equalsIgnoreCase(file.getName());
    }

    /**
     * Falls back to CommConfig.xccf in dir when no model name can be derived; existence is not
     * checked here, unlike the startup lookup.
     */
    public static File getDefaultFile(File dir, String modelName)
    {
        File modelFile = getModelFile(dir, modelName);
        return modelFile == null ? new File(dir, DEFAULT_NAME + "." + SUFFIX) : modelFile;
    }

    public static File getStartupFile(File dir, String modelName)
    {
        return getStartupFile(dir, null, modelName);
    }

    /**
     * Lookup order: an existing model file in dir (or in workDir when dir is null), then the
     * directory's xccf files, then legacy candidates. With A.xccf and B.xccf present the result is
     * null, and the legacy lookup is not reached.
     */
    static File getStartupFile(File dir, File workDir, String modelName)
    {
        File configDir = dir == null ? workDir : dir;

        File modelFile = getModelFile(configDir, modelName);
        if (modelFile != null && modelFile.isFile())
        {
            return modelFile;
        }

        File[] configFiles = listConfigFiles(configDir);
        if (configFiles.length > 0)
        {
            return configFiles.length == 1 ? configFiles[0] : null;
        }

        // Passes the original dir, which may be null, together with workDir, rather than the
        // resolved configDir.
        return ConfigArchive.getFirstExisting(ConfigArchive.getCandidates(dir, workDir, LEGACY_FILE_NAME));
    }

    public static File getModelArrivalFile(File dir, String modelName)
    {
        return getModelArrivalFile(dir, null, modelName);
    }

    static File getModelArrivalFile(File dir, File workDir, String modelName)
    {
        File modelFile = getModelFile(dir == null ? workDir : dir, modelName);
        if (modelFile != null && modelFile.isFile())
        {
            return modelFile;
        }

        // Each candidate is built with "." as its name, so its parent is the directory to list.
        // The first directory holding any xccf file decides: one file is returned, several give
        // null, and no legacy lookup follows.
        for (File candidate : ConfigArchive.getCandidates(dir, workDir, "."))
        {
            File[] configFiles = listConfigFiles(candidate.getParentFile());
            if (configFiles.length > 0)
            {
                return configFiles.length == 1 ? configFiles[0] : null;
            }
        }
        return null;
    }

    private static File[] listConfigFiles(File dir)
    {
        // A null dir lists the current working directory; listFiles returns null for a
        // non-directory or an I/O error, which becomes an empty array.
        File[] configFiles = (dir == null ? new File(".") : dir).listFiles(CONFIG_FILE_FILTER);
        return configFiles == null ? new File[0] : configFiles;
    }

    /**
     * Returns the model file path without checking that it exists; null when no name can be
     * derived.
     */
    public static File getCloseFile(File dir, String modelName)
    {
        return getModelFile(dir, modelName);
    }

    /**
     * Turns a missing archive entry into an IOException that names both the file path and the
     * entry.
     */
    static byte[] getEntry(Map<String, byte[]> entries, String name, File file) throws IOException
    {
        byte[] content = entries.get(name);
        if (content == null)
        {
            throw new IOException("'" + file.getPath() + "' holds no " + name);
        }
        return content;
    }

    /**
     * Yields null for a null or non-regular file, an unreadable archive, a missing
     * Communicator.xml entry, malformed XML, or a root element without the attribute.
     */
    static String readWindowStyle(File file)
    {
        if (file != null && file.isFile())
        {
            try
            {
                byte[] settings = getEntry(ConfigArchive.read(file), ENTRY_COMMUNICATOR, file);
                XMLInputFactory factory = XMLInputFactory.newInstance();
                // Turns off external entity resolution for the XML read from the archive.
                factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
                XMLStreamReader reader = factory.createXMLStreamReader(new ByteArrayInputStream(settings),
                    "utf-8");
                try
                {
                    // nextTag moves to the first start element, so only the root element's
                    // attribute is read.
                    reader.nextTag();
                    return reader.getAttributeValue(null, ATTR_WINDOW_STYLE);
                }
                finally
                {
                    reader.close();
                }
            }
            catch (IOException | XMLStreamException e)
            {
                return null;
            }
        }
        return null;
    }

}
