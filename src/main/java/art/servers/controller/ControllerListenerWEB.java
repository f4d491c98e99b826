/*
 * Adds a browser sign-in flow to the HTTP listener: "/" serves a login page, "/connect" checks
 * form credentials (with an extra download profile) and sets a session cookie, and "/logout"
 * forgets the sign-in and serves the login page again. Sign-ins are kept in this class's own list,
 * with at most one per User-Agent and host name pair. Lookups match a request by User-Agent, host
 * name and session cookie. Because getAuthentication is overridden, checkToken in the inherited
 * /art handler falls back to these cookie sign-ins when a request carries no usable token.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.utils.licence.Licence;
import art.library.utils.resources.Resources;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;
import art.servers.configuration.ConfigurationSecurity;
import art.servers.types.HttpAuthentication;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public class ControllerListenerWEB extends ControllerListenerHttpWeb
{
	/**
	 * Hides the inherited field of the same name; every lookup and change in this class uses only
	 * this list.
	 */
	private List<HttpAuthentication> authentications = new ArrayList<HttpAuthentication>();

	public ControllerListenerWEB(ConfigurationListenerHttp configuration, ConfigurationSecurity configurationSecurity)
	{
		super(configuration, configurationSecurity);
	}

	/**
	 * The inherited paths are registered first. "/" then acts as the catch-all, since the longest
	 * matching prefix wins: "/login" and "/art" keep their handlers, and any other path gets the
	 * login page.
	 */
	@Override
	public void contexts()
	{
		super.contexts();

		server.createContext("/", new entry());
		server.createContext("/connect", new connect());
		server.createContext("/logout", new disconnect());
	}

	/**
	 * Serves login.html from data/<application name>/html on disk when that file exists, otherwise
	 * from the classpath resource with the same path.
	 */
	public class entry implements HttpHandler
	{
		@Override
		public void handle(HttpExchange httpExchange) throws IOException
		{
			String language = null;

			try
			{
				InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());

				language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";

				byte[] data = null;

				File file = new File("data/" + Shared.getApplicationName() + "/html/login.html");
				if (file.exists() == true)
				{
					data = Files.readAllBytes(file.toPath());
				}

				else
				{
					data = Resources.getResourceBytes("data/" + Shared.getApplicationName() + "/html/login.html");
				}

				result(httpExchange, 200, data);
			}

			catch (Exception exception)
			{
				result(httpExchange, 400, language, exception);
			}
		}
	}

	/**
	 * On success the only output is the Set-Cookie header and an empty 200 body; the browser then
	 * sends that cookie with later requests.
	 */
	protected class connect implements HttpHandler
	{
		@Override
		public void handle(HttpExchange httpExchange) throws IOException
		{
			String language = null;

			try
			{
				InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());

				language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";

				// The credentials come in the body of the form, not in the address
				InteropParameters form = new InteropParameters(new String(getRequestBody(httpExchange), StandardCharsets.UTF_8));

				String username = (String) form.getParameterValue("username");
				String password = (String) form.getParameterValue("password");

				HttpAuthentication authentication = new HttpAuthentication(username, password, httpExchange.getRemoteAddress().getHostName());
				authentication.userAgent = httpExchange.getRequestHeaders().getFirst("User-Agent");
				// A random UUID per sign-in ties the stored authentication to the cookie, so the
				// same browser and host without the cookie does not match.
				authentication.session = UUID.randomUUID().toString();

				// Same checks as the /login handler, plus a fourth user name, "download", that
				// exists only here.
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

				else if ((username.equals("download")) && (password.equals(Licence.decrypt(security.downloadPassword))))
				{
					authentication.profileWebServer = HttpAuthentication.PROFILE_DOWNLOAD;
				}

				else
				{
					throw new Exception("Autentication error");
				}

				// Replaces any earlier sign-in from the same User-Agent and host, so signing in
				// again in the same browser makes the previous session cookie stop matching.
				addAuthentication(authentication);

				// HttpOnly hides the cookie from page scripts, SameSite=Strict keeps it off
				// cross-site requests, and Path=/ sends it to every context of this server.
				httpExchange.getResponseHeaders().add("Set-Cookie", "session=" + authentication.session + "; HttpOnly; SameSite=Strict; Path=/");
				result(httpExchange, 200, new byte[0]);
			}

			catch (Exception exception)
			{
				// Every failure, including a missing form field, gives the same localized 400
				// text, so the reply does not say which check failed.
				result(httpExchange, 400, Shared.getMessage(language, "Autentication error"));
			}
		}
	}

	/**
	 * Removes only the sign-ins whose cookie matches; a request without the cookie still receives
	 * the login page, and nothing is removed.
	 */
	protected class disconnect implements HttpHandler
	{
		@Override
		public void handle(HttpExchange httpExchange) throws IOException
		{
			String language = null;

			try
			{
				InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());

				language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";

				authenticationRemove(httpExchange);

				byte[] data = null;

				File file = new File("data/" + Shared.getApplicationName() + "/html/login.html");
				if (file.exists() == true)
				{
					data = Files.readAllBytes(file.toPath());
				}

				else
				{
					data = Resources.getResourceBytes("data/" + Shared.getApplicationName() + "/html/login.html");
				}

				result(httpExchange, 200, data);
			}

			catch (Exception exception)
			{
				result(httpExchange, 400, language, exception);
			}
		}
	}

	/**
	 * Objects.equals lets a request without a User-Agent header match a sign-in stored without
	 * one. All three conditions must hold.
	 */
	@Override
	public HttpAuthentication getAuthentication(HttpExchange httpExchange)
	{
		String address = httpExchange.getRemoteAddress().getHostName();
		String userAgent = httpExchange.getRequestHeaders().getFirst("User-Agent");

		for (HttpAuthentication authentication : authentications)
		{
			if ((Objects.equals(authentication.userAgent, userAgent)) && (authentication.address.equals(address)) && (hasSession(httpExchange, authentication)))
			{
				return authentication;
			}
		}

		return null;
	}

	/**
	 * Example: if the list holds A for agent X at host H and B signs in from X at H, A is removed
	 * before B is added, leaving one entry for that pair.
	 */
	private void addAuthentication(HttpAuthentication authentication)
	{
		authentications.removeIf(current -> (Objects.equals(current.userAgent, authentication.userAgent)) && (current.address.equals(authentication.address)));

		authentications.add(authentication);
	}

	/*
	 * True when the request carries the session cookie that the sign-in of the authentication set
	 */
	private boolean hasSession(HttpExchange httpExchange, HttpAuthentication authentication)
	{
		String cookie = httpExchange.getRequestHeaders().getFirst("Cookie");

		// Only the first Cookie header is read, and it is split on ";" plus any spaces. For
		// example, "theme=dark; session=abc" gives "theme=dark" and "session=abc", and the exact
		// item "session=" plus the stored UUID must be among them.
		return (cookie != null) && (Arrays.asList(cookie.split(";\\s*")).contains("session=" + authentication.session));
	}

	/**
	 * True exactly when getAuthentication would return a sign-in for the request.
	 */
	public boolean authenticationValid(HttpExchange httpExchange)
	{
		String address = httpExchange.getRemoteAddress().getHostName();
		String userAgent = httpExchange.getRequestHeaders().getFirst("User-Agent");

		for (HttpAuthentication authentication : authentications)
		{
			if ((Objects.equals(authentication.userAgent, userAgent)) && (authentication.address.equals(address)) && (hasSession(httpExchange, authentication)))
			{
				return true;
			}
		}

		return false;
	}

	public boolean authenticationExpired(HttpExchange httpExchange)
	{
		String address = httpExchange.getRemoteAddress().getHostName();
		String userAgent = httpExchange.getRequestHeaders().getFirst("User-Agent");

		for (HttpAuthentication authentication : authentications)
		{
			if ((Objects.equals(authentication.userAgent, userAgent)) && (authentication.address.equals(address)) && (hasSession(httpExchange, authentication)))
			{
			}
		}

		return false;
	}

	/**
	 * Matches are collected first and removed in a second loop, because removing from the list
	 * inside its own for-each would throw ConcurrentModificationException.
	 */
	public void authenticationRemove(HttpExchange httpExchange)
	{
		String address = httpExchange.getRemoteAddress().getHostName();
		String userAgent = httpExchange.getRequestHeaders().getFirst("User-Agent");

		List<HttpAuthentication> removes = new ArrayList<HttpAuthentication>();
		for (HttpAuthentication authentication : authentications)
		{
			if ((Objects.equals(authentication.userAgent, userAgent)) && (authentication.address.equals(address)) && (hasSession(httpExchange, authentication)))
			{
				removes.add(authentication);
			}
		}

		for (HttpAuthentication authentication : removes)
		{
			authentications.remove(authentication);
		}
	}
}
