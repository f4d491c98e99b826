/*
 * Binds the transactions section: its name, the polling period and its services.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

public class ConfigurationTransactions
{
	@JsonProperty("Name")
	public String name = null;

	// Seconds between two readings of the applications
	@JsonProperty("Polling")
	public int polling = 60;

	/**
	 * Stays an empty list when the key is absent.
	 */
	@JsonProperty("Services")
	public List<ConfigurationTransactionsService> lservicesTransactions = new ArrayList<ConfigurationTransactionsService>();
}
