/*
 * Turns the JSON text of a Bedrock animation file into an ordered map of Animation objects,
 * checking structure and value types on the way. parse validates the root and hands each entry of
 * "animations" to animation, which reads the loop mode, time-update and blend-weight expressions,
 * and the bones. Each bone's channels go through channel, which builds either a fixed vector or a
 * sorted keyframe table. Every scalar ends up in expression, component or vector, and Molang
 * strings are compiled through the supplied MolangParser. No state is held between calls, and
 * every error carries a location prefix that grows along the path, such as source, animation name,
 * bone, channel and timestamp.
 */
package dev.dorlavio.client.bedrock.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangParseException;
import dev.dorlavio.client.molang.MolangParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Parses a Bedrock Edition animation file into {@link Animation}s.
 *
 * <p>Expects the 1.8.0-style layout: an {@code "animations"} object keyed by animation
 * name, each with {@code loop}, {@code animation_length}, {@code anim_time_update},
 * {@code blend_weight} and a {@code "bones"} map of keyframed
 * {@code rotation}/{@code position}/{@code scale} channels.
 *
 * <p>Every keyframe value may be a number, a Molang string, or a {@code [x, y, z]}
 * vector. Validation is strict: malformed JSON, a missing {@code animations} object,
 * an empty animation set, duplicate keyframe timestamps, bad loop modes or negative
 * lengths all throw {@link AnimationParseException} naming the source and the animation.
 */
public final class BedrockAnimationParser {

    /**
     * Private so the class is used only through its static methods.
     */
    private BedrockAnimationParser() {}

    /**
     * Parses an animation file with the default {@link MolangParser}.
     *
     * @param json   the animation file's JSON text
     * @param source label used in error messages
     * @return the {@link Animation}s keyed by name, in file order
     * @throws AnimationParseException if the file is not a valid animation document
     */
    public static Map<String, Animation> parse(String json, String source) {
        // Delegates to the three-argument overload, so both entry points share one validation
        // path.
        return parse(json, source, MolangParser.defaultParser());
    }

    /**
     * Parses an animation file, compiling its Molang through {@code molang}.
     *
     * @param json   the animation file's JSON text
     * @param source label used in error messages
     * @param molang the expression parser to compile Molang/channel values with
     * @return the {@link Animation}s keyed by name, in file order
     * @throws AnimationParseException if the file is not a valid animation document
     */
    public static Map<String, Animation> parse(String json, String source, MolangParser molang) {
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // Arrays, primitives and null roots are rejected here, before any field lookup.
            if (parsed == null || !parsed.isJsonObject()) {
                throw new AnimationParseException(source + ": top level must be a JSON object");
            }
            root = parsed.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            // Gson syntax errors are rewrapped so callers only ever need to catch
            // AnimationParseException.
            throw new AnimationParseException(source + ": malformed JSON — " + e.getMessage(), e);
        }

        if (!root.has("animations")) {
            // The format_version is read only to make the error clearer: a file that has it is
            // told its layout is not the 1.8.0 style, and a file without it is asked whether it is
            // an animation file at all.
            String fv = root.has("format_version") && root.get("format_version").isJsonPrimitive()
                    ? root.get("format_version").getAsString() : null;
            throw new AnimationParseException(source + ": no \"animations\" object"
                    + (fv == null ? " (and no format_version either — is this a Bedrock animation file?)"
                                  : " — format_version " + fv + " is not the 1.8.0-style layout"));
        }
        if (!root.get("animations").isJsonObject()) {
            throw new AnimationParseException(source + ": \"animations\" must be an object");
        }
        JsonObject animations = root.getAsJsonObject("animations");

        // A LinkedHashMap keeps animations in the order the JSON object iterates them, which is
        // file order.
        Map<String, Animation> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : animations.entrySet()) {
            String name = entry.getKey();
            if (!entry.getValue().isJsonObject()) {
                throw new AnimationParseException(source + " [" + name + "]: animation must be an object");
            }
            out.put(name, animation(name, entry.getValue().getAsJsonObject(), source, molang));
        }
        // Checked after the loop, so an "animations" object with zero entries fails while any
        // non-empty set succeeds.
        if (out.isEmpty()) {
            throw new AnimationParseException(source + ": \"animations\" is empty");
        }
        return out;
    }

    private static Animation animation(String name, JsonObject obj, String source, MolangParser molang) {
        // Prefix such as "player.json [walk]", extended by each nested helper for its messages.
        String where = source + " [" + name + "]";

        // The loop mode is resolved before the bones because each keyframe channel is built
        // knowing whether it wraps.
        Animation.LoopMode loop = loopMode(obj.get("loop"), where);
        MolangExpr timeUpdate = obj.has("anim_time_update")
                ? expression(obj.get("anim_time_update"), where + " anim_time_update", molang) : null;
        MolangExpr blendWeight = obj.has("blend_weight")
                ? expression(obj.get("blend_weight"), where + " blend_weight", molang) : null;
        // Only an exact constant 1.0 is dropped; a constant 0.5 or any non-constant expression is
        // kept.
        if (blendWeight != null && blendWeight.isConstant() && blendWeight.constantValue() == 1.0) {
            blendWeight = null;   // the common default — skip the per-render eval
        }

        List<BoneAnimation> bones = new ArrayList<>();
        if (obj.has("bones")) {
            if (!obj.get("bones").isJsonObject()) {
                throw new AnimationParseException(where + ": \"bones\" must be an object");
            }
            // HOLD and ONCE both pass false; only LOOP makes keyframe channels wrap.
            boolean loops = loop == Animation.LoopMode.LOOP;
            for (Map.Entry<String, JsonElement> e : obj.getAsJsonObject("bones").entrySet()) {
                bones.add(bone(e.getKey(), e.getValue(), where, molang, loops));
            }
        }

        BoneAnimation[] boneArray = bones.toArray(new BoneAnimation[0]);
        double length;
        // An explicit length may be a number or a numeric string, and zero is allowed.
        if (obj.has("animation_length")) {
            length = number(obj.get("animation_length"), where + " animation_length");
            if (length < 0) {
                throw new AnimationParseException(where + ": animation_length must not be negative, got " + length);
            }
        } else {
            // Without an explicit length, derive it from the keyframes.
            length = 0;
            // Example: bones whose last keyframes are at 0.5 and 1.25 give a length of 1.25. With
            // no bones, or only fixed channels that report no later time, the length stays 0.
            for (BoneAnimation b : boneArray) length = Math.max(length, b.lastKeyframeTime());
        }

        return new Animation(name, source, loop, length, timeUpdate, blendWeight, boneArray);
    }

    private static Animation.LoopMode loopMode(JsonElement loop, String where) {
        // An absent or null "loop" means play once.
        if (loop == null || loop.isJsonNull()) return Animation.LoopMode.ONCE;
        if (!loop.isJsonPrimitive()) {
            throw new AnimationParseException(where + ": \"loop\" must be true, false or \"hold_on_last_frame\"");
        }
        JsonPrimitive p = loop.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean() ? Animation.LoopMode.LOOP : Animation.LoopMode.ONCE;
        // Strings are trimmed and lower-cased, so " TRUE " gives LOOP. A number such as 1 reads as
        // the string "1" and hits the default error.
        return switch (p.getAsString().trim().toLowerCase(Locale.ROOT)) {
            case "true", "loop"          -> Animation.LoopMode.LOOP;
            case "false", "once"         -> Animation.LoopMode.ONCE;
            case "hold_on_last_frame", "hold" -> Animation.LoopMode.HOLD;
            default -> throw new AnimationParseException(where + ": unknown loop mode \""
                    + p.getAsString() + "\" — expected true, false or \"hold_on_last_frame\"");
        };
    }

    private static BoneAnimation bone(String bone, JsonElement element, String where,
                                      MolangParser molang, boolean loops) {
        String boneWhere = where + " bone \"" + bone + "\"";
        // A bone's value must be an object of channels; an array or primitive here is an error,
        // not a constant.
        if (!element.isJsonObject()) {
            throw new AnimationParseException(boneWhere + ": must be an object with rotation/position/scale");
        }
        JsonObject obj = element.getAsJsonObject();
        AnimChannel rotation = null, position = null, scale = null;
        // Keys are checked one by one. relative_to and override_previous_animation are accepted
        // and ignored, and any other key aborts the whole parse.
        for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
            switch (e.getKey()) {
                case "rotation" -> rotation = channel(e.getValue(), boneWhere + " rotation", molang, loops);
                case "position" -> position = channel(e.getValue(), boneWhere + " position", molang, loops);
                case "scale"    -> scale = channel(e.getValue(), boneWhere + " scale", molang, loops);
                case "relative_to", "override_previous_animation" -> { /* Bedrock extras; unused here */ }
                default -> throw new AnimationParseException(boneWhere + ": unknown channel \""
                        + e.getKey() + "\" — expected rotation, position or scale");
            }
        }
        // An empty bone object, or one holding only the ignored keys, is rejected.
        if (rotation == null && position == null && scale == null) {
            throw new AnimationParseException(boneWhere + ": no rotation, position or scale");
        }
        return new BoneAnimation(bone, rotation, position, scale);
    }

    /** One channel: a bare constant, a {@code {"vector": [...]}} constant, or keyframes. */
    private static AnimChannel channel(JsonElement element, String where, MolangParser molang, boolean loops) {
        if (element == null || element.isJsonNull()) {
            throw new AnimationParseException(where + ": value is null");
        }
        // An object with "vector" is a constant channel with an optional easing. Any other object
        // is read as a keyframe map, so a misspelled "vector" key ends in a timestamp error from
        // parseTime.
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            if (obj.has("vector")) {
                Vec3Expr value = vector(obj.get("vector"), where + " vector", molang);
                Easing easing = obj.has("easing") ? easing(obj.get("easing"), where) : Easing.LINEAR;
                return new AnimChannel.Fixed(value, easing);
            }
            return keyframes(obj, where, molang, loops);
        }
        // Arrays, numbers, strings and booleans are values that stay constant over time, with
        // linear easing.
        return new AnimChannel.Fixed(vector(element, where, molang), Easing.LINEAR);
    }

    private static Vec3Expr vector(JsonElement element, String where, MolangParser molang) {
        if (element == null || element.isJsonNull()) {
            throw new AnimationParseException(where + ": value is null");
        }
        if (element.isJsonArray()) {
            JsonArray a = element.getAsJsonArray();
            // The length is checked before indexing, so two or four components give a clear error
            // rather than an index failure.
            if (a.size() != 3) {
                throw new AnimationParseException(where + ": vector needs exactly 3 components, got " + a.size());
            }
            MolangExpr x = component(a.get(0), where + "[0]", molang);
            MolangExpr y = component(a.get(1), where + "[1]", molang);
            MolangExpr z = component(a.get(2), where + "[2]", molang);
            return Vec3Expr.of(x, y, z);
        }
        if (element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isNumber()) {
                // A bare number is applied to all axes: 2.5 becomes (2.5, 2.5, 2.5). Unlike
                // component, it is read as a float.
                float v = p.getAsFloat();
                return Vec3Expr.constant(v, v, v);
            }
            if (p.isString()) {
                // The string is compiled once, and the same expression object serves all three
                // axes.
                MolangExpr e = compile(p.getAsString(), where, molang);
                return Vec3Expr.of(e, e, e);
            }
            if (p.isBoolean()) {
                // Booleans map to 1 and 0 on every axis, matching how component and expression
                // treat them.
                float v = p.getAsBoolean() ? 1 : 0;
                return Vec3Expr.constant(v, v, v);
            }
        }
        throw new AnimationParseException(where + ": expected a number, a Molang string or [x,y,z], got " + element);
    }

    private static MolangExpr component(JsonElement element, String where, MolangParser molang) {
        // Only primitives are allowed, so nested arrays or objects inside a vector are rejected.
        if (element != null && element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isNumber()) return MolangExpr.constant(p.getAsDouble());
            if (p.isString()) return compile(p.getAsString(), where, molang);
            if (p.isBoolean()) return MolangExpr.constant(p.getAsBoolean() ? 1.0 : 0.0);
        }
        throw new AnimationParseException(where + ": component must be a number or a Molang string, got " + element);
    }

    private static AnimChannel keyframes(JsonObject obj, String where, MolangParser molang, boolean loops) {
        // One keyframe per key of the map. The parallel arrays below are all sized to it and
        // filled in sorted order.
        int n = obj.size();
        if (n == 0) {
            throw new AnimationParseException(where + ": keyframe map is empty");
        }
        double[] times = new double[n];
        Vec3Expr[] pre = new Vec3Expr[n];
        Vec3Expr[] post = new Vec3Expr[n];
        Easing[] easings = new Easing[n];
        boolean[] catmull = new boolean[n];

        // Keys are timestamps; validate them all first, then sort and reject duplicates.
        List<Map.Entry<String, JsonElement>> entries = new ArrayList<>(obj.entrySet());
        // Parsing every key up front makes a bad key fail with its own message before sorting
        // starts. The comparator parses keys again on each comparison.
        for (Map.Entry<String, JsonElement> e : entries) parseTime(e.getKey(), where);
        entries.sort(Comparator.comparingDouble(e -> parseTime(e.getKey(), where)));

        for (int i = 0; i < n; i++) {
            Map.Entry<String, JsonElement> e = entries.get(i);
            double time = parseTime(e.getKey(), where);
            // Timestamps are compared as numbers after sorting, so keys "0.5" and "0.50" sit next
            // to each other and are rejected as duplicates.
            if (i > 0 && time == times[i - 1]) {
                throw new AnimationParseException(where + ": duplicate keyframe timestamp " + e.getKey());
            }
            times[i] = time;
            String kfWhere = where + " @" + e.getKey();
            JsonElement value = e.getValue();

            Easing easing = Easing.LINEAR;
            boolean cr = false;
            Vec3Expr preValue, postValue;
            // The pre/post form is chosen only for an object without "vector" that has at least
            // one of pre, post or lerp_mode. Objects with none of these fall to the bare-value
            // branch.
            if (value.isJsonObject() && !value.getAsJsonObject().has("vector")
                    && (value.getAsJsonObject().has("pre") || value.getAsJsonObject().has("post")
                        || value.getAsJsonObject().has("lerp_mode"))) {
                JsonObject kf = value.getAsJsonObject();
                cr = lerpMode(kf.get("lerp_mode"), kfWhere);
                if (kf.has("easing")) easing = easing(kf.get("easing"), kfWhere);
                JsonElement preJson = kf.get("pre"), postJson = kf.get("post");
                // An object carrying only lerp_mode has no value to animate, so it fails here.
                if (preJson == null && postJson == null) {
                    throw new AnimationParseException(kfWhere + ": lerp_mode keyframe without \"pre\" or \"post\"");
                }
                preValue = preJson != null ? keyValue(preJson, kfWhere + " pre", molang) : null;
                postValue = postJson != null ? keyValue(postJson, kfWhere + " post", molang) : null;
                // A missing side copies the other one. For example, only "post" gives pre equal to
                // post, so there is no jump at that keyframe.
                if (preValue == null) preValue = postValue;
                if (postValue == null) postValue = preValue;
            } else if (value.isJsonObject() && value.getAsJsonObject().has("vector")) {
                JsonObject kf = value.getAsJsonObject();
                if (kf.has("easing")) easing = easing(kf.get("easing"), kfWhere);
                // A vector-wrapped keyframe can still carry easing and lerp_mode next to its
                // vector.
                cr = lerpMode(kf.get("lerp_mode"), kfWhere);
                Vec3Expr v = vector(kf.get("vector"), kfWhere + " vector", molang);
                preValue = postValue = v;
            } else {
                // Primitives and arrays become a plain value. An object reaching this branch has
                // no pre, post, lerp_mode or vector, so keyValue rejects it.
                Vec3Expr v = keyValue(value, kfWhere, molang);
                preValue = postValue = v;
            }
            pre[i] = preValue;
            post[i] = postValue;
            easings[i] = easing;
            catmull[i] = cr;
        }
        // Index i of every array describes the i-th keyframe in ascending time order.
        return new AnimChannel.Keyframes(times, pre, post, easings, catmull, loops);
    }

    /** A keyframe value: a vector, or an object wrapping one ({@code {"vector": ...}}). */
    private static Vec3Expr keyValue(JsonElement element, String where, MolangParser molang) {
        // Objects must wrap their value in "vector"; anything else is passed on to vector as a
        // plain value.
        if (element.isJsonObject()) {
            JsonObject obj = element.getAsJsonObject();
            if (obj.has("vector")) return vector(obj.get("vector"), where + " vector", molang);
            throw new AnimationParseException(where + ": keyframe value object needs a \"vector\"");
        }
        return vector(element, where, molang);
    }

    private static boolean lerpMode(JsonElement element, String where) {
        // An absent or null lerp_mode means linear, which is reported as false.
        if (element == null || element.isJsonNull()) return false;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new AnimationParseException(where + ": lerp_mode must be \"linear\" or \"catmullrom\"");
        }
        // Trimming, lower-casing and removing underscores make "Catmull_Rom" match "catmullrom".
        // "smooth" and "bezier" give the same true result.
        return switch (element.getAsString().trim().toLowerCase(Locale.ROOT).replace("_", "")) {
            case "linear"                     -> false;
            case "catmullrom", "smooth", "bezier" -> true;
            default -> throw new AnimationParseException(where + ": unknown lerp_mode \""
                    + element.getAsString() + "\" — expected \"linear\" or \"catmullrom\"");
        };
    }

    private static double parseTime(String key, String where) {
        try {
            // Keys are trimmed before parsing, so " 0.25 " is accepted as 0.25 seconds.
            return Double.parseDouble(key.trim());
        } catch (NumberFormatException e) {
            throw new AnimationParseException(where + ": keyframe key \"" + key
                    + "\" is not a timestamp in seconds", e);
        }
    }

    private static Easing easing(JsonElement element, String where) {
        // An absent or null easing falls back to LINEAR, the same default the callers use.
        if (element == null || element.isJsonNull()) return Easing.LINEAR;
        if (!element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()) {
            throw new AnimationParseException(where + ": easing must be a string");
        }
        Easing easing = Easing.find(element.getAsString());
        // Easing.find signals an unknown name by returning null. The error lists the known names
        // so the user can correct the file.
        if (easing == null) {
            throw new AnimationParseException(where + ": unknown easing \"" + element.getAsString()
                    + "\" — known: " + Easing.knownNames());
        }
        return easing;
    }

    /** A Molang expression field: a number, a boolean, or a Molang string (compiled). */
    static MolangExpr expression(JsonElement element, String where, MolangParser molang) {
        if (element != null && element.isJsonPrimitive()) {
            JsonPrimitive p = element.getAsJsonPrimitive();
            if (p.isNumber()) return MolangExpr.constant(p.getAsDouble());
            if (p.isBoolean()) return MolangExpr.constant(p.getAsBoolean() ? 1.0 : 0.0);
            if (p.isString()) return compile(p.getAsString(), where, molang);
        }
        throw new AnimationParseException(where + ": expected a number or a Molang string, got " + element);
    }

    private static double number(JsonElement element, String where) {
        // Numeric strings such as "1.5" are accepted too. An unparsable string falls through to
        // the same error as a wrong type.
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isNumber()) {
            return element.getAsDouble();
        }
        if (element != null && element.isJsonPrimitive() && element.getAsJsonPrimitive().isString()) {
            try {
                return Double.parseDouble(element.getAsString().trim());
            } catch (NumberFormatException ignored) { /* falls through */ }
        }
        throw new AnimationParseException(where + ": expected a number, got " + element);
    }

    static MolangExpr compile(String source, String where, MolangParser molang) {
        try {
            // Molang syntax errors are rewrapped with the field's location plus the expression's
            // own line and column, so one exception type reaches the caller.
            return molang.compile(source);
        } catch (MolangParseException e) {
            throw new AnimationParseException(where + ": bad Molang \"" + source + "\" at line "
                    + e.line() + ", column " + e.column() + " — " + e.getMessage(), e);
        }
    }
}
