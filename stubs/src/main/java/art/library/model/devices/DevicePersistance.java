// Stands in for the maker's library art.library: one stored row of a device.
package art.library.model.devices;

import art.library.interop.serialization.Serialization;

import java.nio.charset.StandardCharsets;

public class DevicePersistance
{
	public String identifier = null;

	public String className = null;

	// The device in the JSON of the TCP protocol, which names the classes of its parts
	public String json = null;

	public DevicePersistance()
	{
	}

	public DevicePersistance(Device device) throws Exception
	{
		identifier = device.getIdentifier();
		className = device.getClassName();
		json = new String(Serialization.compress(device), StandardCharsets.UTF_8);
	}

	public Device getDevice() throws Exception
	{
		return (Device) Serialization.decompress(Class.forName(className), json.getBytes(StandardCharsets.UTF_8));
	}
}
