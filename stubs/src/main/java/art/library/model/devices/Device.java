// Stands in for the maker's library art.library: a device with its information, status, alarms and configuration.
package art.library.model.devices;

public class Device
{
	public DeviceInformation information = null;

	public Object status = null;

	public Object alarms = null;

	public Object configuration = null;

	public long lastTimestampUpdate = 0;

	public long lastTimestampStatusUpdate = 0;

	public long lastTimestampInformationUpdate = 0;

	public String getIdentifier()
	{
		return information.identifier;
	}

	public String getClassName()
	{
		return getClass().getName();
	}

	public DeviceInformation getDeviceInformation()
	{
		return information;
	}

	public Object getDeviceStatus()
	{
		return status;
	}

	public Object getDeviceAlarms()
	{
		return alarms;
	}

	public Object getDeviceConfiguration()
	{
		return configuration;
	}

	public void setAlarm(String name, boolean value)
	{
		setAlarm(name, value, System.currentTimeMillis());
	}

	/**
	 * Sets the alarm field of that name to the timestamp when the alarm is on, to 0 when it is off
	 */
	public void setAlarm(String name, boolean value, long timestamp)
	{
		try
		{
			alarms.getClass().getField(name).setLong(alarms, value ? timestamp : 0);
		}
		catch (Exception exception)
		{
		}
	}

	public long getLastTimestampUpdate()
	{
		return lastTimestampUpdate;
	}

	public void setLastTimestampUpdate(long timestamp)
	{
		lastTimestampUpdate = timestamp;
	}

	public long getLastTimestampStatusUpdate()
	{
		return lastTimestampStatusUpdate;
	}

	public void setLastTimestampStatusUpdate(long timestamp)
	{
		lastTimestampStatusUpdate = timestamp;
	}

	public long getLastTimestampInformationUpdate()
	{
		return lastTimestampInformationUpdate;
	}
}
