/*
 * Stand-in for the App's service (app.learning-app.example) and its media host
 * (media.vendor.example), which can't be reached here. An HTTPS server on 127.0.0.1:443 serving
 * the files of a folder, one sub-folder per host. A path names its file, or the one file beside it
 * named path + ".<ext>" (the extension gives the content type), and "/" names "index". A
 * ".redirect" file answers 302 to the address it holds. Every answer carries X-XZD-Environment
 * from the setting standin.environment (default xzd-production); "/" also sets a session cookie.
 * The certificate comes from the key store that javax.net.ssl.keyStore names.
 * Run on its own: java -Djavax.net.ssl.keyStore=... -Djavax.net.ssl.keyStorePassword=... StandInService.java FOLDER
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInService {
    private static final Map<String, String> TYPES = Map.of("html", "text/html; charset=utf-8",
        "pdf", "application/pdf", "json", "application/json", "mp4", "video/mp4", "mp3", "audio/mpeg");

    private StandInService() {}

    public static void main(String[] args) throws Exception { start(Paths.get(args[0])); }

    public static HttpsServer start(Path folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.keyStore")))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", exchange -> serve(folder.toAbsolutePath().normalize(), exchange));
        server.start();
        return server;
    }

    private static void serve(Path folder, HttpExchange exchange) throws IOException {
        try (exchange) {
            Headers headers = exchange.getResponseHeaders();
            headers.set("X-XZD-Environment", System.getProperty("standin.environment", "xzd-production"));
            String path = exchange.getRequestURI().getPath();
            if ("/".equals(path)) headers.add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; Secure; HttpOnly");
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Path file = find(folder, folder.resolve(host).resolve((path.endsWith("/") ? path + "index" : path).substring(1)));
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String name = file.getFileName().toString();
            String extension = name.substring(name.lastIndexOf('.') + 1);
            if ("redirect".equals(extension)) {
                headers.set("Location", Files.readString(file).trim());
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            byte[] body = Files.readAllBytes(file);
            headers.set("Content-Type", TYPES.getOrDefault(extension, "application/octet-stream"));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /** The file itself, or the one file beside it whose name is the requested name plus an extension. */
    private static Path find(Path folder, Path requested) throws IOException {
        Path target = requested.normalize();
        if (!target.startsWith(folder) || target.getParent() == null) return null;
        if (Files.isRegularFile(target)) return target;
        if (!Files.isDirectory(target.getParent())) return null;
        String prefix = target.getFileName() + ".";
        try (Stream<Path> files = Files.list(target.getParent())) {
            return files.filter(file -> file.getFileName().toString().startsWith(prefix)).findFirst().orElse(null);
        }
    }
}
