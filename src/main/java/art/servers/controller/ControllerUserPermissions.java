/*
 * Caches permissions per user name and refreshes them from the shared model every five minutes on
 * a thread that the constructor starts. A name enters the cache on its first successful
 * getUserPermission lookup, and from then on the refresh loop rereads it. Each fetch tries the
 * model under the name encrypted by Licence first, then under the plain name. A read-write mutex
 * guards the map: lookups and the name snapshot take the read side, and stores take the write
 * side.
 */
package art.servers.controller;

import art.library.model.devices.user.User;
import art.library.model.devices.user.UserPermission;
import art.library.model.transactions.traces.Trace;
import art.library.utils.licence.Licence;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ControllerUserPermissions extends Controller
{
    /**
     * Holds only names that were looked up successfully at least once. A failed lookup adds
     * nothing.
     */
    private HashMap<String,UserPermission> permissions = new HashMap<>();
    private Mutex mutexUserPermissions = new Mutex();
    private String name = null;
    
    public ControllerUserPermissions()
    {
        super();
        
        name = Shared.getMessage("Controller user permissions");
       
        this.setName(name);
        this.start();
    } 
    
    //------------------------------------------------------------------------------------------------
    //Run
    //------------------------------------------------------------------------------------------------
    @Override
    public void run()
    {   
        Shared.traceInformation(name,"Starting");
        
        long lastTimestamp = System.currentTimeMillis();
        
        while((this.isInterrupted() == false) && (exit == false))
        {
            if (Shared.isServerEnabled() == true)
            {
                try
                {
                    this.reload();
                    
                    // Five minutes from the previous pass. For example, a reload taking 2 s sleeps
                    // 298 s.
                    long timesleep = 1000 * 60 * 5 - (System.currentTimeMillis() - lastTimestamp);
                    
                    if ((timesleep > 0) && (timesleep < (1000 * 60 * 5))) this.sleep(timesleep);
                    
                    lastTimestamp = System.currentTimeMillis();
                }
                catch(Exception exception) {}
            }
            
            // This short pause also runs while the server is disabled, so the loop still waits
            // between checks.
            try{this.sleep(50);}catch(Exception exception) {}
        }

        Shared.println(Trace.getTraceInformation(Shared.getApplicationName(),name,Shared.getMessage("Finishing"),Shared.getMessage("Success")),true);
    }
    
    private void reload()
    {
        try
        {
            // Iterates a snapshot of the names, so setUserPermission can write the map during the
            // pass.
            for(String username : getUsernames())
            {
                try
                {
                    User user = (User)Shared.model.getDeviceExternal(Licence.encrypt(username));
                    
                    setUserPermission(username, user.getDeviceConfiguration().permissions);
                }
                catch(Exception exception)
                {
                    // A user that is found under neither name keeps its permission; the others are still read
                    try
                    {
                        User user = (User)Shared.model.getDeviceExternal(username);
                    
                        setUserPermission(username, user.getDeviceConfiguration().permissions);
                    }
                    catch(Exception innerException) {}
                }
            }
        }
        catch(Exception exception) {}
    }
    
    /**
     * Serves a cached permission under the read lock. On a miss, it fetches the user by encrypted
     * name and then by plain name, caches the result, and returns it. If both fetches fail, it
     * returns null.
     */
    public UserPermission getUserPermission(String username)
    {
        boolean release = true;
        
        mutexUserPermissions.lockRead();
        
        try
        {
            UserPermission permission = permissions.get(username);
            
            if (permission == null)
            {
                // The read lock is released before setUserPermission takes the write lock. The
                // flag then keeps finally from releasing the read lock a second time.
                mutexUserPermissions.releaseRead();
                release = false;
                
                try
                {
                    User user = (User)Shared.model.getDeviceExternal(Licence.encrypt(username));

                    permission = user.getDeviceConfiguration().permissions;
                    
                    setUserPermission(username, permission);
                }
                catch(Exception exception)
                {
                    User user = (User)Shared.model.getDeviceExternal(username);                    
                    
                    permission = user.getDeviceConfiguration().permissions;
                    
                    setUserPermission(username,permission);
                }
            } 
            
            return(permission);
        }
        catch(Exception exception)
        {
            return(null);
        }
        finally{if (release == true) mutexUserPermissions.releaseRead();}
    }
    
    private List<String> getUsernames()
    {
        mutexUserPermissions.lockRead();

        try
        {
            return(new ArrayList<>(permissions.keySet()));
        }
        catch(Exception exception)
        {
            return(null);
        }
        finally{mutexUserPermissions.releaseRead();}
    }
    
    private void setUserPermission(String username, UserPermission permission)
    {
        mutexUserPermissions.lockWrite();

        try
        {
            permissions.put(username,permission);
        }
        catch(Exception exception) {}
        finally{mutexUserPermissions.releaseWrite();}
    }
}
