/*
 * Holds the general settings that Jackson binds from the JSON keys named in the annotations.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ConfigurationGeneral
{
	@JsonProperty("Language")
	public String language = null;

	@JsonProperty("Window title")
	public String windowTitle = null;

	@JsonProperty("Window icon")
	public String windowIcon = null;
}
