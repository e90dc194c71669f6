/*
 * Runs an RMI server process that publishes one manager under a service name on the loopback
 * registry, and starts a registry on port 1099 if none is running. Clients call getX2cCommunicator
 * to get a communicator, and a model name seen before gets the same instance back. Each
 * communicator reports its shutdown through disconnect, and once none are open the manager unbinds
 * itself and exits the JVM after a short delay. The service name and its optional extension are
 * static and are set only in main, which must run before anything reads them.
 */
package at.lcm.x2c.gui.communicator;

import java.rmi.AccessException;
import java.rmi.ConnectException;
import java.rmi.NoSuchObjectException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;
import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RmiCommunicatorManager implements IRmiCommunicatorManager {
    private final static Logger logger = LogManager.getLogger(RmiCommunicatorManager.class);
    /**
     * Static so RmiCommunicator can read the extension for window titles; both stay null until
     * main parses the arguments.
     */
    private static String SERVICENAME = null;
    private static String SERVICENAME_extension = null;

    /**
     * Also set as the RMI server hostname, so the stubs handed out point at the loopback address.
     */
    public static final String RMI_HOST = "127.0.0.1";
    public static final int RMI_PORT = 1099;

    /**
     * Open communicators; when this list becomes empty, the process shuts down.
     */
    private List<IRmiCommunicator> x2cCommunicatorsRMI = new ArrayList<>();
    /**
     * Used to revive a communicator when a client asks again with the same model name.
     */
    private Map<String, RmiCommunicator> x2cCommunicatorsModelName = new HashMap<>();
    /**
     * Built in the constructor so a window exists before any client connects; handed to the first
     * client that needs a new communicator, then cleared.
     */
    private RmiCommunicator x2cCommunicatorRMIstartup;

    private RmiCommunicatorManager() throws RemoteException {
        x2cCommunicatorRMIstartup = new RmiCommunicator(this);
    }

    public static void main(String[] args) {

        try {
            CommandLineParser parser = new PosixParser();
            HelpFormatter formatter = new HelpFormatter();
            CommandLine cmd;

        /*
         * Parse the command line arguments
         */

            Options options = new Options();
            options.addOption("h", "help", false, "help text");
            options.addOption("r", "identRMI", true,
                    "extended RMI identifier to enable Communicator in more than one virtual machine");

            try {
                cmd = parser.parse(options, args);
            } catch (ParseException e) {
                logger.catching(e);
                logger.error("Parsing failed. Reason: {}", e.getMessage());
                formatter.printHelp("X2cCommunicatorManagerRMI", options);
                // A parse failure prints the help text and exits with status 0, the same as the
                // help option.
                System.exit(0);
                return;
            }

            if (cmd.hasOption("help")) {
                formatter.printHelp("X2cCommunicatorManagerRMI", options);
                System.exit(0);
                return;
            }

            if (cmd.hasOption("identRMI")) {
                SERVICENAME_extension = cmd.getOptionValue("identRMI");
                logger.debug(SERVICENAME_extension);
                // Example: "-r lab1" binds as X2C_COMMUNICATOR__lab1, so several JVMs can each
                // bind their own name.
                SERVICENAME = "X2C_COMMUNICATOR__" + SERVICENAME_extension;
                logger.info("using extended service name: >{}<", SERVICENAME);
            } else {
                SERVICENAME = "X2C_COMMUNICATOR";
                logger.info("using default service name: >{}<", SERVICENAME);
            }

            try {
                logger.entry();
                System.setProperty("java.rmi.server.hostname", RMI_HOST);
                // Installs LoopbackSocketFactory only when no factory is set, because
                // RMISocketFactory.setSocketFactory throws if a factory was already set in this
                // JVM.
                if (RMISocketFactory.getSocketFactory() == null) {
                    RMISocketFactory.setSocketFactory(new LoopbackSocketFactory());
                    logger.info("Loopback RMI Socket Factory set");
                } else {
                	logger.info("RMI Socket Factory already set, skipping");
                }
                RmiCommunicatorManager mgr = new RmiCommunicatorManager();
                // Port 0 lets the RMI runtime choose an anonymous port for the exported manager.
                IRmiCommunicatorManager stub = (IRmiCommunicatorManager) UnicastRemoteObject.exportObject(mgr, 0);

                Registry registry = LocateRegistry.getRegistry(RMI_HOST, RMI_PORT);
                // getRegistry does not contact the registry, so it is the first bind that fails
                // with ConnectException when none is listening, and only then is one created in
                // this JVM; other bind errors fall through to the outer catch and are only logged.
                try {
                    registry.bind(SERVICENAME, stub);
                } catch (ConnectException e) {
                    logger.info("RMI registry not found: starting one");
                    registry = LocateRegistry.createRegistry(RMI_PORT);
                    registry.bind(SERVICENAME, stub);
                }
                logger.info("Server ready");
            } catch (Exception e) {
            	logger.catching(e);
            }
        } catch (Exception e1) {
			logger.catching(e1);
		}
        logger.exit();
    }

    @Override
    public IRmiCommunicator getX2cCommunicator(String modelName) throws RemoteException {
        logger.entry(modelName);
        RmiCommunicator comRMI;
        // check if we already got that one
        if ((modelName != null) && x2cCommunicatorsModelName.containsKey(modelName)) {
            comRMI = x2cCommunicatorsModelName.get(modelName);
            logger.debug("reconnecting to >{}<", modelName);
            comRMI.iAmAlive = true;
        }
        // create a new one
        else {
            // For an unknown or null name, the startup instance is used once and each later
            // request creates a new window.
            if (x2cCommunicatorRMIstartup == null) {
                comRMI = new RmiCommunicator(this);
            } else {
                comRMI = x2cCommunicatorRMIstartup;
                x2cCommunicatorRMIstartup = null;
            }
        }

        // Keeps a revived instance from being listed twice, since the list size decides when the
        // process shuts down.
        if (!x2cCommunicatorsRMI.contains(comRMI)) {
            x2cCommunicatorsRMI.add(comRMI);
        }
        // A null model name is never reused: each such call makes a new instance and replaces the
        // entry under the null key.
        x2cCommunicatorsModelName.put(modelName, comRMI);
        comRMI.setConnectionName("model:"+modelName);
        comRMI.getCommunicator().addLogLine("connected via RMI");
        logger.info("Connection from Client established");
        logger.debug("number of open communicators: {}", x2cCommunicatorsRMI.size());
        return logger.exit(comRMI);
    }

    void disconnect(RmiCommunicator comRMI) {
    	logger.entry(comRMI);
        logger.info("Shutting down communicator");
        logger.debug("Shutting down communicator");
        // Only the list entry is removed; the model-name map keeps its reference.
        x2cCommunicatorsRMI.remove(comRMI);
        comRMI.getCommunicator().addLogLine("disconnected from RMI manager");
        logger.debug("number of open communicators: {}", x2cCommunicatorsRMI.size());
        // Closing the last communicator ends the whole server.
        if (x2cCommunicatorsRMI.isEmpty()) {
            shutdown();
        }
        logger.exit();
    }

    private void shutdown() {
        logger.debug("Shutting down: deregistration");
        // Failures to unbind or unexport are logged and ignored, so the exit still happens.
        try {
            Registry registry = LocateRegistry.getRegistry(RMI_HOST, RMI_PORT);
            registry.unbind(SERVICENAME);
            // With force set to true the manager is unexported even while calls are still in
            // progress.
            if (!UnicastRemoteObject.unexportObject(this, true)) {
                logger.warn("Unexport failed");
            }
        } catch (NotBoundException e) {
	    	logger.catching(e);
            logger.warn("Could not unregister service, quiting anyway");
        } catch (NoSuchObjectException e) {
        	logger.catching(e);
        	logger.warn("Could not unregister service, quiting anyway");
        } catch (AccessException e) {
        	logger.catching(e);
        	logger.warn("Could not unregister service, quiting anyway");
        } catch (RemoteException e) {
        	logger.catching(e);
        	logger.warn("Could not unregister service, quiting anyway");
        } 

        // The exit runs on a separate thread after about 2 seconds, so the current call, which may
        // be a window event or an RMI call, can return first.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    logger.catching(Level.WARN, e);
                }
                logger.info("Shutting down communicator (whole) ... done");
                System.exit(0);
            }
        }.start();
    }

    /**
     * Null unless main received the identRMI option.
     */
    static String getSERVICENAME_extension() {
        return SERVICENAME_extension;
    }


}
