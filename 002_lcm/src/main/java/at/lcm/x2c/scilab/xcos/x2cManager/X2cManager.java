/*
 * Links the single open Xcos diagram, the X2C model built from it, and a Communicator GUI reached
 * over RMI on the loopback registry. One shared instance holds the selected diagram, the
 * transformed model, a timestamp-based model identification and the remote communicator.
 * setCurrentDiagram must run before updateModel, which transforms the diagram and pushes the model
 * when the communicator is alive. Blocks come either from the stored model, when the caller's
 * identification matches, or fresh from the library on a throwaway model, and are then filled from
 * their exprs. Mask parameter edits flow both ways: local changes go out as events, and remote
 * changes arrive through a registered listener and are written into the stored model.
 */
package at.lcm.x2c.scilab.xcos.x2cManager;

import at.lcm.x2c.communicator.RmiConnectionAdapter;
import at.lcm.x2c.communicator.RmiModelAdapter;
import at.lcm.x2c.core.EvaluationException;
import at.lcm.x2c.core.X2cBlock;
import at.lcm.x2c.core.X2cBlockParameterSimple;
import at.lcm.x2c.core.environment.X2cEnvironmentScilabException;
import at.lcm.x2c.core.librarymanager.X2cComponent;
import at.lcm.x2c.core.librarymanager.X2cLibraryManager;
import at.lcm.x2c.core.structure.ControlBlock;
import at.lcm.x2c.core.structure.IoBlock;
import at.lcm.x2c.core.structure.Mask;
import at.lcm.x2c.core.structure.MaskDataType;
import at.lcm.x2c.core.structure.MaskParameter;
import at.lcm.x2c.core.structure.Model;
import at.lcm.x2c.gui.communicator.IRmiCommunicator;
import at.lcm.x2c.gui.communicator.IRmiCommunicatorManager;
import at.lcm.x2c.gui.communicator.LoopbackSocketFactory;
import at.lcm.x2c.gui.communicator.RmiConnectionEvent;
import at.lcm.x2c.gui.communicator.RmiMaskParameterUpdateEvent;
import at.lcm.x2c.gui.communicator.RmiModelEvent;
import at.lcm.x2c.scilab.xcos.ModelTransformation;
import at.lcm.x2c.scilab.xcos.x2cAdapter.X2cAdapter_Model;
import at.lcm.x2c.scilab.xcos.xcosAdapter.XcosExprs;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.scilab.modules.xcos.Xcos;
import org.scilab.modules.xcos.graph.XcosDiagram;

public class X2cManager {

	private static final Logger logger = LogManager.getLogger( X2cManager.class );

	/**
	 * Created eagerly when the class loads, so getInstance never returns null and always hands out
	 * this same object.
	 */
	private static X2cManager singletonInstance = new X2cManager();

	/**
	 * Null whenever no connection is open. It is cleared on disconnect, on a failed registry
	 * lookup, on a dropped-connection event, and when isCommunicatorAlive throws a
	 * RemoteException.
	 */
	private IRmiCommunicator communicator = null;
	private X2cAdapter_Model x2cModel = null;
	private X2cLibraryManager x2cLibraryManager = null;
	private XcosDiagram xcosDiagram = null;
	/**
	 * Millisecond timestamp string generated on the first selection of a diagram. It is kept while
	 * the same diagram stays selected and cleared on a diagram change, on reset, or when no model
	 * exists. getBlock compares a block's copy against it to decide whether the stored model
	 * belongs to that block.
	 */
	private String xcosModelIdentification = null;
	private String currentDiagramTitle;

	/**
	 * Optional suffix for the RMI service name. For example, "lab1" makes the lookup use
	 * X2C_COMMUNICATOR__lab1, while null uses plain X2C_COMMUNICATOR.
	 */
	private String SERVICENAME_extension = null;

	// Singleton:

	protected X2cManager() {
		logger.entry();
		// Used later both to look up components for new blocks and to supply the working directory
		// sent to the communicator.
		this.x2cLibraryManager = X2cLibraryManager.getInstance();
		logger.exit();
	}

	public static X2cManager getInstance() {
		logger.entry();
		return logger.exit(singletonInstance);
	}

	// set the current Diagram
	public void setCurrentDiagram() throws Exception {
		logger.entry();

		try {
			Xcos xcos = Xcos.getInstance();
			List<XcosDiagram> diags = xcos.openedDiagrams();
			// Exactly one open diagram is required. With zero or several, the selection, the
			// connection and the identification are all dropped before throwing, so later calls
			// see no diagram.
			if (diags.size() < 1) {
				xcosDiagram = null;
				if (communicator != null) {
					communicator.disconnect();
					communicator = null;
				}
				xcosModelIdentification = null;
				Exception e = new Exception("No open diagrams found.");
				throw logger.throwing(e);
			}
			if (diags.size() > 1) {
				xcosDiagram = null;
				if (communicator != null) {
					communicator.disconnect();
					communicator = null;
				}
				xcosModelIdentification = null;
				
				Exception e = new Exception("More than one open diagram found. Ambiguous selection.");
				throw logger.throwing(e);
			}
			XcosDiagram diag = diags.get(0);
			// Selecting a different diagram object drops the connection and the identification. A
			// new identification is then generated below, and blocks carrying the old one no
			// longer match the model.
			if (xcosDiagram != null && xcosDiagram != diag) {
				xcosDiagram = null;
				if (communicator != null) {
					communicator.disconnect();
					communicator = null;
				}
				xcosModelIdentification = null;
			}

			xcosDiagram = diag;

			// xcosModelIdentification: Here we genete the model identification string.
			//   it can be compared to detect if Xcos has new/different id's after the
			//   Xcos Diagram has been modified.

			if (xcosModelIdentification == null) {
				// For example, currentTimeMillis 12345 gives the identification "12345". It only
				// changes when the previous one was cleared.
				xcosModelIdentification =  Long.valueOf(System.currentTimeMillis()).toString();
				logger.debug("new xcosModelIdentification = {}", xcosModelIdentification);
			} else {
				logger.debug("diagram has not changed: reusing xcosModelIdentification = {}", xcosModelIdentification);
			}

			currentDiagramTitle = xcosDiagram.getTitle();
			logger.info("Diagram selected: {}", currentDiagramTitle);

			File f = xcosDiagram.getSavedFile();
			// An unsaved diagram only logs a warning here; sendModel2Communicator then skips
			// setting the model path.
			if(f == null) {
				logger.warn("Diagram has no filename (has not been saved): {}", xcosDiagram.getTitle());
			} else {
				logger.info("File: {}", f.getCanonicalPath());
			}

		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}
	}

	// transfer the current diagram to the RMI server
	// -------------------------------------------------
	public void updateModel() throws Exception {
		logger.entry();

		// Without a selected diagram, the model and identification are cleared and nothing is
		// sent; no exception reaches the caller.
		if (xcosDiagram == null) {
			x2cModel = null;
			xcosModelIdentification = null;
			logger.error("not diagram selected");
		} else {
			// Transformation must come first because sending reads x2cModel.
			transformCurrentDiagram();
			sendModel2Communicator();
		}
		logger.exit();
	}

	private void sendModel2Communicator() throws RemoteException, Exception {
		// When disconnected, this returns quietly and the freshly transformed model stays only in
		// x2cModel.
		if (!isCommunicatorConnected()) {
			return;
		}
		communicator.setWorkDirectory(x2cLibraryManager.getWorkingDirectory());

		File diagramFile = xcosDiagram.getSavedFile();
		if (diagramFile!=null) {
			// The model path is the folder that contains the saved diagram file, not the file
			// itself.
			communicator.setModelPath( diagramFile.getAbsoluteFile().getParentFile() );
		}

		communicator.setModel(x2cModel.getModel());
		logger.info("Communicator updated");
	}

	// check if the actual model (read from diagram) was migrated
	// -------------------------------------------------
	public boolean isModelMigrated() {
		// True only when a model exists and its list of migration messages is non-empty.
		return x2cModel != null && x2cModel.getMigrationMessages().isEmpty() == false;
	}

	public String[] getModelMigrationWarning() {
		if (x2cModel == null) {
			// Returns an empty array rather than null when no model has been built.
			return new String[] {};
		}
		return XcosExprs.getMigrationWarning(x2cModel.getMigrationMessages());
	}

	// Reset model to initial state
	// -------------------------------------------------
	public void resetModel() {
		logger.entry();
		x2cModel = null;
		xcosModelIdentification = null;
		logger.exit();
	}

	// transform the current diagram to model
	private void transformCurrentDiagram() throws Exception {
		logger.entry();
		// Hands the current identification to the transformation together with the diagram,
		// replacing any previous model.
		x2cModel = ModelTransformation.transform(xcosDiagram, this.xcosModelIdentification);
		logger.info("Model transformed");
		logger.exit();
	}

	// public methods for generating Blocks
	// -------------------------------------------------
	public X2cBlock getBlock(String[][] exprs, String xcosBlockId, double sampletimePreset) throws Exception {
		logger.entry(Arrays.deepToString(exprs), xcosBlockId, sampletimePreset);
		// Wraps the raw Scilab string matrix and delegates to the XcosExprs overload.
		XcosExprs exprs_ = new XcosExprs(exprs);
		return logger.exit(getBlock(exprs_, xcosBlockId, sampletimePreset));
	}

	public X2cBlock getBlock(XcosExprs exprs, String xcosBlockId, double sampletimePreset) throws X2cEnvironmentScilabException {
		logger.entry(exprs, xcosBlockId, sampletimePreset);
		try {
			// Only exprs marked as coming from an X2C block are accepted; any other input raises
			// X2cEnvironmentScilabException.
			if (!exprs.isFromX2cBlock()) {
				X2cEnvironmentScilabException e = new X2cEnvironmentScilabException("Exprs is not from X2cBlock");
				throw logger.throwing(e);
			}

			// Label, component name and identification are all read from the exprs. The stored
			// model's block is therefore used only if the exprs were written under the current
			// identification.
			X2cBlock x2cBlock = getBlock(exprs.getBlockLabel(), exprs.getComponentName(), xcosBlockId, exprs.getModelIdentification(), sampletimePreset);
			return logger.exit(applyExprs(exprs, x2cBlock));

		} catch (X2cEnvironmentScilabException e) {
			throw e;
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}

	/**
	 * Sets up a block from its exprs: migration, implementation, mask parameters, CoT, static
	 * parameter id, then evaluation. Shared by the block dialog and the model transformation.
	 */
	public X2cBlock applyExprs(XcosExprs exprs, X2cBlock x2cBlock) throws X2cEnvironmentScilabException {
		try {
			// migrate model parameters:
			x2cBlock.setMigrationMessages(exprs.migrateParameters(x2cBlock));

			// updated paramters:
			x2cBlock.setUsedImplementation(exprs.getImplementation());
			Mask mask = x2cBlock.getMask();
			String[] mpnA = mask.getMaskParameterNames();
			for(int i=0; i<mpnA.length; i++) {
				String mpn = mpnA[i];

				// For IoBlock blocks, the DataType mask parameter is not copied from the exprs and
				// keeps the block's own value.
				if(x2cBlock.getBlock() instanceof IoBlock && mpn.equals("DataType")) {
					logger.debug("skipping {}", mpn);
				} else {

					MaskParameter mp  = mask.getMaskParameter(mpn);
					MaskDataType  mdt = mp.getMaskDataType();

					X2cBlockParameterSimple param = exprs.getParameter(mpn);
					// The data type comes from the block's mask definition, not from the exprs, so
					// each parameter is typed as the mask declares it.
					param.setMaskParameterDataType( mdt );

					x2cBlock.setBlockParameter(param);
				}
			}

			// The CoT flag is only applied to ControlBlock instances; other block kinds ignore it.
			if (x2cBlock.getBlock() instanceof ControlBlock) {
				x2cBlock.setCoT(exprs.isCoT());
			}

			// The static parameter id is either set or explicitly cleared, so a block reused from
			// the model does not keep an earlier id.
			if (exprs.isStaticParamId()) {
				x2cBlock.setStaticParamId(exprs.getStaticParamId());
			} else {
				x2cBlock.clearStaticParamId();
			}

			// Evaluation errors are logged and swallowed, so the block is still returned with its
			// raw parameters set.
			try {
				x2cBlock.evalParameters();
			} catch(EvaluationException e) {
				logger.info("Parameter eval error: {}", e.getMessage());
			}

			try {
				x2cBlock.evalStaticParamId();
			}catch(EvaluationException e) {
				logger.info("Static Parameter ID eval error: {}", e.getMessage());
			}

			return logger.exit(x2cBlock);

		} catch (X2cEnvironmentScilabException e) {
			throw e;
		} catch (Exception e) {
			logger.catching(e);
			throw logger.throwing(new X2cEnvironmentScilabException(e));
		}
	}

	public X2cBlock getBlock(String blockLabel, String componentName, String xcosBlockId, String xcosModelIdentification, double sampletimePreset) throws Exception {
		logger.entry(blockLabel, componentName, xcosBlockId, xcosModelIdentification, sampletimePreset);
		try {
			X2cBlock block = null;
			// With a matching identification, Inport and Outport get standalone blocks because
			// they are not in the model. A known block id returns the model's block, stamped with
			// the identification. Anything else, including a mismatched identification, gets a
			// standalone block.
			if (isCurrendModel(xcosModelIdentification)) {
				// timestamp is the same: use model creatred by this block diagram
				if (componentName.equals("Inport") || componentName.equals("Outport") ) {
					logger.debug("Block is a >{}< and thatfore not in the model", componentName);
					block = getBlockWithDummyModel(blockLabel, componentName, sampletimePreset);
				} else if (x2cModel.hasBlockId(xcosBlockId)) {
					block = x2cModel.getBlockByID(xcosBlockId);
					block.setModelIdentification( xcosModelIdentification );
					logger.debug("fetched block from model: {}", block);
				} else {
					block = getBlockWithDummyModel(blockLabel, componentName, sampletimePreset);
					logger.debug("generating dummy block: {}", block);
				}
			} else {
				// diagram has changed
				block = getBlockWithDummyModel(blockLabel, componentName, sampletimePreset);
			}
			return logger.exit(block);
		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}
	}

	public X2cBlock getBlockWithDummyModel(String componentName, double sampletimePreset) throws Exception {
		return getBlockWithDummyModel(componentName, componentName, sampletimePreset);
	}

	public X2cBlock getBlockWithDummyModel(String blockLabel, String componentName, double sampletimePreset) throws Exception {
		logger.entry(blockLabel, componentName, sampletimePreset);
		try {
			// Each call builds a fresh block from the library component, independent of any
			// diagram model.
			X2cComponent component = x2cLibraryManager.getComponent(componentName);
			X2cBlock block = new X2cBlock(  component.getNewBlock() );
			block.setLabel( blockLabel );

			double sampletime = sampletimePreset;
			// A non-positive preset falls back to 0.001; for example, a preset of 0 or -1 both
			// give a sample time of 0.001.
			if (sampletime <= 0) {
				sampletime = 0.001;
				logger.warn("sampletimePreset not set: using default: {}  %% {} ({})", sampletime, blockLabel, componentName);
			}
			Model dummyModel = new Model("dummy", sampletime);

			block.setModel( dummyModel );
			// Marked as not part of the real model, so it only carries the dummy model for its
			// sample time.
			block.setPartOfModel(false);

			return logger.exit(block);
		} catch (Exception e) {
			logger.catching(e);
			throw e;
		}
	}

	// methods to manage the connection to the Communicator GUI
	// -------------------------------------------------
	public IRmiCommunicator getCommunicator() throws RemoteException {
		return communicator;
	}

	public void openCommunicatorNew() throws Exception {
		logger.entry();

		// Forces RMI to advertise the loopback address. The JVM-wide socket factory can be set
		// only once, so an existing one is left in place.
		System.setProperty("java.rmi.server.hostname","127.0.0.1");
		if (RMISocketFactory.getSocketFactory() == null) {
			RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
			logger.info("Loopback RMI Socket Factory set");
		} else {
			logger.info("RMI Socket Factory already set, skipping");
		}
		// Any previous communicator is disconnected first. A RemoteException means its remote end
		// is already gone, so the reference is just dropped.
		if (this.communicator != null) {
			try {
				communicator.disconnect();
			} catch (RemoteException e1) {
				this.communicator = null;
				logger.debug("could not disconnect because connection is already dead.");
			}
		}
		this.communicator = null;

		String serviceName;
		if (SERVICENAME_extension == null) {
			serviceName = "X2C_COMMUNICATOR";
		} else {
			serviceName = "X2C_COMMUNICATOR" + "__" + SERVICENAME_extension;
			logger.info("using used defined service name: >{}<", serviceName );
		}

		try {
			Registry registry;
			// Looks up the registry on loopback at the default RMI port. A missing service throws,
			// and the catch below clears the communicator and rethrows.
			registry = LocateRegistry.getRegistry("127.0.0.1", Registry.REGISTRY_PORT);
			IRmiCommunicatorManager x2cCommunicatorManagerRMI = (IRmiCommunicatorManager) registry.lookup(serviceName);

			// The title may be null when communicatorConnect found no usable diagram.
			communicator = x2cCommunicatorManagerRMI.getX2cCommunicator(this.currentDiagramTitle);

			communicator.addX2cRMIConnectionListener(new RmiConnectionAdapter() {
				private static final long serialVersionUID = 1L;

				@Override
				public void droppingConnection(RmiConnectionEvent event) {
					logger.entry(event);
					logger.error("droppingConnection event {}",event);
					// Clearing the field lets isCommunicatorConnected report false without a
					// remote call.
					communicator = null;
					logger.exit();
				}
			});

			communicator.addX2cRMIModelListener(new RmiModelAdapter(){
				private static final long serialVersionUID = 1L;

				@Override
				public void updatedBlockMaskParameter(RmiMaskParameterUpdateEvent event) throws RemoteException {
					logger.entry(event);
					logger.error("updatedBlockMaskParameter {}",event);
					// Remote parameter edits are written into the locally stored model.
					notifyChangeBlockMaskParameter(event);
					logger.exit();
				}

				@Override
				public void setNewModel(RmiModelEvent event) throws RemoteException {
					logger.entry(event);
					logger.error("setNewModel {}",event);

					// TODO: apply new model!

					logger.exit();
				}

			});

		} catch (Exception e) {
			this.communicator = null;
			logger.catching(e);
			throw e;
		}
		logger.exit();
	}


	public boolean communicatorConnect() {
		// Uses a default of 20 attempts.
		return communicatorConnect(20);
	}

	public boolean communicatorConnect(int retrys) {
		logger.entry();

		try {
			// A missing or ambiguous diagram is not fatal here: the connection proceeds with a
			// null title and no model is sent.
			setCurrentDiagram();
		} catch (Exception e) {
			logger.info("No current diagram: {}", e.getMessage());
			this.currentDiagramTitle=null;
		}

		boolean success = false;
		int count = 1;
		int count_max = retrys;
		// Only exceptions cause a retry, after a 1 s pause; otherwise the first attempt returns at
		// once, even when the liveness check reports false. For example, retrys 3 with a lookup
		// failing every time gives three attempts, three pauses and false. A value of 0 or less
		// makes no attempt and returns false.
		while (! success && count <= count_max) {
			try {
				openCommunicatorNew();
				success = isCommunicatorConnected();
				if (success && xcosDiagram != null) {
					updateModel();
				}
				return logger.exit(success);
			} catch (Exception e) {
				logger.catching(e);
				success = false;
				if (! success && count <= count_max) {
					logger.warn("Connection to Communicator failed: retrying {}", count);
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						logger.catching(e1);
					}
				}
			}
			++count;
		}
		return logger.exit(success);
	}

	public void communicatorDisconnect() {
		communicatorClose();
	}

	public boolean isCommunicatorConnected() {
		boolean ret = false;
		if (communicator != null) {
			try {
				// Liveness needs a remote call. A RemoteException means the Communicator has
				// terminated, so the field is cleared.
				ret = communicator.isCommunicatorAlive();
			} catch (RemoteException e) {
				// this exception is thrown if the Communicator is terminated:
				logger.catching(e);
				communicator = null;
				ret = false;
			}
		}
		return ret;
	}

	/**
	 * Besides comparing, this clears the stored identification when no model exists, so the next
	 * setCurrentDiagram generates a new one. A null identification on either side never matches.
	 */
	private boolean isCurrendModel(String xcosModelIdentification) {
		if (this.x2cModel == null) {
			this.xcosModelIdentification = null;
			return false;
		}
		return ( xcosModelIdentification != null &&
				 this.xcosModelIdentification != null &&
				 this.xcosModelIdentification.equals(xcosModelIdentification) );
	}

	/**
	 * True only when the communicator is alive and the given identification matches the current
	 * model.
	 */
	public boolean isCommunicatorConnected(String xcosModelIdentification) {
		boolean ret = isCommunicatorConnected();
		if (ret) {
			ret = isCurrendModel(xcosModelIdentification);
		}
		return ret;
	}

	private void communicatorClose() {
		logger.entry();
		// Disconnect is only attempted while the communicator is alive; a failed disconnect is
		// logged and not rethrown.
		if (isCommunicatorConnected()) {
			try {
				communicator.disconnect();
				communicator = null;
			} catch (RemoteException e) {
				logger.catching(e);
			}
		}
		logger.exit();
	}

	public String getSERVICENAME_extension() {
		return SERVICENAME_extension;
	}

	public void setSERVICENAME_extension(String sERVICENAME_extension) {
		SERVICENAME_extension = sERVICENAME_extension;
	}

	// Notification of local changes of mask paramters which need to change the remote instance
	@Deprecated
	public void notifyLocalChange2Remote_BlockMaskParameter(String componentName, String blockName, String parameter, String value) throws Exception {
		logger.entry(componentName, blockName, parameter, value);

		RmiMaskParameterUpdateEvent event = new RmiMaskParameterUpdateEvent(this, componentName, blockName, parameter, value);

		// The event is built before the check, but nothing is sent unless the communicator is
		// alive; otherwise this throws. A RemoteException is rethrown as a plain Exception
		// carrying it as the cause.
		if (!isCommunicatorConnected()) {
			throw logger.throwing(new Exception("Communicator is not connected!"));
		}
		try {
			communicator.notifyChangeBlockMaskParameter(event);
		} catch (RemoteException e) {
			logger.catching(e);
			throw new Exception(e.getMessage(), e);
		}
		logger.exit();
	}

	public void notifyLocalChange2Remote_BlockMaskParameter(String componentName, List<String> systemNames, String blockName, String parameter, String value) throws Exception {
		logger.entry(componentName, blockName, parameter, value);

		// The system names travel with the event. On the receiving side,
		// notifyChangeBlockMaskParameter uses them together with the block name to find the
		// ControlBlock.
		RmiMaskParameterUpdateEvent event = new RmiMaskParameterUpdateEvent(this, componentName, systemNames, blockName, parameter, value);

		if (!isCommunicatorConnected()) {
			throw logger.throwing(new Exception("Communicator is not connected!"));
		}
		try {
			communicator.notifyChangeBlockMaskParameter(event);
		} catch (RemoteException e) {
			logger.catching(e);
			throw new Exception(e.getMessage(), e);
		}
		logger.exit();
	}


	public void notifyChangeBlockMaskParameter(RmiMaskParameterUpdateEvent event) throws RemoteException {
		logger.entry(event);

		// Any failure, such as no model having been built or a missing block or parameter, is
		// logged and swallowed, leaving the model unchanged.
		try {
			Model model = x2cModel.getModel();
			ControlBlock block = model.getControlBlock(event.getSystemNames(), event.getBlockName());
			Mask mask = block.getMask();
			MaskParameter param = mask.getMaskParameter(event.getMaskParameterName());
			param.setValue( event.getMaskParameterValue() );
		} catch (Exception e) {
			logger.catching(e);
		}

		logger.exit();
	}

	@Override
	public String toString() {
		// Building the string calls isCommunicatorConnected, which makes a remote call and may
		// clear the communicator field.
		return "X2cManager [communicator=" + communicator + ", x2cModel=" + x2cModel
				+ ", x2cLibraryManager=" + x2cLibraryManager + ", xcosDiagram=" + xcosDiagram
				+ ", xcosModelIdentification=" + xcosModelIdentification
				+ ", currentDiagramTitle=" + currentDiagramTitle
				+ ", SERVICENAME_extension=" + SERVICENAME_extension
				+ ", isCommunicatorConnected()=" + isCommunicatorConnected() + "]";
	}

}
