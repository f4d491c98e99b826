/*
 * Holds the server configuration, which Jackson reads from a JSON object rooted at
 * "Configuration", with each section in a public field under its JSON name. The helper methods
 * read these fields after loading. Message lookup and the locale follow general.language.
 * setLanguage changes that value only to a language that has an entry in the messages map.
 * Database parameters are looked up by their area.
 */
package art.servers.configuration;

import art.library.model.devices.application.ApplicationInformation;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.utils.mail.SMTPConfiguration;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

import java.util.List;
import java.util.Locale;
import java.util.Map;

@JsonRootName("Configuration")
public class Configuration
{
	@JsonProperty("General")
	public ConfigurationGeneral general = null;

	@JsonProperty("Application")
	public ApplicationInformation application = null;

	@JsonProperty("Listener")
	public ConfigurationListener listener = null;

	@JsonProperty("Listener http")
	public ConfigurationListenerHttp listenerHttp = null;

	@JsonProperty("Listener https")
	public ConfigurationListenerHttp listenerHttps = null;

	@JsonProperty("Listener web")
	public ConfigurationListenerHttp listenerWeb = null;

	@JsonProperty("Database")
	public List<PersistenceDatabaseParameters> database = null;

	@JsonProperty("SMTP")
	public List<SMTPConfiguration> lsmtp = null;

	@JsonProperty("Symbols")
	public List<String> symbols = null;

	@JsonProperty("Messages")
	public Map<String, ConfigurationMessages> lmessage = null;

	@JsonProperty("Transactions")
	public ConfigurationTransactions transactions = null;

	@JsonProperty("Listener debug")
	public ConfigurationListenerDEBUG debug = null;

	@JsonProperty("Security")
	public ConfigurationSecurity security = null;

	/**
	 * Looks up the messages for the current general.language. If the map, general, the language
	 * entry or the lookup itself throws, the identifier comes back instead of an error.
	 */
	@JsonIgnore
	public String getMessage(String identifier)
	{
		try
		{
			ConfigurationMessages configurationMessages = lmessage.get(general.language);
			return configurationMessages.getMessage(identifier);
		}
		catch (Exception exception)
		{
			return identifier;
		}
	}

	/**
	 * Uses the same fallback as above, but for an explicit language key instead of the configured
	 * one.
	 */
	@JsonIgnore
	public String getMessage(String language, String identifier)
	{
		try
		{
			ConfigurationMessages configurationMessages = lmessage.get(language);
			return configurationMessages.getMessage(identifier);
		}
		catch (Exception exception)
		{
			return identifier;
		}
	}

	/**
	 * Switches general.language only when the messages map has an entry for the key. A missing
	 * entry, a null map or a null general all end in the plain Exception below.
	 */
	@JsonIgnore
	public void setLanguage(String language) throws Exception
	{
		try
		{
			ConfigurationMessages configurationMessages = lmessage.get(language);
			if (configurationMessages != null)
			{
				general.language = language;
				return;
			}
		}
		catch (Exception exception)
		{
		}
		throw new Exception();
	}

	/**
	 * Reads general.language as a five-character tag such as "es-ES". Characters 0-1 give the
	 * language and 3-4 the country, and the separator between them is skipped. A null or shorter
	 * value throws inside, and the JVM default locale is returned.
	 */
	@JsonIgnore
	public Locale getLocale()
	{
		try
		{
			String language = general.language.substring(0, 2);
			String country = general.language.substring(3, 5);
			return new Locale(language, country);
		}
		catch (Exception exception)
		{
			return Locale.getDefault();
		}
	}

	/**
	 * Calls sort on each language's messages. Unlike the other helpers it does not catch, so a
	 * null map or a null entry throws to the caller.
	 */
	@JsonIgnore
	public void sortMessages()
	{
		for (String key : lmessage.keySet())
		{
			ConfigurationMessages configurationMessages = lmessage.get(key);
			configurationMessages.sort();
		}
	}

	/**
	 * Returns the first database entry whose area matches case-insensitively, or null when none
	 * matches or the list is null. An entry with a null area ends the search with null.
	 */
	@JsonIgnore
	public PersistenceDatabaseParameters getDatabaseParameters(String area)
	{
		try
		{
			for (PersistenceDatabaseParameters persistenceDatabaseParameters : database)
			{
				if (persistenceDatabaseParameters.area.equalsIgnoreCase(area))
				{
					return persistenceDatabaseParameters;
				}
			}
		}
		catch (Exception exception)
		{
		}
		return null;
	}
}
