// Stands in for the maker's library art.library: a user as a device.
package art.library.model.devices.user;

import art.library.model.devices.Device;
import art.library.model.devices.DeviceInformation;

public class User extends Device
{
	public User()
	{
		this.information = new DeviceInformation();
		this.configuration = new UserConfiguration();
	}

	@Override
	public UserConfiguration getDeviceConfiguration()
	{
		return (UserConfiguration) configuration;
	}
}
