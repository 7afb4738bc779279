/*
 * Shows the time elapsed since this module instance was constructed, in whole minutes, and
 * optionally the local time as HH:mm. sessionText caches the formatted elapsed string per minute,
 * and both widthDp and paint use it. contentKey works out the minutes on its own, so the key
 * changes once per elapsed minute and, with the clock on, once per wall minute. paint draws the
 * plate and label, then the clipped session value, then the right-aligned clock.
 */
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

/** Session readout: elapsed playtime in whole minutes and, optionally, the wall clock. */
public final class SessionModule extends HudModule {
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    /**
     * This is captured at construction, so elapsed time counts from when this instance was
     * created.
     */
    private final long startedAt = System.currentTimeMillis();

    public SessionModule() {
        super("session", "Session", "How long you've been playing today.");
    }

    @Override public List<ModuleOption> options() {
        return List.of(ModuleOption.bool("clock", "Wall clock", true));
    }

    @Override public HudAnchor defaultAnchor() { return HudAnchor.BOTTOM_RIGHT; }


    @Override public float defaultScale() { return 1.15f; }

    private static final float VALUE_X = 68f, PAD_R = 12f, GAP = 12f;

    @Override public float widthDp(Minecraft mc) {
        float w = VALUE_X + valueDp(sessionText()) + PAD_R;
        // "44:44" is a fixed wide sample for the clock text, and paint subtracts the same sample,
        // so the measured width and the clip agree.
        if (boolOption("clock")) return Math.max(170f, w + GAP + valueDp("44:44"));
        return Math.max(108f, w);
    }

    @Override public float heightDp(Minecraft mc) { return 34f; }

    // The session text only changes when the elapsed minute does.
    private long cachedMinute = Long.MIN_VALUE;
    private String cachedSession = "0m";

    private String sessionText() {
        long minutes = (System.currentTimeMillis() - startedAt) / 60_000L;
        if (minutes != cachedMinute) {
            cachedMinute = minutes;
            // For example, 135 minutes gives "2h 15m", and 59 minutes gives "59m".
            cachedSession = minutes >= 60
                    ? String.format(java.util.Locale.ROOT, "%dh %02dm", minutes / 60, minutes % 60)
                    : String.format(java.util.Locale.ROOT, "%dm", minutes);
        }
        return cachedSession;
    }

    @Override public Object contentKey(Minecraft mc) {
        long now = System.currentTimeMillis();
        long sessionMinutes = (now - startedAt) / 60_000L;
        long wallMinutes = boolOption("clock") ? now / 60_000L : -1L;
        // The large multiplier keeps session and wall minutes apart within one long, so a change
        // in either changes the key. Wall minutes are -1 while the clock is off.
        return sessionMinutes * 1_000_000_007L + wallMinutes;
    }

    @Override public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        float cy = h / 2f;
        boolean clock = boolOption("clock");
        float right = (w - PAD_R * s);
        String wall = clock ? LocalTime.now().format(CLOCK) : "";
        label(g, "session", 12f * s, cy, s);
        // The value owns everything between itself and the wall clock — clip there, never under it.
        value(g, sessionText(), VALUE_X * s, cy, s,
                right - VALUE_X * s - (clock ? (valueDp("44:44") + GAP) * s : 0f));
        // The clock ends at the right pad, in the space the session value's clip leaves free.
        if (clock) valueRight(g, wall, right, cy, s);
    }
}
