package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.features.DorlavioHud;
import dev.dorlavio.client.perf.DorlavioAdaptive;
import dev.dorlavio.client.perf.ShadowGovernor;
import dev.dorlavio.client.perf.TerrainSpike;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * FPS readout on a shared plate. {@code fps 185}, then optional columns: {@code 1%  185} (worst 1% of
 * frames), {@code ms  3.7} (frame time), {@code sh} (shadow governor, while culling), {@code ad}
 * (adaptive rung, while above 0) and the terrain pair {@code tr}/{@code dr} while TerrainSpike is engaged.
 */
public final class FpsModule extends HudModule {
    /** The value column after the label. Every later element is measured rightward from here, so the
     *  FPS value is fixed and nothing collides. */
    private static final float VALUE_X = 38f, GAP = 10f, PAD_R = 12f;

    public FpsModule() {
        super("fps", "FPS", "How smoothly the game runs — including the dips, not just the average.");
    }

    // Lows on by default; frametime and the terrain column off.
    @Override public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("lows", "1% lows", true),
                ModuleOption.bool("frametime", "Frametime (ms)", false),
                ModuleOption.bool("terrain", "Terrain (Spike 0)", false));
    }

    @Override public HudAnchor defaultAnchor() { return HudAnchor.TOP_LEFT; }

    /** A slightly bigger default scale. */
    @Override public float defaultScale() { return 1.15f; }

    private boolean showLows() { return boolOption("lows"); }
    private boolean showFrametime() { return boolOption("frametime"); }
    /** The terrain column shows only while the option is on and TerrainSpike is engaged. */
    private boolean showTerrain() { return boolOption("terrain") && TerrainSpike.engaged(); }

    private static String frametimeText(int fps) {
        // 0 fps gives "—" instead of a division by zero. For example, 250 fps gives "4.0".
        return fps <= 0 ? "—" : String.format(Locale.ROOT, "%.1f", 1000f / fps);
    }

    private static String lowsText() {
        float low = DorlavioHud.onePercentLowFps();
        // A negative value means there is no low yet.
        return low < 0f ? "—" : Integer.toString(Math.round(low));
    }

    /** Placeholder text as wide as the number's digit count (3, 4 or 5 digits). */
    private static String digits(int n) { return n < 1000 ? "444" : (n < 10000 ? "4444" : "44444"); }

    /** Where the columns after the FPS value start. */
    private static float afterFpsDp(Minecraft mc) {
        // Measures a placeholder rather than the live number, so the columns shift only when the
        // digit count changes at 1000 or 10000.
        return VALUE_X + valueConstDp(digits(mc.getFps())) + GAP;
    }

    /** Width of the 1% lows column. */
    private static float lowsColDp() {
        float low = DorlavioHud.onePercentLowFps();
        return labelConstDp("1%") + 6f + valueConstDp(digits(low < 0f ? 0 : Math.round(low)));
    }

    private static float frametimeColDp(Minecraft mc) {
        int fps = mc.getFps();
        // Below 23 fps the wider "444.4" width is reserved. At 0 fps the text is "—" and the
        // narrow width is used.
        return labelConstDp("ms") + 6f + valueConstDp(fps > 0 && fps < 23 ? "444.4" : "44.4");
    }

    /** The shadow governor's cull scale as a percent; the column is hidden at 100. */
    private static int governorPercent() { return Math.round(ShadowGovernor.cullScale() * 100f); }

    private static float governorColDp() {
        return labelConstDp("sh") + 6f + valueConstDp("44%");
    }

    /** The adaptive quality rung; the column is hidden at 0. */
    private static int adaptiveRung() { return DorlavioAdaptive.rung(); }

    private static float adaptiveColDp() { return labelConstDp("ad") + 6f + valueConstDp("44"); }

    /** Terrain's share of the frame time, as a percent. */
    private static int terrainSharePercent(Minecraft mc) {
        int fps = mc.getFps();
        // Passes the frame time in ms: 100 fps gives 10.0. At 0 fps the share is 0.
        return fps <= 0 ? 0 : (int) Math.round(TerrainSpike.submitSharePercent(1000.0 / fps));
    }

    /** The terrain draw count, shortened to thousands from 1000 up. */
    private static String terrainDrawsText() {
        int draws = TerrainSpike.draws();
        if (draws < 1000) return Integer.toString(draws);
        // For example, 1500 draws gives "1.5k". Locale.ROOT keeps the decimal point a dot.
        var s = String.format(Locale.ROOT, "%.1fk", draws / 1000.0);
        return s;
    }

    private static float terrainShareColDp() {
        return labelConstDp("tr") + 6f + valueConstDp("444%");
    }

    /** Both terrain columns: share ({@code tr}) and draw count ({@code dr}). */
    private static float terrainColDp() {
        return terrainShareColDp() + GAP
                + labelConstDp("dr") + 6f + valueConstDp("44.4k");
    }

    /** The FPS value plus every shown column, each measured rightward, plus the right padding. */
    @Override public float widthDp(Minecraft mc) {
        // afterFpsDp already ends with a GAP. That GAP is removed here because each shown column
        // adds its own leading GAP.
        float x = afterFpsDp(mc) - GAP;
        if (showLows()) x += GAP + lowsColDp();
        if (showFrametime()) x += GAP + frametimeColDp(mc);
        if (governorPercent() < 100) x += GAP + governorColDp();
        if (adaptiveRung() > 0) x += GAP + adaptiveColDp();
        if (showTerrain()) x += GAP + terrainColDp();
        // Never narrower than 76.
        return Math.max(76f, x + PAD_R);
    }

    @Override public float heightDp(Minecraft mc) { return 34f; }

    // Every displayed number folded into ONE long, so the per-frame contentKey is a single
    // compare; the key is boxed only when it changes.
    private Long boxedKey = 0L;

    @Override public Object contentKey(Minecraft mc) {
        int low = showLows() ? Math.round(DorlavioHud.onePercentLowFps()) : -2;
        // Each field is scaled by its slot size and the next field is added. fps 185, low 150, no
        // frametime, governor 100, rung 0 gives ((18500150*2+0)*128+100)*8+0 = 37888308000. Hidden
        // lows use -2.
        long key = ((((long) mc.getFps() * 100_000L + low) * 2 + (showFrametime() ? 1 : 0))
                * 128 + governorPercent()) * 8 + Math.clamp(adaptiveRung(), 0, 7);
        // Terrain fields: tr in 7 bits (capped at 100), dr/64 in 12 bits (capped at 4094);
        // 127 and 4095 mark the column as hidden.
        boolean terrain = showTerrain();
        key = (key * 128 + (terrain ? Math.min(terrainSharePercent(mc), 100) : 127)) * 4096
                + (terrain ? Math.min(TerrainSpike.draws() >> 6, 4094) : 4095);
        if (key != boxedKey.longValue()) boxedKey = key;
        return boxedKey;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        float cy = h / 2f;

        label(g, "fps", 12f * s, cy, s);
        value(g, Integer.toString(mc.getFps()), VALUE_X * s, cy, s);

        // The columns must follow the same order and widths as widthDp(), or they overrun the
        // plate.
        float x = afterFpsDp(mc);
        if (showLows()) {
            float vx = (x + labelConstDp("1%") + 6f) * s;
            label(g, "1%", x * s, cy, s);
            // The value may use the space up to the right padding.
            value(g, lowsText(), vx, cy, s, w - PAD_R * s - vx);
            // Advances past this column's reserved width and the gap before the next column.
            x += lowsColDp() + GAP;
        }
        if (showFrametime()) {
            float vx = (x + labelConstDp("ms") + 6f) * s;
            label(g, "ms", x * s, cy, s);
            value(g, frametimeText(mc.getFps()), vx, cy, s, w - PAD_R * s - vx);
            x += frametimeColDp(mc) + GAP;
        }
        int gov = governorPercent();
        if (gov < 100) {
            float vx = (x + labelConstDp("sh") + 6f) * s;
            label(g, "sh", x * s, cy, s);
            value(g, gov + "%", vx, cy, s, w - PAD_R * s - vx);
            x += governorColDp() + GAP;
        }
        int rung = adaptiveRung();
        if (rung > 0) {
            float vx = (x + labelConstDp("ad") + 6f) * s;
            label(g, "ad", x * s, cy, s);
            value(g, Integer.toString(rung), vx, cy, s, w - PAD_R * s - vx);
            x += adaptiveColDp() + GAP;
        }
        if (showTerrain()) {
            float vx = (x + labelConstDp("tr") + 6f) * s; // terrain share column
            label(g, "tr", x * s, cy, s);
            value(g, terrainSharePercent(mc) + "%", vx, cy, s, w - PAD_R * s - vx);
            x += terrainShareColDp() + GAP;
            vx = (x + labelConstDp("dr") + 6f) * s; // its draw count
            label(g, "dr", x * s, cy, s);
            value(g, terrainDrawsText(), vx, cy, s, w - PAD_R * s - vx);
        }
    }
}
