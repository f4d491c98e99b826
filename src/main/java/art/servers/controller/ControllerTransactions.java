/*
 * Keeps a list of applications fetched from one of several configured transactions services and
 * uses it to route requests. A thread started by the constructor polls the services in configured
 * order once per polling interval and adopts the first that returns a non-empty list. It also
 * remembers that service as the target for get and set. The device and application lookups filter
 * the cached list by service name, and the device calls go straight to each matching application's
 * own server. The list and the chosen service are volatile fields replaced by plain assignment, so
 * readers see either the old value or the new one.
 */
package art.servers.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.application.ApplicationInformation;
import art.servers.Shared;
import art.servers.configuration.ConfigurationTransactions;
import art.servers.configuration.ConfigurationTransactionsService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ControllerTransactions extends Controller
{
    private ConfigurationTransactions configuration = null;
    /**
     * The last non-empty list received. It starts empty, so lookups made before the first
     * successful poll find nothing.
     */
    private volatile ApplicationInformation[] lapplication = new ApplicationInformation[0];
    /**
     * The service that supplied that list. It is null until a poll succeeds, so get and set called
     * before then fail with SerializationException.
     */
    private volatile ConfigurationTransactionsService currentTransactionsService = null;

    public ControllerTransactions(ConfigurationTransactions configuration)
    {
        super();
        
        this.configuration = configuration;
        this.setName("Controller transactions");
        // The polling thread starts here, so callers must not call start again.
        this.start();
    } 
    
    public ApplicationInformation[] getApplications(){return(lapplication);}
    
    /**
     * Exact, case-sensitive match on serverServiceName. Entries without a name are skipped, and no
     * match yields an empty array.
     */
    public ApplicationInformation[] getApplications(String service)
    {
        List<ApplicationInformation> result = new ArrayList<>();
        
        for(ApplicationInformation applicationInformation : lapplication)
            if ((applicationInformation.serverServiceName != null) && (applicationInformation.serverServiceName.equals(service)))
            {
                result.add(applicationInformation);
            }
        
        return(result.toArray(new ApplicationInformation[result.size()]));
    }
    
    //------------------------------------------------------------------------------------------------
    //Run
    //------------------------------------------------------------------------------------------------
    @Override
    public void run()
    {   
        Shared.traceInformation(configuration.name,"Starting");
        
        long lastTimestamp = System.currentTimeMillis();
        
        while((this.isInterrupted() == false) && (exit == false))
        {
            if (Shared.isServerEnabled() == true)
            {
                try
                {
                    this.reload();
                    
                    // Sleeps for the rest of the interval, with polling given in seconds. For
                    // example, polling 10 and a reload that took 2500 ms sleeps 7500 ms. A reload
                    // longer than the interval gives a non-positive value and no sleep, and the
                    // upper bound skips the sleep if the clock moved backwards.
                    long timesleep = (configuration.polling * 1000) - (System.currentTimeMillis() - lastTimestamp);
                    
                    if ((timesleep > 0) && (timesleep < (configuration.polling * 1000))) this.sleep(timesleep);
                    
                    // Set after the sleep, so the next pass measures its reload time from here.
                    lastTimestamp = System.currentTimeMillis();
                }
                catch(Exception exception) {}
            }
        }

        Shared.traceInformation(configuration.name,"Finishing");
    }
    
    /**
     * Tries each configured service in order and stops at the first non-empty answer. A service
     * that throws or returns an empty list falls through to the next, and the exception is
     * printed. If none succeeds, the previous list and service are kept.
     */
    private void reload()
    {
        for(ConfigurationTransactionsService configurationTransactionsService : configuration.lservicesTransactions)
        {
            try
            {
                InteropParameters parameters = new InteropParameters();
                parameters.addParameter(new InteropParameter("operation","getApplicationsInformation"));
                parameters.addParameter(new InteropParameter("language", Shared.configuration.general.language));
                InteropResponse response = (InteropResponse)Serialization.invoke("get",parameters,configurationTransactionsService.address,configurationTransactionsService.port,configurationTransactionsService.timeout);

                // Copies the response values into a typed array. An element that is not an
                // ApplicationInformation makes the copy throw ArrayStoreException, and that
                // service counts as failed.
                ApplicationInformation[] lapplication = Arrays.copyOf(response.getValue(),response.getValue().length,ApplicationInformation[].class);

                if (lapplication.length > 0)
                {
                    // The service and the list change together, and only on a non-empty answer.
                    currentTransactionsService = configurationTransactionsService;

                    this.lapplication = lapplication;
                    return;
                }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }
    
    /**
     * Forwards the parameters unchanged to the service that supplied the current list. Any
     * failure, including no service chosen yet, becomes one generic SerializationException, and
     * the cause is not kept.
     */
    public InteropResponse set(InteropParameters parameters) throws SerializationException
    {
        try
        {
            return((InteropResponse)Serialization.invoke("set",parameters,currentTransactionsService.address,currentTransactionsService.port,currentTransactionsService.timeout));
        }
        catch(Exception exception)
        {
            throw(new SerializationException("Operation error (transactions server)"));
        }
    }
    
    /**
     * Same as set, for a get call.
     */
    public InteropResponse get(InteropParameters parameters) throws SerializationException
    {
        try
        {
            return((InteropResponse)Serialization.invoke("get",parameters,currentTransactionsService.address,currentTransactionsService.port,currentTransactionsService.timeout));
        }
        catch(Exception exception)
        {
            throw(new SerializationException("Operation error (transactions server)"));
        }
    }
    
    /**
     * Asks each application serving the given service, in list order, for the device and returns
     * the first value of the first response that arrives. An application that fails or returns no
     * values is skipped. Only when all of them fail is Device not found thrown. Each call passes
     * 30000 as the timeout.
     */
    public Device getDevice(String service, String identifier) throws SerializationException
    {
        try
        {
            for(ApplicationInformation application: getApplications(service))
                try
                {
                    InteropParameters parameters = new InteropParameters();
                    parameters.addParameter(new InteropParameter("service",application.serverServiceName));
                    parameters.addParameter(new InteropParameter("operation","getDevice"));
                    parameters.addParameter(new InteropParameter("identifier",identifier));
                    parameters.addParameter(new InteropParameter("language", Shared.configuration.general.language));
                    InteropResponse response = (InteropResponse)Serialization.invoke("get",parameters,application.serverAddress,application.serverPort,30000);

                    return((Device) response.getValue()[0]);
                }
                catch(Exception exception) {}
        }
        catch(Exception exception) {}
        
        throw(new SerializationException("Device not found"));
    }
    
    /**
     * Collects the devices of every application serving the service. A failing application adds
     * nothing, so a partial or empty list comes back rather than an error.
     */
    public List<Device> getDevices(String service) throws SerializationException
    {
        List<Device> result = new ArrayList<>();
        
        for(ApplicationInformation application: getApplications(service))
            if (service.equalsIgnoreCase(application.serverServiceName) == true)
            {
                try
                {
                    InteropParameters parameters = new InteropParameters();
                    parameters.addParameter(new InteropParameter("service",application.serverServiceName));
                    parameters.addParameter(new InteropParameter("operation","getDevices"));
                    parameters.addParameter(new InteropParameter("language", Shared.configuration.general.language));
                    InteropResponse response = (InteropResponse)Serialization.invoke("get",parameters,application.serverAddress,application.serverPort,30000);
                    
                    Device[] devices = Arrays.copyOf(response.getValue(), response.getValue().length, Device[].class);
                    
                    result.addAll(Arrays.asList(devices));
                }
                catch(Exception exception) {}
            }
                
        return(result);
    }
    
    /**
     * Same collection over every cached application, whatever its service. Each request names that
     * application's own service.
     */
    public List<Device> getDevices() throws SerializationException
    {
        List<Device> result = new ArrayList<>();
        
        for(ApplicationInformation application: getApplications())
        {
            try
            {
                InteropParameters parameters = new InteropParameters();
                parameters.addParameter(new InteropParameter("service",application.serverServiceName));
                parameters.addParameter(new InteropParameter("operation","getDevices"));
                parameters.addParameter(new InteropParameter("language", Shared.configuration.general.language));
                InteropResponse response = (InteropResponse)Serialization.invoke("get",parameters,application.serverAddress,application.serverPort,30000);
                
                Device[] devices = Arrays.copyOf(response.getValue(), response.getValue().length, Device[].class);

                result.addAll(Arrays.asList(devices));
            }
            catch(Exception exception) {}
        }
        
        return(result);
    }
    
    /**
     * Returns the first cached application whose service name matches. Otherwise it throws
     * Application not found.
     */
    public ApplicationInformation getApplication(String service) throws SerializationException
    {        
        for(ApplicationInformation application: getApplications(service))
            if (service.equalsIgnoreCase(application.serverServiceName) == true)
                return(application);
        
        throw(new SerializationException("Application not found"));
    }
}
