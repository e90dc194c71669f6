/*
 * Adds, replaces or removes one named LibraryObject entry in a software configuration XML file. An
 * instance is created with a name and defaults, optionally given include directories and build
 * options, then `write` parses the file, finds the entry by its Name attribute and changes it only
 * when needed. A backup is made before any rewrite; an entry that already matches is left as is.
 */
package at.lcm.x2c.external.br;

import java.io.File;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class LibraryObject {
    // mandatory
    private String name;
    /**
     * Derived from the name, e.g. "AsTCP" gives "Libraries.AsTCP.lby".
     */
    private String source;
    private String memType;
    private String language;

    // optional
    private final List<String> includeDirNames = new LinkedList<>();
    /**
     * Kept in insertion order; joined with spaces both for the BuildOptions attribute and for
     * comparison with an existing entry.
     */
    private final List<String> buildOpts = new LinkedList<>();
    private boolean enableDebugging;

    /**
     * Defaults shared by every instance; only reachable through the public-facing constructor.
     */
    private LibraryObject() {
        memType = "UserROM";
        language = "ANSIC";
        enableDebugging = true;
    }

    LibraryObject(String name) {
        this();
        this.name = name;
        source = "Libraries." + name + ".lby";
    }

    /**
     * A File is stored as its absolute path, while the String overload stores the name exactly as
     * given.
     */
    void addIncludeDir(File includeDir) {
        includeDirNames.add(includeDir.getAbsolutePath());
    }

    void addIncludeDir(String includeDirName) {
        includeDirNames.add(includeDirName);
    }

    void addBuildOption(String buildOpt) {
        buildOpts.add(buildOpt);
    }

    /**
     * Precondition: the configuration file must exist, otherwise an IOException is thrown before
     * any parsing.
     */
    void write(File file, boolean add) throws IOException, Exception {
        if (!file.exists()) {
            throw new IOException("Invalid software configuration file");
        }

        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // do not resolve external entities of the parsed configuration file
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dbuilder = dbFactory.newDocumentBuilder();
        Document doc = dbuilder.parse(file);
        doc.getDocumentElement().normalize();

        // check /SwConfiguration/Libraries
        Node libRootNode = doc.getElementsByTagName("Libraries").item(0);
        if (libRootNode == null) {
            // create 'Libraries' node when it does not exist
            libRootNode = doc.getElementsByTagName("SwConfiguration").item(0).appendChild(
                    doc.createElement("Libraries")
            );
        }

        // check whether LibraryObject exists
        NodeList nodes = doc.getElementsByTagName("LibraryObject");
        boolean exists = false;
        Node node = null;
        boolean buildOptsChanged = false;
        for (int idx = 0; idx < nodes.getLength() && !exists; idx++) {
            node = nodes.item(idx);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element element = (Element) node;
                if (element.hasAttribute("Name")) {
                    String name = element.getAttribute("Name");
                    if (name.equals(this.name)) {
                        exists = true;
                        // Only BuildOptions is compared, so a change to include directories alone
                        // does not trigger a rewrite. An absent attribute reads as an empty
                        // string.
                        String buildOpts = at.lcm.x2c.utils.Utils.joinString(" ", this.buildOpts);
                        String curBuildOpts = element.getAttribute("BuildOptions");
                        if (!curBuildOpts.equals(buildOpts)) {
                            buildOptsChanged = true;
                        }
                    }
                }
            }
        }

        // write XML data
        if ((!exists && add) || (exists && !add) || (exists && add && buildOptsChanged)) {
            Utils.createBackupFile(file);

            // library object node to write
            if (add) {
                // A changed entry is replaced by removing it and appending a fresh one, so it ends
                // up last under Libraries.
                if (exists && buildOptsChanged) {
                    Utils.removeNode(node, "LibraryObject");
                }
                // create new node
                Element newLib = doc.createElement("LibraryObject");
                newLib.setAttribute("Name", name);
                newLib.setAttribute("Source", source);
                newLib.setAttribute("Memory", memType);
                newLib.setAttribute("Language", language);
                newLib.setAttribute("Debugging", String.valueOf(enableDebugging));
                // Optional attributes are omitted entirely when their lists are empty.
                if (!includeDirNames.isEmpty()) {
                    String incPath = at.lcm.x2c.utils.Utils.joinString("|", includeDirNames);
                    newLib.setAttribute("AdditionalIncludeDirectories", incPath.toString());
                }
                if (!buildOpts.isEmpty()) {
                    String buildOpts = at.lcm.x2c.utils.Utils.joinString(" ", this.buildOpts);
                    newLib.setAttribute("BuildOptions", buildOpts);
                }

                libRootNode.appendChild(newLib);
            } else {
                // Reached only when the entry exists and `add` is false.
                Utils.removeNode(node, "LibraryObject");
            }
            Utils.writeXmlFile(doc, file);            
        }
    }
}
