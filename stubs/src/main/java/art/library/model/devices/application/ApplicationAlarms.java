// Stands in for the maker's library art.library: the alarms of a server application, each the timestamp it was raised or 0.
package art.library.model.devices.application;

public class ApplicationAlarms
{
	public long alarm_offline = 0;

	public long alarm_threads_error = 0;

	public long alarm_threads_warning = 0;

	public long alarm_memory_error = 0;

	public long alarm_memory_warning = 0;

	public long alarm_processCpuLoad_error = 0;

	public long alarm_processCpuLoad_warning = 0;

	public long alarm_systemCpuLoad_error = 0;

	public long alarm_systemCpuLoad_warning = 0;
}
