/*
 * Reads the server's JSON configuration and starts the server from it. Each optional section that
 * is present (debug, database, listeners, web listener, transactions) gets its controller, which
 * is kept in a Shared static field and, in most cases, added to Shared.lcontroller.
 * Shared.configuration and the application name and code are set before any controller is built,
 * and the debug listener is started before anything is printed. The status controller, debug
 * listener, web listener and factory are the only ones started here. The window opens only when a
 * display is available.
 */
package art.servers;

import art.library.model.devices.application.Application;
import art.servers.configuration.Configuration;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerListenerDebug;
import art.servers.controller.ControllerListenerHttp;
import art.servers.controller.ControllerListenerHttps;
import art.servers.controller.ControllerListenerWEB;
import art.servers.controller.ControllerStatus;
import art.servers.controller.ControllerTransactions;
import art.servers.controller.ControllerUserPermissions;
import art.servers.controller.FactoryController;
import art.servers.gui.ArticWindow;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.GraphicsEnvironment;
import java.io.File;

/**
 * Starts the server with the configuration file named on the command line
 */
public class Main {

    public static void main(String[] args) throws Exception{

        // args[0] is required: with no arguments this throws before anything starts.
        start(load(args[0]));

    }

    /**
     * @return Returns the configuration of the file (JSON, root "Configuration").
     */
    public static Configuration load(String path) throws Exception{

        // With UNWRAP_ROOT_VALUE the file's top object must hold the configuration under a single
        // root key, which Jackson matches to the root name of Configuration.
        return new ObjectMapper().enable(DeserializationFeature.UNWRAP_ROOT_VALUE).readValue(new File(path), Configuration.class);

    }

    /**
     * Creates and starts the part of each section present in the configuration
     */
    public static void start(Configuration configuration) throws Exception{

        // Set first, because code run by the controllers, such as ListenerImplementation.login,
        // reads Shared.configuration.
        Shared.configuration = configuration;
        Shared.setApplicationName(configuration.application.name);
        Shared.setApplicationCode(configuration.application.identifier);

        if(configuration.debug != null){

            Shared.controllerListenerDEBUG = new ControllerListenerDebug(configuration.debug);
            Shared.controllerListenerDEBUG.start();

        }

        // Runs after the debug listener starts and before any other controller is built.
        Shared.printVersion(Shared.getApplicationName(), "version.properties");

        if(configuration.database != null){

            Shared.controllerDatabase = new ControllerDatabase(configuration);
            Shared.lcontroller.add(Shared.controllerDatabase);

        }

        // Model reads and writes through Shared.controllerDatabase, which is only created when the
        // database section is present.
        Shared.model = new Model();

        // Always built, whatever the configuration holds; the operation getApplicationsInformation
        // answers from it.
        Shared.controllerStatus = new ControllerStatus(new Application(configuration.application));
        Shared.lcontroller.add(Shared.controllerStatus);
        Shared.controllerStatus.start();

        if(configuration.listener != null){

            Shared.controllerListener = new ControllerListener(configuration.listener);
            Shared.lcontroller.add(Shared.controllerListener);

        }

        if(configuration.listenerHttp != null){

            Shared.controllerListenerHttp = new ControllerListenerHttp(configuration.listenerHttp);
            Shared.lcontroller.add(Shared.controllerListenerHttp);

        }

        if(configuration.listenerHttps != null){

            Shared.controllerListenerHttps = new ControllerListenerHttps(configuration.listenerHttps);
            Shared.lcontroller.add(Shared.controllerListenerHttps);

        }

        // Kept neither in Shared nor in lcontroller; it also receives the security section.
        if(configuration.listenerWeb != null)
            new ControllerListenerWEB(configuration.listenerWeb, configuration.security).start();

        if(configuration.transactions != null){

            Shared.controllerTransactions = new ControllerTransactions(configuration.transactions);
            Shared.lcontroller.add(Shared.controllerTransactions);

            // The user permissions controller exists only when the transactions section does.
            Shared.controllerUserPermissions = new ControllerUserPermissions();
            Shared.lcontroller.add(Shared.controllerUserPermissions);

        }

        // The factory also depends on the database section, but it is started last, once the
        // listeners and transactions exist.
        if(configuration.database != null){

            Shared.factory = new FactoryController();
            Shared.factory.start();

        }

        if(!GraphicsEnvironment.isHeadless()){

            Shared.window = new ArticWindow();
            Shared.window.startGUI();

        }

    }

}
