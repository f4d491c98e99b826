// Stands in for the maker's library art.library: the store of objects, with its asynchronous calls on one background thread.
package art.library.persistence;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class Persistence
{
	public PersistenceDatabaseParameters parameters = null;

	private ExecutorService executor = Executors.newSingleThreadExecutor(runnable ->
	{
		Thread thread = new Thread(runnable, "Persistence");
		thread.setDaemon(true);
		return thread;
	});

	public String getName()
	{
		return parameters.name;
	}

	/**
	 * @return true, or an exception when the store cannot be reached
	 */
	public abstract boolean isConnected() throws Exception;

	public abstract void close();

	public abstract boolean existObject(Object object) throws Exception;

	public abstract boolean existObject(String className, String where) throws Exception;

	public abstract void addObject(Object object) throws Exception;

	public abstract void updateObject(Object object) throws Exception;

	public abstract void updateOrAddObject(Object object) throws Exception;

	public abstract List<Object> getObject(String className) throws Exception;

	/**
	 * @param values values of the ? of the where clause
	 */
	public abstract List<Object> getObject(String className, String where, Object... values) throws Exception;

	public abstract void deleteObject(Object object) throws Exception;

	public abstract void deleteObject(String className, String where) throws Exception;

	public abstract void update(String sql) throws Exception;

	private void asynchronous(Operation operation)
	{
		executor.execute(() ->
		{
			try
			{
				operation.run();
			}
			catch (Exception exception)
			{
			}
		});
	}

	private interface Operation
	{
		void run() throws Exception;
	}

	public void addObject_asynchronous(Object object)
	{
		asynchronous(() -> addObject(object));
	}

	public void updateObject_asynchronous(Object object)
	{
		asynchronous(() -> updateObject(object));
	}

	public void updateOrAddObject_asynchronous(Object object)
	{
		asynchronous(() -> updateOrAddObject(object));
	}

	public void addOrUpdateObject_asynchronous(Object object)
	{
		asynchronous(() -> updateOrAddObject(object));
	}

	public void update_asynchronous(String sql)
	{
		asynchronous(() -> update(sql));
	}
}
