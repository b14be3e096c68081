// Stand-in for the portal's stream server (https://node.portal.example/api/notifications/stream),
// which can't be had here. It serves HTTPS on 127.0.0.1:443 with the certificate for
// node.portal.example that the build makes with keytool (target/stub.p12). Each GET of
// /api/notifications/stream is logged with its query, answered 200 as text/event-stream with each
// line of the events file as "data: <line>" and a blank line, then kept open with a ping event
// every 15 s, well inside the app's 45 s read timeout, until the client leaves.
//
// Run: java stubs/StreamServer.java <events file> target/stub.p12

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StreamServer {
    private static final char[] PASSWORD = "lanvero".toCharArray();

    public static void main(String[] args) throws Exception {
        List<String> events = Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8);
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(new File(args[1]), PASSWORD), PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/api/notifications/stream", exchange -> {
            System.out.println("GET " + exchange.getRequestURI().getPath() + " query: " + exchange.getRequestURI().getQuery());
            exchange.getResponseHeaders().set("Content-Type", "text/event-stream");
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (String line : events) send(out, line);
                while (true) {
                    Thread.sleep(15000);
                    send(out, "{\"type\":\"ping\"}");
                }
            } catch (IOException | InterruptedException e) {
                System.out.println("stream closed");
            }
        });
        server.start();
        System.out.println("listening on https://127.0.0.1:443");
    }

    private static void send(OutputStream out, String line) throws IOException {
        out.write(("data: " + line + "\n\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
