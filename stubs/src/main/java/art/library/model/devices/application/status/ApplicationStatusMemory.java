// Stands in for the maker's library art.library: memory figures of a server application, in bytes.
package art.library.model.devices.application.status;

public class ApplicationStatusMemory
{
	public long timestamp = 0;

	public long heapMemoryUsage_init = 0;

	public long heapMemoryUsage_max = 0;

	public long heapMemoryUsage_used = 0;

	public long heapMemoryUsage_committed = 0;

	public long nonheapMemoryUsage_init = 0;

	public long nonheapMemoryUsage_max = 0;

	public long nonheapMemoryUsage_used = 0;

	public long nonheapMemoryUsage_committed = 0;
}
