// Stand-in for the game's net.minecraft.network.PacketProcessor: not the real game; the queue of received packets
// that the game thread drains once per tick.
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;

public class PacketProcessor implements AutoCloseable {
    private final Queue<ListenerAndPacket<?>> packetsToBeHandled = new ConcurrentLinkedQueue<>();
    private boolean closed;

    public <T extends PacketListener> void scheduleIfPossible(T listener, Packet<T> packet) {
        if (!closed) packetsToBeHandled.add(new ListenerAndPacket<>(listener, packet));
    }

    /** Handles every queued packet in arrival order; stops when closed. */
    public void processQueuedPackets() {
        while (!closed) {
            ListenerAndPacket<?> next = packetsToBeHandled.poll();
            if (next == null) break;
            next.handle();
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    record ListenerAndPacket<T extends PacketListener>(T listener, Packet<T> packet) {
        public void handle() {
            packet.handle(listener);
        }
    }
}
