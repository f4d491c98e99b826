// Stands in for the maker's library art.library: the named values of an interop call.
package art.library.interop;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class InteropParameters
{
	public List<InteropParameter> lparameter = new ArrayList<InteropParameter>();

	public InteropParameters()
	{
	}

	/**
	 * Parameters of a raw (URL encoded) query such as "operation=getDevices&language=en-GB"
	 */
	public InteropParameters(String rawQuery)
	{
		if (rawQuery == null)
		{
			return;
		}
		for (String pair : rawQuery.split("&"))
		{
			if (pair.length() > 0)
			{
				int index = pair.indexOf('=');
				String name = (index < 0) ? pair : pair.substring(0, index);
				String value = (index < 0) ? "" : pair.substring(index + 1);
				addParameter(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}
	}

	public boolean hasParameter(String name)
	{
		return parameter(name) != null;
	}

	public Object getParameterValue(String name)
	{
		InteropParameter parameter = parameter(name);
		return (parameter == null) ? null : parameter.value;
	}

	public void addParameter(InteropParameter parameter)
	{
		lparameter.add(parameter);
	}

	public void addParameter(String name, Object value)
	{
		addParameter(new InteropParameter(name, value));
	}

	public void setParameter(String name, Object value)
	{
		InteropParameter parameter = parameter(name);
		if (parameter == null)
		{
			addParameter(name, value);
		}
		else
		{
			parameter.value = value;
		}
	}

	private InteropParameter parameter(String name)
	{
		for (InteropParameter parameter : lparameter)
		{
			if (parameter.name.equals(name))
			{
				return parameter;
			}
		}
		return null;
	}
}
