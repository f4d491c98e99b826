/*
 * A thread that, once a second, replaces its device with the copy the model stores under the same
 * identifier. It keeps the last copy when none is stored.
 */
package art.servers.controller;

import art.library.model.devices.Device;
import art.servers.Shared;

/*
 * Controller of one device: keeps its device as the model stores it
 */
public class ControllerDevice extends Controller
{
	protected Device device = null;

	public ControllerDevice(Device device)
	{
		this.device = device;
		setName(getClass().getName() + " : " + device.getIdentifier());
	}

	public Device getDevice()
	{
		return device;
	}

	@Override
	public void run()
	{
		while (!isInterrupted() && !exit)
		{
			try
			{
				Device stored = Shared.model.getDevice(device.getIdentifier());
				if (stored != null)
				{
					device = stored;
				}
				// The sleep is inside the try, so the interrupt sent by close lands in the catch,
				// and the loop then ends on exit.
				sleep(1000);
			}
			catch (Exception exception)
			{
			}
		}
	}
}
