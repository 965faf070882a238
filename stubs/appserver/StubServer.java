/*
 * Stand-in for the app's own server, which can't be had here: a small working replacement on the
 * JDK's HTTPS server, listening on localhost with the self-signed certificate of localhost.p12
 * beside it (password "stubserver"), which its clients trust through tls(). It answers the update
 * check from a folder of APK files named by their versionCode (e.g. 202041.apk) and serves those
 * files, keeps the block-off (release) requests it is sent, and answers the admin pages.
 *
 * Start (from the project's root): java stubs/appserver/StubServer.java PORT APK_FOLDER
 * then point the app at it with -Dserver.host=localhost:PORT/
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class StubServer {
    private final HttpsServer server;
    private final File apkFolder;
    private final List<Map<String, String>> blockOffRequests = Collections.synchronizedList(new ArrayList<>());
    private final List<String> updateChecks = Collections.synchronizedList(new ArrayList<>());

    private StubServer(int port, File apkFolder) throws IOException {
        this.apkFolder = apkFolder;
        server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls()));
        server.createContext("/update/", this::updateCheck);
        server.createContext("/apk/", this::apk);
        server.createContext("/blockoff/", this::blockOffRequest);
        server.createContext("/admin", this::adminPage);
        server.start();
    }

    /** Starts on the port (0: a free one), serving the APK files of the folder. */
    public static StubServer start(int port, File apkFolder) throws IOException {
        return new StubServer(port, apkFolder);
    }

    /**
     * TLS with the key and certificate of localhost.p12: the server's, and, as a socket factory,
     * its clients' trust.
     */
    public static SSLContext tls() throws IOException {
        char[] password = "stubserver".toCharArray();
        try (InputStream in = new FileInputStream("stubs/appserver/localhost.p12")) {
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init(keys);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return tls;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The release requests received, each as its form fields. */
    public List<Map<String, String>> blockOffRequests() {
        return blockOffRequests;
    }

    /** The paths of the update checks received. */
    public List<String> updateChecks() {
        return updateChecks;
    }

    public void stop() {
        server.stop(0);
    }

    /** "version\r\nurl\r\n" of the newest APK, or an empty body when there is none. */
    private void updateCheck(HttpExchange exchange) throws IOException {
        updateChecks.add(exchange.getRequestURI().getPath());
        int newest = -1;
        File[] files = apkFolder.listFiles();
        for (File file : files == null ? new File[0] : files) {
            String name = file.getName();
            if (name.matches("\\d+\\.apk")) {
                newest = Math.max(newest, Integer.parseInt(name.substring(0, name.length() - 4)));
            }
        }
        String body = newest < 0 ? "" : newest + "\r\nhttps://localhost:" + port() + "/apk/" + newest + ".apk\r\n";
        send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    private void apk(HttpExchange exchange) throws IOException {
        File file = new File(apkFolder, new File(exchange.getRequestURI().getPath()).getName());
        if (file.isFile()) {
            send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private void blockOffRequest(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        if (!"POST".equals(exchange.getRequestMethod()) || form.getOrDefault("appname", "").isEmpty()) {
            send(exchange, 400, "text/plain", "appname is missing".getBytes(StandardCharsets.UTF_8));
            return;
        }
        blockOffRequests.add(form);
        System.out.println("block-off request " + exchange.getRequestURI().getPath() + ": " + form);
        send(exchange, 200, "text/plain", "OK".getBytes(StandardCharsets.UTF_8));
    }

    private void adminPage(HttpExchange exchange) throws IOException {
        String page = "<html><body><h1>Admin page</h1><p>" + exchange.getRequestURI().getPath() + "</p></body></html>";
        send(exchange, 200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        StubServer server = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "."));
        System.out.println("stub server on https://localhost:" + server.port() + "/");
    }
}
