/*
 * Draws a panel of up to five label/value rows (biome, facing, block light, day and time, targeted
 * block), chosen by boolean options. Each entry point (widthDp, heightDp, contentKey and paint)
 * first calls refresh. refresh gathers the live values and compares them with the sig* fields from
 * the last build. Only when one differs does it rebuild the labels and values arrays, the row
 * count, the content key and the widest value width. Sizing and painting then read these shared
 * arrays, so they agree with each other within a frame.
 */
package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LightLayer;

public final class InfoHudModule extends HudModule {

    public InfoHudModule() {
        super("infohud", "Info HUD", "A compact block of the F3 lines you actually read.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("biome",  "Biome",  true),
                ModuleOption.bool("facing", "Facing", true),
                ModuleOption.bool("light",  "Light",  true),
                ModuleOption.bool("day",    "Day",    false),
                ModuleOption.bool("target", "Target", false)
        );
    }

    @Override public HudAnchor defaultAnchor() { return HudAnchor.TOP_LEFT; }
    @Override public float defaultOffsetY() { return 60f; }
    @Override public float defaultScale() { return 1.15f; }

    /**
     * Bit flags for the enabled rows, compared as one number against sigFlags; for example, biome
     * and light alone give 1|4 = 5.
     */
    private static final int BIOME = 1, FACING = 2, LIGHT = 4, DAY = 8, TARGET = 16;
    private static final int MAX_ROWS = 5;
    private static final float ROW_H = 16f, PAD_Y = 9f;
    private static final float VALUE_X = 68f;
    private static final float PAD_R = 12f;
    private static final float VALUE_MAX = 240f;

    private final String[] labels = new String[MAX_ROWS];
    private final String[] values = new String[MAX_ROWS];
    private int rowCount = 1;
    private String cachedKey = "";
    private float widestValueDp;

    /**
     * These starting values match no real reading, so the first refresh always builds the rows.
     */
    private int sigFlags = -1;
    private int sigX = Integer.MIN_VALUE;
    private int sigY, sigZ, sigBearing, sigLight;
    private int sigTx = Integer.MIN_VALUE, sigTy, sigTz;
    private long sigMinute = Long.MIN_VALUE;
    private Object sigLevel;

    private int flags() {
        return (boolOption("biome")  ? BIOME  : 0)
             | (boolOption("facing") ? FACING : 0)
             | (boolOption("light")  ? LIGHT  : 0)
             | (boolOption("day")    ? DAY    : 0)
             | (boolOption("target") ? TARGET : 0);
    }

    private void refresh(Minecraft mc) {
        if (mc.player == null || mc.level == null) return;
        int flags = flags();

        BlockPos pos = mc.player.blockPosition();
        int bearing = (flags & FACING) != 0 ? Math.round(DirectionModule.bearing(mc.player.getYRot())) : 0;
        // -1 stands for a hidden light row, so turning the row on still counts as a change.
        int light   = (flags & LIGHT)  != 0 ? mc.level.getBrightness(LightLayer.BLOCK, pos) : -1;
        // Dividing world ticks by 16 means the day row is rebuilt at most once per 16 ticks rather
        // than every tick.
        long minute = (flags & DAY)    != 0 ? ClockModule.worldTicks(mc) / 16L : Long.MIN_VALUE;
        int tx = Integer.MIN_VALUE, ty = 0, tz = 0;
        if ((flags & TARGET) != 0) {
            BlockPos hit = DirectionModule.targetBlock(mc);
            // Integer.MIN_VALUE left in tx marks that no block is targeted, and it is shown as a
            // dash.
            if (hit != null) { tx = hit.getX(); ty = hit.getY(); tz = hit.getZ(); }
        }
        // Rebuild the rows only when something shown has changed
        if (flags == sigFlags && pos.getX() == sigX && pos.getY() == sigY && pos.getZ() == sigZ
                && bearing == sigBearing && light == sigLight && minute == sigMinute
                && tx == sigTx && ty == sigTy && tz == sigTz && mc.level == sigLevel) return;
        // Reaching here means something shown changed; the signature is updated before the rebuild
        // so the next call can return early.
        sigFlags = flags; sigX = pos.getX(); sigY = pos.getY(); sigZ = pos.getZ();
        sigBearing = bearing; sigLight = light; sigMinute = minute;
        sigTx = tx; sigTy = ty; sigTz = tz; sigLevel = mc.level;

        int n = 0;
        if ((flags & BIOME) != 0) {
            labels[n] = "biome"; values[n++] = CoordsModule.biomeName(mc);
        }
        if ((flags & FACING) != 0) {
            labels[n] = "facing";
            values[n++] = DirectionModule.point(mc.player.getYRot()) + "  " + (((bearing) % 360) + "°");
        }
        if ((flags & LIGHT) != 0) {
            labels[n] = "light"; values[n++] = Integer.toString(light);
        }
        if ((flags & DAY) != 0) {
            long ticks = ClockModule.worldTicks(mc);
            labels[n] = "day";
            values[n++] = ClockModule.dayNumber(ticks) + "  ·  " + ClockModule.timeOfDay(ticks);
        }
        if ((flags & TARGET) != 0) {
            labels[n] = "target";
            values[n++] = tx == Integer.MIN_VALUE ? "—"
                    : String.format(java.util.Locale.ROOT, "%d  %d  %d", tx, ty, tz);
        }
        // With every row turned off, the panel still shows one placeholder row, so rowCount is
        // never zero.
        if (n == 0) { labels[0] = "info"; values[0] = "—"; n = 1; }
        rowCount = n;

        // The key joins each label and value, so it differs whenever any shown text differs.
        StringBuilder key = new StringBuilder(96);
        float widest = 0f;
        for (int i = 0; i < n; i++) {
            key.append(labels[i]).append('=').append(values[i]).append(';');
            widest = Math.max(widest, detailDp(values[i]));
        }
        cachedKey = key.toString();
        widestValueDp = widest;
    }

    @Override
    public float widthDp(Minecraft mc) {
        refresh(mc);
        // Width is at least 236; for example, a widest value of 300 is capped to 240, giving 68 +
        // 240 + 12 = 320.
        return Math.max(236f, VALUE_X + Math.min(VALUE_MAX, widestValueDp) + PAD_R);
    }

    @Override
    public float heightDp(Minecraft mc) {
        refresh(mc);
        // Three rows give 9 × 2 + 3 × 16 = 66.
        return PAD_Y * 2f + rowCount * ROW_H;
    }

    @Override
    public Object contentKey(Minecraft mc) {
        refresh(mc);
        return cachedKey;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        refresh(mc);
        plate(g, w, h, s);
        float maxW = w - 80f * s;
        for (int i = 0; i < rowCount; i++) {
            // Each row's centre sits 8 below its top edge, and all of it is scaled by s.
            float cy = (PAD_Y + ROW_H * i + 8f) * s;
            label(g, labels[i], 12f * s, cy, s, 52f * s);
            detail(g, values[i], VALUE_X * s, cy, s, maxW);
        }
    }
}
