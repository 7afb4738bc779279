package dev.dorlavio.client.emotes;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Emotes played by other players: which emote runs on whom, and when each run
 * starts and stops relative to the player's entity.
 *
 * <p>Runs arrive either as a full snapshot ({@link #sync}) or as a single pushed
 * update ({@link #applyPush}). A run is identified by its emote and its start
 * time; two start times within {@link #SAME_RUN_TOLERANCE_MS} count as the same
 * run. The last run started per player is remembered so that a stopped entry for
 * a run that was already played is not replayed.
 */
public final class RemoteEmotes {

    /**
     * One player's emote state as received: the emote id, how long the run has
     * played ({@code ageMs}), and how long ago it was stopped
     * ({@code stoppedAgeMs}, negative while still playing).
     */
    public record Incoming(String id, long ageMs, long stoppedAgeMs) {
        /**
         * A stop age of zero already counts as stopped; only a negative value means the run is
         * still playing.
         */
        boolean stopped() { return stoppedAgeMs >= 0; }
    }

    /** One player's live emote run, keyed in {@link #BY_PLAYER} by uuid. */
    static final class Active {
        final UUID player;
        /** The emote being played. */
        final Emote emote;
        /** Start time of the run, used to recognise the same run in later updates. */
        final long runStamp;
        /** Local wall-clock time the run's age is counted from ({@code now - ageMs}). */
        final long startedAtMs;
        /**
         * Integer.MIN_VALUE marks an entity not yet seen, so the first tick always re-indexes this
         * run.
         */
        volatile int entityId = Integer.MIN_VALUE;
        /** Entity tick at which this run started; {@code NaN} until the entity is seen. */
        volatile float startAge = Float.NaN;
        /** Entity tick at which the run stopped; {@code NaN} while live. */
        volatile float stopAge = Float.NaN;
        /** Set when the run should stop on the next tick. */
        volatile boolean stopRequested;

        Active(UUID player, Emote emote, long ageMs, long runStamp) {
            this.player = player;
            this.emote = emote;
            // Anchors the run in wall-clock time, so its age keeps counting correctly until the
            // entity is first seen on a tick.
            this.startedAtMs = System.currentTimeMillis() - ageMs;
            this.runStamp = runStamp;
        }
    }

    /** Live runs by player uuid; iterated on the client tick thread. */
    private static final Map<UUID, Active> BY_PLAYER = new ConcurrentHashMap<>();
    /** Live runs by entity id, for the render path. */
    private static final Map<Integer, Active> BY_ENTITY = new ConcurrentHashMap<>();

    /** Two run start times within this window are the same run. */
    private static final long SAME_RUN_TOLERANCE_MS = 2000L;

    /** The last run started, by player — guards against replaying a finished run. */
    private record RecentRun(String id, long startedAtMs) { }
    private static final Map<UUID, RecentRun> RECENT = new ConcurrentHashMap<>();

    private RemoteEmotes() { }

    public static void init() {
        ClientTickEvents.END_CLIENT_TICK.register(RemoteEmotes::tick);
    }

    /**
     * Reconcile the live runs against {@code incoming}, the full per-player state:
     * present runs start or update, runs of absent players are asked to stop.
     */
    public static void sync(Map<UUID, Incoming> incoming, UUID localPlayer) {
        long now = System.currentTimeMillis();
        // Forget run records older than two minutes.
        RECENT.values().removeIf(run -> now - run.startedAtMs() > 120_000L);
        for (Map.Entry<UUID, Incoming> entry : incoming.entrySet()) {
            applyEntry(entry.getKey(), entry.getValue(), localPlayer, now);
        }
        // A player absent from the snapshot has no run anymore.
        for (Active active : BY_PLAYER.values()) {
            // Only a stop is requested here; the tick removes the run five ticks later, so render
            // code can still see it meanwhile.
            if (!incoming.containsKey(active.player)) active.stopRequested = true;
        }
    }

    /** Apply a single update for {@code uuid}. */
    public static void applyPush(UUID uuid, Incoming in, UUID localPlayer) {
        applyEntry(uuid, in, localPlayer, System.currentTimeMillis());
    }

    /** One player's current run — the shared body of {@link #sync} and {@link #applyPush}. */
    private static void applyEntry(UUID uuid, Incoming in, UUID localPlayer, long now) {
        if (uuid.equals(localPlayer)) return; // the local player's own emote is not handled here
        Emote emote = EmoteCatalog.byId(in.id());
        if (emote == null) return;
        // Start times are rebuilt locally from ages, so network delay shifts them; the 2000 ms
        // tolerance absorbs that drift.
        long startedAt = now - in.ageMs();

        Active current = BY_PLAYER.get(uuid);
        boolean sameRun = current != null && current.emote == emote
            && Math.abs(current.runStamp - startedAt) < SAME_RUN_TOLERANCE_MS;

        if (in.stopped()) {
            // A one-shot that ran (almost) its whole duration before stopping.
            long runMs = in.ageMs() - in.stoppedAgeMs();
            // A one-shot counts as complete within 250 ms of its length; a 40-tick emote (2000 ms)
            // needs at least 1750 ms. Looping emotes never count as complete.
            boolean ranFull = !emote.loops()
                && runMs >= (long) (emote.durationTicks() * 50F) - 250L;
            if (current != null) {
                // Stop the live run unless it is this same run and it ran to completion.
                if (!sameRun || !ranFull) {
                    current.stopRequested = true;
                }
                return;
            }
            // Not playing anything: play a completed one-shot once, unless this run was
            // already started here.
            RecentRun played = RECENT.get(uuid);
            boolean alreadyPlayed = played != null && played.id().equals(in.id())
                && Math.abs(played.startedAtMs() - startedAt) < SAME_RUN_TOLERANCE_MS;
            if (ranFull && !alreadyPlayed) {
                // Replayed from age zero with the original start time as its stamp, so a later
                // stopped entry for this run matches RECENT and is not replayed again.
                begin(uuid, emote, 0L, startedAt);
            }
            return;
        }

        // The same run is already playing: keep it going instead of restarting.
        if (sameRun && !current.stopRequested && Float.isNaN(current.stopAge)) {
            return;
        }
        // A one-shot already past its end: nothing left to play.
        if (!emote.loops() && in.ageMs() >= emote.durationTicks() * 50F) {
            return;
        }
        begin(uuid, emote, in.ageMs(), startedAt);
    }

    private static void begin(UUID uuid, Emote emote, long ageMs, long runStamp) {
        // Replacing the entry leaves any old entity index pointing at the previous Active until
        // the tick re-indexes; remove() compares values so it cannot drop the newer run.
        BY_PLAYER.put(uuid, new Active(uuid, emote, ageMs, runStamp));
        RECENT.put(uuid, new RecentRun(emote.id(), runStamp));
        EmoteData.ensure(emote.id());
    }

    /** Is some other player currently running {@code id} (not stopping)? */
    public static boolean isRemotelyPlaying(String id) {
        for (Active active : BY_PLAYER.values()) {
            if (active.emote.id().equals(id) && Float.isNaN(active.stopAge)) return true;
        }
        return false;
    }

    /** The live run for a rendered entity id, or {@code null}. */
    static Active forState(int stateId) {
        return BY_ENTITY.get(stateId);
    }

    static Collection<Active> active() {
        // A live view of runs whose entity has been seen on a tick; runs not yet seen are absent.
        return BY_ENTITY.values();
    }

    /** Whether {@code player} has a run that has not been stopped. */
    public static boolean e2ePlaying(UUID player) {
        Active active = BY_PLAYER.get(player);
        return active != null && Float.isNaN(active.stopAge);
    }

    /** Drop every run. */
    public static void clear() {
        BY_PLAYER.clear();
        BY_ENTITY.clear();
        RECENT.clear();
    }

    private static void tick(Minecraft mc) {
        if (BY_PLAYER.isEmpty() && BY_ENTITY.isEmpty()) return;
        // Leaving the world discards every run and the replay guard.
        if (mc.level == null) { clear(); return; }
        Map<UUID, AbstractClientPlayer> present = new HashMap<>();
        for (AbstractClientPlayer player : mc.level.players()) present.put(player.getUUID(), player);

        for (Active active : BY_PLAYER.values()) {
            AbstractClientPlayer player = present.get(active.player);
            if (player == null) { // not in the loaded world
                remove(active);
                continue;
            }
            if (active.entityId != player.getId()) {
                // First sighting or a new entity: re-index and anchor the start tick
                // from the run's elapsed wall time.
                BY_ENTITY.remove(active.entityId);
                active.entityId = player.getId();
                // Converts elapsed milliseconds to ticks at 50 ms per tick: 1000 ms elapsed at
                // tickCount 500 gives startAge 480.
                active.startAge = player.tickCount
                    - (System.currentTimeMillis() - active.startedAtMs) / 50f;
                BY_ENTITY.put(active.entityId, active);
            }
            float age = player.tickCount;
            if (Float.isNaN(active.stopAge)) {
                // Stop on swimming, sleeping, flying, riding, being hurt, walking
                // (unless the emote walks by itself), the end of a one-shot, or a request.
                boolean acting = player.isVisuallySwimming() || player.isSleeping()
                    || player.isFallFlying() || player.isPassenger() || player.hurtTime > 0;
                if (!active.emote.autoWalk() && !acting) {
                    double dx = player.getX() - player.xOld;
                    double dz = player.getZ() - player.zOld;
                    // Horizontal movement over 0.05 blocks per tick (0.0025 squared) counts as
                    // walking.
                    acting = dx * dx + dz * dz > 0.0025;
                }
                boolean ended = !active.emote.loops()
                    && age - active.startAge >= active.emote.durationTicks();
                if (acting || ended || active.stopRequested) {
                    active.stopAge = age;
                }
            }
            // Drop the run five ticks after it stopped.
            if (!Float.isNaN(active.stopAge) && age - active.stopAge > 5.0F) {
                remove(active);
            }
        }
    }

    private static void remove(Active active) {
        // Removes only if the mapping still holds this Active, so a run begun meanwhile for the
        // same player survives.
        BY_PLAYER.remove(active.player, active);
        BY_ENTITY.remove(active.entityId, active);
    }
}
