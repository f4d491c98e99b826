/*
 * Keeps the database stores configured for the "Timeless" and "Historical" areas and gives callers
 * one set of methods per area that pass a read or write on to those stores. Construction builds a
 * PersistenceDatabase for each matching parameter set, runs the PL/SQL scripts once and calls
 * start(). The run() loop then checks each store's connection about every five seconds and re-runs
 * any script whose file has changed. When the loop ends, it closes the stores. Reads take the
 * answer of the first store that does not fail, while writes go to each store in turn.
 */
package art.servers.controller;

import art.library.persistence.Persistence;
import art.library.persistence.PersistenceDatabase;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.utils.licence.Licence;
import art.library.utils.resources.Resources;
import art.servers.Shared;
import art.servers.configuration.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;

public class ControllerDatabase extends Controller
{
	/**
	 * These are the stores of each area. Every store also sits in lpersistence, the combined list
	 * that run and reloadPLSQL walk.
	 */
	private List<Persistence> lpersistenceTimeless = new ArrayList<Persistence>();
	private List<Persistence> lpersistenceHistorical = new ArrayList<Persistence>();
	private List<Persistence> lpersistence = new ArrayList<Persistence>();
	/**
	 * This is the trace label, and only the Configuration constructor sets it.
	 */
	private String name = null;

	public ControllerDatabase(Configuration configuration) throws Exception
	{
		name = Shared.getMessage("Controller database");
		setName(name);
		// Entries whose area is neither Timeless nor Historical get no store.
		// configuration.database must not be null here, or the loop throws.
		for (PersistenceDatabaseParameters persistenceDatabaseParameters : configuration.database)
		{
			if (persistenceDatabaseParameters.area.equalsIgnoreCase("Timeless"))
			{
				PersistenceDatabase persistenceTimeless = new PersistenceDatabase(persistenceDatabaseParameters);
				lpersistenceTimeless.add(persistenceTimeless);
				lpersistence.add(persistenceTimeless);
			}
			else if (persistenceDatabaseParameters.area.equalsIgnoreCase("Historical"))
			{
				PersistenceDatabase persistenceHistorical = new PersistenceDatabase(persistenceDatabaseParameters);
				lpersistenceHistorical.add(persistenceHistorical);
				lpersistence.add(persistenceHistorical);
			}
		}
		// Scripts run once here, before start(), and again at the end of each loop pass.
		reloadPLSQL();
		start();
	}

	public ControllerDatabase(List<PersistenceDatabaseParameters> lparameters) throws Exception
	{
		// Does the same setup from a bare parameter list. This path builds the controller's name
		// from its class name, and the name field stays null.
		setName(getClass().getName() + " : " + getName());
		for (PersistenceDatabaseParameters persistenceDatabaseParameters : lparameters)
		{
			if (persistenceDatabaseParameters.area.equalsIgnoreCase("Timeless"))
			{
				PersistenceDatabase persistenceTimeless = new PersistenceDatabase(persistenceDatabaseParameters);
				lpersistenceTimeless.add(persistenceTimeless);
				lpersistence.add(persistenceTimeless);
			}
			else if (persistenceDatabaseParameters.area.equalsIgnoreCase("Historical"))
			{
				PersistenceDatabase persistenceHistorical = new PersistenceDatabase(persistenceDatabaseParameters);
				lpersistenceHistorical.add(persistenceHistorical);
				lpersistence.add(persistenceHistorical);
			}
		}
		reloadPLSQL();
		start();
	}

	public List<Persistence> getTimelessPersistance()
	{
		return lpersistenceTimeless;
	}

	public List<Persistence> getHistoricalPersistance()
	{
		return lpersistenceHistorical;
	}

	@Override
	public void run()
	{
		long lastTimestamp = System.currentTimeMillis();
		for (Persistence persistence : lpersistence)
		{
			Shared.traceInformation(name, "Disconnecting", persistence.getName());
		}
		// Each pass takes its start time before the status checks, so the checks count toward the
		// five-second period.
		while (!isInterrupted() && !exit)
		{
			lastTimestamp = System.currentTimeMillis();
			for (Persistence persistence : lpersistence)
			{
				status(persistence);
			}
			// Sleeps for whatever is left of 5000 ms. If the checks took 1200 ms it sleeps 3800
			// ms, and if they took 5000 ms or more it goes straight on.
			long timetowait = 5000 - (System.currentTimeMillis() - lastTimestamp);
			if (timetowait > 0)
			{
				try
				{
					sleep(timetowait);
				}
				catch (Exception exception)
				{
				}
			}
			try
			{
				// reloadPLSQL traces script errors itself. Anything that still escapes is dropped
				// so the loop keeps running.
				reloadPLSQL();
			}
			catch (Exception exception)
			{
			}
		}
		// Once the loop is interrupted or exit is set, each store is closed.
		for (Persistence persistence : lpersistence)
		{
			persistence.close();
			Shared.traceInformation(name, "Finishing");
		}
	}

	/**
	 * For each store with a PLSQL list, runs each listed script as one prepared statement over its
	 * own auto-commit connection, opened with the decrypted super user credentials.
	 */
	private void reloadPLSQL()
	{
		for (Persistence persistence : lpersistence)
		{
			PersistenceDatabaseParameters persistenceDatabaseParameters = persistence.parameters;
			if (persistenceDatabaseParameters.PLSQL != null)
			{
				// Each script runs when it changed after the last update, the timestamp as it stood before this pass
				long lastTimestampPlsqlUpdate = persistenceDatabaseParameters.lastTimestampPlsqlUpdate;
				// Example: with a snapshot of 1000 and two files modified at 1500 and 1200, both
				// run in this pass. The stored timestamp ends at 1500, and neither file runs again
				// until it changes.
				for (String path : persistenceDatabaseParameters.PLSQL)
				{
					Connection connection = null;
					PreparedStatement statement = null;
					try
					{
						String superUser = Licence.decrypt(persistenceDatabaseParameters.superUser);
						String superPassword = Licence.decrypt(persistenceDatabaseParameters.superPassword);

						// A path that is not an existing file is loaded as a resource, which has
						// no modification time. It runs only while the snapshot is 0, that is,
						// until some script of this store has run successfully.
						File file = new File(path);
						if (!file.exists())
						{
							try
							{
								String plsql = new String(Resources.getResourceBytes(path));
								if (lastTimestampPlsqlUpdate == 0)
								{
									connection = DriverManager.getConnection(persistenceDatabaseParameters.connectionString, superUser, superPassword);
									connection.setAutoCommit(true);
									statement = connection.prepareStatement(plsql);
									statement.executeUpdate();
									// Moves the stored timestamp up to now and never lowers it, so
									// later passes skip resource scripts.
									persistenceDatabaseParameters.lastTimestampPlsqlUpdate = Math.max(persistenceDatabaseParameters.lastTimestampPlsqlUpdate, System.currentTimeMillis());
								}
							}
							catch (Exception exception)
							{
								Shared.traceError(name, "Execute", path, exception);
							}
						}
						else
						{
							try
							{
								if (file.lastModified() > lastTimestampPlsqlUpdate)
								{
									String plsql = new String(Files.readAllBytes(file.toPath()));
									connection = DriverManager.getConnection(persistenceDatabaseParameters.connectionString, superUser, superPassword);
									connection.setAutoCommit(true);
									statement = connection.prepareStatement(plsql);
									statement.executeUpdate();
									// Keeps the largest modification time seen without lowering
									// it, so files that have not changed since are skipped on
									// later passes.
									persistenceDatabaseParameters.lastTimestampPlsqlUpdate = Math.max(persistenceDatabaseParameters.lastTimestampPlsqlUpdate, file.lastModified());
								}
							}
							catch (Exception exception)
							{
								Shared.traceError(name, "Execute", path, exception);
							}
						}
					}
					catch (Exception exception)
					{
					}
					// Closing is done in separate try blocks. When no script ran, statement and
					// connection are still null and the exception is ignored.
					try
					{
						statement.close();
					}
					catch (Exception exception)
					{
					}
					try
					{
						connection.close();
					}
					catch (Exception exception)
					{
					}
				}
			}
		}
	}

	/**
	 * Only a thrown exception is treated as a failure and traced. The boolean that isConnected
	 * returns is not used.
	 */
	private void status(Persistence persistence)
	{
		try
		{
			persistence.isConnected();
		}
		catch (Exception exception)
		{
			Shared.traceError(name, "Connecting", persistence.getName(), exception);
		}
	}

	/**
	 * Reads ask the stores in order and return the first answer. A failing store is skipped, and
	 * the last failure is rethrown only when every store fails. With no stores, exception stays
	 * null and throwing null raises a NullPointerException.
	 */
	public boolean timeless_existObject(Object object) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceTimeless)
		{
			try
			{
				return persistence.existObject(object);
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		throw exception;
	}

	public boolean timeless_existObject(String className, String where) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceTimeless)
		{
			try
			{
				return persistence.existObject(className, where);
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		throw exception;
	}

	/**
	 * Writes to every store even after one fails, then rethrows the last failure so the caller
	 * still sees it.
	 */
	public void timeless_addObject(Object object) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceTimeless)
		{
			try
			{
				persistence.addObject(object);
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		if (exception != null)
		{
			throw exception;
		}
	}

	/**
	 * Unlike addObject, the first failing store throws at once and later stores are not updated.
	 * The other synchronous writes below behave the same way.
	 */
	public void timeless_updateObject(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.updateObject(object);
		}
	}

	public void timeless_updateOrAddObject(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.updateOrAddObject(object);
		}
	}

	public List<Object> timeless_getObject(String className) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceTimeless)
		{
			try
			{
				return persistence.getObject(className);
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		throw exception;
	}

	public List<Object> timeless_getObject(String className, String where) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceTimeless)
		{
			try
			{
				return persistence.getObject(className, where);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				exception = e;
			}
		}
		throw exception;
	}

	public void timeless_deleteObject(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.deleteObject(object);
		}
	}

	public void timeless_deleteObject(String className, String where) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.deleteObject(className, where);
		}
	}

	public void timeless_update(String sql) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.update(sql);
		}
	}

	/**
	 * Hands the object to each store's asynchronous method. Only exceptions thrown by that call
	 * itself reach the caller.
	 */
	public void timeless_addObject_asynchronous(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.addObject_asynchronous(object);
		}
	}

	public void timeless_updateObject_asynchronous(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.updateObject_asynchronous(object);
		}
	}

	public void timeless_updateOrAddObject_asynchronous(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.updateOrAddObject_asynchronous(object);
		}
	}

	public void timeless_update_asynchronous(String sql) throws Exception
	{
		for (Persistence persistence : lpersistenceTimeless)
		{
			persistence.update_asynchronous(sql);
		}
	}

	/**
	 * The historical methods mirror the timeless ones above, on the historical stores.
	 */
	public boolean historical_existObject(Object object) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceHistorical)
		{
			try
			{
				return persistence.existObject(object);
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		throw exception;
	}

	public boolean historical_existObject(String className, String where) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceHistorical)
		{
			try
			{
				return persistence.existObject(className, where);
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		throw exception;
	}

	public void historical_addObject(Object object) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceHistorical)
		{
			try
			{
				persistence.addObject(object);
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		if (exception != null)
		{
			throw exception;
		}
	}

	public void historical_updateObject(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.updateObject(object);
		}
	}

	public void historical_updateOrAddObject(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.updateOrAddObject(object);
		}
	}

	public List<Object> historical_getObject(String className) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceHistorical)
		{
			try
			{
				return persistence.getObject(className);
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		throw exception;
	}

	/**
	 * A top of 0 means no limit.
	 */
	public List<Object> historical_getObject(String className, String where) throws Exception
	{
		return historical_getObject(className, where, 0);
	}

	public List<Object> historical_getObject(String className, String where, int top) throws Exception
	{
		Exception exception = null;
		for (Persistence persistence : lpersistenceHistorical)
		{
			try
			{
				List<Object> lobject = persistence.getObject(className, where);
				// Truncates to the first top rows, e.g. 250 rows with top 100 gives rows 0-99.
				// subList returns a view of the store's list, not a copy.
				if ((top > 0) && (lobject.size() > top))
				{
					lobject = lobject.subList(0, top);
				}
				return lobject;
			}
			catch (Exception e)
			{
				exception = e;
			}
		}
		throw exception;
	}

	public void historical_deleteObject(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.deleteObject(object);
		}
	}

	public void historical_deleteObject(String className, String where) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.deleteObject(className, where);
		}
	}

	public void historical_update(String sql) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.update(sql);
		}
	}

	public void historical_addObject_asynchronous(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.addObject_asynchronous(object);
		}
	}

	public void historical_updateObject_asynchronous(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.updateObject_asynchronous(object);
		}
	}

	public void historical_addOrUpdateObject_asynchronous(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.addOrUpdateObject_asynchronous(object);
		}
	}

	public void historical_updateOrAddObject_asynchronous(Object object) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.updateOrAddObject_asynchronous(object);
		}
	}

	public void historical_update_asynchronous(String sql) throws Exception
	{
		for (Persistence persistence : lpersistenceHistorical)
		{
			persistence.update_asynchronous(sql);
		}
	}
}
