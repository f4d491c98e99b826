/*
 * Runs an embedded JDK HTTP server on the configured port and routes each request path to a
 * handler. Each handler turns the raw query and request body into interop parameters, passes them
 * to a listener implementation, and writes the returned response back. The controller thread's
 * loop creates and starts the server whenever the server field is null, and manageException can
 * clear and rebuild it after one particular aborted-connection IO error. All handlers share the
 * overloaded result methods, which set a wildcard CORS origin, choose content type and body
 * encoding from the response, and turn exceptions into error text sent with the given status.
 */
package art.servers.controller;

import art.library.interop.InteropParameter;
import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;
import art.library.interop.serialization.SerializationException;
import art.library.utils.licence.Licence;
import art.servers.ServerException;
import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;
import art.servers.types.HttpAuthentication;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public class ControllerListenerHttp extends Controller {

 /**
  * Localized label used both in trace output and as part of the thread name.
  */
 protected String name = null;
 /**
  * Null means no server is running; both the run loop and manageException use a null value as the
  * signal to connect again.
  */
 protected HttpServer server = null;
 protected ConfigurationListenerHttp configuration = null;
 /**
  * Optional per-listener override; while null, requests go to the shared listener controller's
  * implementation instead.
  */
 protected ListenerImplementation implementation = null;

 public ControllerListenerHttp(ConfigurationListenerHttp configuration) {
  super();
  name = Shared.getMessage("Listener http");
  setName(getClass().getName() + " : " + name);
  this.configuration = configuration;
  // The configuration is assigned before the thread starts, because connect reads the port from it
  // on the new thread.
  start();
 }

 public ListenerImplementation getListenerImplementation() {
  if (implementation != null)
   return implementation;
  return Shared.controllerListener.getListenerImplementation();
 }

 public void setListenerImplementation(ListenerImplementation implementation) {
  this.implementation = implementation;
 }

 @Override
 public void run() {
  Shared.traceInformation(name, "Starting");
  // Polls once a second. Any exception, including an InterruptedException from sleep, interrupts
  // the thread so the loop condition ends it.
  while (true && !isInterrupted() && exit == false) {
   try {
    if (server == null)
     connect();
    sleep(1000);
   } catch (Exception exception) {
    interrupt();
   }
  }
  Shared.traceInformation(name, "Finishing");
 }

 /**
  * Contexts are registered before start so no request arrives unrouted. If createServer throws,
  * server stays null and the run loop retries a second later; a failure after that assignment
  * leaves the field set, so no retry happens.
  */
 protected void connect() {
  try {
   server = createServer();
   contexts();
   // A cached pool lets several exchanges be handled on separate threads at once, so the handlers
   // can run concurrently.
   server.setExecutor(Executors.newCachedThreadPool());
   server.start();
   Shared.traceInformation(name, "Disconnecting", Shared.getMessage("Port") + " = " + configuration.port);
  } catch (Exception exception) {
   Shared.traceError(name, "Disconnecting", Shared.getMessage("Port") + " = " + configuration.port, exception);
  }
 }

 protected HttpServer createServer() throws Exception {
  // A backlog of 0 asks the JDK server to use its system default queue length.
  return HttpServer.create(new InetSocketAddress(configuration.port), 0);
 }

 /**
  * Only /get and /set can have basic authentication, and each only when its user is configured;
  * the other paths get no authenticator here.
  */
 protected void contexts() {
  server.createContext("/login", new login());
  server.createContext("/art", new artic());
  HttpContext readContext = server.createContext("/get", new get());
  HttpContext writeContext = server.createContext("/set", new set());
  server.createContext("/session", new session());
  server.createContext("/gis", new gis());
  server.createContext("/saml", new saml());
  server.createContext("/logout", new logout());

  if (configuration.readUser != null)
   readContext.setAuthenticator(new BasicAuthenticator(configuration.readUser) {
    @Override
    public boolean checkCredentials(String user, String pwd) {
     // User and password must match the configured values exactly, including case.
     return user.equals(configuration.readUser) && pwd.equals(configuration.readPassword);
    }
   });
  if (configuration.writeUser != null)
   writeContext.setAuthenticator(new BasicAuthenticator(configuration.writeUser) {
    @Override
    public boolean checkCredentials(String user, String pwd) {
     return user.equals(configuration.writeUser) && pwd.equals(configuration.writePassword);
    }
   });
 }

 /**
  * Reads the language (default empty) and type (default "text"), attaches the whole body as
  * body-content, and passes the client host name to the login call. Any failure becomes a 400 with
  * text localized to the language read so far.
  */
 protected class login implements HttpHandler {
  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
   String language = null;
   try {
    InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
    language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";
    String type = parameters.hasParameter("type") ? (String) parameters.getParameterValue("type") : "text";
    parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
    InteropResponse response = getListenerImplementation().login(parameters, type, httpExchange.getRemoteAddress().getHostName());
    result(httpExchange, response);
   } catch (Exception exception) {
    result(httpExchange, 400, language, exception);
   }
  }
 }

 /**
  * Same parameter handling as login, without a type, passing the client host name to logout.
  */
 protected class logout implements HttpHandler {
  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
   String language = null;
   try {
    InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
    language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";
    parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
    InteropResponse response = getListenerImplementation().logout(parameters, httpExchange.getRemoteAddress().getHostName());
    result(httpExchange, response);
   } catch (Exception exception) {
    result(httpExchange, 400, language, exception);
   }
  }
 }

 /**
  * The token check runs before the implementation call because it may replace the token parameter
  * with a freshly issued one.
  */
 protected class artic implements HttpHandler {

  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
   String language = null;
   try {
    InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
    language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";
    parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));

    int tokenStatus = checkToken(parameters, httpExchange.getRemoteAddress().getHostName());
    if (tokenStatus != HttpURLConnection.HTTP_OK) {
     // The status here is 401 from checkToken, sent with a fixed English message.
     result(httpExchange, tokenStatus, "Invalid authentication or invalid token");
     return;
    }

    InteropResponse response = getListenerImplementation().artic(parameters);
    result(httpExchange, response);
   } catch (Exception exception) {
    Shared.println(Shared.getMessage("Model"), exception);
    result(httpExchange, 400, language, exception);
   }
  }
 }

 /**
  * The raw query string is passed unparsed; errors are reported with an empty language.
  */
 protected class gis implements HttpHandler {

  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
   try {
    String uri = httpExchange.getRequestURI().getRawQuery();
    InteropResponse response = getListenerImplementation().gis(uri);
    result(httpExchange, response);
   } catch (Exception exception) {
    result(httpExchange, 400, "", exception);
   }
  }
 }

 /**
  * Prints request details to standard output before processing; a failure while printing is caught
  * locally so the SAML request is still handled.
  */
 protected class saml implements HttpHandler {
  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
   try {
    try {
     System.out.println("1.SAML");
     System.out.println("2.SAML: " + httpExchange);
     System.out.println("3.SAML Protocol: " + httpExchange.getProtocol());
     System.out.println("4.SAML ReqMethod: " + httpExchange.getRequestMethod());
     System.out.println("5.SAML Headers: " + httpExchange.getRequestHeaders());
     Headers headers = httpExchange.getRequestHeaders();
     if (headers != null) {
      for (Map.Entry<String, List<String>> header : headers.entrySet()) {
       System.out.println("6.SAML Header: Key=" + header.getKey() + ", Value=" + header.getValue().size());
       // The credentials and cookies of a request are not written out
       boolean secret = header.getKey().equalsIgnoreCase("Authorization") || header.getKey().equalsIgnoreCase("Cookie");
       for (String s : header.getValue()) {
        System.out.println("7.SAML Header: Value=" + (secret ? "*" : s));
       }
      }
     }
    } catch (Exception exception) {
     exception.printStackTrace();
    }
    // The SAML call receives only the body, with no query parameters.
    InteropParameters parameters = new InteropParameters();
    parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
    InteropResponse response = getListenerImplementation().saml(parameters);
    result(httpExchange, response);
   } catch (Exception exception) {
    result(httpExchange, 400, "", exception);
   }
  }
 }

 /**
  * Accepts the token in two forms. First it is decrypted and deserialized as an
  * HttpAuthentication; if that succeeds, a token rejected for this address gives 401 with no
  * second attempt. If decryption or deserialization throws, the token is read as "user,password",
  * a login is made, and the URL-decoded new token is written back into the parameters so the
  * implementation sees it. Returns 200 or 401.
  */
 private int checkToken(InteropParameters parameters, String remoteAddress) {
  try {
   HttpAuthentication authentication = Serialization.deserialize(HttpAuthentication.class, Licence.decrypt((String) parameters.getParameterValue("token")));
   if (!authentication.isTokenValid(remoteAddress))
    return HttpURLConnection.HTTP_UNAUTHORIZED;
   // Refreshing the timestamp records activity on the deserialized authentication object.
   authentication.lastRequestTimestamp = System.currentTimeMillis();
  } catch (Exception exception) {
   try {
    // A token with no comma yields one element, so reading login[1] throws and the outer catch
    // returns 401; for "user,pass" the parts are "user" and "pass".
    String[] login = ((String) parameters.getParameterValue("token")).split(",");
    String username = login[0];
    String password = login[1];
    HttpAuthentication authentication = getListenerImplementation().login(username, password, remoteAddress);
    String token = URLDecoder.decode(authentication.getHttpToken().token, StandardCharsets.UTF_8.toString());
    parameters.setParameter("token", token);
    authentication.lastRequestTimestamp = System.currentTimeMillis();
   } catch (Exception innerException) {
    Shared.println(Shared.getMessage("Model"), innerException);
    return HttpURLConnection.HTTP_UNAUTHORIZED;
   }
  }
  return HttpURLConnection.HTTP_OK;
 }

 protected class get implements HttpHandler {

  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
   String language = null;
   try {
    InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
    language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";
    parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
    InteropResponse response = getListenerImplementation().get(parameters);
    result(httpExchange, response);
   } catch (Exception exception) {
    result(httpExchange, 400, language, exception);
   }
  }
 }

 protected class set implements HttpHandler {

  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
   String language = null;
   try {
    InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
    language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";
    parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
    InteropResponse response = getListenerImplementation().set(parameters);
    result(httpExchange, response);
   } catch (Exception exception) {
    result(httpExchange, 400, language, exception);
   }
  }
 }

 /**
  * Validates the token through the transactions controller before reading the body. An invalid
  * session becomes a SerializationException, whose localized message is sent with status 400.
  */
 protected class session implements HttpHandler {

  @Override
  public void handle(HttpExchange httpExchange) throws IOException {
   String language = null;
   try {
    InteropParameters parameters = new InteropParameters(httpExchange.getRequestURI().getRawQuery());
    language = parameters.hasParameter("language") ? (String) parameters.getParameterValue("language") : "";
    String token = parameters.hasParameter("token") ? (String) parameters.getParameterValue("token") : "";
    if (!checkToken(language, token))
     throw new SerializationException(Shared.getMessage(language, "Invalid session"));
    parameters.addParameter(new InteropParameter("body-content", getRequestBody(httpExchange)));
    InteropResponse response = getListenerImplementation().session(parameters);
    result(httpExchange, response);
   } catch (Exception exception) {
    result(httpExchange, 400, language, exception);
   }
  }
 }

 /**
  * Builds a transactions request with operation checkToken and expects a Boolean as the first
  * returned value. Any failure, including a null or non-Boolean value, counts as an invalid token.
  */
 private boolean checkToken(String language, String token) {
  try {
   InteropParameters parameters = new InteropParameters();
   parameters.addParameter(new InteropParameter("service", "transactions"));
   parameters.addParameter(new InteropParameter("operation", "checkToken"));
   parameters.addParameter(new InteropParameter("language", language));
   parameters.addParameter(new InteropParameter("token", token));
   InteropResponse response = Shared.controllerTransactions.set(parameters);
   boolean result = ((Boolean) response.getValue()[0]).booleanValue();
   if (!result)
    return false;
  } catch (Exception exception) {
   return false;
  }
  return true;
 }

 /**
  * Reads the body to end of stream in 8196-byte chunks and returns it whole. Errors are logged and
  * rethrown so the calling handler answers 400; the request stream is closed in every case.
  */
 private byte[] getRequestBody(HttpExchange httpExchange) throws Exception {
  ByteArrayOutputStream bos = null;
  try {
   InputStream input = httpExchange.getRequestBody();
   bos = new ByteArrayOutputStream();
   byte[] buffer = new byte[8196];
   int length;
   while ((length = input.read(buffer)) != -1)
    bos.write(buffer, 0, length);
   return bos.toByteArray();
  } catch (Exception exception) {
   Shared.println(Shared.getMessage("Model"), exception);
   throw exception;
  } finally {
   try {
    bos.close();
   } catch (Exception exception) {
   }
   httpExchange.getRequestBody().close();
  }
 }

 protected void result(HttpExchange httpExchange, int httpErrorCode, byte[] data) throws Exception {
  try {
   httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
   // The exact length gives a fixed-length response; for an empty array, length 0 makes the JDK
   // server use chunked encoding, which the close in the finally block then ends.
   httpExchange.sendResponseHeaders(httpErrorCode, data.length);
   httpExchange.getResponseBody().write(data);
  } catch (Exception exception) {
   exception.printStackTrace();
  } finally {
   httpExchange.getResponseBody().close();
  }
 }

 /**
  * Picks the body encoding from the response's mime type and array flag. Each branch sends status
  * 200 and closes the exchange, or hands the failure to manageException.
  */
 protected void result(HttpExchange httpExchange, InteropResponse response) {
  httpExchange.getResponseHeaders().set("Access-Control-Allow-Origin", "*");
  // A CORS preflight gets 204 with no body (length -1), whatever the response holds.
  if (httpExchange.getRequestMethod().equalsIgnoreCase("OPTIONS")) {
   httpExchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
   httpExchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type,Authorization");
   try {
    httpExchange.sendResponseHeaders(204, -1);
   } catch (Exception exception) {
   }
   httpExchange.close();
   return;
  }
  // A null mime is sent as JSON, but the body is still chosen by the generic branches below.
  if (response.mime == null)
   httpExchange.getResponseHeaders().set("Content-Type", "application/json; charset=" + StandardCharsets.UTF_8);
  else
   httpExchange.getResponseHeaders().set("Content-Type", response.mime + "; charset=" + StandardCharsets.UTF_8);
  if (response.name != null) {
   try {
    // Each UTF-8 byte becomes one char from 0 to 255, so the header carries the raw UTF-8 octets;
    // for example "é" becomes the two chars 0xC3 and 0xA9.
    byte[] filenameBytes = response.name.getBytes("UTF-8");
    String filename = "";
    for (byte character : filenameBytes)
     filename += (char) (character & 0xFF);
    httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + filename + "\"");
   } catch (Exception exception) {
    httpExchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + response.name + "\"");
   }
  }
  if (response.mime != null) {
   if (response.mime.equalsIgnoreCase("text/plain")) {
    try {
     // For text/plain the first value must be a String; any other type throws and goes to
     // manageException.
     byte[] data = ((String) response.getValue()[0]).getBytes(StandardCharsets.UTF_8);
     result(httpExchange, 200, data);
     httpExchange.close();
    } catch (Exception exception) {
     manageException(httpExchange, exception);
    }
    return;
   } else if (response.mime.equalsIgnoreCase("application/json")) {
    try {
     // With the array flag the whole value array is serialized, otherwise only its first element.
     if (response.array) {
      String message = Serialization.toString(response.getValue());
      result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
     } else {
      String message = Serialization.toString(response.getValue()[0]);
      result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
     }
    } catch (Exception exception) {
     manageException(httpExchange, exception);
    }
    return;
   }
  }
  try {
   // Without a text or JSON mime, an empty value array is serialized as a whole; otherwise the
   // first value is tried as raw bytes.
   if (response.getValue().length == 0) {
    String message = Serialization.toString(response.getValue());
    result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
    httpExchange.close();
    return;
   }
   byte[] data = (byte[]) response.getValue()[0]; // Check if response is an array of bytes
   result(httpExchange, 200, data);
   httpExchange.close();
   return;
  } catch (ClassCastException exception) {
  } catch (Exception exception) {
   manageException(httpExchange, exception);
  }
  // Reached when the first value is not a byte array, and also after manageException has handled
  // another failure above.
  try {
   // A non-array response serializes its first element; an array response is serialized whole, and
   // both array branches below send the same output.
   if (!response.array) {
    String message = Serialization.toString(response.getValue()[0]);
    result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
    httpExchange.close();
    return;
   }
   if (response.getValue().length == 0) {
    String message = Serialization.toString(response.getValue());
    result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
    httpExchange.close();
    return;
   }
   String message = Serialization.toString(response.getValue());
   result(httpExchange, 200, message.getBytes(StandardCharsets.UTF_8));
   httpExchange.close();
   return;
  } catch (Exception exception) {
   manageException(httpExchange, exception);
  }
 }

 /**
  * Chooses the error text in order: the exception's own message localized, if it is a
  * SerializationException or ServerException with a message; then that exception's stack message;
  * otherwise the full printed stack trace.
  */
 protected void result(HttpExchange httpExchange, int httpErrorCode, String language, Exception exception) {
  if ((exception instanceof SerializationException || exception instanceof ServerException) && exception.getMessage() != null)
   result(httpExchange, httpErrorCode, Shared.getMessage(language, exception.getMessage()));
  else if (exception instanceof SerializationException && ((SerializationException) exception).getStackMessage() != null)
   result(httpExchange, httpErrorCode, ((SerializationException) exception).getStackMessage());
  else if (exception instanceof ServerException && ((ServerException) exception).getStackMessage() != null)
   result(httpExchange, httpErrorCode, ((ServerException) exception).getStackMessage());
  else {
   StringWriter sw = new StringWriter();
   exception.printStackTrace(new PrintWriter(sw));
   String message = sw.toString();
   result(httpExchange, httpErrorCode, message);
  }
 }

 /**
  * A null message sends an empty body with the given status.
  */
 protected void result(HttpExchange httpExchange, int httpErrorCode, String message) {
  try {
   if (message != null)
    result(httpExchange, httpErrorCode, message.getBytes(StandardCharsets.UTF_8));
   else
    result(httpExchange, httpErrorCode, new String().getBytes());
  } catch (Exception exception) {
   manageException(httpExchange, exception);
  }
 }

 /**
  * Always closes the exchange. Only an IOException whose text contains the specific phrase about
  * an aborted established connection restarts the server: stop with up to 10 seconds' delay, clear
  * the field, and connect again on the current thread. Every other exception only closes the
  * exchange.
  */
 private void manageException(HttpExchange httpExchange, Exception exception) {
  try {
   httpExchange.close();
  } catch (Exception innerException) {
  }
  if (exception instanceof IOException) {
   String message = exception.toString().toLowerCase();
   if (!message.contains("an established connection was aborted by the software in your host machine"))
    return;
   // A null server means the restart is already under way or no server exists, so nothing more is
   // done.
   if (server == null)
    return;
   Shared.traceError(name, "Disconnecting", exception);
   try {
    server.stop(10);
   } catch (Exception innerException) {
   }
   server = null;
   connect();
  }
 }
}
