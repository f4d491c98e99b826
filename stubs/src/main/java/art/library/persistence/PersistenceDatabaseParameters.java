// Stands in for the maker's library art.library: where and how a database is reached.
package art.library.persistence;

import java.util.List;

public class PersistenceDatabaseParameters
{
	public String name = null;

	// "Timeless" (devices) or "Historical" (traces)
	public String area = null;

	// JDBC connection string
	public String connectionString = null;

	// User and password (encrypted with Licence) of the stored objects
	public String user = null;

	public String password = null;

	// User and password (encrypted with Licence) that run the PLSQL scripts
	public String superUser = null;

	public String superPassword = null;

	// Paths of the SQL scripts (files, else resources) that make the tables
	public List<String> PLSQL = null;

	public long lastTimestampPlsqlUpdate = 0;
}
