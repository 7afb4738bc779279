package dev.dorlavio.client.avatar;

import dev.dorlavio.client.molang.MolangSymbols;

import java.util.Arrays;

/**
 * A synthetic {@link AvatarQueries}: set the query values directly to exercise expression
 * logic without an entity in the loop.
 *
 * <p>The fixture is a single mutable slab: {@link #set(AvatarQuery, double)} overrides one query
 * and {@link #set(String, double)} addresses a query by its Molang name. Fluent builders preset
 * coherent states ({@link #walking}, {@link #swimming}, …), and the {@code biome} string query
 * resolves through the given {@link MolangSymbols} table, if any.
 *
 * <p><strong>Thread contract.</strong> Not thread-safe: configure the fixture from one thread
 * before handing it to the engine.
 */
public final class SyntheticAvatarQueries implements AvatarQueries {

    /**
     * Indexed by AvatarQuery ordinal, in the same layout sample copies into the engine's buffer.
     */
    private final double[] values = new double[AvatarQuery.COUNT];
    private final MolangSymbols symbols;

    /** A synthetic avatar without a symbol table; string queries intern to -1. */
    public SyntheticAvatarQueries() {
        this(null);
    }

    /** A synthetic avatar whose string queries intern through {@code symbols}. */
    public SyntheticAvatarQueries(final MolangSymbols symbols) {
        this.symbols = symbols;
        // The sentinels the values actually mean, not Java zero.
        values[AvatarQuery.LAST_DAMAGED.ordinal()] = 9999.0;
        values[AvatarQuery.IS_ON_GROUND.ordinal()] = 1.0;
        // These are the values EntityAvatarQueries reports for "never damaged" and "no biome".
        // On-ground defaults to 1 so that a fresh fixture looks like a player standing idle.
        values[AvatarQuery.BIOME.ordinal()] = -1.0;
    }

    @Override
    public void sample(final double[] out) {
        // Copies exactly COUNT entries, so out must hold at least AvatarQuery.COUNT slots.
        System.arraycopy(values, 0, out, 0, AvatarQuery.COUNT);
    }

    @Override
    public int internString(final String value) {
        // Without a symbol table the result matches the live "unknown biome" value of -1.
        return symbols == null ? -1 : symbols.internString(value);
    }

    /** Read back one query's current value. */
    public double get(final AvatarQuery query) {
        return values[query.ordinal()];
    }

    /** Override one avatar query's value. */
    public SyntheticAvatarQueries set(final AvatarQuery query, final double value) {
        values[query.ordinal()] = value;
        return this;
    }

    /**
     * Address an avatar query by its Molang name, as resolved by {@link AvatarQuery#byName}.
     * Unknown names are ignored.
     */
    public SyntheticAvatarQueries set(final String molangName, final double value) {
        final AvatarQuery query = AvatarQuery.byName(molangName);
        if (query != null) {
            values[query.ordinal()] = value;
        }
        return this;
    }

    /** Set a boolean-shaped avatar query from a Java flag. */
    public SyntheticAvatarQueries setFlag(final AvatarQuery query, final boolean on) {
        return set(query, on ? 1.0 : 0.0);
    }

    /** Set the {@code biome} query from a biome id, interned through this fixture's symbol table. */
    public SyntheticAvatarQueries setBiome(final String id) {
        // With no symbol table this stores -1, which is indistinguishable from an unknown biome.
        return set(AvatarQuery.BIOME, internString(id));
    }

    /** Clear every query back to its default (sentinels restored, flags dropped). */
    public SyntheticAvatarQueries reset() {
        // The sentinels must be restored after the fill, otherwise last_damaged would read 0,
        // meaning "hit just now".
        Arrays.fill(values, 0.0);
        values[AvatarQuery.LAST_DAMAGED.ordinal()] = 9999.0;
        values[AvatarQuery.IS_ON_GROUND.ordinal()] = 1.0;
        values[AvatarQuery.BIOME.ordinal()] = -1.0;
        return this;
    }

    /**
     * An emote at {@code ticks} on the playback clock, or stopped ({@code ticks < 0}) — the
     * query-level stand-in for {@link
     * dev.dorlavio.client.emotes.EmoteEngine EmoteEngine.drivesPlayer}.
     */
    public SyntheticAvatarQueries emoting(final double ticks) {
        // A tick value of exactly 0.0 counts as emoting at the start of playback. Only negative
        // values mean stopped.
        final boolean on = ticks >= 0.0;
        values[AvatarQuery.IS_EMOTING.ordinal()] = on ? 1.0 : 0.0;
        // A stopped emote reports time 0, so no stale clock is left behind.
        values[AvatarQuery.EMOTE_TIME.ordinal()] = on ? ticks : 0.0;
        return this;
    }

    /** Standing still, grounded. */
    public SyntheticAvatarQueries standing() {
        // moving leaves the y velocities and the swim and flight flags untouched. These presets
        // layer on top of the current state, and reset() is how to start clean.
        return moving(0.0).setFlag(AvatarQuery.IS_ON_GROUND, true)
                .setFlag(AvatarQuery.IS_RUNNING, false).setFlag(AvatarQuery.IS_CROUCHING, false);
    }

    /** Walking forward at {@code blocksPerSecond}, grounded. */
    public SyntheticAvatarQueries walking(final double blocksPerSecond) {
        return moving(blocksPerSecond).setFlag(AvatarQuery.IS_ON_GROUND, true);
    }

    /** Sprinting forward at {@code blocksPerSecond}, grounded. */
    public SyntheticAvatarQueries sprinting(final double blocksPerSecond) {
        return walking(blocksPerSecond).setFlag(AvatarQuery.IS_RUNNING, true);
    }

    /** Crouching forward at {@code blocksPerSecond}, grounded. */
    public SyntheticAvatarQueries crouching(final double blocksPerSecond) {
        return walking(blocksPerSecond).setFlag(AvatarQuery.IS_CROUCHING, true);
    }

    /** Submerged and swimming at {@code blocksPerSecond}, {@code depthBelowSurface} blocks down. */
    public SyntheticAvatarQueries swimming(final double blocksPerSecond, final double depthBelowSurface) {
        return moving(blocksPerSecond).setFlag(AvatarQuery.IS_ON_GROUND, false)
                .setFlag(AvatarQuery.IS_SWIMMING, true).setFlag(AvatarQuery.IS_IN_WATER, true)
                .setFlag(AvatarQuery.IS_UNDER_WATER, true)
                .set(AvatarQuery.DISTANCE_FROM_SURFACE, depthBelowSurface);
    }

    /** Creative-style flight at {@code blocksPerSecond}, airborne. */
    public SyntheticAvatarQueries flying(final double blocksPerSecond) {
        return moving(blocksPerSecond).setFlag(AvatarQuery.IS_ON_GROUND, false)
                .setFlag(AvatarQuery.IS_FLYING, true);
    }

    /** An elytra glide at {@code blocksPerSecond} horizontal, plunging {@code fallPerSecond} blocks/s. */
    public SyntheticAvatarQueries elytra(final double blocksPerSecond, final double fallPerSecond) {
        return moving(blocksPerSecond).setFlag(AvatarQuery.IS_ON_GROUND, false)
                .setFlag(AvatarQuery.IS_ELYTRA_FLYING, true)
                .set(AvatarQuery.Y_VELOCITY, -fallPerSecond)
                .set(AvatarQuery.LOCAL_Y_VELOCITY, -fallPerSecond);
    }

    /**
     * Horizontal travel: blocks/second along +Z (its absolute value drives {@code ground_speed}).
     *
     * <p>The local-frame velocities follow the live formulas with the body aimed at facing 0:
     * {@code local_z_velocity == z_velocity} and {@code local_x_velocity == 0}.
     */
    public SyntheticAvatarQueries moving(final double zPerSecond) {
        set(AvatarQuery.GROUND_SPEED, Math.abs(zPerSecond));
        set(AvatarQuery.Z_VELOCITY, zPerSecond);
        // body aimed at facing 0: local_x = cos(0)·dx + sin(0)·dz = 0; local_z = -sin(0)·dx + cos(0)·dz
        set(AvatarQuery.LOCAL_Z_VELOCITY, zPerSecond);
        set(AvatarQuery.X_VELOCITY, 0.0);
        set(AvatarQuery.LOCAL_X_VELOCITY, 0.0);
        // Y velocities are deliberately left unchanged so that presets such as elytra can set the
        // fall rate afterwards.
        return this;
    }

    /** Set the head, body and entity y-rotations to {@code degrees}. */
    public SyntheticAvatarQueries facing(final double degrees) {
        set(AvatarQuery.HEAD_Y_ROTATION, degrees);
        set(AvatarQuery.BODY_Y_ROTATION, degrees);
        set(AvatarQuery.ENTITY_Y_ROTATION, degrees);
        // Velocities are not rotated to match, so the local velocities still assume facing 0.
        return this;
    }
}
