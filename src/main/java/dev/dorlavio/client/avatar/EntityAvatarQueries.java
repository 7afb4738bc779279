package dev.dorlavio.client.avatar;

import dev.dorlavio.client.emotes.EmoteEngine;
import dev.dorlavio.client.features.GuiAccess;
import dev.dorlavio.client.molang.MolangSymbols;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.level.Level;

/**
 * The live {@link AvatarQueries}: every avatar query variable computed from a client player,
 * interning string values (the biome id) through the engine's {@link MolangSymbols} table.
 *
 * <p>Velocity is derived from position deltas, since the client has no velocity field to read:
 *
 * <ul>
 *   <li>Each {@link #sample} advances the filter at most once per game tick
 *       ({@code player.tickCount} dedups repeated frames within a tick), so further samples in the
 *       same tick re-read the cached velocity instead of double-counting it.</li>
 *   <li>Deltas come from {@code player.getX()} and friends on the synced entity.</li>
 *   <li>A first observation or a teleport-sized jump yields zero velocity.</li>
 * </ul>
 *
 * <p>{@code distance_from_surface} is a bounded fluid scan, meaningful when submerged and 0
 * otherwise.
 */
public final class EntityAvatarQueries implements AvatarQueries {

    /** Beyond this squared displacement (world units) between ticks a delta is a teleport, not motion. */
    private static final double TELEPORT_SQ = 4.0 * 4.0;
    /** Velocity units: blocks per second (the per-tick delta × 20). */
    private static final double PER_SECOND = 20.0;
    /** Surface-distance scan cap, in blocks. */
    private static final int SURFACE_SCAN = 32;

    private final MolangSymbols symbols;
    private AbstractClientPlayer player;
    private boolean preview;

    // per-client-tick motion and combat cache
    private boolean first = true;
    /**
     * Integer.MIN_VALUE stands for "no tick seen yet", so the first advance never matches a real
     * tickCount and always runs.
     */
    private int lastTick = Integer.MIN_VALUE;
    private double lastX;
    private double lastY;
    private double lastZ;
    /** Last advance's world displacement (blocks/tick) — world-frame; {@link #sample} derives the local frame. */
    private double dx;
    private double dy;
    private double dz;
    private int lastHurtTime;
    /**
     * A value of -1 means "never happened"; sample maps it to 9999 seconds for last_damaged and to
     * not-in-combat.
     */
    private int sinceDamage = -1;
    private int sinceCombat = -1;

    /** A one-entry biome cache keyed by the player's block position. */
    private long biomeBlock = Long.MIN_VALUE;
    /**
     * Written only together with biomeBlock, so a cache hit always returns the id computed for
     * that exact block.
     */
    private double biomeId = -1.0;
    /** Reused cursor for the surface scan. */
    private final BlockPos.MutableBlockPos scan = new BlockPos.MutableBlockPos();

    public EntityAvatarQueries(final MolangSymbols symbols, final AbstractClientPlayer player) {
        this.symbols = symbols;
        this.player = player;
    }

    /** The bound player. */
    public AbstractClientPlayer player() {
        return player;
    }

    public void setPlayer(final AbstractClientPlayer player) {
        if (this.player != player) {
            this.player = player;
            // Without this reset the first delta would span the old and new player positions and
            // read as one huge jump of motion.
            this.first = true;          // a new identity restarts the motion filter; no phantom delta
            this.lastTick = Integer.MIN_VALUE;
        }
    }

    /** Mark this avatar as a preview instance, surfaced as {@link AvatarQuery#IS_IN_PREVIEW_MODEL}. */
    public void setPreview(final boolean preview) {
        this.preview = preview;
    }

    @Override
    public int internString(final String value) {
        return symbols.internString(value);
    }

    @Override
    public void sample(final double[] out) {
        final AbstractClientPlayer p = player;
        if (p == null || p.isRemoved()) {
            // Callers see the previous frame's values (or their own defaults) whenever no live
            // player is bound.
            return;                         // leaves out untouched
        }
        final Level level = p.level();
        // This must run before the velocity and combat slots are written, because they read the
        // dx, dy, dz and since* fields it updates.
        advance(p);

        // For example, a delta of 0.1 along x and 0.2 along z per tick gives sqrt(0.05) × 20,
        // about 4.47 blocks per second.
        out[AvatarQuery.GROUND_SPEED.ordinal()] = Math.sqrt(dx * dx + dz * dz) * PER_SECOND;
        // World velocity, and those same components rotated into the body's reference frame.
        // y is not yaw-rotated: local-Y equals world-Y, so it assigns straight across.
        out[AvatarQuery.X_VELOCITY.ordinal()] = dx * PER_SECOND;
        out[AvatarQuery.Y_VELOCITY.ordinal()] = dy * PER_SECOND;
        out[AvatarQuery.Z_VELOCITY.ordinal()] = dz * PER_SECOND;
        final double bodyYaw = p.yBodyRot * Mth.DEG_TO_RAD;
        final double sin = Math.sin(bodyYaw);
        final double cos = Math.cos(bodyYaw);
        // Projects the world delta onto the body's forward axis at yaw θ, which is (-sin θ, cos
        // θ). At θ = 0 this reduces to dz, and at θ = 90° it becomes -dx.
        out[AvatarQuery.LOCAL_Z_VELOCITY.ordinal()] = (-sin * dx + cos * dz) * PER_SECOND;
        // The sideways axis is (cos θ, sin θ). With θ = 0 it gives dx, so a pure +Z move has a
        // local x of 0.
        out[AvatarQuery.LOCAL_X_VELOCITY.ordinal()] = (cos * dx + sin * dz) * PER_SECOND;
        out[AvatarQuery.LOCAL_Y_VELOCITY.ordinal()] = dy * PER_SECOND;
        out[AvatarQuery.HEAD_X_ROTATION.ordinal()] = p.getXRot();
        out[AvatarQuery.HEAD_Y_ROTATION.ordinal()] = p.getYHeadRot();
        out[AvatarQuery.BODY_Y_ROTATION.ordinal()] = p.yBodyRot;
        out[AvatarQuery.ENTITY_Y_ROTATION.ordinal()] = p.getYRot();

        out[AvatarQuery.IS_ON_GROUND.ordinal()] = flag(p.onGround());
        out[AvatarQuery.IS_CROUCHING.ordinal()] = flag(p.isCrouching());
        out[AvatarQuery.IS_RUNNING.ordinal()] = flag(p.isSprinting());
        out[AvatarQuery.IS_SWIMMING.ordinal()] = flag(p.isSwimming());
        out[AvatarQuery.IS_IN_WATER.ordinal()] = flag(p.isInWater());
        out[AvatarQuery.IS_UNDER_WATER.ordinal()] = flag(p.isUnderWater());
        out[AvatarQuery.IS_FLYING.ordinal()] = flag(p.getAbilities().flying);
        out[AvatarQuery.IS_ELYTRA_FLYING.ordinal()] = flag(p.isFallFlying());
        out[AvatarQuery.DISTANCE_FROM_SURFACE.ordinal()] = distanceFromSurface(p, level);
        out[AvatarQuery.IS_SLIM_SKIN.ordinal()] = flag(p.getSkin().model() == PlayerModelType.SLIM);
        out[AvatarQuery.BODY_SLOT_EQUIPPED.ordinal()] =
                flag(!p.getItemBySlot(EquipmentSlot.CHEST).isEmpty());
        out[AvatarQuery.HEAD_SLOT_EQUIPPED.ordinal()] =
                flag(!p.getItemBySlot(EquipmentSlot.HEAD).isEmpty());

        out[AvatarQuery.IS_RAINING.ordinal()] = flag(level != null && level.isRaining());
        out[AvatarQuery.BIOME.ordinal()] = biome(p, level);

        // The counter runs in ticks, so dividing by 20 gives seconds; 40 ticks after a hit this
        // reads 2.0.
        out[AvatarQuery.LAST_DAMAGED.ordinal()] = sinceDamage < 0 ? 9999.0 : sinceDamage / 20.0;
        // The 5-second window equals 100 ticks of no hit and no swing; at tick 101 the flag drops
        // to 0.
        out[AvatarQuery.IS_IN_COMBAT.ordinal()] = flag(sinceCombat >= 0 && sinceCombat / 20.0 <= 5.0);

        out[AvatarQuery.IS_IN_GUI.ordinal()] = flag(GuiAccess.screenOpen(Minecraft.getInstance()));
        out[AvatarQuery.IS_IN_PREVIEW_MODEL.ordinal()] = flag(preview);
        // Emote state from the emote engine: whether it drives this player, and its playback clock.
        out[AvatarQuery.IS_EMOTING.ordinal()] = flag(EmoteEngine.drivesPlayer(p));
        out[AvatarQuery.EMOTE_TIME.ordinal()] = EmoteEngine.emoteTicks(p);
    }

    private static double flag(final boolean value) {
        return value ? 1.0 : 0.0;
    }

    /** Advance the velocity and combat filters at most once per client tick; later frames reuse the cache. */
    private void advance(final AbstractClientPlayer p) {
        final int tick = p.tickCount;
        // Several frames inside one tick share a single delta. Advancing again would produce a
        // zero delta and make the velocity flicker to 0.
        if (tick == lastTick) {
            return;
        }
        lastTick = tick;

        final double x = p.getX();
        final double y = p.getY();
        final double z = p.getZ();
        dx = x - lastX;
        dy = y - lastY;
        dz = z - lastZ;
        lastX = x;
        lastY = y;
        lastZ = z;
        // TELEPORT_SQ is compared with the squared length, so any move longer than 4 blocks in a
        // tick counts as a jump and leaves velocity at 0.
        if (first || dx * dx + dy * dy + dz * dz > TELEPORT_SQ) {
            // First observation has no motion; a teleport is a discontinuity, not velocity.
            dx = 0;
            dy = 0;
            dz = 0;
        }

        // last_damaged: hurt_time is the red-flash countdown; the rising edge is a fresh hit.
        // is_in_combat: approximated by a fresh hit or a swing, within the last 5 seconds.
        final int hurt = p.hurtTime;
        // Only a rise in hurtTime counts as a new hit, so a countdown that is already running is
        // not mistaken for one. The !first check keeps a newly bound player from registering a hit
        // because lastHurtTime still belongs to the previous state.
        final boolean hit = !first && hurt > lastHurtTime;
        lastHurtTime = hurt;
        if (hit) {
            sinceDamage = 0;
            sinceCombat = 0;
        } else {
            // The upper bound stops a very long idle period from overflowing into negative values,
            // which would read as "never damaged".
            if (sinceDamage >= 0 && sinceDamage < Integer.MAX_VALUE) {
                sinceDamage++;
            }
            // A swing renews combat but does not count as damage, so it leaves sinceDamage
            // unchanged.
            if (p.swinging) {
                sinceCombat = 0;
            } else if (sinceCombat >= 0 && sinceCombat < Integer.MAX_VALUE) {
                sinceCombat++;
            }
        }
        first = false;
    }

    private double biome(final AbstractClientPlayer p, final Level level) {
        if (level == null) {
            return -1.0;
        }
        final BlockPos pos = p.blockPosition();
        final long key = pos.asLong();
        // Biome lookups and interning happen only when the player's block changes. Within a block,
        // every frame reuses the cached id.
        if (key == biomeBlock) {
            return biomeId;
        }
        biomeBlock = key;
        biomeId = level.getBiome(pos).unwrapKey()
                .map(k -> (double) symbols.internString(k.identifier().toString()))
                .orElse(-1.0);
        return biomeId;
    }

    /** Upward blocks to the fluid-free surface from the eye; 0 unless under water. */
    private double distanceFromSurface(final AbstractClientPlayer p, final Level level) {
        if (level == null || !p.isUnderWater()) {
            return 0.0;
        }
        final double eyeY = p.getEyeY();
        // The scan starts at the block holding the eye, so it measures how far the eye is below
        // the surface, not the feet.
        scan.set(Mth.floor(p.getX()), Mth.floor(eyeY), Mth.floor(p.getZ()));
        for (int i = 0; i < SURFACE_SCAN; i++) {
            if (level.getFluidState(scan).isEmpty()) {
                // The first fluid-free block's bottom face is the surface. The max(0) guards
                // against an eye that is already above that face.
                return Math.max(0.0, scan.getY() - eyeY);
            }
            scan.move(0, 1, 0);
        }
        // The cap keeps each frame's work bounded, so deep water reports exactly 32 rather than
        // the true depth.
        return SURFACE_SCAN;
    }
}
