package dev.dorlavio.client.emotes;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Plays Emotecraft's keyframe-JSON documents directly, with the document's keyframes, easings and
 * tick timing.
 * <p>
 * Keys are read per part ({@code head/torso/rightArm/leftArm/rightLeg/leftLeg}), per axis
 * ({@code x/y/z} offsets and {@code pitch/yaw/roll} rotations) plus {@code bend}; rotations and bend
 * are in degrees when the document says {@code degrees:true}. A document carrying {@code cinder.raw=true} is played
 * exactly as keyed; otherwise the torso rotation is carried onto head and arms and the feet are
 * snapped to the ground.
 */
public final class EmotecraftLoader {
    private EmotecraftLoader() {}

    private static final String[] PARTS = {"head", "torso", "rightArm", "leftArm", "rightLeg", "leftLeg"};
    private static final String[] AXES = {"x", "y", "z", "pitch", "yaw", "roll"};
    /** Rest pose per channel ([part][axis], axis x/y/z/pitch/yaw/roll), used before a track's first key. */
    private static final float[] DEFAULTS = new float[36];
    static {
        set(DEFAULTS, 2, 0, -5); set(DEFAULTS, 2, 1, 2);
        set(DEFAULTS, 3, 0, 5); set(DEFAULTS, 3, 1, 2);
        set(DEFAULTS, 4, 0, -1.9f); set(DEFAULTS, 4, 1, 12); set(DEFAULTS, 4, 2, 0.1f);
        set(DEFAULTS, 5, 0, 1.9f); set(DEFAULTS, 5, 1, 12); set(DEFAULTS, 5, 2, 0.1f);
    }

    private static void set(float[] d, int part, int axis, float v) {
        d[part * 6 + axis] = v;
    }

    /** Channel layout: part*6 + axis, then one bend per part (36..41), then dropY (42). */
    private static final int CHANNELS = 43;

    public record Parsed(Emote.Choreography choreography, float endTicks, boolean loop, boolean raw) {}

    /** Parses one keyframe-JSON document into a tick-timeline choreography played at {@code speed}
     *  (non-positive speeds play at 1); {@code endTicks} is scaled by the same speed. */
    public static Parsed parse(String json, float speed) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonObject emote = root.getAsJsonObject("emote");

        boolean degrees = emote.has("degrees") && emote.get("degrees").getAsBoolean();
        float end = finite(emote.get("endTick").getAsFloat(), "endTick");
        boolean loop = emote.has("isLoop") && emote.get("isLoop").getAsBoolean();
        float ret = emote.has("returnTick") ? finite(emote.get("returnTick").getAsFloat(), "returnTick") : 0f;
        boolean easeBefore = emote.has("isEasingBefore") && emote.get("isEasingBefore").getAsBoolean();
        // Pattern match yields false when "cinder" is absent or not an object, so raw defaults to
        // off.
        boolean raw = root.get("cinder") instanceof JsonObject ext && ext.has("raw") && ext.get("raw").getAsBoolean();

        // channel -> sorted keyframes
        List<Key>[] tracks = buildTracks(emote, degrees);
        Sampler sampler = new Sampler(tracks, end, loop, ret, easeBefore, raw);
        // Time is scaled, not the keys, so a speed of 2 plays twice as fast and halves endTicks;
        // e.g. end=40 gives 20.
        float s = speed <= 0f ? 1f : speed;
        // The sampler is captured by the lambda and shared by every playback of this Parsed.
        return new Parsed((p, t) -> sampler.pose(p, t * s), end / s, loop, raw);
    }

    record Key(float tick, float value, int easing) {}

    private static float finite(float value, String what) {
        if (!Float.isFinite(value)) throw new IllegalArgumentException("emotecraft document: " + what + " is " + value);
        return value;
    }

    static List<Key>[] buildTracks(JsonObject emote, boolean degrees) {
        List<Key>[] tracks = new List[CHANNELS];
        for (JsonElement moveEl : emote.getAsJsonArray("moves")) {
            JsonObject move = moveEl.getAsJsonObject();
            float tick = move.get("tick").getAsFloat();
            if (!Float.isFinite(tick)) continue; // a non-finite tick would break sorting
            int easing = easingId(move.has("easing") ? move.get("easing").getAsString() : "LINEAR");
            for (int part = 0; part < PARTS.length; part++) {
                String key = PARTS[part];
                if (!move.has(key)) {
                    // the torso may also be named "body"
                    if (part == 1 && move.has("body")) key = "body"; else continue;
                }
                JsonObject box = move.getAsJsonObject(key);
                for (int a = 0; a < AXES.length; a++) {
                    if (!box.has(AXES[a])) continue;
                    float value = box.get(AXES[a]).getAsFloat();
                    // Of the axes, only pitch/yaw/roll (3..5) are converted; x/y/z offsets stay
                    // in document units.
                    if (degrees && a >= 3) value *= (float) (Math.PI / 180);
                    add(tracks, part * 6 + a, tick, value, easing);
                }
                // bend channels follow the 36 part/axis channels
                if (box.has("bend")) {
                    float bend = box.get("bend").getAsFloat();
                    if (degrees) bend *= (float) (Math.PI / 180);
                    add(tracks, 36 + part, tick, bend, easing);
                }
            }
            if (move.get("cinder") instanceof JsonObject ext && ext.has("dropY"))
                add(tracks, 42, tick, ext.get("dropY").getAsFloat(), easing);
        }
        for (List<Key> track : tracks) {
            if (track == null) continue;
            track.sort((o1, o2) -> Float.compare(o1.tick, o2.tick));
            // duplicate ticks: keep only the later key so keys are strictly ascending
            for (int i = track.size() - 1; i > 0; i--) if (track.get(i).tick == track.get(i - 1).tick) track.remove(i - 1);
            // a CONSTANT key within 3 ticks of a neighbour is played as LINEAR
            for (int i = 0; i < track.size(); i++) {
                Key k = track.get(i);
                if (k.easing != 1) continue;
                float gapPrev = i > 0 ? k.tick - track.get(i - 1).tick : Float.MAX_VALUE;
                float gapNext = i + 1 < track.size() ? track.get(i + 1).tick - k.tick : Float.MAX_VALUE;
                // Example: CONSTANT keys at ticks 10 and 12 are both within 3 ticks, so each
                // becomes LINEAR and blends instead of jumping.
                if (Math.min(gapPrev, gapNext) <= 3f) track.set(i, new Key(k.tick, k.value, 0));
            }
        }
        return tracks;
    }

    private static void add(List<Key>[] tracks, int ch, float tick, float value, int easing) {
        if (!Float.isFinite(value)) return; // one NaN key poisons the whole track (lerp -> NaN pose)
        if (tracks[ch] == null) tracks[ch] = new ArrayList<>();
        tracks[ch].add(new Key(tick, value, easing));
    }

    private static final class Sampler {
        private final List<Key>[] tracks;
        private final float end, ret;
        private final boolean loop, easeBefore, raw;

        Sampler(List<Key>[] tracks, float end, boolean loop, float ret, boolean easeBefore, boolean raw) {
            this.tracks = tracks; this.end = end; this.loop = loop;
            // The return tick is clamped into [0, end-1], so a loop always has at least one tick
            // of length when end >= 1; with end <= ret the loop branch in pose is skipped and
            // playback holds at end.
            this.ret = Mth.clamp(ret, 0f, Math.max(0f, end - 1f));
            this.easeBefore = easeBefore; this.raw = raw;
        }

        void pose(EmotePose p, float t) {
            boolean wrapped = false;
            if (loop && t > end && end > ret) {
                // Worked example: end=40, ret=10, t=47 gives 10 + (7 % 30) = 17; wrapped marks
                // that a track may now start before its first key.
                t = ret + ((t - end) % (end - ret)); // wrap into [ret..end)
                wrapped = true;
            } else if (t > end) {
                t = end;
            }
            for (int ch = 0; ch < CHANNELS; ch++) {
                List<Key> track = tracks[ch];
                if (track == null || track.isEmpty()) continue;
                apply(p, ch, sample(track, ch, t, wrapped));
            }
            if (!raw) {
                rideTorso(p); // compose with the torso first, then fix the feet on the final coordinates
                snapFeet(p);
            }
            // raw documents are played exactly as keyed
        }

        private float sample(List<Key> track, int ch, float t, boolean wrapped) {
            int lo = 0, hi = track.size() - 1, idx = -1;
            while (lo <= hi) {
                int mid = (lo + hi) >>> 1;
                // Binary search for the last key at or before t; keys are strictly ascending after
                // buildTracks, so the result is unique.
                if (track.get(mid).tick <= t) {
                    idx = mid;
                    lo = mid + 1;
                } else {
                    hi = mid - 1;
                }
            }
            Key prev = idx >= 0 ? track.get(idx) : null;
            Key next = idx + 1 < track.size() ? track.get(idx + 1) : null;
            if (prev == null) {
                if (wrapped) {
                    Key last = track.get(track.size() - 1);
                    // On a wrapped lap the last key is projected one loop length earlier, so the
                    // curve runs from the last key into the first instead of from the rest pose;
                    // e.g. last at 38, end=40, ret=10 puts t0 at 8.
                    float t0 = last.tick - (end - ret);
                    // If the first key sits at or before the projected last key, there is no span
                    // to interpolate and the first key's value holds.
                    if (next.tick <= t0) return next.value;
                    float k = (t - t0) / (next.tick - t0);
                    return Mth.lerp(ease(easeBefore ? next.easing : last.easing, k), last.value, next.value);
                }
                float from = ch < DEFAULTS.length ? DEFAULTS[ch] : 0f; // rest pose until the first key
                // A first key at tick 0 or earlier would divide by zero or a negative span, so its
                // value is used directly.
                if (next.tick <= 0f) return next.value;
                return Mth.lerp(ease(next.easing, t / next.tick), from, next.value);
            }
            // After the last key the value holds; the search found the last key with tick <= t, so
            // prev is never null here when t is past it.
            if (next == null) return prev.value;
            float k = (t - prev.tick) / (next.tick - prev.tick);
            return Mth.lerp(ease(easeBefore ? next.easing : prev.easing, k), prev.value, next.value);
        }
    }

    /** Torso ride: when the torso is rotated, the torso center, head and arms rotate rigidly with it
     *  around the hip, and the arm rotations are composed with the torso rotation. */
    private static final Quaternionf BODY_ROT = new Quaternionf();
    private static final Quaternionf ARM_ROT = new Quaternionf();
    private static final org.joml.Vector3f SCRATCH_V = new org.joml.Vector3f();
    private static final org.joml.Vector3f SCRATCH_E = new org.joml.Vector3f();

    private static void rideTorso(EmotePose p) {
        // Skips near-zero torso rotations so tiny values do not rewrite positions and arm angles
        // through a quaternion round trip.
        if (Math.abs(p.bodyX) + Math.abs(p.bodyY) + Math.abs(p.bodyZ) < 1.0e-3f) return;
        Quaternionf body = BODY_ROT.rotationZYX(p.bodyZ, p.bodyY, p.bodyX);
        // The hip is taken as 12 units below the torso pivot, so the pivot (y=0 of the rest span)
        // orbits it.
        float hipX = p.bodyPX, hipY = p.bodyPY + 12f, hipZ = p.bodyPZ; // resting torso spans y 0..12
        org.joml.Vector3f v = SCRATCH_V;
        // the torso's own position is replaced by its pivot rotated around the hip
        v.set(0f, -12f, 0f).rotate(body);
        p.bodyPX = hipX + v.x; p.bodyPY = hipY + v.y; p.bodyPZ = hipZ + v.z;
        v.set(p.headPX - hipX, p.headPY - hipY, p.headPZ - hipZ).rotate(body);
        p.headPX = hipX + v.x; p.headPY = hipY + v.y; p.headPZ = hipZ + v.z;
        v.set(p.rArmPX - hipX, p.rArmPY - hipY, p.rArmPZ - hipZ).rotate(body);
        p.rArmPX = hipX + v.x; p.rArmPY = hipY + v.y; p.rArmPZ = hipZ + v.z;
        v.set(p.lArmPX - hipX, p.lArmPY - hipY, p.lArmPZ - hipZ).rotate(body);
        p.lArmPX = hipX + v.x; p.lArmPY = hipY + v.y; p.lArmPZ = hipZ + v.z;
        // arm rotations: torso rotation times arm rotation, back to ZYX euler angles
        Quaternionf arm = body.mul(ARM_ROT.rotationZYX(p.rArmZ, p.rArmY, p.rArmX), ARM_ROT);
        org.joml.Vector3f e = arm.getEulerAnglesZYX(SCRATCH_E);
        p.rArmX = e.x; p.rArmY = e.y; p.rArmZ = e.z;
        arm = body.mul(ARM_ROT.rotationZYX(p.lArmZ, p.lArmY, p.lArmX), ARM_ROT);
        e = arm.getEulerAnglesZYX(SCRATCH_E);
        p.lArmX = e.x; p.lArmY = e.y; p.lArmZ = e.z;
    }

    /** Foot snap: if the lower foot ends above ground level (y=24), the body drops by the gap,
     *  capped at 6. */
    private static void snapFeet(EmotePose p) {
        // Each leg is two 6-unit segments; the lower one adds the bend to the hip angle. Straight
        // legs at rest reach pivot 12 + 12 = 24.
        float right = p.rLegPY + 6f * Mth.cos(p.rLegX) + 6f * Mth.cos(p.rLegX + p.rLegBend);
        float left = p.lLegPY + 6f * Mth.cos(p.lLegX) + 6f * Mth.cos(p.lLegX + p.lLegBend);
        float snap = 24f - Math.max(right, left);
        // The 0.05 dead zone avoids jitter from tiny gaps; the drop adds to any keyed dropY rather
        // than replacing it.
        if (snap > 0.05f) p.dropY += Math.min(snap, 6f);
    }

    private static void apply(EmotePose p, int ch, float v) {
        switch (ch) {
            case 0 -> p.headPX = v;
            case 1 -> p.headPY = v;
            case 2 -> p.headPZ = v;
            case 3 -> p.headX = v;
            case 4 -> p.headY = v;
            case 5 -> p.headZ = v;
            case 6 -> p.bodyPX = v;
            case 7 -> p.bodyPY = v;
            case 8 -> p.bodyPZ = v;
            case 9 -> p.bodyX = v;
            case 10 -> p.bodyY = v;
            case 11 -> p.bodyZ = v;
            case 12 -> p.rArmPX = v;
            case 13 -> p.rArmPY = v;
            case 14 -> p.rArmPZ = v;
            case 15 -> p.rArmX = v;
            case 16 -> p.rArmY = v;
            case 17 -> p.rArmZ = v;
            case 18 -> p.lArmPX = v;
            case 19 -> p.lArmPY = v;
            case 20 -> p.lArmPZ = v;
            case 21 -> p.lArmX = v;
            case 22 -> p.lArmY = v;
            case 23 -> p.lArmZ = v;
            case 24 -> p.rLegPX = v;
            case 25 -> p.rLegPY = v;
            case 26 -> p.rLegPZ = v;
            case 27 -> p.rLegX = v;
            case 28 -> p.rLegY = v;
            case 29 -> p.rLegZ = v;
            case 30 -> p.lLegPX = v;
            case 31 -> p.lLegPY = v;
            case 32 -> p.lLegPZ = v;
            case 33 -> p.lLegX = v;
            case 34 -> p.lLegY = v;
            case 35 -> p.lLegZ = v;
            // Adds rather than assigns, so it stacks on the pitch applied earlier from channel 9;
            // channels are applied in ascending order.
            case 37 -> p.bodyX += -0.5f * v; // torso bend tilts the body by half its value
            case 38 -> p.rArmBend = v;
            case 39 -> p.lArmBend = v;
            case 40 -> p.rLegBend = v;
            case 41 -> p.lLegBend = v;
            case 42 -> p.dropY = v;
            default -> {
                // channel 36 (head bend) has no target
            }
        }
    }

    private static final String[] EASE_NAMES = {
            "LINEAR", "CONSTANT",
            "EASEINSINE", "EASEOUTSINE", "EASEINOUTSINE",
            "EASEINQUAD", "EASEOUTQUAD", "EASEINOUTQUAD",
            "EASEINCUBIC", "EASEOUTCUBIC", "EASEINOUTCUBIC",
            "EASEINQUART", "EASEOUTQUART", "EASEINOUTQUART",
            "EASEINQUINT", "EASEOUTQUINT", "EASEINOUTQUINT",
            "EASEINEXPO", "EASEOUTEXPO", "EASEINOUTEXPO",
            "EASEINCIRC", "EASEOUTCIRC", "EASEINOUTCIRC",
            "EASEINBACK", "EASEOUTBACK", "EASEINOUTBACK"};

    private static int easingId(String name) {
        String up = name.toUpperCase(Locale.ROOT);
        for (int i = 0; i < EASE_NAMES.length; i++)
            if (EASE_NAMES[i].equals(up) || EASE_NAMES[i].equals("EASE" + up)) return i;
        return 0; // unknown names fall back to LINEAR
    }

    /** Standard easing curves, indexed as in {@code EASE_NAMES}; the input is clamped to [0, 1]. */
    private static float ease(int id, float x) {
        // Clamping makes k outside the span (such as t before t0) pin to an endpoint instead of
        // overshooting.
        x = Mth.clamp(x, 0f, 1f);
        return switch (id) {
            default -> x;
            // CONSTANT holds the start value until the span is fully reached.
            case 1 -> x >= 1f ? 1f : 0f; // CONSTANT
            case 2 -> 1f - Mth.cos(x * (Mth.PI / 2f)); // EASE IN SINE
            case 3 -> Mth.sin(x * (Mth.PI / 2f)); // EASE OUT SINE
            case 4 -> -(Mth.cos(Mth.PI * x) - 1f) / 2f; // EASE IN OUT SINE
            case 5 -> x * x; // EASE IN QUAD
            case 6 -> 1f - (1f - x) * (1f - x); // EASE OUT QUAD
            case 7 -> x < 0.5f ? 2f * x * x : 1f - pow2(-2f * x + 2f) / 2f; // EASE IN OUT QUAD
            case 8 -> x * x * x; // EASE IN CUBIC
            case 9 -> 1f - pow3(1f - x); // EASE OUT CUBIC
            case 10 -> x < 0.5f ? 4f * x * x * x : 1f - pow3(-2f * x + 2f) / 2f; // EASE IN OUT CUBIC
            case 11 -> x * x * x * x; // EASE IN QUART
            case 12 -> 1f - pow4(1f - x); // EASE OUT QUART
            case 13 -> x < 0.5f ? 8f * x * x * x * x : 1f - pow4(-2f * x + 2f) / 2f; // EASE IN OUT QUART
            case 14 -> x * x * x * x * x; // EASE IN QUINT
            case 15 -> 1f - pow5(1f - x); // EASE OUT QUINT
            case 16 -> x < 0.5f ? 16f * x * x * x * x * x : 1f - pow5(-2f * x + 2f) / 2f; // EASE IN OUT QUINT
            // Guarded at 0 because 2^-10 is not exactly 0; EASE OUT EXPO is guarded at 1 for the
            // same reason.
            case 17 -> x <= 0f ? 0f : (float) Math.pow(2.0, 10.0 * x - 10.0); // EASE IN EXPO
            case 18 -> x >= 1f ? 1f : 1f - (float) Math.pow(2.0, -10.0 * x); // EASE OUT EXPO
            case 19 -> x <= 0f ? 0f : x >= 1f ? 1f // EASE IN OUT EXPO
                    : x < 0.5f ? (float) Math.pow(2.0, 20.0 * x - 10.0) / 2f : (2f - (float) Math.pow(2.0, -20.0 * x + 10.0)) / 2f;
            case 20 -> 1f - Mth.sqrt(1f - x * x); // EASE IN CIRC
            case 21 -> Mth.sqrt(1f - (x - 1f) * (x - 1f)); // EASE OUT CIRC
            case 22 -> x < 0.5f ? (1f - Mth.sqrt(1f - pow2(2f * x))) / 2f // EASE IN OUT CIRC
                    : (Mth.sqrt(1f - pow2(-2f * x + 2f)) + 1f) / 2f;
            case 23 -> {
                // EASE IN BACK
                float c1 = 1.70158f, c3 = c1 + 1f;
                yield c3 * x * x * x - c1 * x * x;
            }
            case 24 -> EmoteMath.easeOutBack(x); // EASE OUT BACK
            case 25 -> {
                // EASE IN OUT BACK
                float c1 = 1.70158f, c2 = c1 * 1.525f;
                yield x < 0.5f ? (pow2(2f * x) * ((c2 + 1f) * 2f * x - c2)) / 2f
                        : (pow2(2f * x - 2f) * ((c2 + 1f) * (x * 2f - 2f) + c2) + 2f) / 2f;
            }
        };
    }

    private static float pow2(float v) { return v * v; }
    private static float pow3(float v) { return v * v * v; }
    private static float pow4(float v) { return v * v * v * v; }
    private static float pow5(float v) { return v * v * v * v * v; }
}
