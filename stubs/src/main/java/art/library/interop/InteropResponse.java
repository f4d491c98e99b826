// Stands in for the maker's library art.library: the answer of an interop call.
package art.library.interop;

public class InteropResponse
{
	public Object[] value = new Object[0];

	// Content type of the answer over HTTP; null is JSON
	public String mime = null;

	// File name of the answer over HTTP; null is none
	public String name = null;

	// True when the value is an array and not a single object
	public boolean array = false;

	public InteropResponse()
	{
	}

	public InteropResponse(Object value)
	{
		this.value = new Object[] { value };
	}

	public InteropResponse(Object[] value)
	{
		this.value = value;
		this.array = true;
	}

	public Object[] getValue()
	{
		return value;
	}
}
