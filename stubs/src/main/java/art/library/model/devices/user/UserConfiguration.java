// Stands in for the maker's library art.library: the configuration of a user device.
package art.library.model.devices.user;

public class UserConfiguration
{
	public UserPermission permissions = new UserPermission();
}
