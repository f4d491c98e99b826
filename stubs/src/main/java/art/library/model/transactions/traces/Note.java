// Stands in for the maker's library art.library: a note of the debug output.
package art.library.model.transactions.traces;

public class Note
{
	public long timestamp = System.currentTimeMillis();

	// 1 information, 2 warning, 3 error
	public int type = 0;

	public String message = null;

	public Note(int type, String message)
	{
		this.type = type;
		this.message = message;
	}

	@Override
	public String toString()
	{
		return message;
	}
}
