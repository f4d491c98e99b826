// Stands in for the maker's library art.library: a server application as a device.
package art.library.model.devices.application;

import art.library.model.devices.Device;

public class Application extends Device
{
	public Application()
	{
		this(new ApplicationInformation());
	}

	public Application(ApplicationInformation information)
	{
		this.information = information;
		this.status = new ApplicationStatus();
		this.alarms = new ApplicationAlarms();
	}

	@Override
	public ApplicationInformation getDeviceInformation()
	{
		return (ApplicationInformation) information;
	}
}
