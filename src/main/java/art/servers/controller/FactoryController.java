/*
 * Runs a thread that keeps one device controller per device in the shared model. After a
 * ten-second start delay, it loops every five seconds. Each pass creates and starts a controller
 * for every model device that lacks one, recording the device's information-update time. It then
 * removes controllers whose device is gone from the model or whose recorded time no longer matches
 * the device.
 */
package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

import java.util.ArrayList;
import java.util.HashMap;

import javax.swing.SwingUtilities;

public class FactoryController extends Thread
{
    /**
     * The information-update time of each device when its controller was made, keyed by
     * controller. Entries are dropped in removeController.
     */
    private HashMap<ControllerDevice,Long> timestamps = new HashMap<>();
    
    public FactoryController()
    {
        super();
        
        this.setName("Factory");
    }
    
    //------------------------------------------------------------------------------------------------
    //Run
    //------------------------------------------------------------------------------------------------
    @Override
    public void run()
    {        
        try{this.sleep(1000 * 10);}catch(Exception exception) {}
        
        while(true)
        {
            try
            {
                for(Device device : Shared.model.getDevices())
                    if (Shared.existsDeviceController(device) == false)
                    {
                        ControllerDevice controller = addController(device);

                        timestamps.put(controller,device.getLastTimestampInformationUpdate());
                    }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            
            try
            {
                // A copy: removeController takes controllers out of the list
                for(Controller controller : new ArrayList<>(Shared.lcontroller))
                    if ((controller instanceof ControllerDevice) == true)
                    {                      
                        Device device = ((ControllerDevice)controller).getDevice();
                        // Devices are matched by identifier. A controller whose recorded time
                        // differs from the current time on its own device object is removed as
                        // well.
                        if (Shared.model.existsDevice(device.getIdentifier()) == false) 
                            removeController((ControllerDevice)controller);
                        else if (timestamps.get(controller) != device.getLastTimestampInformationUpdate())
                            removeController((ControllerDevice)controller);
                    }
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            
            try{this.sleep(1000 * 5);}catch(Exception exception) {}
        }
    }
    
    /**
     * Registers the controller in the shared list before starting it, so the next scan sees it as
     * existing.
     */
    public ControllerDevice addController(Device device)
    {
        ControllerDevice controller = new ControllerDevice(device);

        Shared.lcontroller.add(controller);

        controller.start();

        return(controller);
    }
    
    /**
     * Stops the controller and drops it from the shared list. When a window exists, its tab is
     * removed on the Swing event thread, found by the translated device name. Any exception stops
     * the remaining steps and is ignored.
     */
    public void removeController(ControllerDevice controller)
    {
        try
        {
            timestamps.remove(controller);
            
            controller.close();
                        
            Shared.lcontroller.remove(controller);
                            
            if (Shared.window != null) 
            {
                Device device = controller.getDevice();
        
                SwingUtilities.invokeLater(() -> Shared.window.getArticPanel().removeTab(Shared.getMessage(device.information.name)));
            }          
        }
        catch(Exception exception) {}
    }
}
