package dev.dorlavio.client.api.cosmetics;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Registered entity-id-keyed animation-state {@link Map}s.
 *
 * <p>{@link #create()} hands out a map keyed by {@code Entity#getId()} and
 * remembers it; {@link #sweep(ClientLevel)} drops entries whose entity is gone
 * from the level, and {@link #clear()} empties every registered map.</p>
 */
public final class AnimMaps {
    /**
     * Copy-on-write, so sweep and clear iterate a snapshot while create adds maps concurrently.
     */
    private static final List<Map<Integer, ?>> REGISTERED = new CopyOnWriteArrayList<>();

    private AnimMaps() {
    }

    /** Creates a new anim-state map and registers it for {@link #sweep} and {@link #clear()}. */
    public static <T> Map<Integer, T> create() {
        Map<Integer, T> map = new ConcurrentHashMap<>();
        REGISTERED.add(map);
        return map;
    }

    /**
     * Drops the entries of every registered map whose key no longer names an
     * entity in {@code level}; the other entries keep their state.
     */
    public static void sweep(ClientLevel level) {
        if (level == null) return;
        // Reused across maps and cleared after each, so it is allocated at most once per sweep.
        java.util.List<Integer> dead = null;
        for (Map<Integer, ?> map : REGISTERED) {
            if (map.isEmpty()) continue;
            Iterator<Integer> it = map.keySet().iterator();
            while (it.hasNext()) {
                Integer id = it.next();
                // The ids are gathered first and removed afterwards, so the map is not changed
                // during its own key iteration.
                if (level.getEntity(id) == null) {
                    if (dead == null) dead = new java.util.ArrayList<>();
                    dead.add(id);
                }
            }
            if (dead != null) {
                for (Integer id : dead) {
                    // Removes by key only; an entry re-added meanwhile under the same id is
                    // dropped too.
                    map.remove(id);
                }
                dead.clear();
            }
        }
    }

    /** Empties every registered map. */
    public static void clear() {
        for (Map<Integer, ?> map : REGISTERED) {
            map.clear();
        }
    }
}
