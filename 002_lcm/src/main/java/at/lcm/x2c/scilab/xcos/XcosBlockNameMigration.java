package at.lcm.x2c.scilab.xcos;

import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.types.ScilabType;
import org.scilab.modules.xcos.JavaController;
import org.scilab.modules.xcos.Kind;
import org.scilab.modules.xcos.ObjectProperties;
import org.scilab.modules.xcos.VectorOfDouble;
import org.scilab.modules.xcos.VectorOfScicosID;
import org.scilab.modules.xcos.graph.XcosDiagram;
import org.scilab.modules.xcos.io.ScilabTypeCoder;
import org.scilab.modules.xcos.io.XcosFileType;

/**
 * Contains functionality for the migration of x2c Xcos blocks (with names starting with 'x2c_')
 * to a naming scheme where the name is 'x2c_' followed by the component name.
 */
public class XcosBlockNameMigration {

    private static final Logger logger = LogManager.getLogger(XcosBlockNameMigration.class);

    /** Prefix (identifier) of all x2c Xcos block names in the new naming scheme. */
    public static final String XCOS_NAME_PREFIX = "x2c_";

    /** File extension that is used for the backup file when migrating a diagram, e.g. "mydiag.zcos.bak". */
    public static final String BACKUP_EXTENSION = ".bak";

    /**
     * A non-empty changes list is what causes the diagram file to be rewritten. Warnings alone
     * never do.
     */
    private final List<String> changes = new ArrayList<String>();
    private final List<String> warnings = new ArrayList<String>();
    /**
     * Stays null unless a backup copy was written; the getter maps null to "".
     */
    private String backupFileName = null;

    /**
     * Instantiates a new migration object.
     */
    private XcosBlockNameMigration() {
    }

    /**
     * Migrates (recursively) all x2c blocks (and superblocks containing x2c blocks) used in the given diagram.
     * If migration is required, a full backup copy of the original diagram file is created and the interface function
     * names, simulation function names and styles of all migrated blocks are updated in the original file (which is
     * overwritten).
     * No change is made, if new Xcos naming scheme is already applied.
     * 
     * @param diagramFileName Name of the Xcos diagram file that is to be migrated, e.g. "mydir/mydiag.zcos".
     * @return A new migration object containing migration results and warnings.
     * @throws Exception An exception is thrown in case of severe (unexpected) errors. 
     */
    public static XcosBlockNameMigration migrate(String diagramFileName) throws Exception {
        logger.entry(diagramFileName);
        XcosBlockNameMigration migration = new XcosBlockNameMigration();

        // Load diagram from file
        File file = new File(diagramFileName);
        if (!file.isFile()) {
            throw logger.throwing(new Exception("File not found: " + diagramFileName));
        }
        XcosFileType fileType = XcosFileType.findFileType(diagramFileName);
        if ((fileType != XcosFileType.ZCOS) && (fileType != XcosFileType.XCOS)) {
            throw logger.throwing(new Exception("No Xcos diagram (*.zcos or *.xcos): " + diagramFileName));
        }
        // The file is loaded into a new controller-side diagram object, not into an open Xcos
        // editor.
        JavaController ctrl = new JavaController();
        XcosDiagram diagram = new XcosDiagram(ctrl, ctrl.createObject(Kind.DIAGRAM), Kind.DIAGRAM, "");
        fileType.load(diagramFileName, diagram);

        // Migrate diagram system blocks
        migration.migrateChildren(ctrl, diagram.getUID(), diagram.getKind(), "");

        // Write file (with migrated blocks) and create backup copy
        if (!migration.changes.isEmpty()) {
            // Some blocks have been migrated -> Write back to file
            // 1st, test, if write access is possible at all:
            if (!Files.isWritable(file.toPath())) {
                throw logger.throwing(new Exception("File is write protected: " + diagramFileName));
            }
            // 2nd, create backup copy of original file and write migrated diagram to destination file
            File backupFile = new File(diagramFileName + BACKUP_EXTENSION);
            // An existing backup is never overwritten; a second migration of a changed file fails
            // here.
            if (backupFile.exists()) {
                throw logger.throwing(new Exception("Backup file already exists: " + backupFile.getPath()));
            }
            // The copy is made before saving, so the original survives a failed save.
            Files.copy(file.toPath(), backupFile.toPath());
            migration.backupFileName = backupFile.getPath();
            try {
                fileType.save(diagramFileName, diagram);
            } catch (Exception e) {
                throw logger.throwing(new Exception("Diagram couldn't be saved (" + e.getMessage()
                        + "), original diagram is available in " + backupFile.getPath(), e));
            }
        }
        return logger.exit(migration);
    }

    /**
     * Descends into every block that has children and extends path with each title, e.g. "/A/B".
     * Only leaf blocks are migrated, so superblocks themselves keep their names. Non-block
     * children are ignored.
     */
    private void migrateChildren(JavaController ctrl, long parentId, Kind parentKind, String path) {
        VectorOfScicosID children = new VectorOfScicosID();
        ctrl.getObjectProperty(parentId, parentKind, ObjectProperties.CHILDREN, children);
        for (int i = 0; i < children.size(); i++) {
            long blockId = children.get(i);
            if (ctrl.getKind(blockId) == Kind.BLOCK) {
                VectorOfScicosID subChildren = new VectorOfScicosID();
                ctrl.getObjectProperty(blockId, Kind.BLOCK, ObjectProperties.CHILDREN, subChildren);
                if (subChildren.size() > 0) {
                    // Block has subblocks -> Process subblocks
                    String[] uid = new String[1];
                    ctrl.getObjectProperty(blockId, Kind.BLOCK, ObjectProperties.UID, uid);
                    String title = new XcosDiagram(ctrl, blockId, Kind.BLOCK, uid[0]).getTitle();
                    migrateChildren(ctrl, blockId, Kind.BLOCK, path + "/" + title);
                } else {
                    // Block has no subblocks -> Migrate block
                    migrateBlock(ctrl, blockId, path);
                }
            }
        }
    }

    /**
     * Renames one x2c block's interface function to XCOS_NAME_PREFIX plus its component name.
     * Simulation function and style follow where they start with the old name. Blocks whose
     * expressions cannot be read get a warning and are left as they are.
     */
    private void migrateBlock(JavaController ctrl, long blockId, String path) {
        String[] str = new String[1];
        ctrl.getObjectProperty(blockId, Kind.BLOCK, ObjectProperties.INTERFACE_FUNCTION, str);
        String oldName = str[0];
        // A cheap prefix check before the expressions are decoded.
        if ((oldName == null) || (!oldName.startsWith(XcosBlockNameMigration.XCOS_NAME_PREFIX))) {
            // Not an x2c block
            return;
        }
        // Load Xcos expressions from block
        XcosExprs exprs;
        try {
            VectorOfDouble vod = new VectorOfDouble();
            ctrl.getObjectProperty(blockId, Kind.BLOCK, ObjectProperties.EXPRS, vod);
            ScilabType stExprs = new ScilabTypeCoder().vec2var(vod);
            exprs = new XcosExprs(stExprs);
        } catch (Exception e) {
            // Expressions not readable (unexpected) -> Do not migrate block
            warnings.add(path + "/" + oldName + ": Xcos expressions not readable (" + e.getMessage() + "), block not migrated");
            return;
        }
        // Check for x2c block
        if (!exprs.isFromX2cBlock()) {
            // Not an x2c block
            return;
        }
        // Block identified as x2c block -> Migrate block
        String blockName = exprs.getComponentName();
        // Calculate/set new interface function name
        String newName = XCOS_NAME_PREFIX + blockName;
        // Makes migration repeatable: an already migrated diagram yields no changes and is not
        // rewritten.
        if (newName.equals(oldName)) {
            // Block already migrated (nothing to do)
            return;
        }
        ctrl.setObjectProperty(blockId, Kind.BLOCK, ObjectProperties.INTERFACE_FUNCTION, newName);
        // Update name of simulation function
        ctrl.getObjectProperty(blockId, Kind.BLOCK, ObjectProperties.SIM_FUNCTION_NAME, str);
        String simName = str[0];
        // Only the old-name prefix is swapped, e.g. "x2c_A_f" becomes "x2c_B_f" for the new name
        // "x2c_B". Other names get a warning, but the rename still counts as a change.
        if ((simName != null) && (simName.startsWith(oldName + "_"))) {
            ctrl.setObjectProperty(blockId, Kind.BLOCK, ObjectProperties.SIM_FUNCTION_NAME, newName + simName.substring(oldName.length()));
        } else {
            warnings.add(path + "/" + blockName + ": unexpected simulation function name '" + simName + "' not migrated");
        }
        // Update block style
        ctrl.getObjectProperty(blockId, Kind.BLOCK, ObjectProperties.STYLE, str);
        String style = str[0];
        // The style must be exactly the old name or start with "oldName;". Only that leading name
        // is replaced, e.g. "x2c_A;k=v" becomes "x2c_B;k=v". Any other style stays unchanged
        // without a warning.
        if ((style != null) && ((style.equals(oldName)) || (style.startsWith(oldName + ";")))) {
            ctrl.setObjectProperty(blockId, Kind.BLOCK, ObjectProperties.STYLE, newName + style.substring(oldName.length()));
        }
        changes.add(path + "/" + blockName + ": " + oldName + " -> " + newName);
        logger.debug("Block migrated: {}", changes.get(changes.size() - 1));
    }

    /**
     * @return An array of all changes that have been made by migration.
     */
    public String[] getChanges() {
        // Returns a new array, so callers cannot alter the internal list.
        return changes.toArray(new String[0]);
    }

    /**
     * @return An array of all warnings that have been created by migration.
     */
    public String[] getWarnings() {
        return warnings.toArray(new String[0]);
    }

    /**
     * @return The file name of the backup diagram in case of a migration has been made, an empty string otherwise.
     */
    public String getBackupFileName() {
        return (this.backupFileName == null) ? "" : this.backupFileName;
    }

}
