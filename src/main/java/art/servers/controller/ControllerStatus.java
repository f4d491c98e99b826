/*
 * Runs a thread that samples the JVM's own management beans on a fixed heartbeat, writes the
 * readings into the status of one Application, raises or clears its threshold alarms, and then
 * pushes the object into the shared model. Each pass takes one timestamp and fills the memory,
 * thread, runtime and operating-system sections of the status with it. It then evaluates the
 * alarms from those sections, advances the two update timestamps and persists. The alarm step
 * reads sections that the samplers create, so the samplers must run first. Each step catches its
 * own exceptions, so a failed reading leaves that section as it was and the loop goes on.
 */
package art.servers.controller;

import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationAlarms;
import art.library.model.devices.application.ApplicationInformation;
import art.library.model.devices.application.ApplicationStatus;
import art.library.model.devices.application.status.ApplicationStatusMemory;
import art.library.model.devices.application.status.ApplicationStatusOperatingSystem;
import art.library.model.devices.application.status.ApplicationStatusRuntime;
import art.library.model.devices.application.status.ApplicationStatusThread;
import art.library.utils.synchro.Mutex;
import art.servers.Shared;

import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.RuntimeMXBean;
import java.lang.management.ThreadMXBean;

public class ControllerStatus extends Controller 
{
    /**
     * The application whose status is sampled. Its status object is cast to ApplicationStatus by
     * every sampler, and each sampler fills its own section of that status in place.
     */
    private Application application = null;
    /**
     * Write lock around the shared model update. Of the code shown, only updatePersistence takes
     * it.
     */
    private Mutex mutexPersistance = new Mutex();

    //------------------------------------------------------------------------------------------------
    //Constructor
    //------------------------------------------------------------------------------------------------
    public ControllerStatus(Application application)
    {
        this.setName("Controller status");
        
        this.application = application;
        
        try
        {
            // Records creation time as the start time. If the status is null or not an
            // ApplicationStatus, the cast or the assignment throws and the start time is simply
            // not set.
            ApplicationStatus status = (ApplicationStatus)this.application.getDeviceStatus();
            status.started = System.currentTimeMillis();
        }
        catch(Exception exception) {}  
    }
    
    public Application getApplication(){return(application);}   
    
    /**
     * Always reports zero. The alarms this controller maintains are set on the application object
     * instead.
     */
    public int getAlarms(){return(0);}
  
    
    //------------------------------------------------------------------------------------------------
    //Run
    //------------------------------------------------------------------------------------------------
    @Override
    public void run(){         
        try
        {
            // Replaces the application's information with that of the first entry the model
            // returns for 0. An empty array or any failure leaves the information passed in
            // unchanged.
            Application[] timelessApplication = Shared.model.getApplication(0);
            application.information = timelessApplication[0].information;
        }
        catch(Exception exception) {}
        
        Shared.traceInformation(this.getName(),"Starting");
        
        long lastTimestamp = System.currentTimeMillis();
        
        while((this.isInterrupted() == false) && (exit == false)){   
            
            // One timestamp per pass is shared by all four samplers and by the alarms, so every
            // section of a pass carries the same time, and the sleep below is measured from it.
            lastTimestamp = System.currentTimeMillis();           
            
            // The samplers run before updateAlarms, which reads status.thread, status.memory and
            // status.system. If a sampler has never succeeded, its section is still null, so the
            // alarm step throws and is skipped for that pass.
            memoryMXBean(application, lastTimestamp);
            threadMXBean(application, lastTimestamp);
            runtimeMXBean(application, lastTimestamp);
            operatingSystemMXBean(application, lastTimestamp);
            
            updateAlarms(application, lastTimestamp);
            
            //Update last timestamp and alarms
            application.setAlarm("alarm_offline", false);
            // A stored update time that is already ahead of now is bumped by one millisecond
            // rather than set back, so each pass yields a strictly larger value. For example,
            // stored 1000 with now 990 gives 1001, while stored 1000 with now 1005 gives 1005.
            if (application.getLastTimestampStatusUpdate() > lastTimestamp)
            {
                application.setLastTimestampStatusUpdate(application.getLastTimestampStatusUpdate() + 1); //para evitar repetición
            }
            else application.setLastTimestampStatusUpdate(lastTimestamp);
           
            // Same rule for the general update time, kept separately from the status update time.
            if (application.getLastTimestampUpdate() > lastTimestamp)
            {
                application.setLastTimestampUpdate(application.getLastTimestampUpdate() + 1); //para evitar repetición
            }
            else application.setLastTimestampUpdate(lastTimestamp);
            
            //Update model
            this.updatePersistence(application);         
             
            //Sleep
            long timetowait = application.getDeviceInformation().hearbeat - (System.currentTimeMillis() - lastTimestamp);
                        
            // The wait is the heartbeat in milliseconds minus the time this pass took, so passes
            // start about one heartbeat apart. For example, a heartbeat of 5000 and 300 ms of work
            // sleeps 4700 ms, and a pass longer than the heartbeat starts the next one at once. An
            // exception from the sleep is ignored.
            if(timetowait > 0)
                try{this.sleep(timetowait);}catch(Exception exception){}
        }

        Shared.traceInformation(this.getName(),"Finishing");
    }
    
    /**
     * Writes the whole application into the shared model under the write lock. A failing update is
     * dropped, and finally still releases the lock.
     */
    private void updatePersistence(Application application)
    {
        mutexPersistance.lockWrite();
        
        try
        {
            Shared.model.updateApplication(application);
        }
        catch(Exception exception) {}
        finally{mutexPersistance.releaseWrite();} 
    }
    
 
    /**
     * Copies the init, max, used and committed byte counts of heap and non-heap memory. The
     * section is created once and then overwritten in place on each pass. The management API
     * reports -1 for an undefined init or max.
     */
    private void memoryMXBean(Application application, long timestamp)
    {
        try 
        {
            MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
            
            ApplicationStatus status = (ApplicationStatus)application.getDeviceStatus();
            if (status.memory == null) status.memory = new ApplicationStatusMemory();
            
            status.memory.timestamp = timestamp;    
            
            MemoryUsage heapMemoryUsage = memoryMXBean.getHeapMemoryUsage();
            MemoryUsage nonheapMemoryUsage = memoryMXBean.getNonHeapMemoryUsage();
            status.memory.heapMemoryUsage_init = heapMemoryUsage.getInit();
            status.memory.heapMemoryUsage_max = heapMemoryUsage.getMax();
            status.memory.heapMemoryUsage_used = heapMemoryUsage.getUsed();
            status.memory.heapMemoryUsage_committed = heapMemoryUsage.getCommitted();
            status.memory.nonheapMemoryUsage_init = nonheapMemoryUsage.getInit();
            status.memory.nonheapMemoryUsage_max = nonheapMemoryUsage.getMax();
            status.memory.nonheapMemoryUsage_used = nonheapMemoryUsage.getUsed();
            status.memory.nonheapMemoryUsage_committed = nonheapMemoryUsage.getCommitted();
        }
        catch(Exception exception) {}
    }
    
    /**
     * Sums CPU time and user time, in nanoseconds, over every live thread id, then copies the
     * current, peak, daemon and total-started thread counts from the thread bean.
     */
    private void threadMXBean(Application application, long timestamp)
    {
        try
        {
            ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
            
            ApplicationStatus status = (ApplicationStatus)application.getDeviceStatus();
            if (status.thread == null) status.thread = new ApplicationStatusThread();
            
            status.thread.timestamp = timestamp;
            
            long threadCpuTime = 0; 
            long threadUserTime = 0; 
            long[] threadsid = threadMXBean.getAllThreadIds();

            // Threads may end between listing and query. A per-thread exception is skipped, and a
            // -1 result (thread gone or measurement disabled) is left out of the sums, so the
            // totals cover only threads measurable at that moment.
            for(long threadid: threadsid)
            {
                try
                {
                     long currentThreadCpuTime = threadMXBean.getThreadCpuTime(threadid);
                     long currentThreadUserTime = threadMXBean.getThreadUserTime(threadid);

                     if (currentThreadCpuTime > 0) threadCpuTime += currentThreadCpuTime;
                     if (currentThreadUserTime > 0) threadUserTime += currentThreadUserTime;
                 }
                 catch(Exception exception){}
            }    

            status.thread.threadCpuTime = threadCpuTime;  
            status.thread.threadUserTime = threadUserTime; 
            status.thread.totalStartedThreadCount = threadMXBean.getTotalStartedThreadCount();
            status.thread.threadCount = threadMXBean.getThreadCount();
            status.thread.peakThreadCount = threadMXBean.getPeakThreadCount();
            status.thread.daemonThreadCount = threadMXBean.getDaemonThreadCount();
        }
        catch(Exception exception) {}
    }
    
    /**
     * Copies JVM start time and uptime, in milliseconds, plus a fixed set of system properties. A
     * property that is absent from the map is stored as null.
     */
    private void runtimeMXBean(Application application, long timestamp)
    {
        try
        {
            RuntimeMXBean runtimeMXBean = ManagementFactory.getRuntimeMXBean();
            
            ApplicationStatus status = (ApplicationStatus)application.getDeviceStatus();
            if (status.runtime == null) status.runtime = new ApplicationStatusRuntime();
            
            status.runtime.timestamp = timestamp;
            status.runtime.startTime = runtimeMXBean.getStartTime();
            status.runtime.upTime = runtimeMXBean.getUptime();
            status.runtime.osName = runtimeMXBean.getSystemProperties().get("os.name");
            status.runtime.osVersion = runtimeMXBean.getSystemProperties().get("os.version");
            status.runtime.osArch = runtimeMXBean.getSystemProperties().get("os.arch");
            status.runtime.userTimeZone = runtimeMXBean.getSystemProperties().get("user.timezone");                     
            status.runtime.javaVmSpecificationVersion = runtimeMXBean.getSystemProperties().get("java.vm.specification.version");
            status.runtime.userCountry = runtimeMXBean.getSystemProperties().get("user.country");
            status.runtime.userLanguage = runtimeMXBean.getSystemProperties().get("user.language");                        
            status.runtime.userRuntimeVersion = runtimeMXBean.getSystemProperties().get("java.runtime.version");
            status.runtime.userClassVersion = runtimeMXBean.getSystemProperties().get("java.class.version");           
        }
        catch(Exception exception) {}
    }
    
    /**
     * Casts to the com.sun.management extension of the bean to reach physical and swap sizes and
     * CPU loads. If the running JVM's bean lacks that extension, the cast throws and the whole
     * section keeps its previous values. The loads are fractions from 0.0 to 1.0, and negative
     * when unavailable.
     */
    private void operatingSystemMXBean(Application application, long timestamp)
    {
        try
        {
            OperatingSystemMXBean operatingSystemMXBean = (OperatingSystemMXBean)ManagementFactory.getOperatingSystemMXBean();

            ApplicationStatus status = (ApplicationStatus)application.getDeviceStatus();
            if (status.system == null) status.system = new ApplicationStatusOperatingSystem();
            
            status.system.timestamp = timestamp;
            status.system.committedVirtualMemorySize = operatingSystemMXBean.getCommittedVirtualMemorySize();
            status.system.freePhysicalMemorySize = operatingSystemMXBean.getFreePhysicalMemorySize();
            status.system.freeSwapSpaceSize = operatingSystemMXBean.getFreeSwapSpaceSize();
            status.system.processCpuLoad = operatingSystemMXBean.getProcessCpuLoad();                 
            status.system.processCpuTime = operatingSystemMXBean.getProcessCpuTime();
            status.system.systemCpuLoad = operatingSystemMXBean.getSystemCpuLoad(); 
            status.system.totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
            status.system.totalSwapSpaceSize = operatingSystemMXBean.getTotalSwapSpaceSize();
            status.system.systemLoadAverage = operatingSystemMXBean.getSystemLoadAverage();
            status.system.availableProcessors = operatingSystemMXBean.getAvailableProcessors();
            status.system.totalPhysicalMemorySize = operatingSystemMXBean.getTotalPhysicalMemorySize();
        }
        catch(Exception exception) {}
    }

    
    /**
     * Each error alarm is set when its reading reaches the error threshold. Each warning alarm is
     * set when the reading reaches the warning threshold and the matching error field in the
     * alarms object is 0. Each error alarm is set just before its warning is evaluated. The whole
     * step is skipped if any section it reads is null.
     */
    private void updateAlarms(Application application, long timestamp)
    {
        try
        {
            ApplicationInformation information = application.getDeviceInformation();
            ApplicationStatus status = (ApplicationStatus)application.getDeviceStatus();
            ApplicationAlarms alarms = (ApplicationAlarms)application.getDeviceAlarms();
            
            //Alarms threads    
            application.setAlarm("alarm_threads_error", status.thread.threadCount >= information.threshold_threads_error, timestamp);
            application.setAlarm("alarm_threads_warning", (status.thread.threadCount >= information.threshold_threads_warning) && (alarms.alarm_threads_error == 0), timestamp);
            
            //Alarms memory
            float memoryCommited = status.memory.heapMemoryUsage_committed + status.memory.nonheapMemoryUsage_committed;
            // Memory load is used bytes over committed bytes, with heap and non-heap summed, as a
            // fraction. For example, 600 MB used of 800 MB committed gives 0.75. Zero committed
            // leaves the load at 0, so no division by zero occurs.
            float memoryused = status.memory.heapMemoryUsage_used + status.memory.nonheapMemoryUsage_used;
            float memoryLoad = 0;
            if (memoryCommited > 0) memoryLoad = memoryused / memoryCommited;
            application.setAlarm("alarm_memory_error", memoryLoad >= information.threshold_memory_error, timestamp);
            application.setAlarm("alarm_memory_warning", (memoryLoad >= information.threshold_memory_warning) && (alarms.alarm_memory_error == 0), timestamp);
            
            //Alarms process CPU
            application.setAlarm("alarm_processCpuLoad_error", status.system.processCpuLoad >= information.threshold_processCpuLoad_error, timestamp);
            application.setAlarm("alarm_processCpuLoad_warning", (status.system.processCpuLoad >= information.threshold_processCpuLoad_warning) && (alarms.alarm_processCpuLoad_error == 0), timestamp);
            
            //Alarms system CPU
            application.setAlarm("alarm_systemCpuLoad_error", status.system.systemCpuLoad >= information.threshold_systemCpuLoad_error, timestamp);
            application.setAlarm("alarm_systemCpuLoad_warning", (status.system.systemCpuLoad >= information.threshold_systemCpuLoad_warning) && (alarms.alarm_systemCpuLoad_error == 0), timestamp);                    
        }
        catch(Exception exception) {}
    }
}
