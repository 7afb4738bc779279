package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * The time of day, plain — your local clock, and optionally the world's
 * day and time of day on a second line.
 */
public final class ClockModule extends HudModule {
    private static final DateTimeFormatter H24 = DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT);
    private static final DateTimeFormatter H24_SEC = DateTimeFormatter.ofPattern("HH:mm:ss", Locale.ROOT);
    private static final DateTimeFormatter H12 = DateTimeFormatter.ofPattern("h:mm a", Locale.ROOT);
    private static final DateTimeFormatter H12_SEC = DateTimeFormatter.ofPattern("h:mm:ss a", Locale.ROOT);

    /** dp geometry — value column start and right padding. */
    private static final float VALUE_X = 48f, PAD_R = 12f;

    public ClockModule() {
        super("clock", "Clock", "The time of day, so a fullscreen session doesn't lose the evening.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.choice("format", "Format", "24h", "24h", "12h"),
                ModuleOption.bool("seconds", "Seconds", true),
                ModuleOption.bool("ingame", "In-game", false));
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.TOP_RIGHT;
    }

    @Override
    public float defaultOffsetY() {
        return 120f;
    }

    @Override
    public float defaultScale() {
        return 1.15f;
    }

    private boolean seconds() {
        return boolOption("seconds");
    }

    private boolean ingame() {
        return boolOption("ingame");
    }

    private DateTimeFormatter format() {
        boolean h12 = "12h".equals(option("format"));
        if (h12) return seconds() ? H12_SEC : H12;
        return seconds() ? H24_SEC : H24;
    }

    /** A wide sample of the current format, used to measure the width. */
    private String clockSample() {
        if ("12h".equals(option("format"))) return seconds() ? "44:44:44 AM" : "44:44 AM";
        return seconds() ? "44:44:44" : "44:44";
    }

    @Override
    public float widthDp(Minecraft mc) {
        float w = seconds() ? 132f : 108f;
        if ("12h".equals(option("format"))) w += 24f;
        // The fixed widths are floors; the measured sample wins if the font is wider.
        w = Math.max(w, VALUE_X + valueConstDp(clockSample()) + PAD_R);
        if (!ingame()) return w;
        // The in-game line needs its own measure, with 150dp as a minimum.
        return Math.max(Math.max(w, 150f), VALUE_X + detailDp(ingameLine(mc)) + PAD_R);
    }

    @Override
    public float heightDp(Minecraft mc) {
        return ingame() ? 50f : 34f;
    }

    /**
     * Kept boxed and replaced only on change, so an unchanged key returns the same object every
     * frame.
     */
    private Long boxedKey = 0L;

    /** changes once per displayed second or minute, every 16 world ticks
     *  while the in-game line shows, and with the options. */
    @Override
    public Object contentKey(Minecraft mc) {
        long now = System.currentTimeMillis();
        long wall = seconds() ? now / 1000L : now / 60000L;
        long game = ingame() ? worldTicks(mc) / 16L : -1L;
        // The factors keep the parts apart: the three option flags occupy the low three bits below
        // game * 8, and wall time is scaled past both.
        long key = wall * 1000003L + game * 8L + (seconds() ? 1 : 0)
                + ("12h".equals(option("format")) ? 2 : 0) + (ingame() ? 4 : 0);
        if (key != boxedKey) boxedKey = key;
        return boxedKey;
    }

    private long lineTicks = Long.MIN_VALUE;
    private String cachedLine = "Day 0  ·  00:00";

    /** the in-game line, rebuilt only when the world time moves by 16 ticks. */
    private String ingameLine(Minecraft mc) {
        long ticks = worldTicks(mc);
        // Rebuilt only when the 16-tick bucket changes, matching the content key's step.
        if (ticks / 16L != lineTicks) {
            lineTicks = ticks / 16L;
            cachedLine = "Day " + dayNumber(ticks) + "  ·  " + timeOfDay(ticks);
        }
        return cachedLine;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        boolean ingame = ingame();
        float cy = ingame ? 17f * s : h / 2f;
        // Values are limited to the width past the label column.
        float maxW = w - 60f * s;
        label(g, "time", 12f * s, cy, s);
        value(g, LocalTime.now().format(format()), VALUE_X * s, cy, s, maxW);
        if (ingame) {
            detail(g, ingameLine(mc), VALUE_X * s, 37f * s, s, maxW);
        }
    }

    /** Last world tick read, when it was taken, and for which level;
     *  re-read on a level change or after 200ms. */
    private static long cachedTicks;
    private static long cachedAt;
    private static Object cachedLevel;

    /** The level's default clock time, falling back to the overworld clock
     *  when it reads 0; 0 without a level. */
    public static long worldTicks(Minecraft mc) {
        if (mc.level == null) return 0L;
        long now = System.currentTimeMillis();
        // Time is re-read at most every 200ms per level; a level change forces an immediate read.
        if (mc.level != cachedLevel || now - cachedAt >= 200L) {
            cachedAt = now;
            cachedLevel = mc.level;
            long ticks = mc.level.getDefaultClockTime();
            // A default clock reading of 0 falls back to the overworld clock.
            cachedTicks = ticks != 0L ? ticks : mc.level.getOverworldClockTime();
        }
        return cachedTicks;
    }

    /** whole 24000-tick days elapsed. */
    public static long dayNumber(long ticks) {
        // floorDiv so negative ticks count as the previous day.
        return Math.floorDiv(ticks, 24000L);
    }

    /** the time of day as HH:mm; tick 0 reads 06:00. */
    public static String timeOfDay(long ticks) {
        long day = Math.floorMod(ticks, 24000L);
        // 6000 → 12:00, 18000 → 00:00
        long sinceMidnight = (day * 1440L / 24000L + 360L) % 1440L;
        return String.format(Locale.ROOT, "%02d:%02d", sinceMidnight / 60L, sinceMidnight % 60L);
    }
}
