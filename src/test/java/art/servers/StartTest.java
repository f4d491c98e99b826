/*
 * Starts the program once with its default configuration and checks the shared state it leaves
 * behind. The checks cover the application name and that the database, status, transactions, user
 * permission, factory and debug listener threads are running. They also cover the version text and
 * message lookup, both with a language given per call and with one set as current.
 */
package art.servers;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class StartTest {

    @BeforeAll
    public static void start() throws Exception{

        Program.start();

    }

    @Test
    public void startsEveryPartOfTheSampleConfiguration(){

        // Program.start waited for the five listeners
        assertEquals("art.servers", Shared.getApplicationName());
        assertTrue(Shared.controllerDatabase.isAlive() && Shared.controllerStatus.isAlive() && Shared.controllerTransactions.isAlive());
        assertTrue(Shared.controllerUserPermissions.isAlive() && Shared.factory.isAlive() && Shared.controllerListenerDEBUG.isAlive());

    }

    @Test
    public void versionComesFromVersionProperties(){

        assertEquals("1.0.0 Release candidate, 2026-08-01", Shared.version());

    }

    @Test
    public void messagesFollowTheConfiguredLanguage(){

        assertEquals("Starting", Shared.getMessage("Starting"));
        assertEquals("Iniciando", Shared.getMessage("es-ES", "Starting"));
        // A key with no translation comes back unchanged.
        assertEquals("Not a message", Shared.getMessage("es-ES", "Not a message"));

        Shared.setLanguage("es-ES");
        assertEquals("Iniciando", Shared.getMessage("Starting"));

        Shared.setLanguage("xx-XX");
        // An unknown language does not replace the one set just above. en-GB is restored next so
        // that later tests see English messages.
        assertEquals("es-ES", Shared.getLanguage());
        Shared.setLanguage("en-GB");

    }

}
