/*
 * Holds process-wide static state for the server: the configuration, the model, the named
 * controllers and the list lcontroller, which every device lookup scans in order, plus a per-user
 * permission map guarded by a read/write mutex. Static helpers translate messages through the
 * configuration, build Trace records and pass them and plain notes to the debug listener, send
 * mail through each configured SMTP server, and read version properties from a resource. Most
 * helpers catch every exception and fall back to null, false, an empty string or silence, so
 * callers must check results rather than expect exceptions. The single-device lookups are the
 * exception to this: they throw ServerException when nothing matches. The configuration and
 * controllerListenerDEBUG must be assigned before the helpers that read them give any result or
 * output.
 */
package art.servers;

import art.library.model.devices.Device;
import art.library.model.devices.user.UserPermission;
import art.library.model.transactions.traces.Note;
import art.library.model.transactions.traces.Trace;
import art.library.utils.licence.Licence;
import art.library.utils.mail.MailMessage;
import art.library.utils.mail.SMTP;
import art.library.utils.mail.SMTPConfiguration;
import art.library.utils.resources.Resources;
import art.library.utils.synchro.Mutex;
import art.servers.configuration.Configuration;
import art.servers.controller.Controller;
import art.servers.controller.ControllerDatabase;
import art.servers.controller.ControllerDevice;
import art.servers.controller.ControllerListener;
import art.servers.controller.ControllerListenerDebug;
import art.servers.controller.ControllerListenerHttp;
import art.servers.controller.ControllerListenerHttps;
import art.servers.controller.ControllerStatus;
import art.servers.controller.ControllerTransactions;
import art.servers.controller.ControllerUserPermissions;
import art.servers.controller.FactoryController;
import art.servers.gui.ArticWindow;
import art.servers.types.HttpAuthentication;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Shared resources by all controllers
 */
public class Shared {

    private static String applicationCode = null;

    private static String applicationName = null;

    // current execution configuration
    public static boolean debug = false;

    public static boolean reloadDevices = false;

    public static boolean restoreDevices = false;

    // GENERAL

    // server configuration file
    public static Configuration configuration = null;
    // shared model
    public static Model model = null;
    // devices controller factory
    public static FactoryController factory = null;
    // status controller
    public static ControllerStatus controllerStatus = null;
    // database controller
    public static ControllerDatabase controllerDatabase = null;
    // listener controller
    public static ControllerListener controllerListener = null;
    // transactions controller
    public static ControllerTransactions controllerTransactions = null;
    // http controller
    public static ControllerListenerHttp controllerListenerHttp = null;
    // http secure controller
    public static ControllerListenerHttps controllerListenerHttps = null;
    // user permissions controller
    public static ControllerUserPermissions controllerUserPermissions = null;
    // list of controllers
    public static List<Controller> lcontroller = new ArrayList<Controller>();

    /**
     * Maps a user name to its permission record; it is read and written only through
     * getUserPermission and setUserPermission, which take mutexUserPermissions around each access.
     */
    private static HashMap<String, UserPermission> usersPermissions = new HashMap<String, UserPermission>();

    // GUI

    // main window
    public static ArticWindow window = null;
    // debug controller
    public static ControllerListenerDebug controllerListenerDEBUG = null;
    /**
     * Read/write guard for usersPermissions: lookups take the read side and puts take the write
     * side.
     */
    private static Mutex mutexUserPermissions = new Mutex();

    public static void setApplicationCode(String code){

        applicationCode = code;

    }

    public static void setApplicationName(String name){

        applicationName = name;

    }

    public static String getApplicationName(){

        return applicationName;

    }

    public static String getApplicationCode(){

        return applicationCode;

    }

    public static String getLanguage(){

        // Reads straight from the configuration, so configuration must already be loaded or this
        // throws NullPointerException.
        return Shared.configuration.general.language;

    }

    public static void setLanguage(String language){

        // Any failure from the configuration is swallowed, so callers get no signal that the
        // language was not applied.
        try{

            Shared.configuration.setLanguage(language);

        } catch(Exception exception){
        }

    }

    public static String getMessage(String language, String message){

        return Shared.configuration.getMessage(language, message);

    }

    /**
     * Returns null both for an unknown user and when the lookup fails; the finally block releases
     * the read lock on every path, including the early return.
     */
    public static UserPermission getUserPermission(String user){

        try{

            mutexUserPermissions.lockRead();

            return usersPermissions.get(user);

        } catch(Exception exception){

            return null;

        } finally{

            mutexUserPermissions.releaseRead();

        }

    }

    /**
     * A second call for the same user replaces the earlier record; failures are swallowed and the
     * write lock is released in finally.
     */
    public static void setUserPermission(String user, UserPermission account){

        try{

            mutexUserPermissions.lockWrite();

            usersPermissions.put(user, account);

        } catch(Exception exception){

        } finally{

            mutexUserPermissions.releaseWrite();

        }

    }

    public static String getMessage(String message){

        return Shared.configuration.getMessage(message);

    }

    /**
     * @return Returns the controller of the specified device.
     * @throws ServerException
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDeviceController(Device device) throws ServerException{

        // The result is cast unchecked to whatever type the caller assigns it to, so a wrong
        // target type fails with ClassCastException at the call site, not here.
        return (T)getDeviceController(device.getIdentifier());

    }

    /**
     * @return Returns the controller of the specified device.
     * @throws ServerException
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDeviceController(String identifier) throws ServerException{

        // Only ControllerDevice entries are compared, and the first whose device identifier
        // matches is returned. Any exception during the scan, such as a controller whose device is
        // null, ends the search early.
        try{

            for(Controller controller : lcontroller)
                if( ((controller instanceof ControllerDevice)) &&
                    ((ControllerDevice)controller).getDevice().getIdentifier().equals(identifier)
                )
                    return (T)controller;

        } catch(Exception exception){
        }

        // Reached both when no controller matches and when the scan failed, so the two cases
        // cannot be told apart.
        throw new ServerException("Device controller does not exists");

    }

    /**
     * @return Returns the controller of the device specified by parameters.
     * @throws ServerException
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDeviceController(String classname, int number) throws ServerException{

        try{

            for(Controller controller : lcontroller)
                if( controller instanceof ControllerDevice){

                    ControllerDevice controllerDevice = (ControllerDevice)controller;
                    Device device = controllerDevice.getDevice();

                    // The class name is compared ignoring case, but the number must match exactly;
                    // for example, "Camera" with 3 matches a device of class "CAMERA" numbered 3.
                    if(
                        device.getClassName().equalsIgnoreCase(classname) &&
                        device.getDeviceInformation().number == number
                    )
                        return (T)controller;

                }

        } catch(Exception exception){
        }

        // As with the identifier lookup, "not found" and "scan failed" both end here.
        throw new ServerException("Device controller does not exists");

    }

    /**
     * @return Returns a list of device controllers.
     * @throws ServerException
     */
    public static List<ControllerDevice> getDeviceControllers() throws ServerException{

        // Returns a fresh list, so callers may modify it without touching lcontroller; an
        // exception mid-scan returns only the controllers gathered up to that point.
        List<ControllerDevice> result = new ArrayList<ControllerDevice>();

        try{

            for(Controller controller : lcontroller)
                if((controller instanceof ControllerDevice))
                    result.add((ControllerDevice)controller);
        } catch(Exception exception){
        }

        return result;

    }

    /**
     * @return Returns true if the specified device controller exists, false otherwise.
     */
    public static boolean existsDeviceController(Device device){

        return existsDeviceController(device.getIdentifier());

    }

    /**
     * @return Returns true if the specified device controller exists, false otherwise.
     */
    public static boolean existsDeviceController(String identifier){

        // Mirrors getDeviceController(String) but reports absence as false instead of throwing; a
        // failure during the scan also yields false.
        try{

            for(Controller controller : lcontroller)
                if( ((controller instanceof ControllerDevice)) &&
                    ((ControllerDevice)controller).getDevice().getIdentifier().equals(identifier)
                )
                    return true;

            return false;

        } catch(Exception exception){

            return false;

        }

    }

    /**
     * Sends the message once through each configured SMTP server and returns false if any send
     * fails, even when others succeed. With no servers configured it returns true.
     */
    public static boolean mailNotificacion(Device device, MailMessage emailMessage) {

        boolean result = true;

        for (SMTPConfiguration configuration : Shared.configuration.lsmtp) {

            try {

                // The decrypted password is written back into the shared configuration object. If
                // decryption throws, the stored value is left as it was and the send is still
                // attempted.
                configuration.smtpPassword = Licence.decrypt(configuration.smtpPassword);

            } catch (Exception exception) {
            }

            try {

                SMTP smtp = new SMTP(configuration);

                smtp.send(emailMessage);

            } catch (Exception exception) {

                // Failures are recorded but do not stop the loop, so later servers are still
                // tried.
                result = false;

            }

        }

        return result;

    }

    public static boolean isServerEnabled() {

        return true;

    }

    /**
     * Builds "major.minor.revision status, date" from version.properties and returns an empty
     * string if the resource is missing or has fewer than six non-blank lines.
     */
    public static String version() {

        String message = "";

        try {

            // version file (resources)
            String data = new String(Resources.getResourceData("version.properties"));

            // delete blank lines
            data = data.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "");

            String[] lines = data.split("\\r?\\n");

            // major.minor.revision status, date
            message = message + lines[2].replace("major=", "") + "." + lines[3].replace("minor=", "") + "." +
                      lines[4].replace("revision=", "") + " " + lines[5].replace("=", " ") +
                      ", " + lines[1].replace("date=", "");

        } catch (Exception exception) {
        }

        return message;

    }

    /**
     * Same parsing as version() but for any resource name, printed through the debug listener; on
     * any failure nothing is printed.
     */
    public static void printVersion(String applicationName, String fileName) {

        try {

            // version file (resources)
            String data = new String(Resources.getResourceData(fileName));

            // delete blank lines
            data = data.replaceAll("(?m)^\\s*\\r?\\n|\\r?\\n\\s*(?!.*\\r?\\n)", "");

            String[] lines = data.split("\\r?\\n");

            // show version, status and release date
            println(applicationName, "Version: " + lines[2].replace("major=", "") + "." +
                                     lines[3].replace("minor=", "") + "." +
                                     lines[4].replace("revision=", "") + " " + lines[5].replace("=", " ") +
                                     ", " + lines[1].replace("date=", ""));

        } catch (Exception exception) {
        }

    }

    /**
     * Returns an empty transaction
     * 
     * @return trace
     */
    public static Trace getTrace() {

        // If the host name lookup throws, the trace keeps the timestamp, username and application
        // already set, but the computer fields are left unset.
        Trace transaction = new Trace();

        try {

            transaction.timestamp = System.currentTimeMillis();
            // The username is filled with the application name, since no user is known for a trace
            // built here.
            transaction.username = Shared.getApplicationName();
            transaction.application = Shared.getApplicationName();
            transaction.sourceComputer = InetAddress.getLocalHost().getHostName();
            // Source and destination are the same local host because the trace describes work done
            // inside this server.
            transaction.destinationComputer = transaction.sourceComputer;

        } catch (Exception exception) {
        }

        return transaction;

    }

    /**
     * Closes every controller in list order, ignoring individual close failures, then returns at
     * once; the process ends only when the timer fires.
     */
    public static void exit() {

        for (Controller controller : lcontroller) {

            try {

                controller.close();

            } catch (Exception exception) {
            }

        }

        // The timer runs on a non-daemon thread, so the JVM stays alive until System.exit runs
        // about 5000 ms later.
        Timer timer = new Timer();

        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                System.exit(0);

            }
        }, 5000);

    }

    /**
     * Returns the property value
     * 
     * @param key
     *        property key
     * @return property value
     */
    public static boolean getPropertyValueBoolean(String key){

        try{

            // Boolean.parseBoolean gives true only for "true" in any letter case; a missing
            // property (null) gives false.
            return Boolean.parseBoolean(System.getProperty(key));

        } catch(Exception exception){

            // Reached when System.getProperty rejects the key, for example a null or empty key.
            return false;

        }

    }

    /**
     * Returns the property value
     * 
     * @param key
     *        property key
     * @return property value
     */
    public static String getPropertyValueString(String key){

        try{

            // Returns null when the property is not set, and also when the key is rejected.
            return System.getProperty(key);

        } catch(Exception exception){

            return null;

        }

    }

    // DEBUG

    public static void println(Trace trace, boolean time){

        try{

            // When controllerListenerDEBUG is null the resulting NullPointerException is swallowed
            // and the trace is dropped; the same holds for every print helper below.
            controllerListenerDEBUG.println(trace, time);

        } catch(Exception exception){
        }

    }

    public static void println(String application, String message){

        try{

            // Notes are formatted as "application | message" and printed without a time stamp.
            controllerListenerDEBUG.println(new Note(ControllerListenerDebug.TYPE_INFORMATION, application + " | " + message), false);

        } catch(Exception exception){
        }

    }

    public static void println(String application, Exception exception){

        try{

            // Only exception.toString() is printed, that is, class and message; printstack gives
            // the full stack.
            controllerListenerDEBUG.println(new Note(ControllerListenerDebug.TYPE_ERROR, application + " | " + exception.toString()), false);

        } catch(Exception innerException){
        }

    }

    public static void printerr(String application, String message){

        try{

            controllerListenerDEBUG.println(new Note(ControllerListenerDebug.TYPE_ERROR, application + " | " + message), false);

        } catch(Exception exception){
        }

    }

    public static void printstack(String application, Exception exception){

        try{

            // The stack trace is rendered into a string buffer so it can travel as one error note.
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            exception.printStackTrace(pw);

            controllerListenerDEBUG.println(new Note(ControllerListenerDebug.TYPE_ERROR, application + " | " + sw.toString()), false);

        } catch(Exception innerException){
        }

    }

    public static void printwarning(String application, String message){

        try{

            controllerListenerDEBUG.println(new Note(ControllerListenerDebug.TYPE_WARNING, application + " | " + message), false);

        } catch(Exception exception){
        }

    }

    /**
     * Both the action identifier and the fixed "Success" result are translated through the
     * configuration's default language before the trace is built and printed.
     */
    public static Trace traceInformation(String agent, String identifier){

        Trace trace = Trace.getTraceInformation(
            getApplicationName(),
            agent, getMessage(identifier),
            getMessage("Success")
        );

        Shared.println(trace, true);

        return trace;

    }

    public static Trace traceInformation(String agent, String identifier, String result){

        Trace trace = Trace.getTraceInformation(
            getApplicationName(),
            agent, getMessage(identifier),
            getMessage("Success")
        );

        // The extra result text is stored in the trace's resource field, not in result.
        trace.resource = result;

        Shared.println(trace, true);

        return trace;

    }

    /**
     * Uses the caller's language for translation instead of the configured default.
     */
    public static Trace traceInformation(
        String agent,
        String identifier,
        HttpAuthentication login,
        String language
    ){

        Trace trace = Trace.getTraceInformation(
            getApplicationName(),
            agent, getMessage(language, identifier),
            getMessage(language, "Success")
        );

        // With a login, the trace records the authenticated user and client address; with null,
        // the values chosen by Trace.getTraceInformation stay.
        if(login != null){

            trace.username = login.username;
            trace.sourceComputer = login.address;

        }

        Shared.println(trace, true);

        return trace;

    }

    public static Trace traceInformation(
        String agent,
        String identifier,
        String result,
        HttpAuthentication login,
        String language
    ){

        // Same as the four-argument form, plus the result text stored in resource.
        Trace trace = Trace.getTraceInformation(
            getApplicationName(),
            agent, getMessage(language, identifier),
            getMessage(language, "Success")
        );

        if(login != null){

            trace.username = login.username;
            trace.sourceComputer = login.address;

        }

        trace.resource = result;

        Shared.println(trace, true);

        return trace;

    }

    /**
     * Error traces are built from the exception itself instead of a translated "Success" message.
     */
    public static Trace traceError(
        String agent,
        String identifier,
        Exception exception,
        HttpAuthentication login,
        String language
    ){

        Trace trace = Trace.getTraceError(
            getApplicationName(),
            agent, getMessage(language, identifier),
            exception
        );

        // A null login keeps the values chosen by Trace.getTraceError.
        if(login != null){

            trace.username = login.username;
            trace.sourceComputer = login.address;

        }

        Shared.println(trace, true);

        return trace;

    }

    public static Trace traceError(
        String agent,
        String identifier,
        String result,
        Exception exception,
        HttpAuthentication login,
        String language
    ){

        Trace trace = Trace.getTraceError(
            getApplicationName(),
            agent, getMessage(language, identifier),
            exception
        );

        if(login != null){

            trace.username = login.username;
            trace.sourceComputer = login.address;

        }

        // The result text goes into resource, matching the information variants.
        trace.resource = result;

        Shared.println(trace, true);

        return trace;

    }

    /**
     * Uses the default language and carries no login details.
     */
    public static Trace traceError(String agent, String identifier, Exception exception){

        Trace trace = Trace.getTraceError(
            getApplicationName(),
            agent, getMessage(identifier),
            exception
        );

        Shared.println(trace, true);

        return trace;

    }

    /**
     * Default-language error trace with the result text stored in resource.
     */
    public static Trace traceError(String agent, String identifier, String result, Exception exception){

        Trace trace = Trace.getTraceError(
            getApplicationName(),
            agent, getMessage(identifier),
            exception
        );

        trace.resource = result;

        Shared.println(trace, true);

        return trace;

    }

    /**
     * The reason is passed through getMessage, so it should be a message key, not literal text.
     */
    public static Trace traceWarning(String agent, String identifier, String reason){

        Trace trace = Trace.getTraceWarning(
            getApplicationName(),
            agent, getMessage(identifier),
            getMessage(reason)
        );

        Shared.println(trace, true);

        return trace;

    }

    public static Trace traceWarning(String agent, String identifier, String result, String reason){

        Trace trace = Trace.getTraceWarning(
            getApplicationName(),
            agent, getMessage(identifier),
            getMessage(reason)
        );

        // Unlike the information and error variants, this one translates the result and writes it
        // into the trace's result field rather than resource.
        trace.result = getMessage(result);

        Shared.println(trace, true);

        return trace;

    }

    // Constants

    public static int RESULT_OK = 0;

    public static int ERROR_WRONG_PASSWORD = 1;

    public static int ERROR_FIRST_ACCESS = 2;

    public static int ERROR_BLOCKED_USER = 3;

    public static int ERROR_BLOCKED_ADDRESS = 4;

}
