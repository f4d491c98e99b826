/*
 * Holds the six passwords from the "Security" section, one for each access kind. The property
 * order annotation fixes the order in which Jackson writes them out.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

@JsonPropertyOrder({ "Read password", "Download password", "Write password", "Admin password", "Storage password", "System password" })
public class ConfigurationSecurity
{
	@JsonProperty("Read password")
	public String readPassword = null;

	@JsonProperty("Download password")
	public String downloadPassword = null;

	@JsonProperty("Write password")
	public String writePassword = null;

	@JsonProperty("Admin password")
	public String adminPassword = null;

	@JsonProperty("Storage password")
	public String storagePassword = null;

	@JsonProperty("System password")
	public String systemPassword = null;
}
