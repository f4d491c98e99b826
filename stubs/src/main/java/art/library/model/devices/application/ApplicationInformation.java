// Stands in for the maker's library art.library: the information of a server application and its alarm thresholds.
package art.library.model.devices.application;

import art.library.model.devices.DeviceInformation;

public class ApplicationInformation extends DeviceInformation
{
	// Milliseconds between two refreshes of the status
	public long hearbeat = 5000;

	public int threshold_threads_error = 0;

	public int threshold_threads_warning = 0;

	// Used memory by committed memory, 0 to 1
	public double threshold_memory_error = 0;

	public double threshold_memory_warning = 0;

	// CPU loads, 0 to 1
	public double threshold_processCpuLoad_error = 0;

	public double threshold_processCpuLoad_warning = 0;

	public double threshold_systemCpuLoad_error = 0;

	public double threshold_systemCpuLoad_warning = 0;

	// Where other servers reach this application
	public String serverServiceName = null;

	public String serverAddress = null;

	public int serverPort = 0;
}
