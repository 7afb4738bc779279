package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.features.TpsTracker;
import dev.dorlavio.client.ui.slate.Ink;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Path2D;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.PlayerInfo;

/**
 * Ping to the server and a tick-rate estimate.
 *
 * <p>Ping is read from this client's own tab-list entry. The tick figure is an estimate
 * (see {@link TpsTracker}).
 */
public final class PingModule extends HudModule {

    /** Ring depth of the sparkline. One sample a second, so this is the last forty seconds. */
    private static final int HISTORY = 40;

    private final int[] samples = new int[HISTORY];
    private int sampleCount;
    private int sampleIndex;
    private long lastSampleAt;
    private int currentPing = -1;

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("sparkline", "Sparkline", true),
                ModuleOption.bool("tps", "Tick estimate", false));
    }

    public PingModule() {
        super("ping", "Ping", "How fast the server answers you — lower means less delay.");
    }

    @Override
    public HudAnchor defaultAnchor() { return HudAnchor.TOP_RIGHT; }

    @Override
    public float defaultScale() { return 1.15f; }

    @Override
    public boolean visible(Minecraft mc) {
        // Without a connection or a tab entry there is no ping to show.
        return mc.getConnection() != null && currentPing >= 0;
    }

    @Override
    public void tick(Minecraft mc) {
        // Leaving a server clears the ring and the tick estimate so a new connection starts
        // without stale samples.
        if (mc.getConnection() == null || mc.player == null) {
            currentPing = -1;
            sampleCount = 0;
            sampleIndex = 0;
            TpsTracker.reset();
            return;
        }

        PlayerInfo info = mc.getConnection().getPlayerInfo(mc.player.getUUID());
        // No tab entry means no ping; a negative latency is clamped to zero.
        currentPing = info == null ? -1 : Math.max(0, info.getLatency());

        long now = System.currentTimeMillis();
        // Samples at most once a second, on whichever tick first passes the mark, so ring entries
        // are about a second apart.
        if (currentPing >= 0 && now - lastSampleAt >= 1000L) {
            lastSampleAt = now;
            samples[sampleIndex] = currentPing;
            // The index wraps at HISTORY and always points at the oldest slot, the one written
            // next.
            sampleIndex = (sampleIndex + 1) % HISTORY;
            if (sampleCount < HISTORY) sampleCount++;
        }
    }

    private String pingText() {
        return currentPing < 0 ? "—" : currentPing + " ms";
    }

    private static String tpsText() {
        float tps = TpsTracker.tps();
        if (tps < 0) return "—";
        // One decimal is all an estimate has earned.
        return String.format(Locale.ROOT, "%.1f", tps);
    }

    /**
     * Sample strings: a wider one only once ping reaches four digits, so the box widens in one
     * step, not per digit.
     */
    private String pingSample() { return currentPing < 1000 ? "444 ms" : "44444 ms"; }
    private float tailX() { return Math.max(86, VALUE_X + valueConstDp(pingSample()) + 10); }

    @Override
    public float widthDp(Minecraft mc) {
        // Sized with sample strings rather than the live values, so the box doesn't move with
        // every change of the numbers.
        float w = tailX();
        if (boolOption("sparkline")) w += 64;
        if (boolOption("tps")) w += 36 + valueConstDp("44.4") + PAD_R;
        return w;
    }

    @Override
    public float heightDp(Minecraft mc) { return 34; }

    private Long boxedKey = 0L;

    @Override
    public Object contentKey(Minecraft mc) {
        // The sparkline advances its head every second, which repaints the whole ring.
        long tpsPart = boolOption("tps") ? Math.round(TpsTracker.tps() * 10) : -1;
        // currentPing is multiplied by HISTORY before adding the index, so a new sample with the
        // same ping still changes the key.
        long key = ((long) currentPing * HISTORY + sampleIndex) * 4096 + tpsPart;
        // A cached boxed key: Object equality is value equality for a Long, and this does not allocate
        // a fresh Long to return every frame for the value that most often simply has not changed.
        if (key != boxedKey) boxedKey = key;
        return boxedKey;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        float cy = h / 2f;

        label(g, "ping", 12 * s, cy, s);
        value(g, pingText(), VALUE_X * s, cy, s);

        float x = tailX() * s;
        if (boolOption("sparkline")) {
            // Inset 8dp from the top and bottom of the plate.
            if (sampleCount >= 2) paintSparkline(g, x, 8 * s, 56 * s, h - 16 * s, s);
            x += SPARK_W * s;
        }
        if (boolOption("tps")) {
            label(g, "tick", x, cy, s);
            value(g, tpsText(), x + 36 * s, cy, s, w - PAD_R * s - x - 36 * s);
        }
    }

    private static final float VALUE_X = 44, SPARK_W = 64, PAD_R = 12;

    /** The last {@link #HISTORY} ping samples as a thin line. Scaled to the samples' own maximum rather
     *  than a fixed ceiling, so calm latency shows movement instead of a flat line hugging the bottom —
     *  but never below a floor, so idle jitter stays flat. */
    private void paintSparkline(Graphics2D g, float x, float y, float w, float h, float s) {
        int max = 1;
        // Only the first sampleCount slots are filled, and they are exactly the valid ones until
        // the ring wraps, after which all are.
        for (int i = 0; i < sampleCount; i++) max = Math.max(max, samples[i]);
        // A floor keeps a flat 40ms line from filling the plate.
        max = Math.max(max, 60);

        Path2D.Float path = new Path2D.Float();
        for (int i = 0; i < sampleCount; i++) {
            // Walks from the oldest sample to the newest; adding HISTORY keeps the modulus operand
            // non-negative.
            int sample = samples[(sampleIndex - sampleCount + i + HISTORY) % HISTORY];
            // Spaced for a full ring, so a partly filled history draws from the left and grows to
            // the right.
            float px = x + w * i / (HISTORY - 1f);
            // Height is relative to max with the top clamped; a 120ms peak and a 60ms floor put
            // 60ms at half height.
            float py = y + h - h * Math.min(1f, sample / (float) max);
            if (i == 0) path.moveTo(px, py); else path.lineTo(px, py);
        }
        g.setColor(Ink.TEXT_MID);
        g.setStroke(new BasicStroke(Math.max(1f, s), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
        g.draw(path);
    }
}
