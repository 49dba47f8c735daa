// Stand-in for the app's three remote servers, all on 127.0.0.1: the JSON API
// (https://<server>:8080/API_V2.31/, see Api), the update server (http://<server>:82/updates/)
// and the image and video server (http://<server>:83/resources/, see Media). It serves its own
// data file, stubs/server/catalog.json, and never lets anyone log in.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Binds one HTTPS listener and two plain HTTP listeners on one address, all sharing a daemon
 * thread pool, and sends every exchange through serve, which logs the request line, turns an
 * exception from a route into a 500 JSON reply and writes the reply's bytes. apiAnswer hands the
 * request to Api and may re-indent a JSON object. updateAnswer builds its version answer from the
 * update object and updateVersionCode that reset loads. start must run before anything is served.
 * reset reloads the data file and empties the log, and stop closes the listeners and pool and
 * clears the singleton.
 */
public class StubServer {

    public static final int API_PORT = 8080;
    public static final int UPDATE_PORT = 82;
    public static final int MEDIA_PORT = 83;

    static final String DEFAULT_DATA = "stubs/server/catalog.json";
    static final String DEFAULT_KEYSTORE = "stubs/server/api.lam18.com.p12";
    static final String KEYSTORE_PASSWORD = "lam18stub";

    private static final String LISTENING = "stubserver.listening";
    private static StubServer instance;

    private final Path dataFile;
    private final Api api = new Api();
    private final List<HttpServer> servers = new ArrayList<>();
    private final List<String> requests = new ArrayList<>();
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-server");
        t.setDaemon(true);
        return t;
    });
    private JSONObject update;
    private volatile int updateVersionCode;
    private volatile boolean multiLineJson;

    private StubServer(Path dataFile) {
        this.dataFile = dataFile;
    }

    /**
     * Starts the server once per JVM; later calls return the same instance. Robolectric loads this
     * class once per sandbox (a test's own graphics mode makes another), so the JVM's properties
     * hold the stop of the copy that listens, and a new copy stops it before taking the ports.
     */
    public static synchronized StubServer start() {
        if (instance == null) {
            Object listening = System.getProperties().get(LISTENING);
            if (listening instanceof Runnable) {
                ((Runnable) listening).run();
            }
            StubServer server = new StubServer(Paths.get(System.getProperty("stub.data", DEFAULT_DATA)));
            try {
                server.reset();
                server.listen();
            } catch (Exception e) {
                server.stop();
                throw new IllegalStateException("stub server did not start: " + e, e);
            }
            instance = server;
            System.getProperties().put(LISTENING, (Runnable) server::stop);
        }
        return instance;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = start();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--update-version") && i + 1 < args.length) {
                server.setUpdateVersionCode(Integer.parseInt(args[++i]));
            }
        }
        System.out.println("stub: listening on " + System.getProperty("lam_dew.server", "127.0.0.1") + ": https " + API_PORT + ", http " + UPDATE_PORT
                + " and " + MEDIA_PORT + "; update versionCode " + server.updateVersionCode);
        new CountDownLatch(1).await();
    }

    /** The versionCode the update answer offers. */
    public void setUpdateVersionCode(int code) {
        updateVersionCode = code;
    }

    /** Whether the API answers its JSON objects indented over several lines, as a server may. */
    public void setMultiLineJson(boolean multiLine) {
        multiLineJson = multiLine;
    }

    /** The logged request lines ("POST /API_V2.31/menu/items"), oldest first. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    public synchronized void clearRequests() {
        requests.clear();
    }

    /** Back to the data file's state: favourites, adult flags, update code; clears the log. */
    public synchronized void reset() {
        try {
            JSONObject data = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8));
            api.reset(data);
            update = data.getJSONObject("update");
            updateVersionCode = update.getInt("versionCode");
            multiLineJson = false;
        } catch (Exception e) {
            throw new IllegalStateException("cannot read " + dataFile.toAbsolutePath() + ": " + e, e);
        }
        requests.clear();
    }

    public void stop() {
        synchronized (StubServer.class) {
            for (HttpServer server : servers) {
                server.stop(0);
            }
            servers.clear();
            pool.shutdownNow();
            if (instance == this) {
                instance = null;
            }
        }
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getByName(System.getProperty("lam_dew.server", "127.0.0.1"));

        HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, API_PORT), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        https.createContext("/", ex -> serve(ex, this::apiAnswer));
        servers.add(https);

        HttpServer updates = HttpServer.create(new InetSocketAddress(loopback, UPDATE_PORT), 0);
        updates.createContext("/", ex -> serve(ex, this::updateAnswer));
        servers.add(updates);

        HttpServer media = HttpServer.create(new InetSocketAddress(loopback, MEDIA_PORT), 0);
        media.createContext("/", ex -> serve(ex, e -> Media.answer(e.getRequestURI().getPath())));
        servers.add(media);

        for (HttpServer server : servers) {
            server.setExecutor(pool);
            server.start();
        }
    }

    private SSLContext sslContext() throws Exception {
        char[] password = KEYSTORE_PASSWORD.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("stub.keystore", DEFAULT_KEYSTORE)))) {
            keyStore.load(in, password);
        }
        // The JDK's own TLS, even when another provider (e.g. Conscrypt under Robolectric) is first.
        boolean jdk = Security.getProvider("SunJSSE") != null;
        KeyManagerFactory kmf = jdk ? KeyManagerFactory.getInstance("SunX509", "SunJSSE")
                : KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext context = jdk ? SSLContext.getInstance("TLS", "SunJSSE") : SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    // ---------------------------------------------------------------- answers

    private Reply apiAnswer(HttpExchange ex) throws Exception {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply = api.answer(ex.getRequestURI().getRawPath(), ex.getRequestURI().getRawQuery(),
                ex.getRequestHeaders().getFirst("Authorization"), body, host(ex));
        if (multiLineJson && reply.body.length > 0 && reply.body[0] == '{') {
            return Reply.json(reply.status, new JSONObject(new String(reply.body, StandardCharsets.UTF_8)).toString(2));
        }
        return reply;
    }

    private Reply updateAnswer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        String apk = update.getString("apk");
        if (path.equals("/updates/version_prod.json")) {
            JSONObject answer = new JSONObject();
            answer.put("updateMessage", update.getString("updateMessage"));
            answer.put("url", "http://" + host(ex) + ":" + UPDATE_PORT + "/updates/" + apk);
            answer.put("versionCode", updateVersionCode);
            return Reply.json(200, answer);
        }
        if (path.equals("/updates/" + apk)) {
            return new Reply(200, "application/vnd.android.package-archive", Media.apk());
        }
        return Reply.text(404, "not found");
    }

    // ---------------------------------------------------------------- plumbing

    interface Route {
        Reply answer(HttpExchange ex) throws Exception;
    }

    /** A status, a content type and the bytes to send. */
    static class Reply {
        final int status;
        final String type;
        final byte[] body;

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        /** One JSON line, as the API answers. */
        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8",
                    (json.toString() + "\n").getBytes(StandardCharsets.UTF_8));
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void serve(HttpExchange ex, Route route) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        String line = ex.getRequestMethod() + " " + ex.getRequestURI().getRawPath() + (query == null ? "" : "?" + query);
        Reply reply;
        try {
            reply = route.answer(ex);
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, "{\"error\":\"error interno del stub\"}");
        }
        synchronized (this) {
            requests.add(line);
        }
        System.out.println("stub: " + line + " " + reply.status);
        try (ex) {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            boolean noBody = reply.body.length == 0 || ex.getRequestMethod().equals("HEAD");
            ex.sendResponseHeaders(reply.status, noBody ? -1 : reply.body.length);
            if (!noBody) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        }
    }

    /** The host the request came to (Host header without the port), so URLs point back here. */
    static String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        if (host == null || host.isEmpty()) {
            return "127.0.0.1";
        }
        if (host.startsWith("[")) {
            return host.substring(0, host.indexOf(']') + 1);
        }
        int colon = host.indexOf(':');
        return colon < 0 ? host : host.substring(0, colon);
    }
}
