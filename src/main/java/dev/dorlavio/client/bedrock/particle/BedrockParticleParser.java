/*
 * Turns the text of a Bedrock particle effect JSON file into a ParticleEffect, or fails with a
 * ParticleParseException whose message carries a breadcrumb path such as "source > components >
 * key" leading to the offending value. A static parse call builds a short-lived parser that holds
 * the Molang engine and the source label, and read then walks the root, the description, the
 * curves and the components, in that order. Shape, motion and appearance blocks go to small
 * builders, and their numbers pass through num: JSON numbers and booleans become constants, and
 * strings are compiled as Molang. Absent or null optional fields fall back to defaults chosen
 * field by field instead of failing.
 */
package dev.dorlavio.client.bedrock.particle;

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
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parses a Bedrock <b>Particle Effect</b> JSON — a {@code minecraft:particle} resource pack file —
 * into a {@link ParticleEffect}.
 *
 * <h3>The format read</h3>
 * The <i>component</i> schema:
 * <pre>{@code
 * "particle_effect": {
 *   "description": {
 *     "identifier": "ns:name",
 *     "basic_render_parameters": { "material": "particles_alpha|blend|opaque|add",
 *                                  "texture": "textures/particle/x" }
 *   },
 *   "curves": { "variable.size": { "type": "catmull_rom", "nodes": [...], "input": …, "horizontal_range": … } },
 *   "components": {
 *     "minecraft:emitter_rate_steady":       { spawn_rate, max_particles },
 *     "minecraft:emitter_rate_instant":      { num_particles, max_particles },
 *     "minecraft:emitter_lifetime_once":     { active_time },
 *     "minecraft:emitter_lifetime_looping":  { active_time, sleep_time },
 *     "minecraft:emitter_lifetime_expression": { activation_expression, expiration_expression },
 *     "minecraft:emitter_shape_point":       { offset, direction },
 *     "minecraft:emitter_shape_sphere":      { offset, radius, surface_only, direction },
 *     "minecraft:emitter_shape_box":         { offset, half_dimensions, surface_only, direction },
 *     "minecraft:emitter_shape_disc":        { offset, radius, surface_only, plane_normal, direction },
 *     "minecraft:emitter_shape_entity_aabb": { offset, surface_only, direction },
 *     "minecraft:emitter_local_space":       { position, rotation, velocity },
 *     "minecraft:emitter_initialization":    { creation_expression, per_update_expression },
 *     "minecraft:particle_lifetime_expression": { max_lifetime, expiration_expression },
 *     "minecraft:particle_initial_speed":    <number | [x,y,z] | { speed: number or [x,y,z] }>,
 *     "minecraft:particle_initial_spin":     { rotation, rotation_rate },
 *     "minecraft:particle_motion_dynamic":   { linear_acceleration, linear_drag_coefficient,
 *                                              rotation_acceleration, rotation_drag_coefficient },
 *     "minecraft:particle_motion_parametric": { relative_position, direction, rotation },
 *     "minecraft:particle_appearance_billboard": { size, facing_camera_mode, uv,
 *                                                  uv.texture_width, uv.texture_height, uv.flipbook },
 *     "minecraft:particle_appearance_tinting": { color: "#RRGGBB" | [r,g,b,a] | { gradient, interpolant } },
 *     "minecraft:particle_appearance_lighting": {},
 *     "minecraft:particle_kill_plane":        [a,b,c,d] | { plane: [a,b,c,d] }
 *   }
 * }
 * }</pre>
 *
 * <h3>Molang, everywhere it can appear</h3>
 * Every numeric field is <i>either</i> a bare JSON number <i>or</i> a Molang string — {@code
 * "v.particle_age / v.particle_lifetime"}, {@code "Math.random(1,3)"}, {@code "q.is_on_fire ?
 * 1 : 0"} — and compiles through the shared engine.
 *
 * <h3>Unknown components</h3>
 * A component that is not in the supported list is rejected with the supported list, so a typo
 * never silently switches a feature off.
 */
public final class BedrockParticleParser {

    /** Every component this engine acts on. */
    private static final String[] SUPPORTED = {
        "emitter_rate_steady", "emitter_rate_instant", "emitter_lifetime_once", "emitter_lifetime_looping",
        "emitter_lifetime_expression", "emitter_shape_point", "emitter_shape_sphere", "emitter_shape_box",
        "emitter_shape_disc", "emitter_shape_entity_aabb", "emitter_local_space", "emitter_initialization",
        "particle_lifetime_expression", "particle_initial_speed", "particle_initial_spin",
        "particle_motion_dynamic", "particle_motion_parametric", "particle_appearance_billboard",
        "particle_appearance_tinting", "particle_appearance_lighting", "particle_kill_plane",
    };

    /** What a colour gradient interpolates over when the file does not say: the particle's own progress. */
    private static final String DEFAULT_INTERPOLANT = "v.particle_age / v.particle_lifetime";

    /**
     * Engine that compiles every Molang string this parser meets; parse supplies it, and it is
     * fixed for the life of one parse.
     */
    private final MolangParser molang;
    /**
     * Label for the input, such as a file path; it is prefixed to every error message and also
     * passed into the resulting ParticleEffect.
     */
    private final String source;

    /**
     * Private because each parse builds a fresh instance, so the molang and source state are never
     * shared between two inputs.
     */
    private BedrockParticleParser(MolangParser molang, String source) {
        this.molang = molang;
        this.source = source;
    }

    /** Parses a particle effect, compiling Molang with the default Molang parser. */
    public static ParticleEffect parse(String json, String source) {
        // Delegates to the three-argument overload, so both entry points end in the same read
        // path.
        return parse(json, source, MolangParser.defaultParser());
    }

    /** Parses a particle effect with an explicitly-configured Molang engine. */
    public static ParticleEffect parse(String json, String source, MolangParser molang) {
        // A new parser per call means concurrent parses with different engines or sources do not
        // see each other's state.
        return new BedrockParticleParser(molang, source).read(json);
    }

    /**
     * The JSON syntax check comes first, then the required structure (particle_effect,
     * description, identifier), and only then the optional render parameters, curves and
     * components.
     */
    private ParticleEffect read(String json) {
        JsonObject root;
        try {
            JsonElement parsed = JsonParser.parseString(json);
            // This exception is thrown inside the try, but the catch takes only
            // JsonSyntaxException, so it passes straight through to the caller unchanged.
            if (!parsed.isJsonObject()) throw new ParticleParseException(source + ": root is not a JSON object");
            root = parsed.getAsJsonObject();
        } catch (JsonSyntaxException e) {
            // Gson's message is kept, and the cause is chained so the original stack trace
            // survives.
            throw new ParticleParseException(source + ": malformed JSON — " + e.getMessage(), e);
        }
        // A missing or non-primitive format_version silently becomes "1.10.0"; the value is
        // stored, not validated.
        String formatVersion = optString(root, "format_version", "1.10.0");
        // obj returns null for both an absent key and a JSON null, so both reach the "missing"
        // error below; a non-object value fails inside obj instead.
        JsonObject effect = obj(root, "particle_effect", source);
        if (effect == null) throw new ParticleParseException(source + ": missing \"particle_effect\"");
        JsonObject description = obj(effect, "description", source + " > particle_effect");
        if (description == null) throw new ParticleParseException(source + ": missing \"particle_effect.description\"");
        String where = source + " > description";
        // Passing null as the fallback lets an absent, null or non-primitive identifier reach the
        // same check as a blank one.
        String identifier = optString(description, "identifier", null);
        if (identifier == null || identifier.isBlank()) throw new ParticleParseException(where + ": missing \"identifier\"");

        // Render parameters.
        String texture = null;
        // Without a basic_render_parameters block the effect keeps PARTICLES_ALPHA and a null
        // texture.
        ParticleEffect.Material material = ParticleEffect.Material.PARTICLES_ALPHA;
        JsonObject render = obj(description, "basic_render_parameters", where);
        if (render != null) {
            texture = optString(render, "texture", null);
            // When the block exists but has no material, the default string goes through
            // material(), which yields the same PARTICLES_ALPHA.
            String mat = optString(render, "material", "particles_alpha");
            material = material(mat, where + " > basic_render_parameters");
        }

        // Curves are parsed before components, so a bad curve fails first even when a component
        // also has an error.
        List<ParticleCurve> curves = curves(effect);

        JsonObject components = obj(effect, "components", source + " > particle_effect");
        // A missing or null components block becomes an empty object, which yields an effect with
        // every optional part left at its default.
        return components(identifier, formatVersion, texture, material, curves,
            components == null ? new JsonObject() : components);
    }

    // ------------------------------------------------------------------
    //  Description
    // ------------------------------------------------------------------

    private ParticleEffect.Material material(String name, String where) {
        // Matching is case-insensitive, and each material accepts a short alias: "Blend" and
        // "particles_blend" both give PARTICLES_BLEND.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "particles_alpha", "alpha" -> ParticleEffect.Material.PARTICLES_ALPHA;
            case "particles_blend", "blend" -> ParticleEffect.Material.PARTICLES_BLEND;
            case "particles_opaque", "opaque" -> ParticleEffect.Material.PARTICLES_OPAQUE;
            case "particles_add", "add" -> ParticleEffect.Material.PARTICLES_ADD;
            default -> throw new ParticleParseException(where + ": unknown material \"" + name
                + "\" (particles_alpha | particles_blend | particles_opaque | particles_add)");
        };
    }

    // ------------------------------------------------------------------
    //  Curves
    // ------------------------------------------------------------------

    private List<ParticleCurve> curves(JsonObject effect) {
        // Curve order follows the key order of the JSON object as Gson iterates it.
        List<ParticleCurve> out = new ArrayList<>();
        JsonObject block = obj(effect, "curves", source + " > particle_effect");
        // A missing curves block is not an error; it yields an empty list.
        if (block == null) return out;
        for (Map.Entry<String, JsonElement> entry : block.entrySet()) {
            // The stored name loses its prefix, while the breadcrumb on the next line keeps the
            // key as written, so errors still point at the literal JSON key.
            String name = stripVariablePrefix(entry.getKey());
            String where = source + " > curves > " + entry.getKey();
            if (!entry.getValue().isJsonObject()) throw new ParticleParseException(where + ": curve must be an object");
            out.add(curve(name, entry.getValue().getAsJsonObject(), where));
        }
        return out;
    }

    /** Strips a leading {@code variable.} or {@code v.} from a curve name. */
    private static String stripVariablePrefix(String key) {
        // "variable.size" becomes "size" and "v.size" becomes "size"; any other key, such as
        // "size" or "t.size", is kept whole.
        if (key.startsWith("variable.")) return key.substring("variable.".length());
        if (key.startsWith("v.")) return key.substring(2);
        return key;
    }

    private ParticleCurve curve(String name, JsonObject obj, String where) {
        // An absent type means linear; the name is lower-cased before matching, so "Catmull_Rom"
        // is accepted.
        String typeName = optString(obj, "type", "linear").toLowerCase(Locale.ROOT);
        ParticleCurve.Type type = switch (typeName) {
            case "linear" -> ParticleCurve.Type.LINEAR;
            case "bezier" -> ParticleCurve.Type.BEZIER;
            case "catmull_rom", "catmullrom" -> ParticleCurve.Type.CATMULL_ROM;
            case "bezier_chain" -> ParticleCurve.Type.BEZIER_CHAIN;
            default -> throw new ParticleParseException(where + ": unknown curve type \"" + typeName
                + "\" (linear | bezier | catmull_rom | bezier_chain)");
        };
        // An absent input defaults to the constant zero, and an absent horizontal_range to one;
        // both may be Molang strings.
        NumExpr input = obj.has("input") ? num(obj.get("input"), where + " > input") : NumExpr.ZERO;
        NumExpr range = obj.has("horizontal_range") ? num(obj.get("horizontal_range"), where + " > horizontal_range") : NumExpr.ONE;
        if (!obj.has("nodes")) throw new ParticleParseException(where + ": missing \"nodes\"");
        JsonElement nodes = obj.get("nodes");

        // bezier_chain is decided before the array check because its nodes are a map of stop
        // times, not a list.
        if (type == ParticleCurve.Type.BEZIER_CHAIN) {
            return new ParticleCurve(name, type, input, range, null, chainNodes(nodes, where));
        }

        // Each array element is compiled separately, so a bad element is reported with its index,
        // e.g. "nodes[2]".
        if (!nodes.isJsonArray()) throw new ParticleParseException(where + " > nodes: expected an array of " + typeName + " nodes");
        JsonArray array = nodes.getAsJsonArray();
        NumExpr[] values = new NumExpr[array.size()];
        for (int i = 0; i < array.size(); i++) values[i] = num(array.get(i), where + " > nodes[" + i + "]");
        // The minimum node count per type: linear needs 1, and bezier and catmull_rom need 4; the
        // default arm covers only types the earlier switch can produce.
        int min = switch (type) {
            case LINEAR -> 1;
            case BEZIER -> 4;
            case CATMULL_ROM -> 4;
            default -> 1;
        };
        if (values.length < min) throw new ParticleParseException(where + " > nodes: " + typeName
            + " needs at least " + min + " nodes, found " + values.length);
        // Bezier passes the minimum check at 5 or more nodes, so this separate test enforces
        // exactly 4.
        if (type == ParticleCurve.Type.BEZIER && values.length != 4) {
            throw new ParticleParseException(where + " > nodes: bezier needs exactly 4 nodes, found " + values.length);
        }
        return new ParticleCurve(name, type, input, range, values, null);
    }

    private ParticleCurve.ChainNode[] chainNodes(JsonElement nodes, String where) {
        // Each key of the map is a stop time, and its value is an object holding values and
        // slopes.
        if (!nodes.isJsonObject()) {
            throw new ParticleParseException(where + " > nodes: bezier_chain expects a map of \"time\": { … }");
        }
        // A TreeMap sorts stops by numeric time whatever the key order in the file; keys that
        // parse to the same double, such as "0.5" and "0.50", collapse into one and the later
        // wins.
        TreeMap<Double, ParticleCurve.ChainNode> sorted = new TreeMap<>();
        for (Map.Entry<String, JsonElement> entry : nodes.getAsJsonObject().entrySet()) {
            String stopWhere = where + " > nodes > " + entry.getKey();
            double time;
            try {
                // Keys go through Double.parseDouble, so forms such as "1e-1" or " 0.25" are
                // accepted, while "start" raises a stop-level error.
                time = Double.parseDouble(entry.getKey());
            } catch (NumberFormatException e) {
                throw new ParticleParseException(stopWhere + ": key must be a number (the stop time)");
            }
            if (!entry.getValue().isJsonObject()) throw new ParticleParseException(stopWhere + ": stop must be an object");
            JsonObject stop = entry.getValue().getAsJsonObject();
            // "value" and "slope" are shorthands that fill both sides of a stop when the
            // side-specific keys are absent.
            NumExpr value = stop.has("value") ? num(stop.get("value"), stopWhere + " > value") : null;
            NumExpr slope = stop.has("slope") ? num(stop.get("slope"), stopWhere + " > slope") : null;
            // The left side falls back to value, then to zero; the right side below falls back to
            // value, then to left. For a stop {"left_value": 1}, left and right are both 1 and
            // both slopes are 0.
            NumExpr left = stop.has("left_value") ? num(stop.get("left_value"), stopWhere + " > left_value")
                : value != null ? value : NumExpr.ZERO;
            NumExpr right = stop.has("right_value") ? num(stop.get("right_value"), stopWhere + " > right_value")
                : value != null ? value : left;
            NumExpr leftSlope = stop.has("left_slope") ? num(stop.get("left_slope"), stopWhere + " > left_slope")
                : slope != null ? slope : NumExpr.ZERO;
            NumExpr rightSlope = stop.has("right_slope") ? num(stop.get("right_slope"), stopWhere + " > right_slope")
                : slope != null ? slope : leftSlope;
            // The map key and the time stored in the node are the same double, so the sorted order
            // matches the node times.
            sorted.put(time, new ParticleCurve.ChainNode(time, left, right, leftSlope, rightSlope));
        }
        // An empty map {} is rejected, so a chain always has at least one stop.
        if (sorted.isEmpty()) throw new ParticleParseException(where + " > nodes: bezier_chain has no stops");
        return sorted.values().toArray(new ParticleCurve.ChainNode[0]);
    }

    // ------------------------------------------------------------------
    //  Components
    // ------------------------------------------------------------------

    private ParticleEffect components(String identifier, String formatVersion, String texture, ParticleEffect.Material material,
                                      List<ParticleCurve> curves, JsonObject components) {
        // A null part means the component was absent; only LocalSpace and lighting start from
        // concrete defaults.
        ParticleEffect.Rate rate = null;
        ParticleEffect.Lifetime lifetime = null;
        ParticleEffect.Shape shape = null;
        // Local space starts as NONE, so effects without the component still carry a non-null
        // value.
        ParticleEffect.LocalSpace localSpace = ParticleEffect.LocalSpace.NONE;
        ParticleEffect.Initialization initialization = null;
        ParticleEffect.ParticleLifetime particleLifetime = null;
        ParticleEffect.InitialSpeed initialSpeed = null;
        ParticleEffect.InitialSpin initialSpin = null;
        ParticleEffect.Motion motion = null;
        ParticleEffect.Billboard billboard = null;
        ParticleEffect.Tinting tinting = null;
        boolean lighting = false;
        ParticleEffect.KillPlane killPlane = null;

        // Each component is decoded as it is met; if two components write the same slot, such as
        // two emitter_shape kinds, the one iterated later overwrites the earlier.
        for (Map.Entry<String, JsonElement> entry : components.entrySet()) {
            String key = entry.getKey();
            // The "minecraft:" namespace is optional: "emitter_rate_steady" and
            // "minecraft:emitter_rate_steady" map to the same case.
            String name = key.startsWith("minecraft:") ? key.substring("minecraft:".length()) : key;
            String where = source + " > components > " + key;
            boolean isObject = entry.getValue().isJsonObject();
            JsonObject c = isObject ? entry.getValue().getAsJsonObject() : new JsonObject();
            // Only initial speed and kill plane may be bare numbers, arrays or strings; every
            // other component must be an object.
            if (!isObject && !name.equals("particle_initial_speed") && !name.equals("particle_kill_plane")) {
                throw new ParticleParseException(where + ": component must be an object");
            }

            // Unset fields use the defaults written in each case, e.g. steady rate 1 per unit with
            // at most 50 particles, and a once lifetime of 10.
            switch (name) {
                case "emitter_rate_steady" -> rate = new ParticleEffect.Rate(ParticleEffect.RateMode.STEADY,
                    field(c, "spawn_rate", NumExpr.constant(1.0), where), field(c, "max_particles", NumExpr.constant(50.0), where), null);
                // Unlike the steady rate, the instant rate has no default for max_particles, so an
                // absent value stays null; num_particles defaults to 10.
                case "emitter_rate_instant" -> rate = new ParticleEffect.Rate(ParticleEffect.RateMode.INSTANT, null,
                    field(c, "max_particles", null, where), field(c, "num_particles", NumExpr.constant(10.0), where));
                case "emitter_lifetime_once" -> lifetime = new ParticleEffect.Lifetime(ParticleEffect.LifetimeMode.ONCE,
                    field(c, "active_time", NumExpr.constant(10.0), where), null, null, null);
                case "emitter_lifetime_looping" -> lifetime = new ParticleEffect.Lifetime(ParticleEffect.LifetimeMode.LOOPING,
                    field(c, "active_time", NumExpr.constant(10.0), where), field(c, "sleep_time", NumExpr.ZERO, where), null, null);
                case "emitter_lifetime_expression" -> lifetime = new ParticleEffect.Lifetime(ParticleEffect.LifetimeMode.EXPRESSION, null, null,
                    field(c, "activation_expression", NumExpr.ONE, where),
                    field(c, "expiration_expression", NumExpr.ZERO, where));
                // The shape helpers all read offset and direction the same way; they differ only
                // in radius, half_dimensions, surface_only and plane_normal.
                case "emitter_shape_point" -> shape = pointShape(c, where);
                case "emitter_shape_sphere" -> shape = sphereShape(c, where);
                case "emitter_shape_box" -> shape = boxShape(c, where);
                case "emitter_shape_disc" -> shape = discShape(c, where);
                case "emitter_shape_entity_aabb" -> shape = aabbShape(c, where);
                // Each local-space flag is read through optBoolean, so true, 1 and "true" all
                // count as set.
                case "emitter_local_space" -> localSpace = new ParticleEffect.LocalSpace(
                    optBoolean(c, "position", false, where), optBoolean(c, "rotation", false, where),
                    optBoolean(c, "velocity", false, where));
                // Either script may be absent and is then null; script also accepts a list of
                // lines.
                case "emitter_initialization" -> initialization = new ParticleEffect.Initialization(
                    script(c, "creation_expression", where), script(c, "per_update_expression", where));
                case "particle_lifetime_expression" -> particleLifetime = new ParticleEffect.ParticleLifetime(
                    field(c, "max_lifetime", NumExpr.ONE, where), script(c, "expiration_expression", where));
                // The raw element is passed on, not c, because this component may be a number, a
                // string, an array or an object.
                case "particle_initial_speed" -> initialSpeed = initialSpeed(entry.getValue(), where);
                case "particle_initial_spin" -> initialSpin = new ParticleEffect.InitialSpin(
                    field(c, "rotation", NumExpr.ZERO, where), field(c, "rotation_rate", NumExpr.ZERO, where));
                // Dynamic motion fills the acceleration and drag slots and leaves the three
                // parametric slots null; parametric motion below does the reverse.
                case "particle_motion_dynamic" -> motion = new ParticleEffect.Motion(ParticleEffect.MotionMode.DYNAMIC,
                    vec(c, "linear_acceleration", 3, NumVec.zero(3), where),
                    field(c, "linear_drag_coefficient", NumExpr.ZERO, where),
                    field(c, "rotation_acceleration", NumExpr.ZERO, where),
                    field(c, "rotation_drag_coefficient", NumExpr.ZERO, where), null, null, null);
                // Parametric slots have no defaults, so any field missing from the file stays
                // null.
                case "particle_motion_parametric" -> motion = new ParticleEffect.Motion(ParticleEffect.MotionMode.PARAMETRIC,
                    null, null, null, null,
                    vec(c, "relative_position", 3, null, where), vec(c, "direction", 3, null, where),
                    field(c, "rotation", null, where));
                case "particle_appearance_billboard" -> billboard = billboard(c, where);
                case "particle_appearance_tinting" -> tinting = tinting(c, where);
                // The lighting component's contents are not read; its presence alone switches
                // lighting on.
                case "particle_appearance_lighting" -> lighting = true;
                // The raw element is passed on, as with initial speed, so both the bare [a,b,c,d]
                // form and {plane: …} reach killPlane.
                case "particle_kill_plane" -> killPlane = killPlane(entry.getValue(), where);
                // The error lists the supported names without the "minecraft:" prefix, and a typo
                // fails the whole parse instead of being skipped.
                default -> throw new ParticleParseException(where + ": unsupported component. Supported: "
                    + String.join(", ", SUPPORTED));
            }
        }
        // The curves list and all decoded parts go into a single ParticleEffect along with the
        // source label.
        return new ParticleEffect(source, formatVersion, identifier, texture, material, rate, lifetime, shape,
            localSpace, initialization, particleLifetime, initialSpeed, initialSpin, motion, billboard, tinting,
            lighting, killPlane, curves);
    }

    // ---- Shapes ---------------------------------------------------------

    private ParticleEffect.Shape pointShape(JsonObject c, String where) {
        // A point has no radius, box or plane normal, and surface_only is fixed to false.
        return new ParticleEffect.Shape(ParticleEffect.ShapeType.POINT, vec(c, "offset", 3, NumVec.zero(3), where),
            null, null, directionMode(c, where), directionVector(c, where), false, null);
    }

    private ParticleEffect.Shape sphereShape(JsonObject c, String where) {
        // A sphere's radius defaults to the constant 1 and may be Molang.
        return new ParticleEffect.Shape(ParticleEffect.ShapeType.SPHERE, vec(c, "offset", 3, NumVec.zero(3), where),
            field(c, "radius", NumExpr.ONE, where), null, directionMode(c, where), directionVector(c, where),
            optBoolean(c, "surface_only", false, where), null);
    }

    private ParticleEffect.Shape boxShape(JsonObject c, String where) {
        // The box half-extent defaults to 0.5 on each axis, i.e. a unit cube around the offset.
        return new ParticleEffect.Shape(ParticleEffect.ShapeType.BOX, vec(c, "offset", 3, NumVec.zero(3), where),
            null, vec(c, "half_dimensions", 3, NumVec.constant(0.5, 0.5, 0.5), where),
            directionMode(c, where), directionVector(c, where), optBoolean(c, "surface_only", false, where), null);
    }

    private ParticleEffect.Shape discShape(JsonObject c, String where) {
        // A disc is the only shape that reads a plane_normal; it defaults to +Y.
        return new ParticleEffect.Shape(ParticleEffect.ShapeType.DISC, vec(c, "offset", 3, NumVec.zero(3), where),
            field(c, "radius", NumExpr.ONE, where), null, directionMode(c, where), directionVector(c, where),
            optBoolean(c, "surface_only", false, where), planeNormal(c, where));
    }

    private ParticleEffect.Shape aabbShape(JsonObject c, String where) {
        // The entity-box shape takes its extent from no field here, only an offset, direction and
        // surface flag.
        return new ParticleEffect.Shape(ParticleEffect.ShapeType.ENTITY_AABB, vec(c, "offset", 3, NumVec.zero(3), where),
            null, null, directionMode(c, where), directionVector(c, where), optBoolean(c, "surface_only", false, where), null);
    }

    /**
     * Accepts an axis letter or a 3-element vector and always returns a 3-component NumVec.
     */
    private NumVec planeNormal(JsonObject c, String where) {
        JsonElement el = c.get("plane_normal");
        // Absent means the disc lies flat with its normal along +Y.
        if (el == null) return NumVec.constant(0.0, 1.0, 0.0);
        // "X", "y" and "z" map to unit axes case-insensitively; any other string falls to numVec,
        // which rejects it because a string is not an array.
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            return switch (el.getAsString().toLowerCase(Locale.ROOT)) {
                case "x" -> NumVec.constant(1.0, 0.0, 0.0);
                case "y" -> NumVec.constant(0.0, 1.0, 0.0);
                case "z" -> NumVec.constant(0.0, 0.0, 1.0);
                default -> numVec(el, 3, where + " > plane_normal");
            };
        }
        return numVec(el, 3, where + " > plane_normal");
    }

    /**
     * Reads the same "direction" key as directionVector; the two agree in that VECTOR is returned
     * exactly when that method returns a vector.
     */
    private ParticleEffect.DirectionMode directionMode(JsonObject c, String where) {
        JsonElement el = c.get("direction");
        // Absent direction means particles move outwards from the shape.
        if (el == null) return ParticleEffect.DirectionMode.OUTWARDS;
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String mode = el.getAsString().toLowerCase(Locale.ROOT);
            return switch (mode) {
                case "outwards" -> ParticleEffect.DirectionMode.OUTWARDS;
                case "inwards" -> ParticleEffect.DirectionMode.INWARDS;
                default -> throw new ParticleParseException(where + " > direction: unknown mode \"" + mode
                    + "\" (outwards | inwards | [x, y, z])");
            };
        }
        // Only the kind is decided here; the array's length and contents are checked in
        // directionVector.
        if (el.isJsonArray()) return ParticleEffect.DirectionMode.VECTOR;
        throw new ParticleParseException(where + " > direction: expected \"outwards\", \"inwards\" or [x, y, z]");
    }

    /**
     * Returns null for string or absent directions, so the shape carries a vector only in VECTOR
     * mode.
     */
    private NumVec directionVector(JsonObject c, String where) {
        JsonElement el = c.get("direction");
        return el != null && el.isJsonArray() ? numVec(el, 3, where + " > direction") : null;
    }

    // ---- Motion, appearance ---------------------------------------------

    private ParticleEffect.InitialSpeed initialSpeed(JsonElement el, String where) {
        // The result holds either a scalar speed or a 3-vector, never both; the unused slot is
        // null.
        if (el.isJsonArray()) return new ParticleEffect.InitialSpeed(null, numVec(el, 3, where));
        if (el.isJsonObject()) {
            JsonObject c = el.getAsJsonObject();
            // In the object form, "speed" may itself be a scalar or an array; an object without
            // "speed" is rejected.
            if (c.has("speed")) {
                JsonElement inner = c.get("speed");
                return inner.isJsonArray()
                    ? new ParticleEffect.InitialSpeed(null, numVec(inner, 3, where + " > speed"))
                    : new ParticleEffect.InitialSpeed(num(inner, where + " > speed"), null);
            }
            throw new ParticleParseException(where + ": expected a number, a [x, y, z] array or { \"speed\": … }");
        }
        // A bare number, boolean or Molang string becomes a scalar speed; num rejects JSON null
        // with a "missing value" error.
        return new ParticleEffect.InitialSpeed(num(el, where), null);
    }

    /**
     * size is required and must be a 2-element [width, height]; the remaining settings are
     * optional.
     */
    private ParticleEffect.Billboard billboard(JsonObject c, String where) {
        NumVec size = vec(c, "size", 2, null, where);
        // Billboard is the only appearance component with a field that has no fallback.
        if (size == null) throw new ParticleParseException(where + ": missing \"size\" ([width, height])");
        String facingName = optString(c, "facing_camera_mode", "rotate_xyz").toLowerCase(Locale.ROOT);
        ParticleEffect.FacingMode facing = switch (facingName) {
            case "rotate_xyz" -> ParticleEffect.FacingMode.ROTATE_XYZ;
            case "rotate_y" -> ParticleEffect.FacingMode.ROTATE_Y;
            case "lookat_xyz" -> ParticleEffect.FacingMode.LOOKAT_XYZ;
            case "lookat_y" -> ParticleEffect.FacingMode.LOOKAT_Y;
            case "direction_x" -> ParticleEffect.FacingMode.DIRECTION_X;
            case "direction_y" -> ParticleEffect.FacingMode.DIRECTION_Y;
            case "direction_z" -> ParticleEffect.FacingMode.DIRECTION_Z;
            case "emitter_transform_xy" -> ParticleEffect.FacingMode.EMITTER_TRANSFORM_XY;
            case "emitter_transform_xz" -> ParticleEffect.FacingMode.EMITTER_TRANSFORM_XZ;
            case "emitter_transform_yz" -> ParticleEffect.FacingMode.EMITTER_TRANSFORM_YZ;
            default -> throw new ParticleParseException(where + " > facing_camera_mode: unknown mode \""
                + facingName + "\"");
        };
        // Texture size defaults to 1×1, so UVs are given in normalised texture space unless the
        // file states pixel sizes.
        double texW = 1.0;
        double texH = 1.0;
        NumVec uv = null;
        NumVec uvSize = null;
        ParticleEffect.Flipbook flipbook = null;
        // Without a uv block, uv, uvSize and flipbook all stay null and the texture size stays
        // 1×1.
        JsonObject uvBlock = obj(c, "uv", where);
        if (uvBlock != null) {
            String uvWhere = where + " > uv";
            texW = optDouble(uvBlock, "texture_width", 1.0, uvWhere);
            texH = optDouble(uvBlock, "texture_height", 1.0, uvWhere);
            // Zero or negative sizes are rejected here; texture_width and texture_height must be
            // plain JSON numbers, not Molang.
            if (texW <= 0.0 || texH <= 0.0) {
                throw new ParticleParseException(uvWhere + ": texture_width/texture_height must be positive");
            }
            // A flipbook and a static uv exclude each other: when flipbook is present, uv and
            // uv_size are not read and stay null.
            JsonObject fb = obj(uvBlock, "flipbook", uvWhere);
            if (fb != null) {
                String fbWhere = uvWhere + " > flipbook";
                flipbook = new ParticleEffect.Flipbook(
                    vec(fb, "base_UV", 2, NumVec.zero(2), fbWhere),
                    vec(fb, "size_UV", 2, NumVec.constant(1.0, 1.0), fbWhere),
                    vec(fb, "step_UV", 2, NumVec.zero(2), fbWhere),
                    field(fb, "frames_per_second", NumExpr.ZERO, fbWhere),
                    field(fb, "max_frame", NumExpr.ONE, fbWhere),
                    optBoolean(fb, "stretch_to_lifetime", false, fbWhere),
                    optBoolean(fb, "loop", false, fbWhere));
            } else {
                // A static UV region defaults to starting at [0, 0].
                uv = vec(uvBlock, "uv", 2, NumVec.zero(2), uvWhere);
                // The UV size defaults to the whole texture; with texture_width 16 and
                // texture_height 8 it becomes [16, 8].
                uvSize = vec(uvBlock, "uv_size", 2, NumVec.constant(texW, texH), uvWhere);
            }
        }
        return new ParticleEffect.Billboard(size, facing, texW, texH, uv, uvSize, flipbook);
    }

    /**
     * Returns either a fixed colour or a gradient; the other slot is null.
     */
    private ParticleEffect.Tinting tinting(JsonObject c, String where) {
        JsonElement color = c.get("color");
        // Without a color key the tint is opaque white [1, 1, 1, 1].
        if (color == null) return new ParticleEffect.Tinting(NumVec.constant(1.0, 1.0, 1.0, 1.0), null);
        String colWhere = where + " > color";
        if (color.isJsonObject()) {
            JsonObject grad = color.getAsJsonObject();
            if (!grad.has("gradient")) {
                throw new ParticleParseException(colWhere + ": object form needs a \"gradient\" (plus optional \"interpolant\")");
            }
            // When the interpolant is absent, the particle's age divided by its lifetime is
            // compiled through the same Molang engine.
            NumExpr interpolant = grad.has("interpolant") ? num(grad.get("interpolant"), colWhere + " > interpolant")
                : NumExpr.of(compile(DEFAULT_INTERPOLANT, colWhere + " > interpolant"));
            return new ParticleEffect.Tinting(null,
                gradient(grad.get("gradient"), interpolant, colWhere + " > gradient"));
        }
        return new ParticleEffect.Tinting(color(color, colWhere), null);
    }

    /**
     * Produces matching arrays of stop positions and colours, ordered by position.
     */
    private ParticleEffect.Gradient gradient(JsonElement el, NumExpr interpolant, String where) {
        List<Double> stops = new ArrayList<>();
        List<NumVec> colors = new ArrayList<>();
        if (el.isJsonArray()) {
            JsonArray array = el.getAsJsonArray();
            if (array.isEmpty()) throw new ParticleParseException(where + ": gradient is empty");
            for (int i = 0; i < array.size(); i++) {
                // List stops are spread evenly over 0 to 1: three colours give 0, 0.5 and 1, and a
                // single colour sits at 0.
                stops.add(array.size() == 1 ? 0.0 : (double) i / (array.size() - 1));
                colors.add(color(array.get(i), where + "[" + i + "]"));
            }
        } else if (el.isJsonObject()) {
            // Map keys are parsed as stop positions and sorted numerically; keys equal as doubles
            // collapse and the later one wins.
            TreeMap<Double, NumVec> sorted = new TreeMap<>();
            for (Map.Entry<String, JsonElement> entry : el.getAsJsonObject().entrySet()) {
                String stopWhere = where + " > " + entry.getKey();
                double t;
                try {
                    t = Double.parseDouble(entry.getKey());
                } catch (NumberFormatException e) {
                    throw new ParticleParseException(stopWhere + ": gradient key must be a number (the stop position)");
                }
                sorted.put(t, color(entry.getValue(), stopWhere));
            }
            if (sorted.isEmpty()) throw new ParticleParseException(where + ": gradient is empty");
            // keySet and values of a TreeMap iterate in the same ascending key order, so positions
            // and colours stay paired.
            stops.addAll(sorted.keySet());
            colors.addAll(sorted.values());
        } else {
            throw new ParticleParseException(where + ": gradient must be a list of colours or a map of stop → colour");
        }
        // The boxed list is copied into a primitive array of the same order.
        double[] positions = new double[stops.size()];
        for (int i = 0; i < positions.length; i++) positions[i] = stops.get(i);
        return new ParticleEffect.Gradient(interpolant, positions, colors.toArray(new NumVec[0]));
    }

    /** {@code #RRGGBB}, {@code #AARRGGBB} or a {@code [r, g, b, a]} array — components may be Molang. */
    private NumVec color(JsonElement el, String where) {
        // Hex strings are trimmed before the "#" check, so " #FF8000 " is accepted.
        if (el.isJsonPrimitive() && el.getAsJsonPrimitive().isString()) {
            String text = el.getAsString().trim();
            if (!text.startsWith("#")) {
                throw new ParticleParseException(where + ": colour \"" + text
                    + "\" is neither #RRGGBB, #AARRGGBB nor [r, g, b, a]");
            }
            return hex(text, where);
        }
        if (el.isJsonArray()) {
            int size = el.getAsJsonArray().size();
            if (size != 3 && size != 4) {
                throw new ParticleParseException(where + ": colour array needs 3 or 4 components, found " + size);
            }
            // Always four parts, so a 3-element array gets an alpha of 1 and every colour has RGBA
            // layout.
            NumExpr[] parts = new NumExpr[4];
            for (int i = 0; i < size; i++) parts[i] = num(el.getAsJsonArray().get(i), where + "[" + i + "]");
            // Opaque alpha is supplied for [r, g, b], matching what hex() does for six digits.
            if (size == 3) parts[3] = NumExpr.ONE;
            return NumVec.of(parts);
        }
        throw new ParticleParseException(where + ": expected a hex string or [r, g, b, a]");
    }

    /**
     * Digits are read as a long so that 8-digit values with a high alpha byte do not overflow an
     * int.
     */
    private NumVec hex(String text, String where) {
        String digits = text.substring(1);
        if (digits.length() != 6 && digits.length() != 8) {
            throw new ParticleParseException(where + ": hex colour \"" + text
                + "\" needs 6 (#RRGGBB) or 8 (#AARRGGBB) digits");
        }
        long bits;
        try {
            // The length was already checked, so a parse failure here means a non-hex character
            // such as "G"; a leading sign is not rejected by parseLong.
            bits = Long.parseLong(digits, 16);
        } catch (NumberFormatException e) {
            throw new ParticleParseException(where + ": hex colour \"" + text + "\" is not hex");
        }
        double a = 1.0;
        // Eight digits put alpha in the top byte: "#80FF0000" gives a ≈ 0.502 and r = 1.0; six
        // digits leave a at 1, so "#FF8000" gives r 1.0, g ≈ 0.502, b 0.
        if (digits.length() == 8) a = ((bits >> 24) & 0xFF) / 255.0;
        double r = ((bits >> 16) & 0xFF) / 255.0;
        double g = ((bits >> 8) & 0xFF) / 255.0;
        double b = (bits & 0xFF) / 255.0;
        return NumVec.constant(r, g, b, a);
    }

    /**
     * Kill-plane coefficients are turned into plain doubles when the file is parsed, so they
     * cannot vary at runtime.
     */
    private ParticleEffect.KillPlane killPlane(JsonElement el, String where) {
        JsonElement plane = el;
        // An object without "plane" stays as the object itself and then fails the array check
        // below.
        if (el.isJsonObject() && el.getAsJsonObject().has("plane")) plane = el.getAsJsonObject().get("plane");
        if (!plane.isJsonArray() || plane.getAsJsonArray().size() != 4) {
            throw new ParticleParseException(where + ": expected [a, b, c, d]");
        }
        JsonArray array = plane.getAsJsonArray();
        double[] v = new double[4];
        for (int i = 0; i < 4; i++) {
            NumExpr e = num(array.get(i), where + "[" + i + "]");
            // Molang strings are accepted only if the expression reports itself constant;
            // otherwise the index of the offending element is named.
            if (!e.isConstant()) throw new ParticleParseException(where + "[" + i + "]: kill plane must be constant");
            v[i] = e.constantValue();
        }
        return new ParticleEffect.KillPlane(v[0], v[1], v[2], v[3]);
    }

    // ------------------------------------------------------------------
    //  Lexical helpers
    // ------------------------------------------------------------------

    private NumExpr field(JsonObject obj, String key, NumExpr fallback, String where) {
        // A JSON null counts as absent and gets the fallback, which may itself be null.
        JsonElement el = obj.get(key);
        return el == null || el.isJsonNull() ? fallback : num(el, where + " > " + key);
    }

    /**
     * Same absent-or-null rule as field, with the length enforced by numVec.
     */
    private NumVec vec(JsonObject obj, String key, int length, NumVec fallback, String where) {
        JsonElement el = obj.get(key);
        return el == null || el.isJsonNull() ? fallback : numVec(el, length, where + " > " + key);
    }

    /**
     * The length must match exactly; a 2-element size given three values is rejected, not
     * truncated.
     */
    private NumVec numVec(JsonElement el, int length, String where) {
        if (!el.isJsonArray()) throw new ParticleParseException(where + ": expected an array of " + length + " values");
        JsonArray array = el.getAsJsonArray();
        if (array.size() != length) {
            throw new ParticleParseException(where + ": expected " + length + " values, found " + array.size());
        }
        NumExpr[] parts = new NumExpr[length];
        for (int i = 0; i < length; i++) parts[i] = num(array.get(i), where + "[" + i + "]");
        return NumVec.of(parts);
    }

    /**
     * The single conversion point for JSON values to NumExpr, so every numeric field accepts the
     * same forms.
     */
    private NumExpr num(JsonElement el, String where) {
        if (el == null || el.isJsonNull()) throw new ParticleParseException(where + ": missing value");
        if (!el.isJsonPrimitive()) {
            throw new ParticleParseException(where + ": expected a number or a Molang string");
        }
        JsonPrimitive p = el.getAsJsonPrimitive();
        // JSON numbers are read as doubles, so integer values such as 50 become 50.0.
        if (p.isNumber()) return NumExpr.constant(p.getAsDouble());
        // Booleans become the constants 1 and 0, which lets flags sit in numeric slots.
        if (p.isBoolean()) return p.getAsBoolean() ? NumExpr.ONE : NumExpr.ZERO;
        // Any other string, including a numeric string like "3", goes through the Molang compiler
        // rather than being parsed as a number.
        return NumExpr.of(compile(p.getAsString(), where));
    }

    /**
     * Returns null when the key is absent or null, so optional scripts stay unset.
     */
    private MolangExpr script(JsonObject obj, String key, String where) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) return null;
        if (el.isJsonArray()) {
            StringBuilder sb = new StringBuilder();
            for (JsonElement line : el.getAsJsonArray()) {
                // Each element is read with getAsString, so array lines must be primitives; the
                // lines are joined into one program.
                sb.append(line.getAsString());
                // A semicolon is added to lines that lack one: ["a = 1", "b = 2;"] becomes "a =
                // 1;\nb = 2;\n".
                if (!line.getAsString().trim().endsWith(";")) sb.append(';');
                sb.append('\n');
            }
            return compile(sb.toString(), where + " > " + key);
        }
        if (!el.isJsonPrimitive()) {
            throw new ParticleParseException(where + " > " + key + ": expected a Molang string or a list of Molang lines");
        }
        // A single string is compiled as it stands, with no semicolon added.
        return compile(el.getAsString(), where + " > " + key);
    }

    /**
     * Turns Molang errors into ParticleParseException, adding line, column and the full source
     * text to the breadcrumb.
     */
    private MolangExpr compile(String src, String where) {
        try {
            return molang.compile(src);
        } catch (MolangParseException e) {
            throw new ParticleParseException(where + ": Molang error — " + e.getMessage()
                + " (line " + e.line() + ", column " + e.column() + ") in \"" + src + "\"", e);
        }
    }

    /**
     * Returns null for an absent or null key, leaving each caller to decide whether that is an
     * error or a default.
     */
    private static JsonObject obj(JsonObject parent, String key, String where) {
        JsonElement el = parent.get(key);
        if (el == null || el.isJsonNull()) return null;
        if (!el.isJsonObject()) throw new ParticleParseException(where + " > " + key + ": expected an object");
        return el.getAsJsonObject();
    }

    /**
     * Unlike the other helpers this one never throws: a missing, null, array or object value gives
     * the fallback, and a number is returned as its text.
     */
    private static String optString(JsonObject obj, String key, String fallback) {
        JsonElement el = obj.get(key);
        return el == null || !el.isJsonPrimitive() ? fallback : el.getAsString();
    }

    /**
     * Only a plain JSON number is accepted; a Molang string or a numeric string such as "16"
     * raises an error.
     */
    private static double optDouble(JsonObject obj, String key, double fallback, String where) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) return fallback;
        if (!el.isJsonPrimitive() || !el.getAsJsonPrimitive().isNumber()) {
            throw new ParticleParseException(where + " > " + key + ": expected a plain number");
        }
        return el.getAsDouble();
    }

    /**
     * Absent or null gives the fallback; arrays and objects are rejected.
     */
    private static boolean optBoolean(JsonObject obj, String key, boolean fallback, String where) {
        JsonElement el = obj.get(key);
        if (el == null || el.isJsonNull()) return fallback;
        if (!el.isJsonPrimitive()) throw new ParticleParseException(where + " > " + key + ": expected true or false");
        JsonPrimitive p = el.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        // Any non-zero number counts as true, so 2 and -1 are both true.
        if (p.isNumber()) return p.getAsDouble() != 0.0;
        String text = p.getAsString().trim();
        // Strings are trimmed and compared case-insensitively for "true" and "false"; only "1" and
        // "0" count as numeric text, so "2" or "yes" raises an error.
        if (text.equalsIgnoreCase("true") || text.equals("1")) return true;
        if (text.equalsIgnoreCase("false") || text.equals("0")) return false;
        throw new ParticleParseException(where + " > " + key + ": expected true or false, found \"" + text + "\"");
    }

    /**
     * Lists the names as the parser writes them in its unsupported-component error, without the
     * "minecraft:" prefix.
     */
    public static List<String> supportedComponents() {
        return Arrays.asList(SUPPORTED);
    }
}
