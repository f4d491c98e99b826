/*
 * Binds one service of the transactions section: its address, port and timeout.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigurationTransactionsService
{
	@JsonProperty("Address")
	public String address = null;

	@JsonProperty("Port")
	public int port = 0;

	// Milliseconds
	@JsonProperty("Timeout")
	public int timeout = 0;
}
