// Stands in for the maker's library art.library: thread figures of a server application.
package art.library.model.devices.application.status;

public class ApplicationStatusThread
{
	public long timestamp = 0;

	// Nanoseconds
	public long threadCpuTime = 0;

	public long threadUserTime = 0;

	public long totalStartedThreadCount = 0;

	public int threadCount = 0;

	public int peakThreadCount = 0;

	public int daemonThreadCount = 0;
}
