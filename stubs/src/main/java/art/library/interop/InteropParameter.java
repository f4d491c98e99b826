// Stands in for the maker's library art.library: one named value of an interop call.
package art.library.interop;

public class InteropParameter
{
	public String name = null;

	public Object value = null;

	public InteropParameter()
	{
	}

	public InteropParameter(String name, Object value)
	{
		this.name = name;
		this.value = value;
	}
}
