// Stands in for the maker's library art.library: objects stored over JDBC, one table per class (its simple name) and one
// column per public field, the first field being the key.
package art.library.persistence;

import art.library.utils.licence.Licence;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PersistenceDatabase extends Persistence
{
	private Connection connection = null;

	public PersistenceDatabase(PersistenceDatabaseParameters parameters)
	{
		this.parameters = parameters;
	}

	private synchronized Connection connection() throws Exception
	{
		if ((connection == null) || !connection.isValid(5))
		{
			close();
			connection = DriverManager.getConnection(parameters.connectionString, Licence.decrypt(parameters.user), Licence.decrypt(parameters.password));
		}
		return connection;
	}

	private static String table(Class<?> type)
	{
		return type.getSimpleName().toLowerCase();
	}

	private static List<Field> fields(Class<?> type)
	{
		return Arrays.stream(type.getFields()).filter(field -> !Modifier.isStatic(field.getModifiers())).collect(Collectors.toList());
	}

	private PreparedStatement prepare(String sql, Object... values) throws Exception
	{
		PreparedStatement statement = connection().prepareStatement(sql);
		for (int i = 0; i < values.length; i++)
		{
			statement.setObject(i + 1, values[i]);
		}
		return statement;
	}

	private synchronized int execute(String sql, Object... values) throws Exception
	{
		try (PreparedStatement statement = prepare(sql, values))
		{
			return statement.executeUpdate();
		}
	}

	private synchronized List<Object> query(Class<?> type, String sql, Object... values) throws Exception
	{
		List<Object> result = new ArrayList<Object>();
		try (PreparedStatement statement = prepare(sql, values))
		{
			ResultSet resultSet = statement.executeQuery();
			while (resultSet.next())
			{
				Object object = type.getConstructor().newInstance();
				for (Field field : fields(type))
				{
					Object value = resultSet.getObject(field.getName());
					if (value != null)
					{
						field.set(object, value);
					}
				}
				result.add(object);
			}
		}
		return result;
	}

	private static Object[] values(Object object, List<Field> fields) throws Exception
	{
		Object[] values = new Object[fields.size()];
		for (int i = 0; i < values.length; i++)
		{
			values[i] = fields.get(i).get(object);
		}
		return values;
	}

	@Override
	public boolean isConnected() throws Exception
	{
		return connection() != null;
	}

	@Override
	public synchronized void close()
	{
		try
		{
			connection.close();
		}
		catch (Exception exception)
		{
		}
		connection = null;
	}

	@Override
	public boolean existObject(Object object) throws Exception
	{
		Field key = fields(object.getClass()).get(0);
		return !query(object.getClass(), "SELECT * FROM " + table(object.getClass()) + " WHERE " + key.getName() + " = ?", key.get(object)).isEmpty();
	}

	@Override
	public boolean existObject(String className, String where) throws Exception
	{
		return !getObject(className, where).isEmpty();
	}

	@Override
	public void addObject(Object object) throws Exception
	{
		List<Field> fields = fields(object.getClass());
		String columns = fields.stream().map(Field::getName).collect(Collectors.joining(", "));
		String marks = fields.stream().map(field -> "?").collect(Collectors.joining(", "));
		execute("INSERT INTO " + table(object.getClass()) + " (" + columns + ") VALUES (" + marks + ")", values(object, fields));
	}

	private int updateRow(Object object) throws Exception
	{
		List<Field> fields = fields(object.getClass());
		String columns = fields.subList(1, fields.size()).stream().map(field -> field.getName() + " = ?").collect(Collectors.joining(", "));
		List<Field> ordered = new ArrayList<Field>(fields.subList(1, fields.size()));
		ordered.add(fields.get(0));
		return execute("UPDATE " + table(object.getClass()) + " SET " + columns + " WHERE " + fields.get(0).getName() + " = ?", values(object, ordered));
	}

	@Override
	public void updateObject(Object object) throws Exception
	{
		updateRow(object);
	}

	@Override
	public synchronized void updateOrAddObject(Object object) throws Exception
	{
		if (updateRow(object) == 0)
		{
			addObject(object);
		}
	}

	@Override
	public List<Object> getObject(String className) throws Exception
	{
		Class<?> type = Class.forName(className);
		return query(type, "SELECT * FROM " + table(type));
	}

	@Override
	public List<Object> getObject(String className, String where, Object... values) throws Exception
	{
		Class<?> type = Class.forName(className);
		return query(type, "SELECT * FROM " + table(type) + " WHERE " + where, values);
	}

	@Override
	public void deleteObject(Object object) throws Exception
	{
		Field key = fields(object.getClass()).get(0);
		execute("DELETE FROM " + table(object.getClass()) + " WHERE " + key.getName() + " = ?", key.get(object));
	}

	@Override
	public void deleteObject(String className, String where) throws Exception
	{
		execute("DELETE FROM " + table(Class.forName(className)) + " WHERE " + where);
	}

	@Override
	public void update(String sql) throws Exception
	{
		execute(sql);
	}
}
