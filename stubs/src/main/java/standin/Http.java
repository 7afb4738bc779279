// Helpers shared by the outside-service stand-ins (standin.presence, standin.modrinth): not a real service;
// starting a loopback HTTP server, loading a bundled resource and writing a reply.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class Http {
    private Http() {}

    /**
     * Starts {@code server} from a daemon thread named {@code threadName} and waits for that: the server's
     * dispatcher thread inherits daemon status from the thread that starts it, so it never holds the JVM open.
     */
    public static void start(HttpServer server, String threadName) {
        Thread starter = new Thread(server::start, threadName);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The UTF-8 text of the resource {@code name} next to {@code owner} (stubs/src/main/resources). */
    public static String resource(Class<?> owner, String name) throws IOException {
        try (InputStream in = owner.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException(owner.getPackageName().replace('.', '/') + "/" + name + " is not on the class path");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Replies with {@code json} as UTF-8 application/json. */
    public static void json(HttpExchange ex, int status, String json) throws IOException {
        send(ex, status, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Replies with {@code bytes} as {@code type}; an empty body is sent as no body. */
    public static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) ex.getResponseBody().write(bytes);
    }
}
