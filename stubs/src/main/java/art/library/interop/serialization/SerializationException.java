// Stands in for the maker's library art.library: an error of an interop call.
package art.library.interop.serialization;

public class SerializationException extends Exception
{
	public SerializationException(String message)
	{
		super(message);
	}

	/**
	 * The remote stack of the error; empty when the error carries only its message
	 */
	public String getStackMessage()
	{
		return "";
	}
}
