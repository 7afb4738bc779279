/*
 * Shows the world's day number from ClockModule's tick-based day count, optionally shifted to
 * start at 1 and formatted with thousands grouping. text() caches the formatted string, its
 * measured width and a content key. It rebuilds them only when the day, the grouping option or the
 * label choice changes, and the measure, key and paint calls all go through it. When the label is
 * "none", the value moves left to the padding.
 */
package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Day Counter — how many days this world has been alive, read off the same
 * world clock the {@link ClockModule} watches. Options cover the starting-day
 * convention (day 0 vs. "day one"), thousands grouping, and the label word.
 */
public final class DayCounterModule extends HudModule {

    /**
     * US grouping uses commas, so 12345 renders as "12,345".
     */
    private static final NumberFormat GROUPED = NumberFormat.getIntegerInstance(Locale.US);
    private static final float VALUE_X = 44f;
    private static final float PAD_R = 12f;

    public DayCounterModule() {
        super("daycounter", "Day Counter", "How many days the world has seen — the survival-streak number.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("dayone", "Count from day 1", true),
                ModuleOption.bool("grouping", "Thousands separator", true),
                ModuleOption.choice("label", "Label", "day", "day", "days", "none"));
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.TOP_LEFT;
    }

    @Override
    public float defaultOffsetY() {
        return 60f;
    }

    @Override
    public float defaultScale() {
        return 1.15f;
    }

    // ---- derived content ----------------------------------------------------

    private String labelText() {
        String label = option("label");
        // The "none" choice maps to an empty label, which valueX and paint both test.
        return "none".equals(label) ? "" : label;
    }

    /** Without a label the value starts at the left padding. */
    private float valueX() {
        // This moves the value from 44dp to 12dp, and widthDp narrows by the same 32dp.
        return labelText().isEmpty() ? PAD_R : VALUE_X;
    }

    private long shownDay(Minecraft mc) {
        long day = ClockModule.dayNumber(ClockModule.worldTicks(mc));
        // With dayone on, ClockModule's day 0 is shown as 1.
        return boolOption("dayone") ? day + 1 : day;
    }

    private String format(long day) {
        return boolOption("grouping") ? GROUPED.format(day) : Long.toString(day);
    }

    /**
     * Together with the null cachedLabel, this guarantees the first text() call misses the cache,
     * because label.equals(null) is false.
     */
    private long cachedDay = Long.MIN_VALUE;
    private String cachedLabel;
    private boolean cachedGrouping;
    private String cachedText = "";
    private float cachedTextDp;
    private String cachedKey = "";

    private String text(Minecraft mc) {
        long day = shownDay(mc);
        String label = option("label");
        boolean grouping = boolOption("grouping");
        // Day, grouping and label are unchanged, so the cached string and width still hold.
        if (day == cachedDay && grouping == cachedGrouping && label.equals(cachedLabel))
            return cachedText;
        cachedDay = day;
        cachedLabel = label;
        cachedGrouping = grouping;
        cachedText = format(day);
        // The width is measured once per change and read by widthDp without re-measuring.
        cachedTextDp = valueDp(cachedText);
        // Includes the label text, so switching from "day" to "days" changes the key even when the
        // number stays the same.
        cachedKey = cachedText + labelText();
        return cachedText;
    }

    // ---- measure ------------------------------------------------------------

    @Override
    public float widthDp(Minecraft mc) {
        text(mc);
        // Never narrower than 96dp. For example, a 40dp value after the label gives 44+40+12 = 96.
        return Math.max(96f, valueX() + cachedTextDp + PAD_R);
    }

    @Override
    public float heightDp(Minecraft mc) {
        return 34f;
    }

    // ---- content ------------------------------------------------------------

    @Override
    public Object contentKey(Minecraft mc) {
        text(mc);
        return cachedKey;
    }

    // ---- paint (vector) -----------------------------------------------------

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        float cy = h / 2f;
        String label = labelText();
        if (!label.isEmpty())
            label(g, label, PAD_R * s, cy, s);
        // valueX() is read again so the offset and the available width agree with the label
        // choice.
        value(g, text(mc), valueX() * s, cy, s, w - (valueX() + PAD_R) * s);
    }
}
