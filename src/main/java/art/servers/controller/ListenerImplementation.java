/*
 * Answers listener requests. login and logout check credentials against the security configuration
 * and encrypted tokens. artic, get, set, session and gis all pass through operation, which finds a
 * public method of this class by the name in the "operation" parameter and invokes it with the
 * parameters. Adding a public method that takes one InteropParameters therefore adds an operation.
 * The entry points report their failures as SerializationException.
 */
package art.servers.controller;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.model.devices.Device;
import art.library.model.devices.application.ApplicationInformation;
import art.library.utils.licence.Licence;
import art.servers.Shared;
import art.servers.configuration.ConfigurationSecurity;
import art.servers.types.HttpAuthentication;

import java.io.ByteArrayInputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NodeList;

/*
 * What the listeners answer: logins, and the operations named by the "operation" parameter, each a public
 * method of this class that takes the parameters
 */
public class ListenerImplementation
{
	public ListenerImplementation()
	{
	}

	public InteropResponse login(InteropParameters parameters, String type, String address) throws SerializationException
	{
		// Read before the try so the catch can localize its message.
		String language = (String) parameters.getParameterValue("language");

		try
		{
			HttpAuthentication authentication = login((String) parameters.getParameterValue("username"), (String) parameters.getParameterValue("password"), address);

			// A "json" type answers the whole token object; any other type answers only the token
			// text as text/plain.
			if (type.equalsIgnoreCase("json"))
			{
				return new InteropResponse(authentication.getHttpToken());
			}

			InteropResponse response = new InteropResponse(authentication.getHttpToken().token);
			response.mime = "text/plain";

			return response;
		}
		catch (Exception exception)
		{
			// Every failure, including a missing parameter or a failed decryption, gives the same
			// localized message, and the cause is dropped.
			throw new SerializationException(Shared.getMessage(language, "Authentication error"));
		}
	}

	/*
	 * The user read, write or admin with its password of the security configuration
	 */
	public HttpAuthentication login(String username, String password, String address) throws Exception
	{
		ConfigurationSecurity security = Shared.configuration.security;
		// The row index fixes the profile: read is 0, write is 1 and admin is 2, each added to
		// PROFILE_READ, so "write" gets PROFILE_READ + 1. Stored passwords are decrypted before
		// they are compared.
		String[][] profiles = { { "read", security.readPassword }, { "write", security.writePassword }, { "admin", security.adminPassword } };

		for (int i = 0; i < profiles.length; i++)
		{
			// The username is compared first; a null password only throws once a username matches,
			// and the caller turns that into its authentication error.
			if (profiles[i][0].equals(username) && password.equals(Licence.decrypt(profiles[i][1])))
			{
				HttpAuthentication authentication = new HttpAuthentication(username, password, address);
				authentication.profileWebServer = HttpAuthentication.PROFILE_READ + i;

				return authentication;
			}
		}

		throw new SerializationException("Authentication error");
	}

	public InteropResponse logout(InteropParameters parameters, String address) throws SerializationException
	{
		try
		{
			// The token is an encrypted, serialized HttpAuthentication, which is decrypted and
			// deserialized here only to trace who logged out. The answer is true once that
			// succeeds.
			HttpAuthentication authentication = Serialization.deserialize(HttpAuthentication.class, Licence.decrypt((String) parameters.getParameterValue("token")));

			Shared.traceInformation(Shared.getMessage("Listener implementation"), "Logout", authentication, (String) parameters.getParameterValue("language"));

			return new InteropResponse(true);
		}
		catch (Exception exception)
		{
			throw new SerializationException("Invalid token");
		}
	}

	/**
	 * artic, get, set and session differ only in the route that calls them; each hands its
	 * parameters to operation.
	 */
	public InteropResponse artic(InteropParameters parameters) throws SerializationException
	{
		return operation(parameters);
	}

	public InteropResponse get(InteropParameters parameters) throws SerializationException
	{
		return operation(parameters);
	}

	public InteropResponse set(InteropParameters parameters) throws SerializationException
	{
		return operation(parameters);
	}

	public InteropResponse session(InteropParameters parameters) throws SerializationException
	{
		return operation(parameters);
	}

	public InteropResponse gis(String rawQuery) throws SerializationException
	{
		// gis receives the raw query string and parses it into parameters itself.
		return operation(new InteropParameters(rawQuery));
	}

	/*
	 * The NameID of the subject of the SAMLResponse that the identity provider posts
	 */
	public InteropResponse saml(InteropParameters parameters) throws SerializationException
	{
		try
		{
			// The posted body is a URL-encoded form, turned into text with the platform's default
			// charset.
			InteropParameters form = new InteropParameters(new String((byte[]) parameters.getParameterValue("body-content")));
			// The MIME decoder accepts line breaks inside the Base64 text.
			byte[] xml = Base64.getMimeDecoder().decode((String) form.getParameterValue("SAMLResponse"));

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Namespace awareness is needed for getElementsByTagNameNS, where "*" matches NameID
			// in any namespace; the first match is taken.
			factory.setNamespaceAware(true);
			NodeList nameID = factory.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getElementsByTagNameNS("*", "NameID");

			// item(0) is null when there is no NameID, and the resulting exception becomes
			// "Invalid SAML response".
			InteropResponse response = new InteropResponse(nameID.item(0).getTextContent().trim());
			response.mime = "text/plain";

			return response;
		}
		catch (Exception exception)
		{
			throw new SerializationException("Invalid SAML response");
		}
	}

	private InteropResponse operation(InteropParameters parameters) throws SerializationException
	{
		Method method = null;

		try
		{
			// A missing "operation" parameter and an unknown name both end as "Operation does not
			// exists".
			method = getClass().getMethod((String) parameters.getParameterValue("operation"), InteropParameters.class);
		}
		catch (Exception exception)
		{
			throw new SerializationException("Operation does not exists");
		}

		try
		{
			return (InteropResponse) method.invoke(this, parameters);
		}
		catch (InvocationTargetException exception)
		{
			// Exceptions thrown inside the operation arrive wrapped. A SerializationException
			// passes through as it is, and any other becomes its toString text, for example
			// "java.lang.NullPointerException".
			if (exception.getCause() instanceof SerializationException)
			{
				throw (SerializationException) exception.getCause();
			}

			throw new SerializationException(String.valueOf(exception.getCause()));
		}
		catch (Exception exception)
		{
			// Catches the remaining failures, such as an operation whose result is not an
			// InteropResponse.
			throw new SerializationException(exception.toString());
		}
	}

	// Operations

	public InteropResponse getApplicationsInformation(InteropParameters parameters)
	{
		// A one-element array: only this server's own application.
		return new InteropResponse(new ApplicationInformation[] { Shared.controllerStatus.getApplication().getDeviceInformation() });
	}

	public InteropResponse getDevices(InteropParameters parameters) throws Exception
	{
		return new InteropResponse(Shared.model.getDevices());
	}

	public InteropResponse getDevice(InteropParameters parameters) throws Exception
	{
		Device device = Shared.model.getDevice((String) parameters.getParameterValue("identifier"));
		// Model.getDevice gives null for an unknown identifier; here that becomes an error
		// instead.
		if (device == null)
		{
			throw new SerializationException("Device not found");
		}

		return new InteropResponse(device);
	}

	/*
	 * True when the token is that of an authentication that has not expired
	 */
	public InteropResponse checkToken(InteropParameters parameters)
	{
		try
		{
			HttpAuthentication authentication = Serialization.deserialize(HttpAuthentication.class, Licence.decrypt((String) parameters.getParameterValue("token")));
			// The expiration is updated before validity is checked, and the check uses the address
			// stored in the token itself.
			authentication.updateExpirationTimestamp();

			return new InteropResponse(authentication.isTokenValid(authentication.address));
		}
		catch (Exception exception)
		{
			// Any failure, such as a missing or unreadable token, answers false rather than an
			// error.
			return new InteropResponse(false);
		}
	}
}
