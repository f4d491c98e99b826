/*
 * Drives each listener of a running program from outside, as a client would: the debug listener on
 * a raw socket, the TCP listener through Serialization.invoke and Program.tcp, and the HTTP, HTTPS
 * and web listeners through HttpClient. Tests check the operations answered, error messages and
 * status codes. They also check the credential rules: login tokens, username and password tokens,
 * Basic authentication with separate read and write rights, sessions checked through the
 * transactions service, tokens past their inactivity, and browser sessions bound to a cookie and a
 * User-Agent. The one test that changes configuration puts it back in a finally block, since every
 * test shares the program started once.
 */
package art.servers.controller;

import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.interop.InteropParameters;
import art.library.model.devices.application.Application;
import art.servers.Program;
import art.servers.Shared;
import art.servers.types.HttpAuthentication;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.FileInputStream;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static art.servers.Program.HTTP;
import static art.servers.Program.WEB;
import static art.servers.Program.http;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ListenerTest
{
	/**
	 * Basic credentials for the reader user, accepted by /get and refused by /set.
	 */
	private static final String READ = "Basic " + Base64.getEncoder().encodeToString("reader:readpass".getBytes());

	@BeforeAll
	public static void start() throws Exception
	{
		Program.start();
		// The application is stored at the first heartbeat, and the transactions service is learned
		Program.waitFor(() -> Shared.model.getDevices().length > 0 && Shared.controllerTransactions.getApplications().length > 0);
	}

	// A token of an authentication made longer ago than its inactivity
	private static String expiredToken() throws Exception
	{
		HttpAuthentication expired = new HttpAuthentication("read", "readpass", "localhost");
		// Moves creation back 600000 ms, ten minutes, and sets expiration to that same instant, so
		// the token built from it is already past its end when checked.
		expired.tokenCreationTimestamp -= 600000;
		expired.tokenExpirationTimestamp = expired.tokenCreationTimestamp;
		return expired.getHttpToken().token;
	}

	@Test
	public void debugListenerSendsTracesAndNotes() throws Exception
	{
		try (Socket socket = new Socket("127.0.0.1", 18000))
		{
			// The loop prints a note on each try until the debug client has something to read,
			// which shows the connection is registered before the trace below is sent.
			BufferedReader reader = Program.debug(socket);
			Program.waitFor(() ->
			{
				Shared.println("Test", "note");
				return reader.ready();
			});
			Shared.traceError("Test agent", "Connecting", new Exception("failure"));
			// readUntil skips earlier lines, such as the notes, up to the one naming the agent.
			// That line joins the kind, application name, agent, action and exception with bars.
			assertEquals("Error | art.servers | Test agent | Connecting | java.lang.Exception: failure", Program.readUntil(reader, "Test agent"));
		}
	}

	@Test
	public void debugListenerRefusesSourcesOutsideAllowedAndPastMaximum() throws Exception
	{
		List<String> allowed = Shared.configuration.debug.allowedConnections;
		try
		{
			allowed.set(0, "127.0.0.1/32");
			try (Socket socket = new Socket("127.0.0.1", 18000, InetAddress.getByName("127.0.0.2"), 0))
			{
				assertNull(Program.debug(socket).readLine());
			}
			allowed.set(0, "127.0.0.0/8");
			// The whole loopback range is allowed again, but a maximum of zero connections refuses
			// this one as well.
			Shared.configuration.debug.maximumConnections = 0;
			try (Socket socket = new Socket("127.0.0.1", 18000))
			{
				assertNull(Program.debug(socket).readLine());
			}
		}
		finally
		{
			// Restores the values the other debug tests expect, even when an assertion above
			// fails.
			allowed.set(0, "127.0.0.0/8");
			Shared.configuration.debug.maximumConnections = 5;
		}
	}

	@Test
	public void tcpListenerRunsOperations() throws Exception
	{
		InteropResponse response = Program.tcp("get", "operation=getDevices");
		// getDevices answers with an array whose first entry is the application.
		assertTrue(response.array);
		assertEquals("art.servers", ((Application) response.getValue()[0]).getIdentifier());

		// set runs the same operation as get.
		response = Program.tcp("set", "operation=getDevice", "identifier=art.servers");
		assertEquals("art.servers", ((Application) response.getValue()[0]).getDeviceInformation().serverServiceName);
	}

	@Test
	public void tcpListenerAnswersErrors() throws Exception
	{
		// A method name the listener does not know, sent straight through Serialization.invoke to
		// port 18001.
		assertEquals("Method does not exists", assertThrows(SerializationException.class,
			() -> Serialization.invoke("nope", new InteropParameters(), "127.0.0.1", 18001, 10000)).getMessage());
		assertEquals("Operation does not exists", assertThrows(SerializationException.class, () -> Program.tcp("get", "operation=nope")).getMessage());
		assertEquals("Device not found", assertThrows(SerializationException.class, () -> Program.tcp("get", "operation=getDevice", "identifier=nope")).getMessage());

		// An operation called by its name that fails with another error than its own
		InteropParameters number = new InteropParameters();
		number.addParameter("identifier", 1);
		// The identifier is sent as a number, so the operation fails on a cast. The listener
		// passes on that exception's text instead of Device not found.
		assertTrue(assertThrows(SerializationException.class, () -> Serialization.invoke("getDevice", number, "127.0.0.1", 18001, 10000)).getMessage().startsWith("java.lang.ClassCastException"));
	}

	@Test
	public void httpLoginAnswersATokenOrAnError() throws Exception
	{
		String token = http(HTTP + "/login?username=admin&password=adminpass").body();
		// The token is URL-decoded, decrypted with Licence.decrypt and read back as the
		// HttpAuthentication that was issued, which carries the admin profile.
		HttpAuthentication authentication = Serialization.deserialize(HttpAuthentication.class, art.library.utils.licence.Licence.decrypt(java.net.URLDecoder.decode(token, StandardCharsets.UTF_8)));
		assertEquals("admin", authentication.username);
		assertEquals(HttpAuthentication.PROFILE_ADMIN, authentication.profileWebServer);

		// type=json wraps the token in a JSON object instead of answering it bare.
		assertTrue(http(HTTP + "/login?username=read&password=readpass&type=json").body().startsWith("{\"Token\":\""));

		HttpResponse<String> response = http(HTTP + "/login?username=read&password=writepass");
		assertEquals(400, response.statusCode());
		assertEquals("Authentication error", response.body());
		// The language parameter picks the translation of the error text.
		assertEquals("Error de autenticación", http(HTTP + "/login?username=read&password=x&language=es-ES").body());
	}

	@Test
	public void httpArtRunsOperationsWithAToken() throws Exception
	{
		String token = http(HTTP + "/login?username=read&password=readpass").body();
		HttpResponse<String> response = http(HTTP + "/art?operation=getApplicationsInformation&token=" + token);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("\"serverServiceName\":\"art.servers\""));

		// A token may also be a username and password joined by a comma. A wrong password is
		// refused the same way as a bad or expired token.
		assertEquals(200, http(HTTP + "/art?operation=getDevices&token=write,writepass").statusCode());
		assertEquals(401, http(HTTP + "/art?operation=getDevices&token=write,readpass").statusCode());
		assertEquals(401, http(HTTP + "/art?operation=getDevices&token=bad").statusCode());
		assertEquals(401, http(HTTP + "/art?operation=getDevices&token=" + expiredToken()).statusCode());
	}

	@Test
	public void httpGetAndSetAskForBasicAuthentication() throws Exception
	{
		// Without an Authorization header the request is refused with 401.
		assertEquals(401, http(HTTP + "/get?operation=getDevices").statusCode());
		assertTrue(http(HTTP + "/get?operation=getDevices", "Authorization", READ).body().contains("\"identifier\":\"art.servers\""));
		// The reader may get but not set; the writer below may set.
		assertEquals(401, http(HTTP + "/set?operation=getDevices", "Authorization", READ).statusCode());
		String write = "Basic " + Base64.getEncoder().encodeToString("writer:writepass".getBytes());
		assertEquals(200, http(HTTP + "/set?operation=getDevices", "Authorization", write).statusCode());
	}

	@Test
	public void httpSessionChecksTheTokenThroughTheTransactionsService() throws Exception
	{
		String token = http(HTTP + "/login?username=read&password=readpass").body();
		assertEquals(200, http(HTTP + "/session?operation=getDevices&token=" + token).statusCode());

		HttpResponse<String> response = http(HTTP + "/session?operation=getDevices&token=" + expiredToken());
		// Here an expired token is not answered with 401 but with 400 and Invalid session.
		assertEquals(400, response.statusCode());
		assertEquals("Invalid session", response.body());
	}

	@Test
	public void httpLogoutAnswersForAValidToken() throws Exception
	{
		String token = http(HTTP + "/login?username=read&password=readpass").body();
		assertEquals("true", http(HTTP + "/logout?token=" + token).body());
		// A token that cannot be read is answered with 400.
		assertEquals(400, http(HTTP + "/logout?token=bad").statusCode());
	}

	@Test
	public void httpGisRunsTheOperationOfItsQuery() throws Exception
	{
		// No token is needed; the answer is the device as JSON.
		assertTrue(http(HTTP + "/gis?operation=getDevice&identifier=art.servers").body().startsWith("{\"information\":{\"identifier\":\"art.servers\""));
	}

	@Test
	public void httpSamlAnswersTheNameID() throws Exception
	{
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\">"
			+ "<saml:Assertion><saml:Subject><saml:NameID>alice@example.org</saml:NameID></saml:Subject></saml:Assertion></samlp:Response>";
		// The SAML response is Base64-encoded, then URL-encoded and posted as a form field, in the
		// way an identity provider posts it.
		String form = "SAMLResponse=" + URLEncoder.encode(Base64.getEncoder().encodeToString(xml.getBytes()), StandardCharsets.UTF_8) + "&RelayState=x";
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard output is captured while the request runs and restored in finally, so the test
		// can check what the listener prints.
		System.setOut(new PrintStream(printed, true));
		HttpResponse<String> response;
		try
		{
			response = client.send(HttpRequest.newBuilder(java.net.URI.create(HTTP + "/saml")).header("Authorization", "Basic c2VjcmV0").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
		}
		finally
		{
			System.setOut(out);
		}
		// The answer is the NameID taken from the assertion.
		assertEquals("alice@example.org", response.body());
		// The headers of the request are written out, but not its credentials
		assertTrue(printed.toString().contains("Key=Authorization") && !printed.toString().contains("c2VjcmV0"));

		// A form without SAMLResponse is refused with 400.
		response = client.send(HttpRequest.newBuilder(java.net.URI.create(HTTP + "/saml")).POST(HttpRequest.BodyPublishers.ofString("RelayState=x")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(400, response.statusCode());
	}

	@Test
	public void httpsAnswersOverTls() throws Exception
	{
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(Program.KEYSTORE), "changeit".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// Trusting the certificates in Program.KEYSTORE lets this client accept the server
		// certificate without the default trust store.
		trust.init(keyStore);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, trust.getTrustManagers(), null);
		HttpClient client = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).sslContext(context).build();

		// A token obtained over HTTPS on port 18443 is then used on the same port.
		String token = http(client, "https://127.0.0.1:18443/login?username=write&password=writepass").body();
		HttpResponse<String> response = http(client, "https://127.0.0.1:18443/art?operation=getDevices&token=" + token);
		assertEquals(200, response.statusCode());
		assertTrue(response.body().contains("\"identifier\":\"art.servers\""));
	}

	// The form of the sign-in page, posted by the browser
	private static HttpResponse<String> connect(HttpClient browser, String form) throws Exception
	{
		// Sends the User-Agent browser, which later requests must repeat to keep the session.
		return browser.send(HttpRequest.newBuilder(java.net.URI.create(WEB + "/connect")).header("User-Agent", "browser").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	@Test
	public void webListenerSignsInABrowser() throws Exception
	{
		// First a client that sends no User-Agent
		try (Socket socket = new Socket("127.0.0.1", 18081))
		{
			// Content-Length 31 is exactly the length of the form body. Even without a User-Agent
			// header, the sign-in answers 200.
			socket.getOutputStream().write("POST /connect HTTP/1.1\r\nHost: 127.0.0.1\r\nContent-Length: 31\r\n\r\nusername=read&password=readpass".getBytes());
			assertEquals("HTTP/1.1 200 OK", Program.debug(socket).readLine());
		}

		HttpClient browser = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).cookieHandler(new CookieManager()).build();
		// The root page is the sign-in form that posts to /connect.
		assertTrue(http(browser, WEB + "/").body().contains("/connect"));
		assertEquals("Autentication error", connect(browser, "username=read&password=bad").body());
		// Before signing in, the browser has no session.
		assertEquals(401, http(browser, WEB + "/art?operation=getDevices", "User-Agent", "browser").statusCode());

		assertEquals(200, connect(browser, "username=read&password=readpass").statusCode());
		assertTrue(http(browser, WEB + "/art?operation=getDevices", "User-Agent", "browser").body().contains("\"identifier\":\"art.servers\""));
		// The session is bound to the User-Agent it was made with as well as to the cookie.
		assertEquals(401, http(browser, WEB + "/art?operation=getDevices", "User-Agent", "other").statusCode());
		// Another client of the same address and User-Agent has not the session of the browser
		assertEquals(401, http(WEB + "/art?operation=getDevices", "User-Agent", "browser").statusCode());

		HttpResponse<String> response = http(browser, WEB + "/art?operation=nope", "User-Agent", "browser");
		assertEquals(400, response.statusCode());
		// An unknown operation inside a session gives 400 with a short Error text.
		assertEquals("Error", response.body());

		// Logging out returns the sign-in page and ends the session.
		assertTrue(http(browser, WEB + "/logout", "User-Agent", "browser").body().contains("/connect"));
		assertEquals(401, http(browser, WEB + "/art?operation=getDevices", "User-Agent", "browser").statusCode());
	}

	@Test
	public void webListenerEndsWhenInterrupted() throws Exception
	{
		// Finds the listener thread by its name; get throws when no such thread is running.
		Thread listener = Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("Listener HTTPS")).findFirst().get();
		listener.interrupt();
		// Waits up to 5 seconds for the thread to end after its interrupt.
		listener.join(5000);
		assertFalse(listener.isAlive());
	}

	@Test
	public void webListenerTokensExpireAfterTheirInactivity() throws Exception
	{
		String token = http(WEB + "/login?username=read&password=readpass").body();
		// A fresh login token works on /art of the web listener, while one past its inactivity
		// gets 401.
		assertEquals(200, http(WEB + "/art?operation=getDevices&token=" + token).statusCode());

		assertEquals(401, http(WEB + "/art?operation=getDevices&token=" + expiredToken()).statusCode());
	}
}
