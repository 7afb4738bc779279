// Stands in for the Discord desktop app's local IPC endpoint (the discord-ipc-0 unix socket): not the real app;
// it answers the handshake with READY and each command with a reply, and keeps the last activity set.
package standin.discord;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.EOFException;
import java.io.IOException;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** Frames are {@code opcode:int-le, length:int-le, json[length]}, as the mod's DiscordIpc writes them. */
public final class DiscordIpcServer {
    private static final int OP_HANDSHAKE = 0, OP_FRAME = 1, OP_CLOSE = 2, OP_PING = 3, OP_PONG = 4;
    private static final Gson GSON = new Gson();

    private final ServerSocketChannel server;
    private volatile JsonObject activity;
    /** The connection that set {@link #activity}. */
    private volatile SocketChannel setter;

    private DiscordIpcServer(ServerSocketChannel server) {
        this.server = server;
    }

    /** The first folder the mod looks in: XDG_RUNTIME_DIR, then TMPDIR, then /tmp. */
    public static Path defaultDir() {
        for (String dir : new String[] {System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR")}) {
            if (dir != null && !dir.isEmpty()) return Path.of(dir);
        }
        return Path.of("/tmp");
    }

    /** Listens on {@code dir/discord-ipc-0}; a stale socket file is replaced, a live one is left alone. */
    public static DiscordIpcServer start(Path dir) throws IOException {
        Path socket = dir.resolve("discord-ipc-0");
        if (Files.exists(socket)) {
            if (listening(socket)) throw new IOException(socket + " is in use by another program");
            Files.delete(socket);
        }
        ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(socket));
        DiscordIpcServer ipc = new DiscordIpcServer(server);
        Thread accept = new Thread(ipc::acceptLoop, "standin-discord-ipc");
        accept.setDaemon(true);
        accept.start();
        return ipc;
    }

    private static boolean listening(Path socket) {
        try (SocketChannel probe = SocketChannel.open(StandardProtocolFamily.UNIX)) {
            probe.connect(UnixDomainSocketAddress.of(socket));
            return true;
        } catch (IOException refused) {
            return false;
        }
    }

    /** The activity last set, or null when none is set or it was cleared. */
    public JsonObject lastActivity() {
        return activity;
    }

    private void acceptLoop() {
        while (server.isOpen()) {
            try {
                SocketChannel ch = server.accept();
                Thread conn = new Thread(() -> serve(ch), "standin-discord-conn");
                conn.setDaemon(true);
                conn.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void serve(SocketChannel ch) {
        try (ch) {
            while (true) {
                ByteBuffer head = read(ch, 8);
                int op = head.getInt();
                int length = head.getInt();
                byte[] body = read(ch, length).array();
                // The handshake body, with its version and client_id, is never read here and READY
                // carries only v; the Discord app checks the client_id, and its READY data also
                // holds config and user.
                if (op == OP_HANDSHAKE) {
                    JsonObject data = new JsonObject();
                    data.addProperty("v", 1);
                    JsonObject ready = new JsonObject();
                    ready.addProperty("cmd", "DISPATCH");
                    ready.addProperty("evt", "READY");
                    ready.add("data", data);
                    write(ch, OP_FRAME, GSON.toJson(ready).getBytes(StandardCharsets.UTF_8));
                } else if (op == OP_FRAME) {
                    write(ch, OP_FRAME, GSON.toJson(command(ch, GSON.fromJson(
                            new String(body, StandardCharsets.UTF_8), JsonObject.class))).getBytes(StandardCharsets.UTF_8));
                } else if (op == OP_PING) {
                    write(ch, OP_PONG, body);
                } else {
                    return; // OP_CLOSE or anything unexpected ends the connection
                }
            }
        } catch (IOException | RuntimeException gone) {
            // the client went away or sent a broken frame
        } finally {
            // As the app does, an activity goes away with the connection that set it.
            if (setter == ch) activity = null;
        }
    }

    private JsonObject command(SocketChannel ch, JsonObject cmd) {
        JsonObject reply = new JsonObject();
        String name = cmd.has("cmd") ? cmd.get("cmd").getAsString() : "";
        reply.addProperty("cmd", name);
        if (cmd.has("nonce")) reply.add("nonce", cmd.get("nonce"));
        if ("SET_ACTIVITY".equals(name)) {
            JsonObject args = cmd.getAsJsonObject("args");
            activity = args != null && args.get("activity") instanceof JsonObject a ? a : null;
            setter = ch;
            if (activity != null) reply.add("data", activity);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("code", 4000);
            error.addProperty("message", "unknown command " + name);
            reply.addProperty("evt", "ERROR");
            reply.add("data", error);
        }
        return reply;
    }

    private static ByteBuffer read(SocketChannel ch, int n) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(n).order(ByteOrder.LITTLE_ENDIAN);
        while (buf.hasRemaining()) {
            if (ch.read(buf) < 0) throw new EOFException();
        }
        return buf.flip();
    }

    private static void write(SocketChannel ch, int op, byte[] body) throws IOException {
        ByteBuffer frame = ByteBuffer.allocate(8 + body.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(op).putInt(body.length).put(body).flip();
        while (frame.hasRemaining()) ch.write(frame);
    }
}
