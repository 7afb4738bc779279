package dev.dorlavio.client.emotes.anim;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.dorlavio.client.emotes.rig.Rig;
import dev.dorlavio.client.emotes.rig.RigPose;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * One emote animation, parsed and wired for evaluation.
 *
 * <p>A clip holds nine {@link Channel}s per bone — three axes for each of the three channel
 * groups, for each of the {@link Rig#COUNT} bones — indexed {@code bone * 9 + group * 3 + axis}.
 * Channels a clip does not animate are {@code null}, and {@link #evaluate} writes their rest
 * value (0 for location and rotation, 1 for scale). Most clips animate a handful of channels,
 * {@link #channelCount()} says how many so a player can size a cursor array to the clip rather
 * than to the whole rig.
 *
 * <p>Evaluation is allocation-free: {@link #evaluate} writes into a caller-owned {@link RigPose}
 * and a caller-owned {@code int[]} of cursor hints.
 */
public final class EmoteClip {

    /** Channel group: indices into the {@code loc}/{@code rot}/{@code scale} axis triples. */
    public static final int LOCATION = 0;
    public static final int ROTATION = 1;
    public static final int SCALE = 2;

    /** Frames per second. Fixed: a frame is one client tick. */
    public static final int FPS = 20;

    /** Channel slots: nine per bone, three groups × three axes. */
    private static final int CHANNELS = Rig.COUNT * 9;

    private static final EmoteEvent[] NO_EVENTS = new EmoteEvent[0];

    // Header.
    private final String id;
    private final String source;
    private final int formatVersion;
    private final int fps;
    private final float length;
    private final boolean loop;
    private final float blendIn;
    private final float blendOut;

    // One slot per channel, null where the clip does not animate.
    private final Channel[] channels;

    private final int[] hintSlot;        // channel index → compact hint slot, -1 if absent
    private final int hintCount;         // number of non-null channels

    private final EmoteEvent[] events;
    private final List<String> warnings; // unknown top-level fields, non-fatal

    private EmoteClip(String id, String source, int formatVersion, int fps, float length, boolean loop,
                      float blendIn, float blendOut, Channel[] channels, EmoteEvent[] events,
                      List<String> warnings) {
        this.id = id;
        this.source = source;
        this.formatVersion = formatVersion;
        this.fps = fps;
        this.length = length;
        this.loop = loop;
        this.blendIn = blendIn;
        this.blendOut = blendOut;
        this.channels = channels;
        this.events = events;
        this.warnings = Collections.unmodifiableList(warnings);

        // Number the channels that exist so a player holds a cursor array the size of the
        // animation, not the size of the rig.
        this.hintSlot = new int[CHANNELS];
        // Compact slots are handed out in channel-index order, so for a clip animating only bone
        // 0's rotation.x (index 3) and bone 1's location.x (index 9), slot 3 maps to 0, slot 9
        // maps to 1, and hintCount is 2.
        int next = 0;
        for (int i = 0; i < CHANNELS; i++) {
            hintSlot[i] = channels[i] == null ? -1 : next++;
        }
        // A clip with no animated channels gets hintCount 0, so newHints returns an empty array
        // and evaluate never reads it.
        this.hintCount = next;
    }

    // -- parsing -------------------------------------------------------------------------

    /**
     * Parses one clip from its JSON text.
     *
     * @param json the file contents
     * @param source where it came from, used in every error and warning ({@code "idle.json"})
     * @throws EmoteAnimException when the JSON is not an object, the format version is unknown,
     *     the length is missing, or a required field has the wrong type. The message names the
     *     file and the bone/channel that is wrong.
     */
    public static EmoteClip parse(String json, String source) {
        JsonObject root;
        try {
            // A non-object top level, such as an array or a bare number, makes getAsJsonObject
            // throw IllegalStateException, which is reported the same way as malformed text.
            root = JsonParser.parseString(json).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            throw new EmoteAnimException(source, "not a JSON object: " + e.getMessage(), e);
        }
        return parse(root, source);
    }

    /** Parses one clip from a Gson tree. See {@link #parse(String, String)}. */
    public static EmoteClip parse(JsonObject root, String source) {
        List<String> warnings = new ArrayList<>();

        // The version is read through a float and rounded, so 1.2 is accepted as version 1 while
        // 1.6 rounds to 2 and is rejected.
        int formatVersion = optInt(root, "format_version", 1, source);
        if (formatVersion != 1) {
            throw new EmoteAnimException(source, "format_version " + formatVersion + " is not supported (expected 1)");
        }

        // Without an "id" the clip is named after its source, such as "idle.json".
        String id = root.has("id") ? asString(root.get("id"), "id", source) : source;

        // The fps is also rounded, so 20.4 passes the check and 20.5 rounds to 21 and fails.
        int fps = optInt(root, "fps", FPS, source);
        if (fps != FPS) {
            // A frame is exactly one client tick, so only 20 fps is accepted.
            throw new EmoteAnimException(source,
                    "fps " + fps + " is not supported — a frame is a client tick, so fps must be " + FPS);
        }

        if (!root.has("length")) {
            throw new EmoteAnimException(source, "missing 'length' (clip length in frames)");
        }
        float length = asFloat(root.get("length"), "length", source);
        // The negated comparison also rejects NaN, which fails every comparison; the isFinite
        // check catches positive infinity.
        if (!(length > 0f) || !Float.isFinite(length)) {
            throw new EmoteAnimException(source, "'length' must be a positive number of frames, was " + length);
        }

        boolean loop = optBool(root, "loop", false, source);
        float blendIn = optFloat(root, "blend_in", 3f, source);
        float blendOut = optFloat(root, "blend_out", 5f, source);
        // Zero is allowed for both blends; only negative values are refused.
        if (blendIn < 0f || blendOut < 0f) {
            throw new EmoteAnimException(source, "'blend_in'/'blend_out' must not be negative");
        }

        Channel[] channels = new Channel[CHANNELS];
        if (root.has("bones")) {
            JsonObject bones = asObject(root.get("bones"), "bones", source);
            for (Map.Entry<String, JsonElement> boneEntry : bones.entrySet()) {
                String boneName = boneEntry.getKey();
                // A name that Rig.index rejects fails the whole clip rather than being skipped,
                // unlike unknown top-level fields.
                int bone = Rig.index(boneName);
                if (bone < 0) {
                    throw new EmoteAnimException(source, "unknown bone '" + boneName
                            + "' — the rig has " + String.join(", ", Rig.NAMES));
                }
                JsonObject groups = asObject(boneEntry.getValue(), "bones." + boneName, source);
                for (Map.Entry<String, JsonElement> groupEntry : groups.entrySet()) {
                    // "position" is accepted as an alias and lands in the same LOCATION group.
                    int group = channelGroup(groupEntry.getKey());
                    if (group < 0) {
                        throw EmoteAnimException.at(source, boneName, groupEntry.getKey(), null,
                                "unknown channel group (expected location, rotation or scale)");
                    }
                    JsonObject axes = asObject(groupEntry.getValue(), "bones." + boneName + "." + groupEntry.getKey(), source);
                    for (Map.Entry<String, JsonElement> axisEntry : axes.entrySet()) {
                        int axis = axisIndex(axisEntry.getKey());
                        if (axis < 0) {
                            throw EmoteAnimException.at(source, boneName, groupEntry.getKey(),
                                    axisEntry.getKey(), "unknown axis (expected x, y or z)");
                        }
                        Channel channel = parseChannel(axisEntry.getValue(), source, boneName, groupEntry.getKey(),
                                axisEntry.getKey(), loop, length);
                        // An empty keyframe array yields null and leaves the slot empty, so that
                        // axis evaluates to its rest value.
                        if (channel != null) {
                            // If a group key and its alias both appear, such as "location" and
                            // "position", the one iterated later overwrites the earlier channel.
                            channels[index(bone, group, axis)] = channel;
                        }
                    }
                }
            }
        }

        // A missing "events" key shares the one static empty array instead of allocating a new
        // one.
        EmoteEvent[] events = root.has("events")
                ? parseEvents(asArray(root.get("events"), "events", source), source, length)
                : NO_EVENTS;

        // Unknown top-level fields are warnings, never failures.
        for (String key : root.keySet()) {
            // Keys in this list are accepted without a warning even though only some are read;
            // "name", "author", "comment", "credit" and "watermark" are never stored.
            if (!KNOWN_TOP_LEVEL.contains(key)) {
                warnings.add("unknown field '" + key + "'");
            }
        }

        return new EmoteClip(id, source, formatVersion, fps, length, loop, blendIn, blendOut,
                channels, events, warnings);
    }

    /**
     * This list is consulted only after all fields have parsed, so an invalid clip reports its
     * first error and never its unknown keys.
     */
    private static final List<String> KNOWN_TOP_LEVEL = List.of(
            "format_version", "id", "name", "fps", "length", "loop", "blend_in", "blend_out",
            "bones", "events", "author", "comment", "credit", "watermark");

    // -- channels ------------------------------------------------------------------------

    private static Channel parseChannel(JsonElement element, String source,
                                        String bone, String group, String axis, boolean loop, float length) {
        JsonArray keys = asArray(element, "bones." + bone + "." + group + "." + axis, source);
        int n = keys.size();
        // Returning null here keeps the channel count, and therefore the hint array, limited to
        // axes that carry keys.
        if (n == 0) return null;

        float[] frames = new float[n], values = new float[n];
        byte[] interp = new byte[n];
        float[] leftX = new float[n], leftY = new float[n], rightX = new float[n], rightY = new float[n];

        for (int i = 0; i < n; i++) {
            JsonObject kf = asObject(keys.get(i), "keyframe " + i, source);
            if (!kf.has("frame")) throw EmoteAnimException.at(source, bone, group, axis, "keyframe " + i + " has no 'frame'");
            if (!kf.has("value")) throw EmoteAnimException.at(source, bone, group, axis, "keyframe " + i + " has no 'value'");

            frames[i] = asFloat(kf.get("frame"), "frame", source);
            values[i] = asFloat(kf.get("value"), "value", source);
            if (!Float.isFinite(frames[i]) || !Float.isFinite(values[i])) {
                throw EmoteAnimException.at(source, bone, group, axis, "keyframe " + i + " is not finite");
            }
            // Frames must strictly increase, so a duplicate frame such as 10 following 10 is an
            // error, not a replacement.
            if (i > 0 && frames[i] <= frames[i - 1]) {
                throw EmoteAnimException.at(source, bone, group, axis,
                        "keyframes must be sorted and distinct: frame " + frames[i] + " follows frame " + frames[i - 1]);
            }

            // A keyframe without "interp" defaults to BEZIER, which then requires both handles.
            String mode = kf.has("interp") ? asString(kf.get("interp"), "interp", source) : "BEZIER";
            interp[i] = interpCode(mode);
            if (interp[i] < 0) {
                throw EmoteAnimException.at(source, bone, group, axis, "keyframe " + i
                        + " has unknown interp '" + mode + "' (BEZIER, LINEAR or CONSTANT)");
            }

            // 0 is BEZIER, the only mode with handles.
            if (interp[i] == 0) {
                if (!kf.has("left") || !kf.has("right")) {
                    throw EmoteAnimException.at(source, bone, group, axis,
                            "keyframe " + i + " is BEZIER but has no 'left'/'right' handle");
                }
                JsonArray left = asArray(kf.get("left"), "left", source);
                JsonArray right = asArray(kf.get("right"), "right", source);
                // Handle values are not checked for finiteness the way frame and value are.
                if (left.size() != 2 || right.size() != 2) {
                    throw EmoteAnimException.at(source, bone, group, axis, "keyframe " + i + " handles must be [frame, value] pairs");
                }
                leftX[i] = asFloat(left.get(0), "left.frame", source);
                leftY[i] = asFloat(left.get(1), "left.value", source);
                rightX[i] = asFloat(right.get(0), "right.frame", source);
                rightY[i] = asFloat(right.get(1), "right.value", source);
            } else {
                // LINEAR and CONSTANT have no handles, so park them on the keyframe.
                leftX[i] = frames[i]; leftY[i] = values[i];
                rightX[i] = frames[i]; rightY[i] = values[i];
            }
        }

        return new Channel(frames, values, interp, leftX, leftY, rightX, rightY, loop, length);
    }

    // -- events --------------------------------------------------------------------------

    private static final Pattern EVENT_ID =
            Pattern.compile("^[a-z0-9_.-]{1,64}(:[a-z0-9_/.-]{1,128})?$");

    static final int MAX_EVENTS = 512;

    /**
     * Parses the event list.
     *
     * <p>Only the shape of each event is validated; the ids and hints are handed back as typed
     * data and not interpreted here.
     */
    private static EmoteEvent[] parseEvents(JsonArray array, String source, float length) {
        // The cap is checked before the output array is allocated, so an oversized list fails
        // without allocating it.
        if (array.size() > MAX_EVENTS) {
            throw new EmoteAnimException(source, "events: " + array.size() + " entries — the limit is " + MAX_EVENTS);
        }
        EmoteEvent[] out = new EmoteEvent[array.size()];
        for (int i = 0; i < array.size(); i++) {
            JsonObject e = asObject(array.get(i), "events[" + i + "]", source);
            String where = "event " + i;

            // A missing type becomes the empty string and fails in the switch below as an unknown
            // type; matching ignores case.
            String typeName = e.has("type") ? asString(e.get("type"), "type", source) : "";
            EmoteEvent.Type type = switch (typeName.toLowerCase(Locale.ROOT)) {
                case "prop" -> EmoteEvent.Type.PROP;
                case "particle" -> EmoteEvent.Type.PARTICLE;
                case "sound" -> EmoteEvent.Type.SOUND;
                case "camera" -> EmoteEvent.Type.CAMERA;
                default -> throw new EmoteAnimException(source, where
                        + ": unknown type '" + typeName + "' (prop, particle, sound or camera)");
            };

            int bone = -1;
            if (e.has("bone")) {
                String boneName = asString(e.get("bone"), "bone", source);
                bone = Rig.index(boneName);
                if (bone < 0) {
                    throw new EmoteAnimException(source, where + ": unknown bone '" + boneName + "'");
                }
            } else if (type != EmoteEvent.Type.CAMERA && type != EmoteEvent.Type.SOUND) {
                // A camera or sound event need not be attached to a bone; props and particles must be.
                throw new EmoteAnimException(source, where + ": a " + typeName + " event needs a 'bone'");
            }

            float from, to;
            if (type == EmoteEvent.Type.PROP) {
                if (!e.has("from") || !e.has("to")) {
                    throw new EmoteAnimException(source, where + ": a prop event needs 'from' and 'to'");
                }
                from = asFloat(e.get("from"), "from", source);
                to = asFloat(e.get("to"), "to", source);
                if (to < from) {
                    throw new EmoteAnimException(source, where + ": 'to' (" + to + ") is before 'from' (" + from + ")");
                }
            } else {
                if (!e.has("frame")) {
                    throw new EmoteAnimException(source, where + ": a " + typeName + " event needs a 'frame'");
                }
                from = asFloat(e.get("frame"), "frame", source);
                to = from;
            }
            // The small tolerance lets an event sit on the last frame despite float rounding; a
            // length of 40 accepts 40.0001 but not 40.001.
            if (from < 0f || from > length + 1e-4f) {
                throw new EmoteAnimException(source, where + ": frame " + from + " is outside 0.." + length);
            }

            String id = switch (type) {
                case PROP -> requireString(e, "prop", source, where);
                case PARTICLE -> requireString(e, "effect", source, where);
                case SOUND -> requireString(e, "id", source, where);
                // A camera event with no hint gets an empty id, which is allowed because camera
                // ids skip the pattern check.
                case CAMERA -> e.has("hint") ? asString(e.get("hint"), "hint", source) : "";
            };
            // Camera hints are free-form; every other id must look like an id.
            if (type != EmoteEvent.Type.CAMERA && (!EVENT_ID.matcher(id).matches() || id.contains(".."))) {
                throw new EmoteAnimException(source, where + ": '" + id
                        + "' is not a valid id (lower case [a-z0-9_.-], optionally namespace:path)");
            }

            float[] offset = triple(e, "offset", source, where, 0f);
            float[] rotation = triple(e, "rotation", source, where, 0f);
            // Duration, volume and pitch are not range-checked; negative values are stored as
            // given.
            float duration = optFloat(e, "duration", 0f, source);
            float volume = optFloat(e, "volume", 1f, source);
            float pitch = optFloat(e, "pitch", 1f, source);

            out[i] = new EmoteEvent(type, id, bone, from, to, duration,
                    offset[0], offset[1], offset[2], rotation[0], rotation[1], rotation[2],
                    volume, pitch);
        }
        return out;
    }

    private static String requireString(JsonObject e, String key, String source, String where) {
        if (!e.has(key)) throw new EmoteAnimException(source, where + ": missing '" + key + "'");
        return asString(e.get(key), key, source);
    }

    private static float[] triple(JsonObject e, String key, String source, String where, float fallback) {
        // Offsets and rotations default to all zero when the key is absent, which is why fallback
        // fills every component.
        float[] out = {fallback, fallback, fallback};
        if (!e.has(key)) return out;
        JsonArray a = asArray(e.get(key), key, source);
        if (a.size() != 3) {
            throw new EmoteAnimException(source, where + ": '" + key + "' must have three components");
        }
        for (int i = 0; i < 3; i++) out[i] = asFloat(a.get(i), key, source);
        return out;
    }

    // -- accessors -----------------------------------------------------------------------

    public String id() { return id; }
    public String source() { return source; }
    public int formatVersion() { return formatVersion; }
    public int fps() { return fps; }
    public float length() { return length; }
    public boolean loop() { return loop; }
    public float blendIn() { return blendIn; }
    public float blendOut() { return blendOut; }
    public List<String> warnings() { return warnings; }

    /** Number of events. */
    public int eventCount() { return events.length; }
    /**
     * Throws ArrayIndexOutOfBoundsException for i outside 0..eventCount()-1.
     */
    public EmoteEvent event(int i) { return events[i]; }

    public Channel channel(int bone, int group, int axis) {
        return channels[index(bone, group, axis)];
    }

    /** Whether {@code bone} carries any animation in this clip. */
    public boolean animates(int bone) {
        // Bone b's nine slots are b*9 through b*9+8, matching the layout of index.
        int base = bone * 9;
        for (int i = 0; i < 9; i++) if (channels[base + i] != null) return true;
        return false;
    }

    /** Number of hints {@link #evaluate} can fill, for sizing a caller's cursor array. */
    public int channelCount() { return hintCount; }

    /** A fresh, correctly-sized cursor array for {@link #evaluate}. */
    public int[] newHints() { return new int[hintCount]; }

    /**
     * Evaluates every channel at {@code frame} and writes the result into {@code out}.
     *
     * <p>{@code hints} is the caller's cursor array ({@link #newHints}), passed to every channel
     * and reused across calls. Channels this clip does not animate are written with their rest
     * value: 0 for location and rotation, 1 for scale. Only the first 14 bones are marked visible.
     */
    public void evaluate(float frame, RigPose out, int[] hints) {
        // Every bone and axis is written on every call, so the pose never carries values over from
        // an earlier clip or frame.
        for (int bone = 0; bone < Rig.COUNT; bone++) {
            int base = bone * 9;
            // The pose arrays hold three floats per bone, so bone 2's y axis lands at index 7.
            int o = bone * 3;
            for (int a = 0; a < 3; a++) {
                Channel loc = channels[base + a];
                Channel rot = channels[base + 3 + a];
                Channel scl = channels[base + 6 + a];
                // Each channel is given its own compact slot from hintSlot, so the hints array
                // needs only channelCount entries.
                out.loc[o + a] = loc == null ? 0f : loc.evaluate(frame, hints, hintSlot[base + a]);
                out.rot[o + a] = rot == null ? 0f : rot.evaluate(frame, hints, hintSlot[base + 3 + a]);
                out.scale[o + a] = scl == null ? 1f : scl.evaluate(frame, hints, hintSlot[base + 6 + a]);
            }
            out.visible[bone] = bone < 14;
        }
    }

    // -- helpers -------------------------------------------------------------------------

    static int index(int bone, int group, int axis) { return bone * 9 + group * 3 + axis; }

    static int channelGroup(String name) {
        // Group names are case-sensitive, unlike interpolation modes.
        return switch (name) {
            case "location", "position" -> LOCATION;
            case "rotation" -> ROTATION;
            case "scale" -> SCALE;
            default -> -1;
        };
    }

    static int axisIndex(String name) {
        return switch (name) {
            case "x" -> 0;
            case "y" -> 1;
            case "z" -> 2;
            default -> -1;
        };
    }

    /** 0 = BEZIER, 1 = LINEAR, 2 = CONSTANT, -1 = unknown. */
    static byte interpCode(String name) {
        // "STEP" is accepted as another name for CONSTANT; matching ignores case.
        return switch (name.toUpperCase(Locale.ROOT)) {
            case "BEZIER" -> 0;
            case "LINEAR" -> 1;
            case "CONSTANT", "STEP" -> 2;
            default -> -1;
        };
    }

    private static JsonObject asObject(JsonElement e, String what, String source) {
        if (e == null || !e.isJsonObject()) throw new EmoteAnimException(source, "'" + what + "' must be an object");
        return e.getAsJsonObject();
    }

    private static JsonArray asArray(JsonElement e, String what, String source) {
        if (e == null || !e.isJsonArray()) throw new EmoteAnimException(source, "'" + what + "' must be an array");
        return e.getAsJsonArray();
    }

    private static String asString(JsonElement e, String what, String source) {
        if (e == null || !e.isJsonPrimitive()) throw new EmoteAnimException(source, "'" + what + "' must be a string");
        // Any primitive passes, so a number or boolean is read back as its text.
        return e.getAsString();
    }

    private static float asFloat(JsonElement e, String what, String source) {
        // The cast is safe only after the isJsonPrimitive check, and isNumber rules out numeric
        // strings such as "3".
        if (e == null || !e.isJsonPrimitive() || !((JsonPrimitive) e).isNumber()) {
            throw new EmoteAnimException(source, "'" + what + "' must be a number");
        }
        return e.getAsFloat();
    }

    private static float optFloat(JsonObject o, String key, float fallback, String source) {
        return o.has(key) ? asFloat(o.get(key), key, source) : fallback;
    }

    private static int optInt(JsonObject o, String key, int fallback, String source) {
        // Rounding means a fractional value is accepted silently rather than rejected as a
        // non-integer.
        return o.has(key) ? Math.round(asFloat(o.get(key), key, source)) : fallback;
    }

    private static boolean optBool(JsonObject o, String key, boolean fallback, String source) {
        if (!o.has(key)) return fallback;
        JsonElement e = o.get(key);
        // A JSON null here is a JsonNull, not a primitive, so it fails this check rather than
        // falling back.
        if (!e.isJsonPrimitive() || !((JsonPrimitive) e).isBoolean()) {
            throw new EmoteAnimException(source, "'" + key + "' must be true or false");
        }
        return e.getAsBoolean();
    }
}
