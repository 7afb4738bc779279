package dev.dorlavio.client.analytics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.features.FeaturesConfig;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.video.HardwareProbe;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Opt-in local usage summary: average and 1%-low frame rate, the tier +
 * detected GPU, which features were used, enabled HUD widgets, emotes and shots.
 *
 * Everything is dormant unless {@code -Ddorlavio.analytics=true} is set; then
 * {@code dorlavio-session.json} is written to the game directory when the client
 * stops. Nothing is transmitted.
 *
 * Frames are bucketed 4/ms, so the summary is O(1) in session length; the 1% low
 * it reports is therefore quantized to 0.25 ms.
 */
public final class SessionSummary {
    /**
     * Read once at class load; changing the property later has no effect.
     */
    public static final boolean ENABLED = Boolean.getBoolean("dorlavio.analytics");

    private static final double BUCKET_MS = 0.25;
    /**
     * Index = ms / 0.25, e.g. a 16.7 ms frame lands in bucket 66. The 500 ms cap keeps the index
     * below 2000.
     */
    private static final int BUCKETS = 2000; // 0..500 ms; slower frames are not counted
    private static final long[] HISTOGRAM = new long[BUCKETS];
    private static long frames;
    private static long frameNanos;

    private static final Map<String, Integer> FEATURES = new LinkedHashMap<>();
    private static int emotes;
    private static int screenshots;

    private static boolean written;

    private SessionSummary() {
    }

    public static void init() {
        if (!ENABLED) {
            return;
        }
        ClientLifecycleEvents.CLIENT_STOPPING.register(mc -> write());
        DorlavioClient.LOGGER.info("Dorlavio: usage summary on (the player opted in)");
    }

    /**
     * The frame is dropped when there is no level, while paused, for zero or negative deltas, and
     * for frames of 500 ms or more. Such frames are also left out of frames and frameNanos, so the
     * average matches the histogram.
     */
    public static void noteFrame(long dtNanos) {
        if (!ENABLED) {
            return;
        }
        // Only in-world, unpaused frames count.
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.isPaused()) {
            return;
        }
        double ms = dtNanos / 1_000_000.0;
        if (ms <= 0.0 || ms >= 500.0) {
            return;
        }
        HISTOGRAM[(int) (ms / BUCKET_MS)]++;
        frames++;
        frameNanos += dtNanos;
    }

    /** Counts a use of a feature this session. */
    public static void feature(String id) {
        if (ENABLED) {
            FEATURES.merge(id, 1, Integer::sum);
        }
    }

    public static void emote() {
        if (ENABLED) {
            emotes++;
        }
    }

    public static void screenshot() {
        if (ENABLED) {
            screenshots++;
        }
    }

    /** FPS implied by the mean frame time of the slowest 1% of frames. */
    static double onePercentLowFps(long[] histogram, long total) {
        // At least one frame is always sampled, e.g. 50 frames gives want = 1 and 12345 gives 123.
        long want = Math.max(1, total / 100);
        long taken = 0;
        double msSum = 0;
        // Walks from the slowest bucket down, taking only part of the last bucket if needed to
        // reach exactly want frames.
        for (int i = histogram.length - 1; i >= 0 && taken < want; i--) {
            long n = Math.min(histogram[i], want - taken);
            // Each bucket counts at its midpoint, e.g. bucket 66 is taken as 16.625 ms.
            msSum += n * ((i + 0.5) * BUCKET_MS);
            taken += n;
        }
        // Returns 0 for an empty histogram instead of dividing by zero.
        return taken == 0 || msSum <= 0 ? 0 : 1000.0 / (msSum / taken);
    }

    /**
     * Can run only once; a later stop event is a no-op, and the flag is set before writing so a
     * failure is not retried.
     */
    private static synchronized void write() {
        if (written) {
            return;
        }
        written = true;
        try {
            JsonObject out = new JsonObject();
            out.addProperty("v", 1);

            // Too few frames for percentiles to mean anything; omit pacing then.
            if (frames >= 600) {
                double seconds = frameNanos / 1e9;
                out.addProperty("fps", round1(frames / seconds));
                out.addProperty("p1", round1(onePercentLowFps(HISTOGRAM, frames)));
                out.addProperty("dur", Math.round(seconds));
            }

            HardwareProbe probe = HardwareProbe.get();
            if (probe.gpuKnown) {
                out.addProperty("gpu", probe.gpuName);
            }
            out.addProperty("tier", probe.tier.name().toLowerCase(java.util.Locale.ROOT));

            JsonObject used = new JsonObject();
            for (Map.Entry<String, Integer> e : FEATURES.entrySet()) {
                used.addProperty(e.getKey(), e.getValue());
            }
            out.add("features", used);

            // HUD modules that are enabled.
            JsonArray widgets = new JsonArray();
            for (dev.dorlavio.client.features.Module m : FeaturesManager.all()) {
                if (m instanceof HudModule && FeaturesConfig.get().enabled(m.id())) {
                    widgets.add(m.id());
                }
            }
            out.add("widgets", widgets);
            out.addProperty("emotes", emotes);
            out.addProperty("shots", screenshots);

            Path target = FabricLoader.getInstance().getGameDir().resolve("dorlavio-session.json");
            Path temp = target.resolveSibling("dorlavio-session.json.tmp");
            // Written to a temp file and then moved atomically, so a reader never sees a
            // half-written file.
            Files.writeString(temp, out.toString(), StandardCharsets.UTF_8);
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable t) {
            DorlavioClient.LOGGER.warn("Dorlavio: usage summary not written ({})", t.toString());
        }
    }

    /**
     * Rounds to one decimal, e.g. 59.96 becomes 60.0.
     */
    private static double round1(double v) {
        return Math.round(v * 10.0) / 10.0;
    }
}
