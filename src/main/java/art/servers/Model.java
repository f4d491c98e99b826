package art.servers;

import art.library.model.devices.Device;
import art.library.model.devices.DevicePersistance;
import art.library.model.devices.application.Application;
import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TracePersistance;

import java.util.ArrayList;
import java.util.List;

/**
 * Devices and traces of the server, read and written through the database controller
 */
public class Model {

    /**
     * @return Returns the stored applications updated after the timestamp.
     */
    public Application[] getApplication(long timestamp) throws Exception{

        List<Application> result = new ArrayList<Application>();

        for(Device device : getDevices())
            if((device instanceof Application) && device.getLastTimestampUpdate() > timestamp)
                result.add((Application)device);

        return result.toArray(new Application[result.size()]);

    }

    public void updateApplication(Application application) throws Exception{

        Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistance(application));

    }

    /**
     * @return Returns the devices of the timeless database.
     */
    public Device[] getDevices() throws Exception{

        List<Device> result = new ArrayList<Device>();

        for(Object object : Shared.controllerDatabase.timeless_getObject(DevicePersistance.class.getName()))
            result.add(((DevicePersistance)object).getDevice());

        return result.toArray(new Device[result.size()]);

    }

    /**
     * @return Returns the device of the timeless database with that identifier, null when there is none.
     */
    public Device getDevice(String identifier) throws Exception{

        for(Object object : Shared.controllerDatabase.getTimelessPersistance().get(0).getObject(DevicePersistance.class.getName(), "identifier = ?", identifier))
            return ((DevicePersistance)object).getDevice();

        return null;

    }

    public boolean existsDevice(String identifier) throws Exception{

        return getDevice(identifier) != null;

    }

    /**
     * @return Returns the device of another server, found through the transactions controller.
     */
    public Device getDeviceExternal(String identifier) throws Exception{

        for(Device device : Shared.controllerTransactions.getDevices())
            if(device.getIdentifier().equals(identifier))
                return device;

        throw new ServerException("Device not found");

    }

    /**
     * @return Returns the stored traces of the application from one timestamp to another, oldest first, at most limit.
     */
    public List<Trace> getTraces(String language, long from, long to, String application, int limit) throws Exception{

        List<Trace> result = new ArrayList<Trace>();

        for(Object object : Shared.controllerDatabase.getHistoricalPersistance().get(0).getObject(
            TracePersistance.class.getName(),
            "application = ? AND timestamp >= ? AND timestamp <= ? ORDER BY timestamp LIMIT ?",
            application, from, to, limit
        ))
            result.add((Trace)object);

        return result;

    }

}
