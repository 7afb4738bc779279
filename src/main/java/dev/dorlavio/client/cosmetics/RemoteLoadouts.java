package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.api.cosmetics.CosmeticSlot;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

/**
 * The cache of other players' loadouts, keyed by UUID, with each new version staged until the
 * cosmetics it names are ready to render.
 */
public final class RemoteLoadouts {

    /** The longest a pending version waits for its cosmetics before it is shown anyway. */
    static final long SWAP_TIMEOUT_MS = 10_000;

    /**
     * One player's two-seat state. {@code shown} is the loadout being drawn; {@code pending} is a
     * newer version whose cosmetics are not all ready yet, and {@code since} is when it started
     * waiting.
     *
     * <p>Staging keeps the avatar from changing piece by piece while codes arrive: the old loadout
     * stays until the new one is complete (or the timeout runs out), then swaps in one step.</p>
     */
    record Swap(int version, Loadout shown, Loadout pending, long since) {

        /**
         * A version arrives: it stages if its cosmetics are not all ready and something is already
         * shown; otherwise it takes the seat at once. A first loadout is never staged, so first
         * renders never wait on the timeout.
         */
        static Swap arrive(Swap current, int version, Loadout incoming, Predicate<String> ready, long now) {
            Loadout shown = current == null ? Loadout.EMPTY : current.shown;
            // The stage only happens when something is already shown; an incomplete first loadout
            // is shown at once, with the missing pieces filling in as they become ready.
            if (!allReady(incoming, ready) && !shown.isEmpty()) {
                // Keep the original timer when replacing an already pending version, so newer
                // versions arriving while waiting don't restart the timeout.
                long since = current != null && current.pending != null ? current.since : now;
                return new Swap(version, shown, incoming, since);
            }
            // A complete arrival drops any pending version, even one that is newer than it.
            return new Swap(version, incoming, null, now);
        }

        /**
         * Re-checked on every read: a pending whose cosmetics are ready takes the seat, as does one
         * whose {@link RemoteLoadouts#SWAP_TIMEOUT_MS} has run out.
         */
        Swap settle(Predicate<String> ready, long now) {
            if (pending == null) return this;
            // Once 10 000 ms pass since staging, the pending version takes the seat even if it is
            // incomplete; e.g. staged at 1000, it is forced at 11000.
            if (now - since < SWAP_TIMEOUT_MS && !allReady(pending, ready)) return this;
            // since is carried over, but no longer used once pending is null.
            return new Swap(version, pending, null, since);
        }

        private static boolean allReady(Loadout loadout, Predicate<String> ready) {
            for (CosmeticSlot slot : CosmeticSlot.values()) {
                String id = loadout.idFor(slot);
                if (id != null && !ready.test(id)) return false;
            }
            return true;
        }
    }

    /** uuid → the two-seat state. */
    private static final Map<UUID, Swap> BY_PLAYER = new ConcurrentHashMap<>();

    /** A cosmetic id counts as ready once the catalog has its code. */
    private static final Predicate<String> READY = CosmeticsCatalog::hasCode;

    private RemoteLoadouts() {}

    /**
     * The loadout to draw for {@code player} this frame, settling a pending version if it is due.
     * Empty for anyone not in the cache.
     */
    public static Loadout loadoutFor(UUID player) {
        Swap swap = BY_PLAYER.get(player);
        if (swap == null) return Loadout.EMPTY;
        if (swap.pending != null) {
            Swap settled = swap.settle(READY, System.currentTimeMillis());
            // The conditional replace swaps only if no update has happened since the read; if it
            // loses the race the settled result is still returned this frame.
            if (settled != swap) BY_PLAYER.replace(player, swap, settled);  // benign race: next read wins
            return settled.shown;
        }
        return swap.shown;
    }

    /** True if any cached remote player wears {@code id} — shown or pending. */
    public static boolean isRemotelyWorn(String id) {
        for (Swap swap : BY_PLAYER.values()) {
            // Pending ids count, so cosmetics still loading for a staged version are reported as
            // worn.
            if (swap.shown.contains(id) || (swap.pending != null && swap.pending.contains(id))) return true;
        }
        return false;
    }

    /** uuid (as a string) → loadout version for every cached player. */
    public static Map<String, Integer> seenVersions() {
        Map<String, Integer> out = new HashMap<>();
        BY_PLAYER.forEach((uuid, swap) -> out.put(uuid.toString(), swap.version()));
        return out;
    }

    /** Record a player's loadout. Null/empty removes the player from the cache. */
    public static void update(UUID player, int version, Loadout loadout) {
        if (loadout == null || loadout.isEmpty()) {
            // An empty loadout removes the entry rather than staging, so the next loadout for that
            // player counts as a first one and is shown immediately.
            BY_PLAYER.remove(player);    // clears a pending too
            return;
        }
        // compute() so the new state is derived from the actual current value atomically.
        BY_PLAYER.compute(player, (id, current) -> Swap.arrive(current, version, loadout, READY, System.currentTimeMillis()));
    }

    /**
     * Drop every player in {@code asked} that is not in {@code present}. Returns the number of
     * entries removed.
     */
    public static int forgetAbsent(Collection<UUID> asked, Collection<UUID> present) {
        int dropped = 0;
        for (UUID id : asked) {
            // The null check counts only entries that were actually present in the cache.
            if (!present.contains(id) && BY_PLAYER.remove(id) != null) dropped++;
        }
        return dropped;
    }

    /** Forget every cached loadout. */
    public static void clear() {
        BY_PLAYER.clear();
    }
}
