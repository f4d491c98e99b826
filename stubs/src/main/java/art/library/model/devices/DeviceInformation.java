// Stands in for the maker's library art.library: what identifies a device.
package art.library.model.devices;

public class DeviceInformation
{
	public String identifier = null;

	public String name = null;

	public int number = 0;
}
