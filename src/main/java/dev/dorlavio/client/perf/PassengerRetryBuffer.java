package dev.dorlavio.client.perf;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

/**
 * Holds set-passengers packets for vehicles that are not known yet, so they can be applied once
 * the vehicle spawns. Entries are bounded in number and older ones are swept on every store.
 */
public final class PassengerRetryBuffer {
	/**
	 * Once 64 vehicles are pending, further packets are dropped rather than evicting older ones; a
	 * repeat id still counts against the cap before its put would replace it.
	 */
	private static final int MAX_PENDING = 64;
	private static final long TTL_NANOS = 5_000_000_000L;

	private record Entry(ClientboundSetPassengersPacket packet, long storedAt) {}

	/**
	 * A plain HashMap with no locking, so store and take must be called from the same thread.
	 */
	private static final Map<Integer, Entry> PENDING = new HashMap<>();

	private PassengerRetryBuffer() {
	}

	public static void store(final int vehicleId, final ClientboundSetPassengersPacket packet) {
		// Sweeping first lets entries older than five seconds free up slots before the cap is
		// checked.
		purge();
		if (PENDING.size() >= MAX_PENDING) return;
		PENDING.put(vehicleId, new Entry(packet, System.nanoTime()));
	}

	/** Removes and returns the stashed passenger packet for a just-spawned vehicle, or null. */
	public static ClientboundSetPassengersPacket take(final int entityId) {
		// Returning early skips the boxing of the id when there is nothing pending.
		if (PENDING.isEmpty()) return null;
		final Entry entry = PENDING.remove(entityId);
		return entry != null ? entry.packet() : null;
	}

	private static void purge() {
		if (PENDING.isEmpty()) return;
		// Entries stored exactly at the cutoff are kept; only strictly older ones go.
		final long cutoff = System.nanoTime() - TTL_NANOS;
		final Iterator<Entry> iterator = PENDING.values().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().storedAt() < cutoff) iterator.remove();
		}
	}
}
