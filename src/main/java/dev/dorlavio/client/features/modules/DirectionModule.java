package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/** Compass bearing HUD: the facing point, optionally with degrees and a second line for the targeted block's coords. */
public final class DirectionModule extends HudModule {
    /**
     * Clockwise from north in 45° steps. point() can round to index 8 near north, and the & 7
     * wraps that to N.
     */
    private static final String[] POINTS = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};

    /** Left edge of the value column and the right padding. */
    private static final float VALUE_X = 64f;
    private static final float PAD_R = 12f;

    public DirectionModule() {
        super("direction", "Direction", "Which way you're facing, as a compass bearing.");
    }

    @Override public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("degrees", "Degrees", true),
                ModuleOption.bool("target", "Target", false));
    }

    @Override public HudAnchor defaultAnchor() { return HudAnchor.TOP_RIGHT; }
    @Override public float defaultOffsetY() { return 60f; }
    @Override public float defaultScale() { return 1.15f; }

    @Override
    public float widthDp(Minecraft mc) {
        refresh(mc);
        float w = boolOption("degrees") ? 128f : 86f;
        // Widens the plate to fit the measured bearing text, so the value is not clipped past the
        // fixed minimum.
        w = Math.max(w, VALUE_X + cachedBearingDp + PAD_R);
        if (!boolOption("target")) return w;
        // With the target row on, the plate is at least 168 and also fits the measured coordinate
        // text.
        return Math.max(Math.max(w, 168f), VALUE_X + cachedTargetDp + PAD_R);
    }

    @Override public float heightDp(Minecraft mc) { return boolOption("target") ? 50f : 34f; }

    /** Compass point for a yaw (Minecraft 0° = south). Rounds to the nearest 45° sector. */
    public static String point(float yaw) { return POINTS[Math.round(bearing(yaw) / 45f) & 7]; }

    /** Bearing in degrees from north (0–360) for a Minecraft yaw (0° = south). */
    public static float bearing(float yaw) {
        // Yaw 0 is south, so adding 180 turns it into a bearing from north. % keeps the sign of a
        // negative yaw: -270 gives -90, which the next line turns into 270 (W).
        float b = (yaw + 180f) % 360f;
        return b < 0f ? b + 360f : b;
    }

    /** The block currently under the crosshair, or null. */
    static BlockPos targetBlock(Minecraft mc) {
        HitResult hit = mc.hitResult;
        if (hit == null || hit.getType() != HitResult.Type.BLOCK || !(hit instanceof BlockHitResult block)) return null;
        return block.getBlockPos();
    }

    // ---- cached text: re-formatted only when the rounded bearing changes, the
    // target moves, or the toggles flip ----
    private int lastBearing = Integer.MIN_VALUE;
    private int lastTx = Integer.MIN_VALUE, lastTy, lastTz, lastFlags = -1;
    private String cachedBearing = "", cachedTarget = "—", cachedKey = "";
    private float cachedBearingDp, cachedTargetDp;
    private boolean measured;

    /**
     * The key changes only when refresh() produces different text, so it can be used to detect
     * changed content.
     */
    @Override public Object contentKey(Minecraft mc) { refresh(mc); return cachedKey; }

    private void refresh(Minecraft mc) {
        LocalPlayer player = mc.player;
        // With no player the previous text and widths are kept.
        if (player == null) return;
        int flags = (boolOption("degrees") ? 1 : 0) | (boolOption("target") ? 2 : 0);
        int deg = Math.round(bearing(player.getYRot()));
        // Integer.MIN_VALUE in tx means there is no target block; line 91 shows that as "—".
        int tx = Integer.MIN_VALUE, ty = 0, tz = 0;
        if ((flags & 2) != 0) {
            BlockPos pos = targetBlock(mc);
            if (pos != null) { tx = pos.getX(); ty = pos.getY(); tz = pos.getZ(); }
        }
        // Skips reformatting and remeasuring while the rounded bearing, target and toggles are
        // unchanged. measured forces the first call through.
        if (measured && deg == lastBearing && tx == lastTx && ty == lastTy && tz == lastTz && flags == lastFlags) return;
        measured = true;
        lastBearing = deg; lastTx = tx; lastTy = ty; lastTz = tz; lastFlags = flags;
        // deg can round up to 360 (for example 359.6), and % 360 shows it as 0.
        cachedBearing = (flags & 1) != 0 ? point(player.getYRot()) + "  " + deg % 360 + "°" : point(player.getYRot());
        cachedTarget = tx == Integer.MIN_VALUE ? "—" : String.format(Locale.ROOT, "%d  %d  %d", tx, ty, tz);
        cachedKey = cachedBearing + " " + cachedTarget;
        cachedBearingDp = valueDp(cachedBearing);
        cachedTargetDp = detailDp(cachedTarget);
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        refresh(mc);
        plate(g, w, h, s);
        boolean target = boolOption("target");
        // A single row is centred vertically. With the target row, the two rows sit at 17 and 37
        // on the 50-tall plate.
        float cy = target ? 17f * s : h / 2f;
        // Room left for values: plate width minus the value column start and the right padding.
        float maxW = w - 76f * s;
        label(g, "facing", 12f * s, cy, s);
        value(g, cachedBearing, VALUE_X * s, cy, s, maxW);
        if (target) {
            label(g, "at", 12f * s, 37f * s, s);
            detail(g, cachedTarget, VALUE_X * s, 37f * s, s, maxW);
        }
    }
}
