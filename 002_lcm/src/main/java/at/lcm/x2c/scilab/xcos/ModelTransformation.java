/*
 * Static entry points that list the diagrams open in the running Xcos instance and turn them into
 * X2cAdapter_Model objects. The lookup methods select exactly one open diagram, either by
 * saved-file path suffix or by title, and fail when none or several match. They then delegate to
 * transform(XcosDiagram), which takes the diagram's graph model, runs the core transform and names
 * the model after the diagram title. The core transform walks the graph with an
 * XcosAdapter_Diagram that fills a fresh X2cAdapter_Model. It then generates links, updates sample
 * times, converts parameters and updates parameter identifiers, in that order. Most public methods
 * log entry and exit, and they log any caught exception before rethrowing it unchanged.
 */
package at.lcm.x2c.scilab.xcos;

import at.lcm.x2c.core.structure.ModelUtils;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Model;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosAdapter_Diagram;

import com.mxgraph.model.mxGraphModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.xcos.Xcos;
import org.scilab.modules.xcos.graph.XcosDiagram;

public class ModelTransformation {
    ////////////////////////////////////////////////////////////////////////////
    private static Logger logger = LogManager.getLogger(ModelTransformation.class);

    private ModelTransformation() {
        // This class is not intended to be instantiated.
    }

    ////////////////////////////////////////////////////////////////////////////
    public static java.util.List<String> get_open_diagrams_titles() throws Exception {
        try {
            logger.entry();
            java.util.ArrayList<String> diagrams_name = new java.util.ArrayList<String>();
            Xcos xcos = Xcos.getInstance();
            // Titles are collected in the order openedDiagrams returns the diagrams.
            for (XcosDiagram diag : xcos.openedDiagrams()) {
                diagrams_name.add(diag.getTitle());
            }
            return logger.exit(diagrams_name);
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }
    }

    public static java.util.List<String> get_open_diagrams_filename() throws Exception {
        try {
            logger.entry();
            java.util.ArrayList<String> diagrams_filename = new java.util.ArrayList<String>();
            Xcos xcos = Xcos.getInstance();
            for (XcosDiagram diag : xcos.openedDiagrams()) {
                java.io.File f = diag.getSavedFile();
                // Unsaved diagrams have no file and are skipped with a warning, so this list can
                // be shorter than the list of open diagrams.
                if (f == null) {
                    logger.warn("Diagram has no filename (has not been saved), ignoring it: {}",
                            diag.getTitle());
                    continue;
                } else {
                    // getCanonicalPath can throw an IOException, which is logged and rethrown by
                    // the catch below.
                    String fn = f.getCanonicalPath();
                    diagrams_filename.add(fn);
                }
            }            
            return logger.exit(diagrams_filename);
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }
    }

    public static java.util.List<XcosDiagram> get_open_diagrams() throws Exception {
        try {
            logger.entry();
            Xcos xcos = Xcos.getInstance();
            return logger.exit(xcos.openedDiagrams());
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }
    }

    public static java.util.List<X2cAdapter_Model> transform_open_diagrams() throws Exception {
        try {
            logger.entry();
            java.util.ArrayList<X2cAdapter_Model> x2c_model_list = new java.util.ArrayList<X2cAdapter_Model>();
            Xcos xcos = Xcos.getInstance(); 
            // Each open diagram is transformed with the default identification. One failing
            // diagram aborts the whole call, and no partial list is returned.
            for (XcosDiagram xcos_diagram : xcos.openedDiagrams()) {
                X2cAdapter_Model m = transform(xcos_diagram);                
                x2c_model_list.add(m);
            }
            return logger.exit(x2c_model_list);
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }
    }

    public static X2cAdapter_Model transform(org.scilab.modules.xcos.graph.XcosDiagram xcos_diagram) throws Exception {
        // "---" is the identification used when the caller gives none.
        return transform(xcos_diagram, "---");
    }

    public static X2cAdapter_Model transform(org.scilab.modules.xcos.graph.XcosDiagram xcos_diagram, String modelIdentification) throws Exception {
        try {
            logger.entry();
            logger.info("diagram start:                   {}", xcos_diagram.getTitle());
            // The file details are only logged; an unsaved diagram is still transformed.
            if (xcos_diagram.getSavedFile() == null) {
                logger.info("Diagram has no filename (has not been saved)");
            } else {
                logger.info("diagram file: getName            {}", xcos_diagram.getSavedFile().getName());
                logger.info("diagram file: getAbsolutePath    {}", xcos_diagram.getSavedFile().getAbsolutePath());
                logger.info("diagram file: getCanonicalPath   {}", xcos_diagram.getSavedFile().getCanonicalPath());
                logger.info("diagram file: getPath            {}", xcos_diagram.getSavedFile().getPath());
            }
            mxGraphModel xcos_model = (mxGraphModel) xcos_diagram.getModel();
            X2cAdapter_Model x2c_model = transform(xcos_model, modelIdentification);
            // The model name is taken from the diagram title after the graph model has been
            // transformed.
            x2c_model.getModel().setName(xcos_diagram.getTitle());

            logger.info("diagram finished: {}", xcos_diagram.getTitle());
            return logger.exit(x2c_model);
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }

    }

    public static X2cAdapter_Model transform(String xcos_diagram_filename) throws Exception {
        try {
            logger.entry(xcos_diagram_filename);
            org.scilab.modules.xcos.graph.XcosDiagram xcos_diagram = null;
            Xcos xcos = Xcos.getInstance();
            for (XcosDiagram xcos_diagram_i : xcos.openedDiagrams()) {
                logger.debug("diagram:    {}", xcos_diagram_i.getTitle());
                java.io.File f = xcos_diagram_i.getSavedFile();
                if (f == null) {
                    logger.warn("Diagram has no filename (has not been saved), ignoring it: {}",
                            xcos_diagram_i.getTitle());
                    continue;
                } else {
                    String fn = f.getCanonicalPath();
                    // Matching uses endsWith on the canonical path. So "dir/mydiag.zcos" matches
                    // "/work/dir/mydiag.zcos", and a bare file name matches any open diagram whose
                    // path ends with it.
                    if (fn.endsWith(xcos_diagram_filename)) {
                        // A second match throws instead of keeping the first one, so the result is
                        // never picked by the order of the open diagrams.
                        if (xcos_diagram == null) {
                            xcos_diagram = xcos_diagram_i;
                        } else {
                            Exception e = new Exception("Diagram filename is ambiguous. (there are more than on diagram with this filename): >" + xcos_diagram_filename + "<");
                            throw logger.throwing(e);
                        }
                    }
                }
            }
            if (xcos_diagram == null) {
                Exception e = new Exception("Diagram not found. (there is no diagram with this filename): >" + xcos_diagram_filename + "<");
                throw logger.throwing(e);
            }

            X2cAdapter_Model x2c_model = transform(xcos_diagram);            
            return logger.exit(x2c_model);
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }
    }

    public static X2cAdapter_Model transform_diagamWTitle(String xcos_diagram_title) throws Exception {
        try {
            logger.entry(xcos_diagram_title);
            org.scilab.modules.xcos.graph.XcosDiagram xcos_diagram = null;
            Xcos xcos = Xcos.getInstance();
            for (XcosDiagram xcos_diagram_i : xcos.openedDiagrams()) {                
                logger.debug("diagram:    {}", xcos_diagram_i.getTitle());                
                // Titles must match exactly, including case; the same ambiguity and not-found
                // rules as the filename lookup apply.
                if (xcos_diagram_title.equals(xcos_diagram_i.getTitle())) {
                    if (xcos_diagram == null) {
                        xcos_diagram = xcos_diagram_i;
                    } else {
                        Exception e = new Exception("Diagram name is ambiguous. (there are more than one diagram with this name): >" + xcos_diagram_title + "<");
                        throw logger.throwing(e);
                    }
                }
            }
            if (xcos_diagram == null) {
                Exception e = new Exception("Diagram not found. (there is no diagram with this name): >" + xcos_diagram_title + "<");
                throw logger.throwing(e);
            }

            X2cAdapter_Model x2c_model = transform(xcos_diagram);            
            return logger.exit(x2c_model);
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }
    }

    public static X2cAdapter_Model transform(mxGraphModel xcos_model) throws Exception {
        return transform(xcos_model, "---");
    }

    public static X2cAdapter_Model transform(mxGraphModel xcos_model, String modelIdentification) throws Exception {
        logger.entry();
        try {
            X2cAdapter_Model x2cModel = new X2cAdapter_Model();
            XcosAdapter_Diagram xcosDiagram = new XcosAdapter_Diagram(xcos_model, x2cModel);
            xcosDiagram.setModelIdentification(modelIdentification);
            // walk fills x2cModel through the adapter. The calls after it work on that filled
            // model, so they must follow the walk.
            xcosDiagram.walk();
            x2cModel.generateX2cLinks();
            x2cModel.updateSampletime();
            x2cModel.convertParameters();
            try {
                x2cModel.getModel().updateParameterIdentifiers();
            } catch(Exception e) {
                // A failure while updating parameter identifiers is rethrown with the conflict
                // lines from ModelUtils appended to its message, and the original exception is
                // kept as the cause.
                throw new Exception(e.getMessage() + "\n" + getStaticParamIdError(x2cModel), e);
            } 
            logger.info("model transformation done");
            return logger.exit(x2cModel);
        } catch (Exception e) {
            logger.catching(e);
            throw e;
        }
    }

    private static String getStaticParamIdError(X2cAdapter_Model model) {
        // Each message line is followed by "\n", so an empty array gives "".
        String[] msgLines = ModelUtils.getStaticParameterIdConflictMessage(model.getModel());
        StringBuilder str = new StringBuilder();
        for (String msgLine : msgLines) {
            str.append(msgLine);
            str.append("\n");
        }
        return str.toString();
    }
}
