// Stands in for the maker's library art.library: one stored row of a trace for the historical database.
package art.library.model.transactions.traces;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class TracePersistance extends Trace
{
	public TracePersistance()
	{
	}

	public TracePersistance(Trace trace) throws Exception
	{
		for (Field field : Trace.class.getFields())
		{
			if (!Modifier.isStatic(field.getModifiers()))
			{
				field.set(this, field.get(trace));
			}
		}
	}
}
