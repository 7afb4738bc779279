package dev.dorlavio.client.presence;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongSupplier;

/**
 * The set of players who have been seen running Dorlavio.
 *
 * <p>Two sources fill it:
 * <ul>
 *   <li>The roster from {@code cinder:users} — replaced wholesale by each
 *       accepted packet.</li>
 *   <li>Merged service responses — added to until {@link #clear()}.</li>
 * </ul>
 *
 * <p>Accepted rosters are bounded and rate-limited because this state is driven
 * by arbitrary server payloads: at most {@code MAX_USERS} UUIDs enter each source,
 * and a server roster arriving within {@code MIN_PACKET_GAP_MS} of the last
 * accepted one is ignored.
 */
public final class DorlavioRoster {

    /** Generous for any real session; low enough to bound an adversarial sender. */
    public static final int MAX_USERS = 4096;
    public static final long MIN_PACKET_GAP_MS = 1_000L;

    private final LongSupplier clock;
    private volatile Set<UUID> fromServer = Set.of();
    private final Set<UUID> fromService = ConcurrentHashMap.newKeySet();
    /**
     * MIN_VALUE marks "nothing accepted yet", so the first roster always passes the gap check.
     */
    private volatile long lastAccepted = Long.MIN_VALUE;

    public DorlavioRoster() { this(System::currentTimeMillis); }

    DorlavioRoster(LongSupplier clock) { this.clock = clock; }

    /** Returns false when the packet came too soon after the last accepted one and was ignored. */
    public synchronized boolean acceptServerRoster(Collection<UUID> ids) {
        long now = clock.getAsLong();
        // With a 1000 ms gap, rosters at t=0, 500 and 1000 are accepted, ignored and accepted; an
        // ignored one does not move the window.
        if (lastAccepted != Long.MIN_VALUE && now - lastAccepted < MIN_PACKET_GAP_MS) {
            return false;
        }
        lastAccepted = now;

        Set<UUID> next = new LinkedHashSet<>();
        for (UUID id : ids) {
            if (id == null) continue;
            // Keeps the first 4096 non-null ids in order and drops the rest.
            if (next.size() >= MAX_USERS) break;
            next.add(id);
        }
        // An immutable snapshot is published in one volatile write, so contains never sees a
        // half-built set.
        fromServer = Set.copyOf(next);
        return true;
    }

    public void mergeService(Collection<UUID> ids) {
        for (UUID id : ids) {
            if (id == null) continue;
            // At the cap, ids already present are still allowed and new ones stop the merge; this
            // size check is not atomic with add.
            if (fromService.size() >= MAX_USERS && !fromService.contains(id)) return;
            fromService.add(id);
        }
    }

    public boolean contains(UUID id) {
        return fromServer.contains(id) || fromService.contains(id);
    }

    public synchronized void clear() {
        fromServer = Set.of();
        fromService.clear();
        lastAccepted = Long.MIN_VALUE;
    }

    public int size() {
        // Counts the union, so a player in both sources counts once.
        Set<UUID> union = new LinkedHashSet<>(fromServer);
        union.addAll(fromService);
        return union.size();
    }
}
