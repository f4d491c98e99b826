package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigurationListenerHttp
{
	@JsonProperty("Port")
	public int port = 0;

	// Basic authentication of /get (none without user)
	@JsonProperty("Read user")
	public String readUser = null;

	@JsonProperty("Read password")
	public String readPassword = null;

	// Basic authentication of /set (none without user)
	@JsonProperty("Write user")
	public String writeUser = null;

	@JsonProperty("Write password")
	public String writePassword = null;

	// Key store (PKCS12 or JKS) of the HTTPS listener
	@JsonProperty("Key store")
	public String keystore = null;

	@JsonProperty("Key store password")
	public String keystorePassword = null;
}
