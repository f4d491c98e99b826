package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigurationListener
{
	@JsonProperty("Port")
	public int port = 0;

	// Milliseconds a wait for a connection lasts before the listener is reset; 0 waits for ever
	@JsonProperty("Timeout")
	public int timeout = 0;

	@JsonProperty("Maximum connections")
	public int connections = 0;
}
