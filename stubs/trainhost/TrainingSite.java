package trainhost;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the training site's server, which can't be had here (not the real site). It answers
 * GET /index.php?r=phoneapp/GetUserNewsDynamic over HTTPS from a JSON data file that maps each
 * session cookie to that user's {"news":[...],"notifys":[...]}: a request whose cookie header
 * carries a known session gets {"success":true,"data":...}, any other {"success":false}.
 */
public class TrainingSite {

    public static HttpsServer start(String dataFile, String keyStore, String password, int port) throws Exception {
        JSONObject sessions = new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/index.php", exchange -> {
            int status = 404;
            String body = "not found";
            if ("r=phoneapp/GetUserNewsDynamic".equals(exchange.getRequestURI().getQuery())) {
                status = 200;
                body = newsFor(sessions, exchange.getRequestHeaders().getFirst("Cookie"));
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** The items of the first session in the cookie header that the data knows. */
    static String newsFor(JSONObject sessions, String cookie) {
        try {
            for (String part : cookie == null ? new String[0] : cookie.split(";")) {
                JSONObject items = sessions.optJSONObject(part.trim());
                if (items != null) {
                    return new JSONObject().put("success", true).put("data", items).toString();
                }
            }
            return new JSONObject().put("success", false).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Arguments: the data file, then the key store that the build makes (target/site.p12). */
    public static void main(String[] args) throws Exception {
        start(args[0], args.length > 1 ? args[1] : "target/site.p12", "changeit", 443);
    }
}
