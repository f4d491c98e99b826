/*
 * Runs the whole server once against the test database and checks where the model stores things.
 * Traces go to the historical database and are read back by application, time range and limit.
 * Applications and devices go to the timeless database, including rows inserted directly over
 * JDBC. Schema scripts can run again, and each runs once per change. An unreachable database is
 * reported on the debug listener. Tests that read what they just wrote poll with Program.waitFor
 * before asserting.
 */
package art.servers;

import art.library.model.devices.Device;
import art.library.model.devices.DevicePersistance;
import art.library.model.devices.application.Application;
import art.library.model.devices.user.User;
import art.library.model.transactions.traces.Trace;
import art.library.model.transactions.traces.TracePersistance;
import art.library.persistence.PersistenceDatabaseParameters;
import art.library.utils.licence.Licence;
import art.servers.controller.ControllerDatabase;

import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ModelTest {

    @BeforeAll
    public static void start() throws Exception{

        // One server serves the whole class; Program.start drops the trace and device tables
        // first, so each run starts without stored rows.
        Program.start();

    }

    @Test
    public void tracesAreStoredInTheHistoricalDatabase() throws Exception{

        // Taken before the trace is written, so the range includes it.
        long from = System.currentTimeMillis();
        Shared.traceWarning("Stored agent", "Connecting", "Result", "Reason");

        // The trace is picked by its service, since other art.servers traces can share the range.
        Program.waitFor(() -> Shared.model.getTraces("en-GB", from, Long.MAX_VALUE, "art.servers", 100).stream().anyMatch(trace -> "Stored agent".equals(trace.service)));
        Trace trace = Shared.model.getTraces("en-GB", from, Long.MAX_VALUE, "art.servers", 100).stream().filter(stored -> "Stored agent".equals(stored.service)).findFirst().get();
        assertEquals(Trace.TYPE_WARNING, trace.type);
        assertEquals("Connecting", trace.action);
        assertEquals("Result", trace.result);
        // A trace written without a user stores "-" as its username.
        assertEquals("-", trace.username);

    }

    @Test
    public void getTracesAnswersTheRangeOfTheApplicationOldestFirstAtMostLimit() throws Exception{

        // Written out of order so the results show the timestamp ordering.
        for(long timestamp : new long[]{3000, 1000, 2000, 4000}){
            Trace trace = Trace.getTraceInformation("other application", "Agent", "Action", "Success");
            trace.timestamp = timestamp;
            Shared.println(trace, true);
        }
        Program.waitFor(() -> Shared.model.getTraces("en-GB", 0, 5000, "other application", 10).size() == 4);

        // 1500 to 4000 holds 2000, 3000 and 4000; sorted oldest first with a limit of 2, the
        // answer is 2000 and 3000, and 4000 is dropped.
        List<Trace> traces = Shared.model.getTraces("en-GB", 1500, 4000, "other application", 2);
        assertEquals(2, traces.size());
        assertEquals(2000, traces.get(0).timestamp);
        assertEquals(3000, traces.get(1).timestamp);
        // No stored trace falls between 5000 and 6000, and none of these four belongs to
        // art.servers.
        assertTrue(Shared.model.getTraces("en-GB", 5000, 6000, "other application", 10).isEmpty());
        assertTrue(Shared.model.getTraces("en-GB", 0, 5000, "art.servers", 10).isEmpty());
        // At most the top of the stored traces
        assertEquals(2, Shared.controllerDatabase.historical_getObject(TracePersistance.class.getName(), "TRUE", 2).size());

    }

    @Test
    public void applicationAndDevicesAreStoredInTheTimelessDatabase() throws Exception{

        Application application = new Application();
        application.information.identifier = "stored application";
        // getApplication keeps updates strictly after the timestamp, so 2000 is returned for 1000
        // but not for 2000.
        application.setLastTimestampUpdate(2000);
        Shared.model.updateApplication(application);

        assertTrue(List.of(Shared.model.getApplication(1000)).stream().anyMatch(stored -> stored.getIdentifier().equals("stored application")));
        assertFalse(List.of(Shared.model.getApplication(2000)).stream().anyMatch(stored -> stored.getIdentifier().equals("stored application")));
        assertTrue(Shared.model.existsDevice("stored application"));
        // Checked before the direct insert, so the next assertion shows that insert is what made
        // it exist.
        assertFalse(Shared.model.existsDevice("added user"));

        // A row written by another program
        User user = new User();
        user.information.identifier = "added user";
        DevicePersistance row = new DevicePersistance(user);
        // Inserts the identifier, class name and JSON columns that DevicePersistance exposes,
        // outside the server's own controller.
        try(Connection connection = DriverManager.getConnection(Program.DATABASE, "art", "art")){
            var statement = connection.prepareStatement("INSERT INTO devicepersistance (identifier, classname, json) VALUES (?, ?, ?)");
            statement.setString(1, row.identifier);
            statement.setString(2, row.className);
            statement.setString(3, row.json);
            statement.executeUpdate();
        }
        // The row comes back as a User, the class recorded in it, through the same read the server
        // uses.
        Device device = List.of(Shared.model.getDevices()).stream().filter(stored -> stored.getIdentifier().equals("added user")).findFirst().get();
        assertTrue(device instanceof User);
        assertTrue(Shared.model.existsDevice("added user"));

    }

    @Test
    public void schemaRunsAgain() throws Exception{

        // The schema script from the resources is run twice on one connection; the test passes
        // when the second run does not fail.
        String plsql = new String(getClass().getClassLoader().getResourceAsStream("sql/art.servers.sql").readAllBytes(), StandardCharsets.UTF_8);
        try(Connection connection = DriverManager.getConnection(Program.DATABASE, "art", "art")){
            connection.prepareStatement(plsql).executeUpdate();
            connection.prepareStatement(plsql).executeUpdate();
        }

    }

    @Test
    public void eachSchemaScriptRunsOnce() throws Exception{

        Path newer = Files.writeString(Path.of("target", "plsql-newer.sql"), "INSERT INTO plsqlruns VALUES ('newer')");
        Path older = Files.writeString(Path.of("target", "plsql-older.sql"), "INSERT INTO plsqlruns VALUES ('older')");
        // The older file is dated a minute before the newer one.
        older.toFile().setLastModified(newer.toFile().lastModified() - 60000);
        List<PersistenceDatabaseParameters> lparameters = new ArrayList<>();
        // A script of the resources, and two files
        for(List<String> scripts : List.of(List.of("plsql-resource.sql"), List.of(newer.toString(), older.toString()))){
            PersistenceDatabaseParameters parameters = new PersistenceDatabaseParameters();
            parameters.area = "Timeless";
            parameters.connectionString = Program.DATABASE;
            // The parameters hold credentials encrypted, so the plain "art" is encrypted first.
            parameters.user = parameters.password = parameters.superUser = parameters.superPassword = Licence.encrypt("art");
            parameters.PLSQL = scripts;
            lparameters.add(parameters);
        }

        try(Connection connection = DriverManager.getConnection(Program.DATABASE, "art", "art")){
            // A fresh table where each script run leaves one row.
            connection.createStatement().execute("DROP TABLE IF EXISTS plsqlruns; CREATE TABLE plsqlruns (script TEXT)");
            // Each start of the controller runs the scripts that have not run since they changed
            for(int i = 0; i < 2; i++){
                // Each controller is built, then closed and joined before the next one starts.
                ControllerDatabase controller = new ControllerDatabase(lparameters);
                controller.close();
                controller.join();
            }
            ResultSet runs = connection.createStatement().executeQuery("SELECT string_agg(script, ',' ORDER BY script) FROM plsqlruns");
            runs.next();
            // One row per script after two starts shows that the second start ran none of them
            // again; string_agg sorts the rows by name.
            assertEquals("newer,older,resource", runs.getString(1));
        }

    }

    @Test
    public void aDatabaseThatIsDownIsTracedAsAnError() throws Exception{

        PersistenceDatabaseParameters parameters = new PersistenceDatabaseParameters();
        parameters.name = "Unreachable";
        parameters.area = "Timeless";
        // Port 1 makes the connection fail.
        parameters.connectionString = "jdbc:postgresql://localhost:1/art";

        try(Socket socket = new Socket("127.0.0.1", 18000)){
            var reader = Program.debug(socket);
            // Prints until the reader has data, which shows the debug connection is in place
            // before the failing controller is built.
            Program.waitFor(() -> {
                Shared.println("Test", "note");
                return reader.ready();
            });
            ControllerDatabase unreachable = new ControllerDatabase(List.of(parameters));
            // The error trace names the database and carries the PostgreSQL driver's exception.
            assertTrue(Program.readUntil(reader, "| Connecting | Unreachable").startsWith("Error | art.servers | null | Connecting | Unreachable | org.postgresql"));
            unreachable.close();
        }
        // The server's own database still answers after the failing one.
        assertTrue(Shared.model.getDevices().length > 0);

    }

}
