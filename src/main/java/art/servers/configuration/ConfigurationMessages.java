/*
 * Collects every JSON key of one language as a message through the any-setter. Lookups fall back
 * to the identifier itself.
 */
package art.servers.configuration;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/*
 * Messages of one language: each identifier with its text.
 */
public class ConfigurationMessages
{
	private Map<String, String> messages = new LinkedHashMap<String, String>();

	@JsonAnySetter
	public void setMessage(String identifier, String message)
	{
		messages.put(identifier, message);
	}

	@JsonIgnore
	public String getMessage(String identifier)
	{
		String message = messages.get(identifier);
		// An unknown identifier returns itself: "Save" gives "Save" when no message is set for it.
		return (message == null) ? identifier : message;
	}

	@JsonIgnore
	public void sort()
	{
		// Replaces insertion order with key order, and later puts keep that order.
		messages = new TreeMap<String, String>(messages);
	}
}
