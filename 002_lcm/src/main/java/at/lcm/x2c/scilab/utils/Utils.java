/*
 * Static helpers that read block properties through an Xcos JavaController and turn them into
 * labels, diagrams and decoded expressions. Hierarchical labels join block titles with "/" from
 * the outermost block to the innermost one. getFullLabel builds such a label, and getParentLabel
 * and getChildLabel split it again at its last separator. Each method creates its own
 * JavaController and reads properties through one-element arrays or vectors that the controller
 * fills in place. getNextConnectedEventBlock follows event output, link, destination port and
 * receiving block, passing through CLKSPLIT_f blocks recursively until it reaches a block whose
 * expressions mark it as an x2c block.
 */
package at.lcm.x2c.scilab.utils;

import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import java.util.LinkedList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabType;
import org.scilab.modules.xcos.JavaController;
import org.scilab.modules.xcos.Kind;
import org.scilab.modules.xcos.ObjectProperties;
import org.scilab.modules.xcos.VectorOfDouble;
import org.scilab.modules.xcos.VectorOfScicosID;
import org.scilab.modules.xcos.Xcos;
import org.scilab.modules.xcos.block.BasicBlock;
import org.scilab.modules.xcos.graph.XcosDiagram;
import org.scilab.modules.xcos.graph.model.XcosCellFactory;
import org.scilab.modules.xcos.io.ScilabTypeCoder;

/**
 * Generic utilities
 */
public class Utils {

    private static final Logger logger = LogManager.getLogger(Utils.class);

    public static final String SUPERBLOCK_SEP = "/";

    /**
     * Keeps everything up to and including the last separator, so "a/b/c" gives "a/b/". A null
     * label, or one without a separator, gives "". The input is trimmed first.
     */
    public static String getParentLabel(String fullLabel) {
        String parentLabel = "";
        if (fullLabel != null) {
            fullLabel = fullLabel.trim();
            int pos = fullLabel.lastIndexOf(SUPERBLOCK_SEP);
            if (pos > -1) {
                parentLabel = fullLabel.substring(0, pos + SUPERBLOCK_SEP.length());
            }
        }
        return parentLabel;
    }

    public static String getChildLabel(String fullLabel) {
        String childLabel = "";
        if (fullLabel != null) {
            fullLabel = fullLabel.trim();
            String parentLabel = getParentLabel(fullLabel);
            // For "a/b/c" the parent is "a/b/", and removing it leaves "c". A label without a
            // separator comes back whole, only trimmed.
            childLabel = fullLabel.replace(parentLabel, "");
        }
        return childLabel;
    }

    public static String getInterfaceFunctionName(BasicBlock block) {
        JavaController controller = new JavaController();
        String[] strValue = new String[1];
        // The controller writes the interface function name into strValue[0], which is returned as
        // it is.
        controller.getObjectProperty(block.getUID(), block.getKind(), ObjectProperties.INTERFACE_FUNCTION, strValue);
        return strValue[0];
    }

    public static XcosDiagram getParentDiagram(BasicBlock block) {
        logger.debug("BLOCK : id = {} | uid = {}", block.getId(), block.getUID());
        JavaController controller = new JavaController();
        XcosDiagram diagram = Xcos.findParent(controller, block.getUID(), block.getKind());
        // When findParent yields no diagram, a diagram view is built on the parent superblock
        // instead. Its id comes from PARENT_BLOCK and its UID is read from that block. Its child
        // cells are inserted so the returned diagram holds the superblock's content.
        if (diagram == null) {
            long[] parent = new long[1];
            controller.getObjectProperty(block.getUID(), block.getKind(), ObjectProperties.PARENT_BLOCK, parent);
            logger.trace("Parent BLOCK : uid = {}", parent[0]);
            String[] parentUID = new String[1];
            controller.getObjectProperty(parent[0], Kind.BLOCK, ObjectProperties.UID, parentUID);
            logger.trace("Parent BLOCK of parent block '{}' : uid = {}", parent[0], parentUID[0]);
            diagram = new XcosDiagram(controller, parent[0], Kind.BLOCK, parentUID[0]);
            XcosCellFactory.insertChildren(controller, diagram);
            // The children vector is read only to be logged at trace level.
            VectorOfScicosID children = new VectorOfScicosID();
            controller.getObjectProperty(diagram.getUID(), diagram.getKind(), ObjectProperties.CHILDREN, children);
            logger.trace("Diagram : children = {}", ScilabTypeCoder.toString(children));
        }
        logger.debug("Parent DIAGRAM : {}", diagram);
        return diagram;
    }

    /**
     * Returns the id of the first x2c block reached from the event outputs of eventBlockId,
     * checking outputs in order, or 0 when none is found.
     */
    public static long getNextConnectedEventBlock(long eventBlockId) {
        JavaController ctrl = new JavaController();
        logger.info("Event block : {}", eventBlockId);

        VectorOfScicosID eventOutputs = new VectorOfScicosID();
        ctrl.getObjectProperty(eventBlockId, ctrl.getKind(eventBlockId), ObjectProperties.EVENT_OUTPUTS, eventOutputs);
        logger.debug("Number of event outputs : {}", eventOutputs.size());
        for (int i = 0; i < eventOutputs.size(); i++) {
            long curEvtOutput = eventOutputs.get(i);
            logger.debug("Processing event output {} : {}", i, curEvtOutput);
            long[] tmpLong = new long[1];
            // A connected signal id of 0 means the event output has no link, so that output is
            // skipped.
            ctrl.getObjectProperty(curEvtOutput, ctrl.getKind(curEvtOutput), ObjectProperties.CONNECTED_SIGNALS, tmpLong);
            long connectedSig = tmpLong[0];
            if (connectedSig == 0) {
                logger.debug("Event output is not connected, skipping to next");
                continue;
            }
            logger.debug("Event output connected to signal : {}", connectedSig);
            // tmpLong is reused for each hop, and each call overwrites tmpLong[0] before it is
            // read.
            ctrl.getObjectProperty(connectedSig, ctrl.getKind(connectedSig), ObjectProperties.DESTINATION_PORT, tmpLong);
            long destPort = tmpLong[0];
            logger.debug("Signal connected to destination port : {}", destPort);
            ctrl.getObjectProperty(destPort, ctrl.getKind(destPort), ObjectProperties.SOURCE_BLOCK, tmpLong);
            long sourceBlock = tmpLong[0];
            logger.debug("Destination port source block : {}", sourceBlock);
            String[] tmpString = new String[1];
            ctrl.getObjectProperty(sourceBlock, ctrl.getKind(sourceBlock), ObjectProperties.INTERFACE_FUNCTION, tmpString);
            String fncName = tmpString[0];
            logger.debug("Source block interface function : {}", fncName);
            if (fncName.equals("CLKSPLIT_f")) {
                // Event split blocks are passed through recursively
                long nextBlock = getNextConnectedEventBlock(sourceBlock);
                logger.debug("Source block is a Split Block type - Next block : {}", nextBlock);
                // A split branch that yields 0 does not end the search; the loop goes on with the
                // next event output.
                if (nextBlock > 0) {
                    return nextBlock;
                }
            } else {
                boolean isX2cBlock;
                VectorOfDouble vod = new VectorOfDouble();
                ctrl.getObjectProperty(sourceBlock, ctrl.getKind(sourceBlock), ObjectProperties.EXPRS, vod);
                // Any failure while decoding the expressions counts as a non-x2c block, so the
                // search continues instead of throwing.
                try {
                    XcosExprs xcosExprs = new XcosExprs(new ScilabTypeCoder().vec2var(vod));
                    logger.trace("Source block Xcos exprs : {}", xcosExprs.toString());
                    isX2cBlock = xcosExprs.isFromX2cBlock();
                } catch (Exception e) {
                    isX2cBlock = false;
                }
                if (isX2cBlock) {
                    logger.info("Next block found : {}", sourceBlock);
                    return sourceBlock;
                }
            }
        }
        logger.info("No connected event block found");
        return 0;
    }

    /**
     * Unlike the event search, this method passes decoding errors to the caller.
     */
    public static XcosExprs getXcosExprs(long blockId) throws Exception {
        VectorOfDouble vod = new VectorOfDouble();
        JavaController ctrl = new JavaController();
        ctrl.getObjectProperty(blockId, ctrl.getKind(blockId), ObjectProperties.EXPRS, vod);
        ScilabType exprs = new ScilabTypeCoder().vec2var(vod);
        return new XcosExprs(exprs);
    }

    public static String getFullLabel(BasicBlock block) {
        return getFullLabel(block.getUID());
    }

    /**
     * Walks up through PARENT_BLOCK links and puts each block title in front of the list. For
     * block "c" inside "b" inside "a" the result is "a/b/c".
     */
    public static String getFullLabel(long blockId) {
        JavaController ctrl = new JavaController();
        LinkedList<String> labels = new LinkedList<>();
        boolean isDone = false;
        long curBlock = blockId;
        // Walk up the block hierarchy, prepending each block title
        do {
            int[] tmpInt = new int[1];
            ctrl.getObjectProperty(curBlock, ctrl.getKind(curBlock), ObjectProperties.KIND, tmpInt);
            // The KIND property is compared with the ordinal of Kind.BLOCK. Either a non-block
            // object or a non-positive id ends the walk.
            if ((curBlock > 0) && (tmpInt[0] == Kind.BLOCK.ordinal())) {
                String[] tmpString = new String[1];
                ctrl.getObjectProperty(curBlock, ctrl.getKind(curBlock), ObjectProperties.UID, tmpString);
                // The block is wrapped as an XcosDiagram only to read its title.
                XcosDiagram diag = new XcosDiagram(ctrl, curBlock, Kind.BLOCK, tmpString[0]);
                String title = diag.getTitle();
                labels.add(0, title);
                long[] tmpLong = new long[1];
                ctrl.getObjectProperty(curBlock, ctrl.getKind(curBlock), ObjectProperties.PARENT_BLOCK, tmpLong);
                curBlock = tmpLong[0];
            } else {
                isDone = true;
            }
        } while (!isDone);
        // If the starting id is not a block, the list stays empty and "" is returned.
        return String.join(SUPERBLOCK_SEP, labels);
    }

}
