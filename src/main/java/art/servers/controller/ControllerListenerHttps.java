/*
 * The HTTP listener served over TLS. It keeps the parent's setup and only replaces the server it
 * creates with an HttpsServer built from the configured key store.
 */
package art.servers.controller;

import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ControllerListenerHttps extends ControllerListenerHttp {

 public ControllerListenerHttps(ConfigurationListenerHttp configuration) {
  super(configuration);
  // The name comes from the "Listener https" message and also labels the thread.
  name = Shared.getMessage("Listener https");
  setName(getClass().getName() + " : " + name);
 }

 // The server of the HTTP listener over TLS, with the key store of the configuration
 @Override
 protected HttpServer createServer() throws Exception {
  // The key store path and its password must both be set; the same password opens the store and
  // its keys.
  char[] password = configuration.keystorePassword.toCharArray();
  KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
  // KeyStore.getInstance(File, char[]) works out from the file whether the store is PKCS12 or JKS.
  keyManagerFactory.init(KeyStore.getInstance(new File(configuration.keystore), password), password);
  SSLContext sslContext = SSLContext.getInstance("TLS");
  // No trust managers or random source are given, so the platform defaults apply; the server only
  // presents its own key.
  sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
  // A backlog of 0 leaves the queue length to the system default.
  HttpsServer server = HttpsServer.create(new InetSocketAddress(configuration.port), 0);
  server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
  return server;
 }
}
