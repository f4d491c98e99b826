// Stands in for the maker's library art.library: the status of a server application.
package art.library.model.devices.application;

import art.library.model.devices.application.status.ApplicationStatusMemory;
import art.library.model.devices.application.status.ApplicationStatusOperatingSystem;
import art.library.model.devices.application.status.ApplicationStatusRuntime;
import art.library.model.devices.application.status.ApplicationStatusThread;

public class ApplicationStatus
{
	public long started = 0;

	public ApplicationStatusMemory memory = null;

	public ApplicationStatusThread thread = null;

	public ApplicationStatusRuntime runtime = null;

	public ApplicationStatusOperatingSystem system = null;
}
