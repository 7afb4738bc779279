package dev.dorlavio.client.discord;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.UUID;

/**
 * Minimal client for the Discord local IPC, spoken over a named pipe on Windows
 * and a unix-domain socket elsewhere. Covers exactly what presence needs: the
 * handshake and the two frames around {@code SET_ACTIVITY}.
 *
 * <p>Frames are {@code opcode:int-le, length:int-le, json[length]}. This class
 * does no locking of its own.
 */
final class DiscordIpc implements Closeable {

    private static final int OP_HANDSHAKE = 0;
    private static final int OP_FRAME = 1;
    private static final int OP_CLOSE = 2;
    private static final int OP_PING = 3;
    private static final int OP_PONG = 4;

    /** Guard against a corrupt or hostile length field. */
    private static final int MAX_FRAME = 1 << 20;

    private static final Gson GSON = new Gson();

    /** A bidirectional byte pipe to the Discord IPC endpoint. */
    private interface Wire extends Closeable {
        void write(byte[] bytes) throws IOException;

        void readFully(byte[] into) throws IOException;
    }

    private final Wire wire;

    private DiscordIpc(Wire wire) {
        this.wire = wire;
    }

    /**
     * Connects and completes the handshake, trying socket slots 0–9.
     *
     * @throws IOException if no slot accepted a connection, or the handshake was
     *                     refused
     */
    static DiscordIpc connect(String clientId) throws IOException {
        IOException last = null;
        // Slots are tried in order, and the first to answer READY wins. A slot that opens but
        // fails the handshake is closed, and its error is kept to rethrow if no later slot works.
        for (int i = 0; i < 10; i++) {
            Wire wire = open(i);
            if (wire == null) continue;
            DiscordIpc ipc = new DiscordIpc(wire);
            try {
                JsonObject hello = new JsonObject();
                hello.addProperty("v", 1);
                hello.addProperty("client_id", clientId);
                ipc.send(OP_HANDSHAKE, hello);
                JsonObject ready = ipc.awaitFrame();
                // The reply must carry evt as a JSON primitive equal to READY. Anything else,
                // including a missing evt, fails the slot.
                if (!"READY".equals(ready.has("evt") && ready.get("evt").isJsonPrimitive()
                        ? ready.get("evt").getAsString() : null)) {
                    throw new IOException("handshake reply was not READY: " + ready);
                }
                return ipc;
            } catch (IOException e) {
                ipc.close();
                last = e;
            }
        }
        // If no exception was recorded, no slot opened at all.
        throw last != null ? last : new IOException("no discord-ipc pipe found");
    }

    /** Opens slot {@code i} for the host OS, or null when Discord is not listening there. */
    private static Wire open(int i) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Any os.name containing "win" takes the named-pipe path and never falls through to the
        // socket search.
        if (os.contains("win")) {
            try {
                RandomAccessFile raf = new RandomAccessFile("\\\\.\\pipe\\discord-ipc-" + i, "rw");
                return new Wire() {
                    @Override public void write(byte[] b) throws IOException { raf.write(b); }
                    @Override public void readFully(byte[] b) throws IOException { raf.readFully(b); }
                    @Override public void close() throws IOException { raf.close(); }
                };
            } catch (IOException e) {
                return null; // pipe absent for this slot
            }
        }
        // Look for the socket in XDG_RUNTIME_DIR, then TMPDIR, then /tmp.
        for (String dir : new String[] {
            System.getenv("XDG_RUNTIME_DIR"), System.getenv("TMPDIR"), "/tmp"
        }) {
            if (dir == null || dir.isEmpty()) continue;
            Path socket = Path.of(dir, "discord-ipc-" + i);
            // Missing paths are skipped without a connect attempt. A file that exists but refuses
            // the connection is skipped in the catch below.
            if (!Files.exists(socket)) continue;
            try {
                SocketChannel ch = SocketChannel.open(StandardProtocolFamily.UNIX);
                ch.connect(UnixDomainSocketAddress.of(socket));
                return new Wire() {
                    @Override public void write(byte[] b) throws IOException {
                        // SocketChannel.write may write only part of the buffer, so this loops
                        // until every byte is out.
                        ByteBuffer buf = ByteBuffer.wrap(b);
                        while (buf.hasRemaining()) ch.write(buf);
                    }

                    @Override public void readFully(byte[] b) throws IOException {
                        ByteBuffer buf = ByteBuffer.wrap(b);
                        while (buf.hasRemaining()) {
                            // read returns -1 at end of stream. Without this check the loop would
                            // spin forever on a closed socket.
                            if (ch.read(buf) < 0) throw new EOFException("discord ipc closed");
                        }
                    }

                    @Override public void close() throws IOException { ch.close(); }
                };
            } catch (IOException e) {
                // connection refused, e.g. a stale socket file. Try the next.
            }
        }
        return null;
    }

    /** Sends a {@code SET_ACTIVITY}, or clears it when {@code activity} is null. */
    void setActivity(JsonObject activity) throws IOException {
        JsonObject args = new JsonObject();
        args.addProperty("pid", (int) ProcessHandle.current().pid());
        if (activity != null) args.add("activity", activity);
        JsonObject cmd = new JsonObject();
        cmd.addProperty("cmd", "SET_ACTIVITY");
        cmd.add("args", args);
        cmd.addProperty("nonce", UUID.randomUUID().toString());
        send(OP_FRAME, cmd);
        // Discord answers with an ERROR event when it rejects the payload.
        JsonObject reply = awaitFrame();
        // Exactly one frame is read back and taken as this command's reply. Any evt other than
        // ERROR counts as accepted.
        if (reply.has("evt") && reply.get("evt").isJsonPrimitive() && "ERROR".equals(reply.get("evt").getAsString())) {
            throw new IOException("SET_ACTIVITY rejected: " + reply.get("data"));
        }
    }

    private void send(int opcode, JsonObject payload) throws IOException {
        byte[] json = GSON.toJson(payload).getBytes(StandardCharsets.UTF_8);
        // The 8-byte header is the opcode, then the UTF-8 byte length (not the character count),
        // both little-endian.
        ByteBuffer frame = ByteBuffer.allocate(8 + json.length).order(ByteOrder.LITTLE_ENDIAN);
        frame.putInt(opcode).putInt(json.length).put(json);
        wire.write(frame.array());
    }

    /**
     * Reads one application frame, answering pings and skipping them. Blocks until a
     * frame arrives.
     */
    private JsonObject awaitFrame() throws IOException {
        while (true) {
            byte[] header = new byte[8];
            wire.readFully(header);
            ByteBuffer head = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
            int opcode = head.getInt();
            int length = head.getInt();
            // A negative length appears when the field's top bit is set. Both bounds are checked
            // before the body buffer is allocated, capping it at 1 MiB.
            if (length < 0 || length > MAX_FRAME) {
                throw new IOException("bad ipc frame length " + length);
            }
            byte[] body = new byte[length];
            wire.readFully(body);
            // The whole body is read before dispatch, so the stream stays aligned on frame
            // boundaries even for frames that are not returned.
            switch (opcode) {
                case OP_FRAME:
                    return GSON.fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
                case OP_PING: {
                    // Echo the body back as a pong.
                    ByteBuffer pong = ByteBuffer.allocate(8 + length).order(ByteOrder.LITTLE_ENDIAN);
                    pong.putInt(OP_PONG).putInt(length).put(body);
                    // After the pong, the loop reads the next frame, so pings never reach the
                    // caller.
                    wire.write(pong.array());
                    break;
                }
                case OP_CLOSE:
                    throw new IOException("discord closed the connection: "
                        + new String(body, StandardCharsets.UTF_8));
                // Handshake and pong opcodes from the peer are unexpected here and end the
                // connection with an error.
                default:
                    throw new IOException("unexpected ipc opcode " + opcode);
            }
        }
    }

    @Override
    public void close() {
        // Close errors are swallowed so callers can close during error handling without raising a
        // second exception.
        try { wire.close(); } catch (IOException ignored) {}
    }
}
