package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Shows how far the ground is below the player while falling, for MLG timing.
 *
 *  <p>Display only: it never changes anything the server can see, never places a cobweb or any
 *  other block, never rotates. A live gauge, hidden when not falling. The "on flagged servers"
 *  option decides whether it shows where such assists are flagged. */
public final class MlgCobwebModule extends HudModule {
    /** How far below the feet to look for the ground, in blocks. */
    private static final double MAX_PROBE = 320;

    public MlgCobwebModule() {
        super("mlgcobweb", "MLG", "How far the ground is while you fall — display only.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.slider("threshold", "From height", 5, 3, 30, 1, " blocks"),
                ModuleOption.bool("fallen", "Fallen distance", false),
                // Off by default on flagged servers.
                ModuleOption.choice("flagged", "On flagged servers", "off", "off", "keep"));
    }

    // Centred below the crosshair: the thing to watch during a fall is the place you look.
    @Override
    public HudAnchor defaultAnchor() { return HudAnchor.CENTER; }

    @Override
    public float defaultOffsetY() { return 62; }

    @Override
    public float defaultScale() { return 1.3f; }

    private double threshold() { return floatOption("threshold"); }

    // ------------------------------------------------------------------ sampling -------------

    // Re-sampled once per player tick; the ground probe is a ray cast, and the renderer asks far
    // more often than that.
    private int cachedTick = Integer.MIN_VALUE;
    private int cachedPlayerId = Integer.MIN_VALUE;
    private boolean armed;
    private double toGround = -1;
    private double fallen;
    private String groundText = "\u2014";
    private String fallenText = "";
    private float groundTextDp = -1f, fallenTextDp;

    private void refresh(Minecraft mc) {
        // Without a player or level nothing is shown; the cached tick is kept, so a later tick
        // re-samples as usual.
        if (mc.player == null || mc.level == null) { armed = false; return; }
        // Keyed on the entity id as well as tickCount: a respawn or world change gives a new
        // player whose tickCount can repeat an old value.
        if (mc.player.tickCount == cachedTick && mc.player.getId() == cachedPlayerId) return;
        cachedTick = mc.player.tickCount;
        cachedPlayerId = mc.player.getId();

        fallen = mc.player.fallDistance;
        // Spectators and flying players take no fall damage, and small drops are ignored: with
        // fall damage that low there is nothing to MLG.
        boolean falling = !mc.player.onGround() && !mc.player.isSpectator()
                && !mc.player.getAbilities().flying
                && fallen >= threshold();
        // toGround is reset to -1 so the next fall re-measures and rebuilds the text even if the
        // distance matches the last one shown.
        if (!falling) { armed = false; toGround = -1; return; }

        armed = true;
        // A ray straight down from the feet, at most MAX_PROBE blocks and never below the world.
        Vec3 from = mc.player.position();
        // Clamped to the world's minimum height so the ray never reaches below the world, e.g.
        // from y=-40 with a minimum of -64 the ray stops at -64, not -360.
        double floor = Math.max(mc.level.getMinY(), from.y - MAX_PROBE);
        Vec3 to = new Vec3(from.x, floor, from.z);
        BlockHitResult hit = mc.level.clip(new ClipContext(from, to,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, mc.player));
        // Anything other than a block hit (nothing within reach) becomes -1 and shows as a dash; a
        // hit slightly above the feet is clamped to 0.
        double distance = hit.getType() == HitResult.Type.BLOCK ? Math.max(0, from.y - hit.getLocation().y) : -1;
        // Changes under a tenth of a block are noise; only re-measure the text when the shown value changes.
        if (Math.round(distance * 10) != Math.round(toGround * 10)) {
            toGround = distance;
            groundText = distance < 0 ? "\u2014" : String.format(Locale.ROOT, "%.1f", distance);
            groundTextDp = valueDp(groundText);
        }
        // The fallen text is rebuilt every sampled tick because it is cheap and follows
        // fallDistance directly.
        fallenText = String.format(Locale.ROOT, "%.0f", fallen);
        fallenTextDp = detailDp(fallenText);
    }

    @Override
    public boolean transientWidget() { return true; }

    /** Only ever shows while falling. */
    @Override
    public boolean visible(Minecraft mc) {
        refresh(mc);
        return armed;
    }

    // -------------------------------------------------------------------- sizing -------------

    // Sized to the distance on screen, with a floor so short values don't shrink the box.
    private static final float VALUE_X = 46, PAD_R = 12, GAP = 10;

    /**
     * A negative width means not measured yet; valueDp is then called lazily on first use.
     */
    private float groundDp() { if (groundTextDp < 0) groundTextDp = valueDp(groundText); return groundTextDp; }

    /** The fall column's left edge. The "fell" column starts where the ground one ends, so when
     *  the ground value runs long the fell column slides out with it instead of overlapping. */
    private float fellX() {
        // Never left of 112dp; with a ground text 70dp wide the fell column starts at 46+70+10 =
        // 126.
        return Math.max(112, VALUE_X + groundDp() + GAP);
    }

    @Override
    public float widthDp(Minecraft mc) {
        refresh(mc);
        // Without the fallen column the width only tracks the ground value, with a 118dp minimum.
        if (!boolOption("fallen")) return Math.max(118, VALUE_X + groundDp() + PAD_R);
        float fell = fellX() + labelConstDp("fell") + 6;
        return Math.max(172, fell + fallenTextDp + PAD_R);
    }

    @Override
    public float heightDp(Minecraft mc) { return 34; }

    @Override
    public Object contentKey(Minecraft mc) {
        refresh(mc);
        // Packs the state into one long: bit 0 is armed, tenths of distance step by 4, whole
        // fallen blocks step by 8192, so any shown change gives a new key.
        return (armed ? 1L : 0L) + Math.round(toGround * 10) * 4
                + (boolOption("fallen") ? Math.round(fallen) * 8192 : 0L);
    }

    // ----------------------------------------------------------------- rendering -------------

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        refresh(mc);
        plate(g, w, h, s);
        float cy = h / 2f;
        label(g, "mlg", 12 * s, cy, s);
        value(g, groundText, VALUE_X * s, cy, s);
        if (boolOption("fallen")) {
            float x = fellX() * s;
            float valueX = x + (labelConstDp("fell") + 6) * s;
            label(g, "fell", x, cy, s);
            detail(g, fallenText, valueX, cy, s, w - PAD_R * s - valueX);
        }
    }
}
