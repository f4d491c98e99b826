package art.servers;

import art.library.interop.InteropParameters;
import art.library.interop.InteropResponse;
import art.library.interop.serialization.Serialization;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.concurrent.Callable;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * Starts the program as its start command does, with the sample configuration on the test database
 */
public class Program {

    public static final String DATABASE = "jdbc:postgresql://localhost:5432/art_test";

    public static final String HTTP = "http://127.0.0.1:18080";

    public static final String WEB = "http://127.0.0.1:18081";

    public static final String KEYSTORE = "target/keystore.p12";

    /**
     * @param edits pairs of a text of the sample configuration and the text that replaces it
     */
    public static void start(String... edits) throws Exception{

        String json = Files.readString(Path.of("src/main/resources/configuration.json"))
            .replace("jdbc:postgresql://localhost:5432/art\"", DATABASE + "\"")
            .replace("\"keystore.p12\"", "\"" + KEYSTORE + "\"");
        for(int i = 0; i < edits.length; i += 2)
            json = json.replace(edits[i], edits[i + 1]);
        Path path = Path.of("target", "configuration-test.json");
        Files.writeString(path, json);

        if(!new File(KEYSTORE).exists())
            new ProcessBuilder("keytool", "-genkeypair", "-alias", "art", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", KEYSTORE, "-storepass", "changeit")
                .inheritIO().start().waitFor();

        try(Connection connection = DriverManager.getConnection(DATABASE, "art", "art")){
            connection.createStatement().execute("DROP TABLE IF EXISTS tracepersistance, devicepersistance");
        }

        // No window, unless the test asks for one
        System.setProperty("java.awt.headless", System.getProperty("java.awt.headless", "true"));
        Main.main(new String[]{path.toString()});

        // Not the debug listener: it keeps each connection until a write to it fails, up to its maximum
        waitFor(() -> answers(18001) && answers(18080) && answers(18443) && answers(18081));

    }

    public static boolean answers(int port){

        try(Socket socket = new Socket("127.0.0.1", port)){
            return true;
        } catch(Exception exception){
            return false;
        }

    }

    public static void waitFor(Callable<Boolean> condition) throws Exception{

        for(long end = System.currentTimeMillis() + 40000; System.currentTimeMillis() < end; Thread.sleep(100))
            try{
                if(condition.call())
                    return;
            } catch(Exception exception){
            }
        fail("Timed out");

    }

    /**
     * @return Returns the answer of the operation through the TCP listener.
     */
    public static InteropResponse tcp(String method, String... parameters) throws Exception{

        return (InteropResponse)Serialization.invoke(method, new InteropParameters(String.join("&", parameters)), "127.0.0.1", 18001, 10000);

    }

    public static HttpResponse<String> http(HttpClient client, String url, String... headers) throws Exception{

        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        if(headers.length > 0)
            request.headers(headers);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());

    }

    public static HttpResponse<String> http(String url, String... headers) throws Exception{

        return http(HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build(), url, headers);

    }

    /**
     * @return Returns a reader of the debug listener.
     */
    public static BufferedReader debug(Socket socket) throws Exception{

        socket.setSoTimeout(20000);
        return new BufferedReader(new InputStreamReader(socket.getInputStream()));

    }

    /**
     * @return Returns the first line of the reader that holds the text.
     */
    public static String readUntil(BufferedReader reader, String text) throws Exception{

        for(String line = reader.readLine(); line != null; line = reader.readLine())
            if(line.contains(text))
                return line;
        return fail("Not read: " + text);

    }

}
