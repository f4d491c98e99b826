/*
 * Runs an embedded JDK HTTP server on the configured port and answers two paths: /login checks a
 * user name and password against the configured passwords and returns a token, and /art checks
 * that token and then calls, by reflection, the ListenerImplementation method named by the
 * "operation" query parameter. The thread's run loop creates and starts the server whenever the
 * server field is null, checking once a second. Requests run on a cached thread pool and share
 * that field with the run loop, because manageException can replace the server from a request
 * thread. Every reply goes through the result overloads, which set headers, encode the
 * InteropResponse and turn failures into a 400 with a localized message.
 */
package art.servers.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.utils.licence.Licence;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;
import art.servers.configuration.ConfigurationSecurity;
import art.servers.types.HttpAuthentication;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.rmi.ServerException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;

public class ControllerListenerHttpWeb extends Thread
{
	/**
	 * Thread name and trace label, taken from the localized message "Listener HTTPS".
	 */
	protected String name = null;

	protected ConfigurationListenerHttp configuration = null;

	/**
	 * Null until connect creates it; the run loop treats null as the signal to create it, and
	 * manageException sets it back to null before reconnecting.
	 */
	protected HttpServer server = null;

	/**
	 * Target of the reflective dispatch in ArtHandler, so its public methods that take the
	 * parameters object can be reached by name from a request.
	 */
	protected ListenerImplementation listenerImplementation = null;

	protected ConfigurationSecurity security = null;

	/**
	 * Searched by getAuthentication for a stored sign-in with the same User-Agent and host name as
	 * the request.
	 */
	public List<HttpAuthentication> authentications = new ArrayList<HttpAuthentication>();

	/**
	 * Only stores the configuration; no socket is opened until the thread is started and run calls
	 * connect.
	 */
	public ControllerListenerHttpWeb(ConfigurationListenerHttp configuration, ConfigurationSecurity security)
	{
		this.name = Shared.getMessage("Listener HTTPS");
		this.configuration = configuration;
		this.security = security;
		this.listenerImplementation = new ListenerImplementation();

		this.setName(this.name);
	}

	/**
	 * Runs until interrupted. Any exception from connect or sleep, including InterruptedException,
	 * interrupts the thread and ends the loop. connect swallows its own errors, so if the port
	 * cannot be bound the server stays null and binding is tried again a second later.
	 */
	@Override
	public void run()
	{
		Shared.traceInformation(this.name, "Starting");

		while (this.isInterrupted() == false)
		{
			try
			{
				if (server == null)
				{
					this.connect();
				}

				this.sleep(1000);
			}
			catch (Exception exception)
			{
				this.interrupt();
			}
		}

		Shared.traceInformation(this.name, "Finishing");
	}

	protected void connect()
	{
		try
		{
			// Binds every local address on the configured port; per HttpServer.create, a backlog
			// of 0 selects the system default.
			server = HttpServer.create(new InetSocketAddress(this.configuration.port), 0);

			// Contexts must exist before start so the first requests find their handlers;
			// subclasses override contexts to add paths.
			this.contexts();

			// With a cached pool each request can get its own thread, so handlers may run at the
			// same time as each other and as the run loop.
			server.setExecutor(Executors.newCachedThreadPool());

			server.start();
		}
		catch (Exception exception)
		{
		}
	}

	protected void contexts()
	{
		// HttpServer sends each request to the context with the longest matching path prefix, so
		// these two paths keep their handlers even if a subclass adds "/".
		server.createContext("/login", new login());
		server.createContext("/art", new ArtHandler());
	}

	/**
	 * Handles /login with the username and password taken from the query string and the request
	 * body attached as "body-content". A successful sign-in returns the token, and any failure
	 * returns 400.
	 */
	protected class login implements HttpHandler
	{
		@Override
		public void handle(HttpExchange httpExchange) throws IOException
		{
			String language = null;

			try
			{
				InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());

				// A missing language becomes an empty string, and a missing type becomes "text",
				// which selects the plain-text reply.
				language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";
				String type = parameters.hasParameter("type") ? (String) parameters.getParameterValue("type") : "text";

				parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));

				// The caller's host name is stored in the authentication, and checkToken later
				// passes the requesting host name to isTokenValid.
				InteropResponse response = this.login(parameters, type, httpExchange.getRemoteAddress().getHostName());

				result(httpExchange, response);
			}

			catch (Exception exception)
			{
				result(httpExchange, 400, language, exception);
			}
		}
		
		/**
		 * Only type "json" (in any case) wraps the whole HttpToken object. It sets no mime, so
		 * result serializes it as JSON; any other type returns just the token string as
		 * text/plain. Every failure, including a null username or password, becomes a
		 * SerializationException carrying the localized "Authentication error", which result
		 * passes to the client in place of the generic "Error".
		 */
		private InteropResponse login(InteropParameters parameters, String type, String address) throws SerializationException
		{
			String language = (String) parameters.getParameterValue("language");

			try
			{
				String username = (String) parameters.getParameterValue("username");
				String password = (String) parameters.getParameterValue("password");

				HttpAuthentication authentication = this.login(username, password, address);

				if (type.equalsIgnoreCase("json"))
				{
					InteropResponse response = new InteropResponse(authentication.getHttpToken());
					response.getValue();

					return response;
				}

				else
				{
					InteropResponse response = new InteropResponse(authentication.getHttpToken().token);
					response.mime = "text/plain";

					return response;
				}
			}
			
			catch (Exception exception)
			{
				StringWriter sw = new StringWriter();
				exception.printStackTrace(new PrintWriter(sw));

				throw new SerializationException(Shared.getMessage(language, "Authentication error"));
			}
		}

		/**
		 * User names are fixed: "read", "write" and "admin", each compared with its decrypted
		 * configured password in that order. The first match sets the profile, and anything else
		 * throws.
		 */
		private HttpAuthentication login(String username, String password, String address) throws Exception
		{
			HttpAuthentication authentication = new HttpAuthentication(username, password, address);

			if ((username.equals("read")) && (password.equals(Licence.decrypt(security.readPassword))))
			{
				authentication.profileWebServer = HttpAuthentication.PROFILE_READ;
			}

			else if ((username.equals("write")) && (password.equals(Licence.decrypt(security.writePassword))))
			{
				authentication.profileWebServer = HttpAuthentication.PROFILE_WRITE;
			}

			else if ((username.equals("admin")) && (password.equals(Licence.decrypt(security.adminPassword))))
			{
				authentication.profileWebServer = HttpAuthentication.PROFILE_ADMIN;
			}

			else
			{
				throw new Exception("Autentication error");
			}

			return authentication;
		}
	}

	/**
	 * Handles /art. The request body is read only after the token is accepted, and the method to
	 * call is chosen at run time from the "operation" parameter.
	 */
	protected class ArtHandler implements HttpHandler
	{
		@Override
		public void handle(HttpExchange httpExchange) throws IOException
		{
			String language = null;

			try
			{
				InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());

				language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";

				int status = checkToken(httpExchange, parameters);
				if (status != 200)
				{
					// A rejected token is answered with checkToken's status, 401, and a localized
					// "Invalid token" text.
					result(httpExchange, status, Shared.getMessage(language, "Invalid token"));
				}

				else
				{
					parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));

					String operation = (String) parameters.getParameterValue("operation");

					// getMethod finds only public methods whose single parameter type is exactly
					// the runtime class of the parameters object. An unknown operation throws
					// NoSuchMethodException, which is answered with 400 and the generic "Error".
					Method method = listenerImplementation.getClass().getMethod(operation, parameters.getClass());
					// invoke wraps any exception from the operation in InvocationTargetException;
					// result checks getCause, so a SerializationException or ServerException
					// thrown by an operation still reaches the client with its own message.
					InteropResponse response = (InteropResponse) method.invoke(listenerImplementation, parameters);

					result(httpExchange, response);
				}
			}

			catch (Exception exception)
			{
				result(httpExchange, 400, language, exception);
			}
		}
	}

	/**
	 * Tries three sources in order. First, the "token" parameter is decrypted and deserialized as
	 * an HttpAuthentication and checked against the requesting host. If that throws, the token is
	 * read as a "username,password" pair. Failing both, a stored sign-in is looked up with
	 * getAuthentication. Each path returns 200 or 401.
	 */
	protected int checkToken(HttpExchange httpExchange, InteropParameters parameters)
	{
		try
		{
			HttpAuthentication authentication = Serialization.deserialize(HttpAuthentication.class, Licence.decrypt((String) parameters.getParameterValue("token")));

			authentication.updateExpirationTimestamp();

			if (authentication.isTokenValid(httpExchange.getRemoteAddress().getHostName()) == false)
			{
				return 401;
			}

			else
			{
				authentication.lastRequestTimestamp = System.currentTimeMillis();
				return 200;
			}
		}
		catch (Exception exception)
		{
			try
			{
				// For example, "read,secret" gives username "read" and password "secret". A token
				// without a comma throws ArrayIndexOutOfBoundsException, which is caught below,
				// and the stored sign-in lookup is tried next.
				String[] token = ((String) parameters.getParameterValue("token")).split(",");
				String username = token[0];
				String password = token[1];

				if ((username.equals("read")) && (password.equals(Licence.decrypt(security.readPassword))))
				{
					HttpAuthentication authentication = new HttpAuthentication(username, password, httpExchange.getRemoteAddress().getHostName(), HttpAuthentication.PROFILE_READ);
					authentication.updateExpirationTimestamp();
					String tk = java.net.URLDecoder.decode(authentication.getHttpToken().token, java.nio.charset.StandardCharsets.UTF_8.toString());
					
					// The credential pair is replaced by a freshly issued token, so the invoked
					// operation finds a token in "token" rather than the password.
					parameters.setParameter("token", tk);
					
					authentication.lastRequestTimestamp = System.currentTimeMillis();

					return 200;
				}

				if ((username.equals("write")) && (password.equals(Licence.decrypt(security.writePassword))))
				{
					HttpAuthentication authentication = new HttpAuthentication(username, password, httpExchange.getRemoteAddress().getHostName(), HttpAuthentication.PROFILE_WRITE);
					authentication.updateExpirationTimestamp();
					String tk = java.net.URLDecoder.decode(authentication.getHttpToken().token, java.nio.charset.StandardCharsets.UTF_8.toString());
					
					parameters.setParameter("token", tk);
					
					authentication.lastRequestTimestamp = System.currentTimeMillis();

					return 200;
				}

				if ((username.equals("admin")) && (password.equals(Licence.decrypt(security.adminPassword))))
				{
					HttpAuthentication authentication = new HttpAuthentication(username, password, httpExchange.getRemoteAddress().getHostName(), HttpAuthentication.PROFILE_ADMIN);
					authentication.updateExpirationTimestamp();
					String tk = java.net.URLDecoder.decode(authentication.getHttpToken().token, java.nio.charset.StandardCharsets.UTF_8.toString());
					
					parameters.setParameter("token", tk);
					
					authentication.lastRequestTimestamp = System.currentTimeMillis();
					
					return 200;
				}

			}
			catch (Exception innerException)
			{
			}

			// Reached when the token is neither a readable authentication nor a matching
			// credential pair. A null from getAuthentication throws on the next line and gives
			// 401.
			try
			{
				HttpAuthentication authentication = this.getAuthentication(httpExchange);
				authentication.updateExpirationTimestamp();
				String tk = java.net.URLDecoder.decode(authentication.getHttpToken().token, java.nio.charset.StandardCharsets.UTF_8.toString());
				
				parameters.addParameter("token", tk);

				authentication.lastRequestTimestamp = System.currentTimeMillis();

				return 200;
			}
			catch (Exception innerException)
			{
				return 401;
			}
		}
	}

	/**
	 * Linear scan that returns the first entry matching both the User-Agent header and the remote
	 * host name, or null when none does.
	 */
	public HttpAuthentication getAuthentication(HttpExchange httpExchange)
	{
		String address = httpExchange.getRemoteAddress().getHostName();
		String userAgent = httpExchange.getRequestHeaders().getFirst("User-Agent");

		for (HttpAuthentication authentication : authentications)
		{
			if ((authentication.userAgent.equals(userAgent)) && (authentication.address.equals(address)))
			{
				return authentication;
			}
		}

		return null;
	}

	/**
	 * Reads the whole request body into memory in 8196-byte chunks until end of stream; an empty
	 * body gives a zero-length array. The body stream is closed in every case, so the body is
	 * consumed by the first call.
	 */
	protected byte[] getRequestBody(HttpExchange httpExchange) throws Exception
	{
		ByteArrayOutputStream bos = null;

		try
		{
			InputStream input = httpExchange.getRequestBody();
			bos = new ByteArrayOutputStream();

			byte[] buffer = new byte[8196];
			int read;

			while ((read = input.read(buffer)) != -1)
			{
				bos.write(buffer, 0, read);
			}

			return bos.toByteArray();
		}

		catch (Exception exception)
		{
			throw exception;
		}

		finally
		{
			try
			{
				bos.close();
			}
			catch (Exception exception)
			{
			}

			httpExchange.getRequestBody().close();
		}
	}

	/**
	 * Sends the status with the exact byte length, then the body, and closes both the body stream
	 * and the exchange, so headers must be set before calling. Per HttpExchange, a length of 0, as
	 * for the empty array sent by /connect, selects chunked encoding with no data.
	 */
	protected void result(HttpExchange httpExchange, int httpErrorCode, byte[] data) throws Exception
	{
		try
		{
			httpExchange.sendResponseHeaders(httpErrorCode, data.length);

			httpExchange.getResponseBody().write(data);
		}

		finally
		{
			try
			{
				httpExchange.getResponseBody().close();
			}
			catch (Exception exception)
			{
			}

			try
			{
				httpExchange.close();
			}
			catch (Exception exception)
			{
			}
		}
	}

	/**
	 * Sets the CORS header on every reply and answers OPTIONS preflights with 204. Otherwise it
	 * picks the encoding: text/plain sends the first value as UTF-8 text; application/json
	 * serializes the whole value or its first element; any other or null mime sends the first
	 * value as raw bytes if it is a byte array, else serializes it.
	 */
	protected void result(HttpExchange httpExchange, InteropResponse response)
	{
		httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");

		if (httpExchange.getRequestMethod().equalsIgnoreCase("OPTIONS"))
		{
			httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
			httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");

			try
			{
				// A length of -1 tells HttpExchange that there is no response body.
				httpExchange.sendResponseHeaders(204, -1);
			}
			catch (Exception exception)
			{
			}
			httpExchange.close();
			return;
		}

		if (response.mime == null)
		{
			httpExchange.getResponseHeaders().set("Content-Type", "application/json; charset=" + StandardCharsets.UTF_8);
		}

		else
		{
			httpExchange.getResponseHeaders().set("Content-Type", response.mime + "; charset=" + StandardCharsets.UTF_8);
		}

		if (response.name != null)
		{
			try
			{
				// Each UTF-8 byte becomes one char from 0 to 255, so the header carries the UTF-8
				// bytes as Latin-1 characters; for example "é" (bytes C3 A9) becomes the two chars
				// U+00C3 and U+00A9.
				byte[] filenameBytes = response.name.getBytes("UTF-8");

				String filename = "";
				for (byte character : filenameBytes)
				{
					filename += (char) (character & 0xFF);
				}

				httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
			}
			catch (Exception exception)
			{
				httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + response.name + "\"");
			}
		}

		if (response.mime != null)
		{
			if (response.mime.equalsIgnoreCase("text/plain"))
			{
				try
				{
					// Expects the first value to be a String; otherwise the ClassCastException
					// goes to manageException, which closes the exchange without sending a status.
					byte[] data = ((String) response.getValue()[0]).getBytes(StandardCharsets.UTF_8);

					result(httpExchange, 200, data);

					httpExchange.close();
					return;
				}

				catch (Exception exception)
				{
					manageException(httpExchange, exception);
				}

				return;
			}

			if (response.mime.equalsIgnoreCase("application/json"))
			{
				try
				{
					if (response.array)
					{
						String message = Serialization.toString(response.getValue());

						result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
					}

					else
					{
						String message = Serialization.toString(response.getValue()[0]);

						result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
					}
				}
				catch (Exception exception)
				{
					manageException(httpExchange, exception);
				}

				return;
			}
		}

		// A first value that is not a byte array throws ClassCastException, which is ignored so
		// that the JSON branch below handles it; for example, a single object with a null mime
		// ends up serialized with Serialization.toString.
		try
		{
			byte[] data = (byte[]) response.getValue()[0];

			result(httpExchange, 200, data);

			httpExchange.close();
			return;
		}

		catch (ClassCastException exception)
		{
		}

		catch (Exception exception)
		{
			manageException(httpExchange, exception);
		}

		try
		{
			// A response that is not an array is serialized from its first value only; an array
			// response is serialized as a whole.
			if (response.array == false)
			{
				String message = Serialization.toString(response.getValue()[0]);
				result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));

				httpExchange.close();
				return;
			}

			if (response.getValue().length == 0)
			{
				String message = Serialization.toString(response.getValue());
				result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));

				httpExchange.close();
				return;
			}

			// Send array.
			{
				String message = Serialization.toString(response.getValue());
				result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));

				httpExchange.close();
				return;
			}

		}
		catch (Exception exception)
		{
			manageException(httpExchange, exception);
		}
	}

	/**
	 * The cause is checked before the exception itself so that exceptions wrapped by reflective
	 * invocation are unwrapped. Only SerializationException and java.rmi.ServerException have
	 * their message shown, localized; any other exception is answered with the localized "Error".
	 */
	protected void result(HttpExchange httpExchange, int httpErrorCode, String language, Exception exception)
	{
		Throwable throwable = exception.getCause();

		if ((throwable != null) && ((throwable instanceof SerializationException) || (throwable instanceof ServerException)))
		{
			this.result(httpExchange, httpErrorCode, Shared.getMessage(language, throwable.getMessage()));
			return;
		}

		if ((exception instanceof SerializationException) || (exception instanceof ServerException))
		{
			this.result(httpExchange, httpErrorCode, Shared.getMessage(language, exception.getMessage()));
			return;
		}

		StringWriter sw = new StringWriter();
		exception.printStackTrace(new PrintWriter(sw));
		String message = sw.toString();

		// The stack stays in the server's output: the client is told only that there was an error
		Shared.printerr(this.name, message);
		this.result(httpExchange, httpErrorCode, Shared.getMessage(language, "Error"));
	}

	/**
	 * Sends the message as UTF-8 text with the given status. A failure while sending goes to
	 * manageException.
	 */
	protected void result(HttpExchange httpExchange, int httpErrorCode, String message)
	{
		try
		{
			this.result(httpExchange, httpErrorCode, message.getBytes(StandardCharsets.UTF_8));
		}
		catch (Exception exception)
		{
			manageException(httpExchange, exception);
		}
	}

	/**
	 * Always closes the exchange first. The exception text is lowercased before matching, so
	 * differences in case do not matter. This runs on a request thread, so the server can be
	 * stopped and recreated while other handlers are still working. Per HttpServer.stop, it waits
	 * at most 10 seconds for open exchanges to finish.
	 */
	protected void manageException(HttpExchange httpExchange, Exception exception)
	{
		try
		{
			httpExchange.close();
		}
		catch (Exception ex)
		{
		}

		// Connection aborted by the host: restart the server.
		if (exception instanceof java.io.IOException)
		{
			String message = exception.toString().toLowerCase();

			if ((message.contains("an established connection was aborted by the software in your host machine") == true) && (server != null))
			{
				try
				{
					server.stop(10);
				}
				catch (Exception innerException)
				{
				}

				server = null;

				this.connect();
			}
		}
	}
}
