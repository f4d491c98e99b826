/*
 * Exercises the controllers that the program starts, against a configuration with shorter timings.
 * The status controller refreshes the stored application each heartbeat and raises alarms. The
 * transactions controller learns applications and their devices and forwards get and set. The user
 * permission controller reads permissions from user devices stored through the database
 * controller. The factory keeps one device controller per stored device and replaces or ends it as
 * that device changes. Tests write users straight into the database controller, then poll with
 * Program.waitFor until the background threads react.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.DevicePersistance;
import art.library.model.devices.application.Application;
import art.library.model.devices.application.ApplicationAlarms;
import art.library.model.devices.application.ApplicationStatus;
import art.library.model.devices.user.User;
import art.library.model.devices.user.UserPermission;
import art.servers.Program;
import art.servers.Shared;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControllersTest
{
	@BeforeAll
	public static void start() throws Exception
	{
		// The arguments come in pairs: a setting, then the same setting with a smaller number.
		// Heartbeat goes from 5000 to 500, thread warning threshold from 300 to 1, and polling
		// from 30 to 1. The tests below rely on the smaller values, such as a threshold of 1 that
		// lets the thread count raise the warning alarm.
		Program.start("\"hearbeat\": 5000", "\"hearbeat\": 500", "\"threshold_threads_warning\": 300", "\"threshold_threads_warning\": 1", "\"Polling\": 30", "\"Polling\": 1");
		// Later tests read the transactions controller's applications, so startup waits until at
		// least one is known.
		Program.waitFor(() -> Shared.controllerTransactions.getApplications().length > 0);
	}

	private static Application application() throws Exception
	{
		// Asks the TCP listener for the device art.servers and takes the first value of the
		// answer, which is the application itself.
		return (Application) Program.tcp("get", "operation=getDevice", "identifier=art.servers").getValue()[0];
	}

	private static User user(String identifier, int number) throws Exception
	{
		// Builds a user with the given identifier and number and stores it through the database
		// controller, where the other controllers pick it up.
		User user = new User();
		user.information.identifier = identifier;
		user.information.number = number;
		Shared.controllerDatabase.timeless_updateOrAddObject(new DevicePersistance(user));
		return user;
	}

	@Test
	public void statusRefreshesTheApplicationEachHeartbeat() throws Exception
	{
		// Taking the memory timestamp first lets the wait below detect a later refresh rather than
		// the one already stored.
		long before = ((ApplicationStatus) application().getDeviceStatus()).memory.timestamp;
		Program.waitFor(() -> ((ApplicationStatus) application().getDeviceStatus()).memory.timestamp > before);

		Application application = application();
		ApplicationStatus status = (ApplicationStatus) application.getDeviceStatus();
		assertTrue(status.started > 0 && status.memory.heapMemoryUsage_used > 0 && status.thread.threadCount > 0);
		assertTrue(status.runtime.upTime > 0 && status.system.availableProcessors > 0);

		ApplicationAlarms alarms = (ApplicationAlarms) application.getDeviceAlarms();
		// With the warning threshold lowered to 1, the thread count raises the warning alarm while
		// the error and offline alarms stay at zero.
		assertTrue(alarms.alarm_threads_warning > 0);
		assertEquals(0, alarms.alarm_threads_error);
		assertEquals(0, alarms.alarm_offline);

		// 18001 is the port that ListenerTest reaches the TCP listener on, reported here as the
		// server port.
		assertEquals(18001, ((art.library.model.devices.application.ApplicationInformation) Program.tcp("get", "operation=getApplicationsInformation").getValue()[0]).serverPort);
	}

	@Test
	public void transactionsLearnTheApplicationsAndTheirDevices() throws Exception
	{
		ControllerTransactions transactions = Shared.controllerTransactions;
		assertEquals("127.0.0.1", transactions.getApplication("art.servers").serverAddress);
		// An unknown application is not answered with null but with a SerializationException
		// carrying this message.
		assertEquals("Application not found", assertThrows(SerializationException.class, () -> transactions.getApplication("nope")).getMessage());

		assertTrue(transactions.getDevices().stream().anyMatch(device -> device instanceof Application));
		// Every learned device belongs to art.servers here, so filtering by that application keeps
		// the whole list.
		assertEquals(transactions.getDevices().size(), transactions.getDevices("art.servers").size());
		assertTrue(transactions.getDevice("art.servers", "art.servers") instanceof Application);

		InteropParameters parameters = new InteropParameters("operation=getDevice&identifier=art.servers");
		assertTrue(transactions.get(parameters).getValue()[0] instanceof Application);
		assertTrue(transactions.set(parameters).getValue()[0] instanceof Application);
	}

	@Test
	public void userPermissionsAreReadFromTheUserDevice() throws Exception
	{
		user("alice", 1);

		assertTrue(Shared.controllerUserPermissions.getUserPermission("alice") instanceof UserPermission);
		// A user never stored has no permission and gives null.
		assertNull(Shared.controllerUserPermissions.getUserPermission("bob"));

		// A user that is gone, read before the others, does not keep them from being read again
		User gone = user("gone user", 2);
		user("kept user", 3);
		assertTrue(Shared.controllerUserPermissions.getUserPermission("gone user") instanceof UserPermission);
		UserPermission kept = Shared.controllerUserPermissions.getUserPermission("kept user");
		Shared.controllerDatabase.timeless_deleteObject(new DevicePersistance(gone));
		// Woken from its wait, the controller reads the permissions again
		Shared.controllerUserPermissions.interrupt();
		// The wait ends when a new UserPermission object for the kept user is in place, which
		// shows the reread got past the deleted one.
		Program.waitFor(() -> Shared.controllerUserPermissions.getUserPermission("kept user") != kept);
	}

	@Test
	public void factoryKeepsOneControllerPerStoredDevice() throws Exception
	{
		User user = user("factory user", 7);
		Program.waitFor(() -> Shared.existsDeviceController("factory user"));

		ControllerDevice controller = Shared.getDeviceController("factory user");
		// The same controller is found by identifier, by class name and number, and by the device
		// object.
		assertSame(controller, Shared.getDeviceController(User.class.getName(), 7));
		assertSame(controller, Shared.getDeviceController(user));
		assertEquals(1, Shared.getDeviceControllers().stream().filter(current -> current.getDevice().getIdentifier().equals("factory user")).count());

		// Changed in the database: a new controller with the changed device
		user.lastTimestampInformationUpdate = 5;
		Shared.controllerDatabase.timeless_updateObject(new DevicePersistance(user));
		// Both conditions are needed: the current controller carries the changed timestamp, and
		// the old one has left Shared.lcontroller.
		Program.waitFor(() -> ((ControllerDevice) Shared.getDeviceController("factory user")).getDevice().getLastTimestampInformationUpdate() == 5 && !Shared.lcontroller.contains(controller));
		assertNotSame(controller, Shared.getDeviceController("factory user"));

		Shared.controllerDatabase.timeless_deleteObject(new DevicePersistance(user));
		Program.waitFor(() -> !Shared.existsDeviceController("factory user"));
		// Deleting the stored device removes its controller and ends that controller's thread.
		assertFalse(controller.isAlive());
	}
}
