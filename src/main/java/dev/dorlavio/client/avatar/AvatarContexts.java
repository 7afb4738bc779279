package dev.dorlavio.client.avatar;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.molang.MolangLog;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * Per-entity {@link AvatarContext} registry.
 *
 * <ul>
 *   <li>Contexts are created lazily and ticked here once per client tick for every player in the
 *       level.</li>
 *   <li>Contexts of players no longer in the level are evicted on the next unpaused tick.</li>
 *   <li>Switching {@link net.minecraft.client.multiplayer.ClientLevel} drops every context, and so does
 *       leaving the level.</li>
 * </ul>
 */
public final class AvatarContexts {
    /** Entity id → context. */
    private static final Map<Integer, AvatarContext> CONTEXTS = new ConcurrentHashMap<>();
    private static AvatarScripts scripts;
    /** The level the registry last ticked — a different instance means the world changed. */
    private static ClientLevel lastLevel;
    /** Visibility clock: bumped once per tick that walked the level's player list; visited contexts get
     *  stamped, the sweep evicts the rest. */
    private static long stamp;
    /** The preview context — not entity-keyed. Ticked standalone. */
    private static AvatarContext preview;

    private AvatarContexts() {}

    /** Route MoLang warnings to the client log, load the scripts and register the tick handler. */
    public static void init() {
        // Set before the scripts load, so warnings from the first load reach the client log.
        MolangLog.setSink(message -> DorlavioClient.LOGGER.warn(message));
        scripts = AvatarScripts.shared();
        if (!scripts.libraryLoaded() || !scripts.controllerLoaded()) {
            DorlavioClient.LOGGER.warn("Dorlavio avatar: controller/library not loaded — "
                    + "data-driven cosmetics will animate from raw queries only");
        }
        ClientTickEvents.END_CLIENT_TICK.register(AvatarContexts::tick);
    }

    /** The scripts loaded by {@link #init}, or the shared instance if it has not run yet. */
    public static AvatarScripts scripts() {
        return scripts == null ? AvatarScripts.shared() : scripts;
    }

    /** The entity's context, created on first access. */
    public static AvatarContext of(AbstractClientPlayer player) {
        // The queries read this player instance; a later player object with the same id keeps the
        // first context, rebound to the new player.
        AvatarContext ctx = CONTEXTS.computeIfAbsent(player.getId(), id -> new AvatarContext(scripts(),
                new EntityAvatarQueries(scripts().parser().symbols(), player)));
        if (ctx.queries() instanceof EntityAvatarQueries q) q.setPlayer(player);
        return ctx;
    }

    /** The entity's existing context, or null; never creates one. */
    public static AvatarContext find(int entityId) {
        return CONTEXTS.get(entityId);
    }

    /** Registered context count. */
    public static int size() {
        return CONTEXTS.size();
    }

    /**
     * The preview context, created on first call and flagged preview so {@code is_in_preview_model}
     * answers 1. Later calls rebind it to the given player.
     */
    public static AvatarContext preview(AbstractClientPlayer player) {
        AvatarContext ctx = preview;
        if (ctx == null) {
            // The preview context is kept out of CONTEXTS, so the sweep never evicts it.
            EntityAvatarQueries queries = new EntityAvatarQueries(scripts().parser().symbols(), player);
            queries.setPreview(true);
            ctx = new AvatarContext(scripts(), queries);
            ctx.setPreview(true);
            preview = ctx;
        } else if (ctx.queries() instanceof EntityAvatarQueries q) {
            // The player is swapped in place, so the preview's clocks and variables carry over to
            // the new player.
            q.setPlayer(player);
        }
        return ctx;
    }

    /** The preview context — null until {@link #preview} first created it. */
    public static AvatarContext previewOrNull() {
        return preview;
    }

    /** Register a context under an entity id. */
    public static AvatarContext install(int entityId, AvatarContext ctx) {
        CONTEXTS.put(entityId, ctx);
        return ctx;
    }

    /** Drop an entity's context. */
    public static AvatarContext remove(int entityId) {
        return CONTEXTS.remove(entityId);
    }

    /** Drop the preview context; the next {@link #preview} call creates a fresh one. */
    public static void clearPreview() {
        preview = null;
    }

    public static void clear() {
        CONTEXTS.clear();
        preview = null;
    }

    private static void tick(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) {
            // Clears only when there is state to drop, so a client without a level does no work
            // each tick.
            if (!CONTEXTS.isEmpty() || preview != null) clear();
            lastLevel = null;
            return;
        }
        // Compares by identity: a new ClientLevel object drops all contexts, even if it is the
        // same world.
        if (level != lastLevel) {
            clear();
            lastLevel = level;
        }
        // While paused, nothing ticks and nothing is evicted; the level change above is still
        // noticed.
        if (mc.isPaused()) return;
        // Mark-sweep by player-list visibility: stamp every player the level holds; the sweep only
        // runs when some context went unvisited this tick.
        long s = ++stamp;
        int visited = 0;
        for (AbstractClientPlayer player : level.players()) {
            // Creates the context for players seen for the first time, so after this loop every
            // player has one.
            AvatarContext ctx = of(player);
            ctx.seenStamp = s;
            ctx.tick();
            ++visited;
        }
        // The preview context is not in CONTEXTS, so it is ticked separately.
        if (preview != null) preview.tick();
        // Each visited player has a context in the map, so a count that differs means some entries
        // are stale.
        if (CONTEXTS.size() != visited) sweep(s);
    }

    private static void sweep(long current) {
        Iterator<AvatarContext> it = CONTEXTS.values().iterator();
        while (it.hasNext()) {
            // Entries added by install or of() outside this loop carry an old stamp and are
            // evicted here.
            if (it.next().seenStamp != current) it.remove();
        }
    }
}
