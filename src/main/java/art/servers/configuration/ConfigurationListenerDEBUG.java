/*
 * Holds the settings for a debug listener: its port, a connection limit and the source addresses
 * it admits, with allowed() checking one source against that list.
 */
package art.servers.configuration;

import art.servers.types.IPv4;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationListenerDEBUG
{
	@JsonProperty("Port")
	public int port = 0;

	@JsonProperty("Maximum connections")
	public int maximumConnections = 0;

	@JsonProperty("Allowed connections")
	public List<String> allowedConnections = new ArrayList<String>();

	@JsonIgnore
	public boolean allowed(String source)
	{
		try
		{
			// An empty list admits every source.
			if (allowedConnections.isEmpty())
			{
				return true;
			}
			long lsource = IPv4.toLong(source);
			for (String allowedConnection : allowedConnections)
			{
				long lallowedConnection = IPv4.toLong(allowedConnection.substring(0, allowedConnection.indexOf("/")));
				long mask = IPv4.toLong(Integer.parseInt(allowedConnection.substring(allowedConnection.indexOf("/") + 1, allowedConnection.length())));
				if ((lsource & mask) == (lallowedConnection & mask))
				{
					return true;
				}
			}
		}
		catch (Exception exception)
		{
		}
		return false;
	}
}
