package at.lcm.x2c.external.br;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Utility class which add/removes a program to the software configuration at the specified task class
 */
class Task {
    //region Class members
    
    /**
     * The search name of the Tasks in XML File
     */
    final static String XML_TASK_PREFIX = "Cyclic#";
    
    /**
     * Name of the task
     */
    private String name; 
    
    /**
     * Name of the source program
     */
    private String source; 
    
    /**
     * Memory type of the program
     */
    private String memType; 
    
    /**
     * Language which is used for the programm
     */
    private String language; 
    
    /**
     * If the debugging is enabled or not
     */
    private boolean enableDebugging; 
    
    /**
     * List of include directory paths
     */
    private final List<String> includeDirNames;  
    
    /**
     * List of build options (e.g.: -D&lt;macro[=value]&gt;)
     */
    private final List<String> buildOpts;
    //endregion 
    
    
    /**
     * Initialization
     */
    private Task() {
        // These are the defaults for every program entry. The public constructor only sets the
        // name and source.
        memType = "UserROM";
        language = "ANSIC";
        enableDebugging = true;
        includeDirNames = new LinkedList<>();
        buildOpts = new LinkedList<>();
    }
    
    /**
     * Initialization
     * @param name Name of the task
     */
    Task(String name) {
        this();
        this.name = name;
        // For example, name Foo gives source Foo.prg.
        this.source = name + ".prg";
    }
    
    /**
     * Add a include directory to the build options
     * @param includeDir Path of the include directory
     */
    void addIncludeDir(File includeDir) {
        // A File is stored as its absolute path, while the String overload below stores the text
        // unchanged.
        includeDirNames.add(includeDir.getAbsolutePath());
    }
    
    /**
     * Add a include directory to the build options
     * @param includeDirName Name of the include directory
     */
    void addIncludeDir(String includeDirName) {
        includeDirNames.add(includeDirName);
    }
    
    /**
     * Add build option
     * @param buildOpt Build option
     */
    void addBuildOption(String buildOpt) {
        buildOpts.add(buildOpt);
    }
       
    /**
     * Adds or removes the program if necessary
     * @param swConfig Software configuration file
     * @param taskClass Task class
     * @param add Add the program to the software configuration if true, removes it if false
     */
    void write(File swConfig, int taskClass, boolean add) throws IOException, Exception {
        if (!swConfig.exists()) {
            throw new IOException("Invalid software configuration file");
        }
        
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        //do not resolve external entities or DTDs
        dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        dbFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        DocumentBuilder dbuilder = dbFactory.newDocumentBuilder();
        Document doc = dbuilder.parse(swConfig);
        doc.getDocumentElement().normalize();
        
        //Find task class root node
        final String XML_NAME_TASKCLASS = "TaskClass";
        NodeList taskClasses = doc.getElementsByTagName(XML_NAME_TASKCLASS);
        //Get node following the last task class node
        Node lastTaskClass = taskClasses.item(taskClasses.getLength() - 1);
        if (lastTaskClass != null) {
            Node nextSibling = lastTaskClass.getNextSibling();
            Node tcParent = lastTaskClass.getParentNode();
            
            //Create task classes if necessary
            for (int i = taskClasses.getLength(); i < 8; i++) {
                Element newTask = doc.createElement(XML_NAME_TASKCLASS);
                newTask.setAttribute("Name", XML_TASK_PREFIX + (i + 1)); //set name
                tcParent.insertBefore(newTask, nextSibling); //append after the existing task classes
            }
        }
        
        taskClasses = doc.getElementsByTagName(XML_NAME_TASKCLASS); //Get again task classes
        Node taskClassNode = null;
        List<Node> removeNodes = new ArrayList<>();
        for (int idx = 0; idx < taskClasses.getLength(); idx++) {
            Node node = taskClasses.item(idx);
            
            if (node.getNodeType() == Node.ELEMENT_NODE) { //to prevent instance cast exception
                Element element = (Element)node;
                
                if (element.hasAttribute("Name")) {
                    String name = element.getAttribute("Name");
                    // The name must be the prefix followed by an integer. For example, Cyclic#4
                    // gives 4, and any other name makes valueOf throw NumberFormatException.
                    int id = Integer.valueOf(name.replace(XML_TASK_PREFIX, ""));
                                                      
                    //Search and mark task nodes with same name as task to delete if necessary
                    NodeList taskNodes = node.getChildNodes();
                    for (int i = 0; i < taskNodes.getLength(); i++) {
                        Node taskNode = taskNodes.item(i);
                        if (taskNode.getNodeType() == Node.ELEMENT_NODE) { //to prevent instance cast exception
                            Element taskElement = (Element)taskNode;
                            // Tasks with this name are collected from every task class, not only
                            // the target one. Adding therefore moves the program into the
                            // requested class.
                            if (taskElement.getAttribute("Name").equals(this.name)) {
                                removeNodes.add(taskNode);
                            }
                        }
                    }
                    
                    if (id == taskClass) {
                        taskClassNode = node;
                    }
                }
            }
	    }
      
        // When removing and no matching task exists, the file is left unchanged and no backup is
        // made.
        if (add || !removeNodes.isEmpty()) { //do changes only if necessary
            Utils.createBackupFile(swConfig);
            
            for (Node removeNode : removeNodes) { //Remove all nodes with same name to add task again later with new settings or remove program
                Utils.removeNode(removeNode, "Task");
            }
	        
            if (add) {
                // The removals so far happened only in memory. Throwing here leaves the file
                // unwritten.
                if (taskClassNode == null) {
                    throw new IOException("Task class '" + taskClass + "' not found");
                }

                //Create new element with needed attributes
                Element newTask = doc.createElement("Task");
                newTask.setAttribute("Name", this.name);
                newTask.setAttribute("Source", this.source);
                newTask.setAttribute("Memory", this.memType);
                newTask.setAttribute("Language", this.language);
                newTask.setAttribute("Debugging", String.valueOf(this.enableDebugging));
                
                if (!includeDirNames.isEmpty()) {
                    // Include directories are separated by '|', while build options below are
                    // separated by spaces.
                    String incPath = at.lcm.x2c.utils.Utils.joinString("|", includeDirNames);
                    newTask.setAttribute("AdditionalIncludeDirectories", incPath.toString());
                }
                
                if (!this.buildOpts.isEmpty()) {
                    String buildOpts = at.lcm.x2c.utils.Utils.joinString(" ", this.buildOpts);
                    newTask.setAttribute("BuildOptions", buildOpts);
                }
                
                taskClassNode.appendChild(newTask);
            }
                        
            Utils.writeXmlFile(doc, swConfig);
        }
    }
    
}
