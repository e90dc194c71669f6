/*
 * Generates and registers a communication program in a controller project's logical folder, or
 * removes it, depending on the `used` flag. When `used` is set, `writeFiles` first creates the
 * program folder with its C sources, a Core package of shared controller sources and the program's
 * XML description. It then runs the same update steps in either case: the TCP library folder, the
 * Libraries package entry, the software configuration library entry, the program entry in the
 * logical package and the task entry. Each update compares the current project files with the
 * wanted state, so running it again with the same flag changes nothing.
 */
package at.lcm.x2c.external.br;

import at.lcm.x2c.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class CommunicationWriter {
    private static final String COMMUNICATION_NAME = "X2C_Comm";
    private static final String TCP_FILENAME = "BR_TCP";
    private static final String BR_COMMLIB_NAME = "AsTCP";

    /**
     * Folder holding the project's Package.pkg and Libraries folder; its parent is taken as the
     * project root in updateTask.
     */
    private final File logicalDirectory;

    /**
     * Program folder named after COMMUNICATION_NAME; created on disk only when `used` is set.
     */
    private final File directory;
    private final File prgFile;
    /**
     * Software configuration file handed to both LibraryObject and Task, which edit it in place.
     */
    private final File swConfig;

    /**
     * Drives add-versus-remove in every update step, so one writer either installs or uninstalls
     * the whole program.
     */
    private boolean used;
    /**
     * Only emitted as the TCP_PORT define of the task build options.
     */
    private int portTCP;

    CommunicationWriter(File logicalDir, File swConfig, boolean used, int portTCP) {
        logicalDirectory = logicalDir;
        directory = new File(logicalDir, COMMUNICATION_NAME);
        prgFile = new File(directory, "ANSIC.prg");

        this.swConfig = swConfig;

        this.used = used;
        this.portTCP = portTCP;
    }

    /**
     * Sources are generated only when used, but the update steps always run, so a run with
     * used=false removes the folder copy and every project entry made earlier. The task class is
     * used only in updateTask.
     */
    void writeFiles(int taskClass) throws IOException, Exception {
        if (used) {
            directory.mkdirs();
            createRequiredFiles();
            writeXml();
        }
        updateCommunicationLibraryFiles();
        updateLibraries();
        updateSoftwareConfigurationFile();
        addProgram();
        updateTask(taskClass);
    }

    /**
     * Builds ANSIC.prg listing the five generated files plus the Core package; the file names here
     * must match those written by createRequiredFiles and writeCorePackage.
     */
    private void writeXml() throws IOException, Exception {
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.newDocument();

        doc.appendChild(doc.createProcessingInstruction("AutomationStudio", "Version=4.4.4.112"));
        
        Element root = doc.createElementNS("http://br-automation.co.at/AS/Program", "Program");
        doc.appendChild(root);

        Element objects = doc.createElement("Objects");
        root.appendChild(objects);
        Element object = doc.createElement("Object");
        object.setAttribute("Type", "File");
        object.setAttribute("Description", "Local data types");
        object.setAttribute("Private", "true");
        object.setTextContent("Types.typ");
        objects.appendChild(object);

        object = doc.createElement("Object");
        object.setAttribute("Type", "File");
        object.setAttribute("Description", "Local variables");
        object.setAttribute("Private", "true");
        object.setTextContent("Variables.var");
        objects.appendChild(object);

        object = doc.createElement("Object");
        object.setAttribute("Type", "File");
        object.setTextContent("BR_TCP.c");
        objects.appendChild(object);

        object = doc.createElement("Object");
        object.setAttribute("Type", "File");
        object.setTextContent("BR_TCP.h");
        objects.appendChild(object);

        object = doc.createElement("Object");
        object.setAttribute("Type", "File");
        object.setTextContent("Communication.c");
        objects.appendChild(object);

        // Runs before the Core entry is appended, so the package folder and its files exist by the
        // time the program file refers to them.
        writeCorePackage();

        object = doc.createElement("Object");
        object.setAttribute("Type", "Package");
        object.setAttribute("Description", "X2C Core");
        object.setTextContent("Core");
        objects.appendChild(object);

        Utils.writeXmlFile(doc, prgFile);
    }

    /**
     * Copies the shared controller sources and headers flat into Core and writes a Package.pkg
     * listing each copied file.
     */
    private void writeCorePackage() throws IOException, Exception {
        final File coreDir = new File(directory, "Core");
        final File pkgFile = new File(coreDir, "Package.pkg");
        pkgFile.getParentFile().mkdirs();

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.newDocument();

        doc.appendChild(doc.createProcessingInstruction("AutomationStudio", "Version=4.4.4.112"));
        
        Element docRoot = doc.createElementNS("http://br-automation.co.at/AS/Package", "Package");
        doc.appendChild(docRoot);
        Element objects = doc.createElement("Objects");
        docRoot.appendChild(objects);

        // Ordering and identity are by file name only, so entries are listed alphabetically and
        // two files with the same name from different folders would collapse into one. The 7
        // sources and 9 headers all have distinct names, giving 16 entries.
        Set<File> files = new TreeSet<>(new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        files.addAll(getCoreSources());
        files.addAll(getCoreHeaders());
        for (File file : files) {
            // Subfolders such as Protocol/LNet are dropped in the copy, which is why updateTask
            // needs only one include directory for Core.
            Utils.copySmart(file, new File(coreDir, file.getName()));
            Element object = doc.createElement("Object");
            object.setAttribute("Type", "File");
            object.setTextContent(file.getName());
            objects.appendChild(object);
        }
        Utils.writeXmlFile(doc, pkgFile);
    }

    /**
     * Each C template is copied from the classpath to a temporary file and then to its destination
     * in the program folder; Types.typ and Variables.var are written empty.
     */
    private void createRequiredFiles() throws IOException {
        // Communication.c
        File tmpCommunication = File.createTempFile("Communication", ".c");
        // The leading slash makes the resource path absolute from the classpath root.
        InputStream is = File.class.getResourceAsStream("/at/lcm/x2c/external/br/resource/Communication.c.tmpl");
        FileOutputStream os = new FileOutputStream(tmpCommunication);
        FileUtils.copy(is, os);
        is.close();
        os.close();
        Utils.copySmart(tmpCommunication, new File(directory, "Communication.c"));
        // The temporary file stays on disk until the JVM exits.
        tmpCommunication.deleteOnExit();

        // BR_TCP.c
        File tmpTcpSource = File.createTempFile(TCP_FILENAME, ".c");
        is = File.class.getResourceAsStream("/at/lcm/x2c/external/br/resource/" + TCP_FILENAME + ".c.tmpl");
        os = new FileOutputStream(tmpTcpSource);
        FileUtils.copy(is, os);
        is.close();
        os.close();
        Utils.copySmart(tmpTcpSource, new File(directory, "BR_TCP.c"));
        tmpTcpSource.deleteOnExit();

        // BR_TCP.h
        File tmpTcpHeader = File.createTempFile(TCP_FILENAME, ".h");
        is = File.class.getResourceAsStream("/at/lcm/x2c/external/br/resource/" + TCP_FILENAME + ".h.tmpl");
        os = new FileOutputStream(tmpTcpHeader);
        FileUtils.copy(is, os);
        is.close();
        os.close();
        Utils.copySmart(tmpTcpHeader, new File(directory, "BR_TCP.h"));
        tmpTcpHeader.deleteOnExit();

        // Types.typ
        Utils.writeEmptyTypesFile(directory);

        // Variables.var
        Utils.writeEmptyVariablesFile(directory);
    }

    /**
     * Adds or removes the program entry in the logical folder's Package.pkg. The file is backed up
     * and rewritten only when the entry's presence differs from `used`.
     */
    private void addProgram() throws IOException, Exception {
        File packageFile = new File(logicalDirectory, "Package.pkg");

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities of the parsed project file
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dbuilder = dbFactory.newDocumentBuilder();
        Document doc = dbuilder.parse(packageFile);
        doc.getDocumentElement().normalize();

        boolean found = false;
        // New entries are appended to the first Objects element in the document.
        Node objRootNode = doc.getElementsByTagName("Objects").item(0);
        // Matching is on an Object's whole text content, searched anywhere in the document; `node`
        // keeps the match and is read only when one was found.
        NodeList objNodes = doc.getElementsByTagName("Object");
        Node node = null;
        int i = 0;
        while (!found && i < objNodes.getLength()) {
            node = objNodes.item(i);
            if (node.getTextContent().equals(COMMUNICATION_NAME)) {
                found = true;
            } else {
                i++;
            }
        }

        boolean add = used;
        // True exactly when presence and `used` differ: used with no entry adds it, unused with an
        // entry removes it, and the other two cases leave the file untouched.
        if ((!found && add) || (found && !add)) {
            Utils.createBackupFile(packageFile);
            if (add) {
                Element element = doc.createElement("Object");
                element.setAttribute("Type", "Program");
                element.setAttribute("Language", "ANSIC");
                element.setAttribute("Description", "X2C Communication");
                element.setTextContent(COMMUNICATION_NAME);
                objRootNode.appendChild(element);
            } else {
                Utils.removeNode(node, "Object");
            }
            Utils.writeXmlFile(doc, packageFile);
        }
    }

    /**
     * The task always gets the program name and the `used` flag, so Task can drop it; include path
     * and defines are added only when the program is used. For example, portTCP 5000 gives the
     * option -DTCP_PORT=5000.
     */
    private void updateTask(int taskClass) throws IOException, Exception {
        Task task = new Task(COMMUNICATION_NAME);

        if (used) {
            // The include directory is expressed relative to this root (the logical folder's
            // parent), prefixed with the platform separator.
            File projectRoot = logicalDirectory.getParentFile();
            task.addIncludeDir(File.separator 
                    + at.lcm.bu21.general.utils.FileUtils.getRelativePath(projectRoot, new File(directory, "Core")).getPath());

            task.addBuildOption("-D__GENERIC_X86__");
            task.addBuildOption("-DTCP_PORT=" + portTCP);
        }

        task.write(swConfig, taskClass, used);
    }

    /**
     * Same presence check as addProgram, applied to the TCP library entry in
     * Libraries/Package.pkg.
     */
    private void updateLibraries() throws IOException, Exception {
        File file = new File(new File(logicalDirectory, "Libraries"), "Package.pkg");

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities of the parsed project file
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dbuilder = dbFactory.newDocumentBuilder();
        Document doc = dbuilder.parse(file);
        doc.getDocumentElement().normalize();

        boolean found = false;
        NodeList objNodes = doc.getElementsByTagName("Object");
        Node node = null;
        int i = 0;
        while (!found && i < objNodes.getLength()) {
            node = objNodes.item(i);
            if (node.getTextContent().equals(BR_COMMLIB_NAME)) {
                found = true;
            } else {
                i++;
            }
        }

        boolean add = used;
        if ((!add && found) || (add && !found)) {
            Utils.createBackupFile(file);

            // The Objects element is looked up only here, so an unchanged file is never searched
            // for it.
            Node objRootNode = doc.getElementsByTagName("Objects").item(0);
            if (add) {
                Element element = doc.createElement("Object");
                element.setAttribute("Type", "Library");
                element.setAttribute("Language", "Binary");
                element.setAttribute("Description", "This library contains FBKs for exchanging data (data stream) via stream sockets (TCP).");
                element.setTextContent(BR_COMMLIB_NAME);
                objRootNode.appendChild(element);
            } else {
                Utils.removeNode(node, "Object");
            }
            Utils.writeXmlFile(doc, file);
        }
    }

    /**
     * Uses the defaults of LibraryObject with no include directories or build options.
     */
    private void updateSoftwareConfigurationFile() throws IOException, Exception {
        LibraryObject libObj = new LibraryObject(BR_COMMLIB_NAME);
        libObj.write(swConfig, used);
    }    
    
    /**
     * Copies the installed TCP library folder into the project's Libraries folder only if it is
     * not already a directory there, so an existing copy is never refreshed; when unused, the
     * project copy is deleted.
     */
    private void updateCommunicationLibraryFiles() throws IOException {
        File srcDir = new File("C:\\BrAutomation\\AS\\Library_2\\AsTCP");
        File destDir = new File(new File(logicalDirectory, "Libraries"), "AsTCP");
        if (used) {
            if (!destDir.isDirectory())
                Utils.copySmart(srcDir, destDir);
        } else {
            at.lcm.bu21.general.utils.FileUtils.delete(destDir);
        }
    }

    /**
     * Paths are built under the Controller folder of the tool's root directory; set order does not
     * matter because writeCorePackage sorts by name.
     */
    private static Set<File> getCoreSources() {
        File controllerDir = new File(at.lcm.x2c.utils.Utils.getRootDirectory(), "Controller");

        Set<File> files = new HashSet<>();
        files.add(new File(new File(controllerDir, "Common"), "CircularByteBuffer.c"));
        files.add(new File(new File(controllerDir, "Common"), "CommonFcts.c"));
        files.add(new File(new File(controllerDir, "Common"), "TableStruct.c"));
        files.add(new File(new File(new File(controllerDir, "Protocol"), "LNet"), "LNet.c"));
        files.add(new File(new File(controllerDir, "Services"), "BlockServices.c"));
        files.add(new File(new File(controllerDir, "Services"), "Services.c"));
        files.add(new File(new File(controllerDir, "CRC"), "CRC8CCITT.c"));

        return files;
    }

    /**
     * Target.h and Typecast.h have no matching source in getCoreSources.
     */
    private static Set<File> getCoreHeaders() {
        File controllerDir = new File(at.lcm.x2c.utils.Utils.getRootDirectory(), "Controller");

        Set<File> files = new HashSet<>();
        files.add(new File(new File(controllerDir, "Common"), "CircularByteBuffer.h"));
        files.add(new File(new File(controllerDir, "Common"), "CommonFcts.h"));
        files.add(new File(new File(controllerDir, "Common"), "TableStruct.h"));
        files.add(new File(new File(new File(controllerDir, "Protocol"), "LNet"), "LNet.h"));
        files.add(new File(new File(controllerDir, "Services"), "BlockServices.h"));
        files.add(new File(new File(controllerDir, "Services"), "Services.h"));
        files.add(new File(new File(controllerDir, "CRC"), "CRC8CCITT.h"));
        files.add(new File(new File(controllerDir, "Common"), "Target.h"));
        files.add(new File(new File(controllerDir, "Common"), "Typecast.h"));

        return files;
    }
}
