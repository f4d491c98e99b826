package art.servers.controller;

import art.servers.Shared;
import art.servers.configuration.ConfigurationListenerHttp;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ControllerListenerHttps extends ControllerListenerHttp {

 public ControllerListenerHttps(ConfigurationListenerHttp configuration) {
  super(configuration);
  name = Shared.getMessage("Listener https");
  setName(getClass().getName() + " : " + name);
 }

 // The contexts of the HTTP listener over TLS, with the key store of the configuration
 @Override
 protected void connect() {
  try {
   char[] password = configuration.keystorePassword.toCharArray();
   KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
   keyManagerFactory.init(KeyStore.getInstance(new File(configuration.keystore), password), password);
   SSLContext sslContext = SSLContext.getInstance("TLS");
   sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
   HttpsServer httpsServer = HttpsServer.create(new InetSocketAddress(configuration.port), 0);
   httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
   server = httpsServer;
   contexts();
   server.setExecutor(Executors.newCachedThreadPool());
   server.start();
   Shared.traceInformation(name, "Listening", Shared.getMessage("Port") + " = " + configuration.port);
  } catch (Exception exception) {
   server = null;
   Shared.traceError(name, "Listening", Shared.getMessage("Port") + " = " + configuration.port, exception);
  }
 }
}
