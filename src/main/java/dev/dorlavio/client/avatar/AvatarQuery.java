package dev.dorlavio.client.avatar;

import java.util.HashMap;
import java.util.Map;

/**
 * The query names avatar scripts can read, resolved host-side from player state. Some queries have
 * aliases; the first name is the canonical one.
 */
public enum AvatarQuery {
    LIFE_TIME("life_time"),
    ANIM_TIME("anim_time"),
    DELTA_TIME("delta_time"),
    GROUND_SPEED("ground_speed"),

    LOCAL_X_VELOCITY("local_x_velocity"),
    LOCAL_Y_VELOCITY("local_y_velocity"),
    LOCAL_Z_VELOCITY("local_z_velocity"),
    X_VELOCITY("x_velocity"),
    Y_VELOCITY("y_velocity"),
    Z_VELOCITY("z_velocity"),

    HEAD_X_ROTATION("head_x_rotation"),
    HEAD_Y_ROTATION("head_y_rotation"),
    BODY_Y_ROTATION("body_y_rotation"),
    ENTITY_Y_ROTATION("entity_y_rotation"),

    IS_ON_GROUND("is_on_ground"),
    IS_CROUCHING("is_crouching"),
    /**
     * Either alias resolves to the same ordinal, through BY_NAME and bindQueries.
     */
    IS_RUNNING("is_running", "is_sprinting"),
    IS_SWIMMING("is_swimming"),
    IS_IN_WATER("is_in_water"),
    IS_UNDER_WATER("is_under_water"),
    DISTANCE_FROM_SURFACE("distance_from_surface"),
    IS_FLYING("is_flying"),
    IS_ELYTRA_FLYING("is_elytra_flying"),
    IS_SLIM_SKIN("is_slim_skin", "is_slim_model"),
    IS_IN_GUI("is_in_gui"),
    IS_IN_COMBAT("is_in_combat"),
    /** Time since the last damage; starts at {@link #NEVER}. */
    LAST_DAMAGED("last_damaged"),
    IS_RAINING("is_raining"),

    /** Starts at {@code -1}. */
    BIOME("biome"),
    BODY_SLOT_EQUIPPED("body_slot_equipped"),
    HEAD_SLOT_EQUIPPED("head_slot_equipped"),
    /** 1.0 only for the preview context. */
    IS_IN_PREVIEW_MODEL("is_in_preview_model"),
    IS_EMOTING("is_emoting"),
    EMOTE_TIME("emote_time");

    /** The "never" sentinel. */
    public static final double NEVER = 9999.0;
    /** Seconds a player stays in combat after their last damage. */
    public static final double COMBAT_WINDOW_SECONDS = 5.0;
    /** Walk-speed normalizer for ground_speed. */
    public static final double WALK_SPEED = 4.317;

    /**
     * Cached so that all() and COUNT do not clone the values array on each call; all() shares this
     * array, so callers must not write to it.
     */
    private static final AvatarQuery[] VALUES = values();
    /** Number of queries — the {@code double[]} size an {@link AvatarQueries} source fills. */
    public static final int COUNT = VALUES.length;

    private static final Map<String, AvatarQuery> BY_NAME = new HashMap<>();

    static {
        for (AvatarQuery q : VALUES) {
            // An alias used by two queries would resolve to the later one, because put replaces
            // the earlier entry.
            for (String name : q.names) BY_NAME.put(name, q);
        }
    }

    private final String[] names;

    AvatarQuery(String... names) {
        this.names = names;
    }

    /** The canonical query name. */
    public String molangName() { return names[0]; }

    /** Every name that resolves to this query (canonical first). */
    public String[] names() { return names.clone(); }

    /** All queries in ordinal order. */
    public static AvatarQuery[] all() { return VALUES; }

    /** Resolve a query name (any alias) to its query, or null. */
    public static AvatarQuery byName(String name) { return BY_NAME.get(name); }
}
