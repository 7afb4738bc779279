package dev.dorlavio.client.bedrock.physics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangParseException;
import dev.dorlavio.client.molang.MolangParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The immutable, parsed form of one {@code physics} block.
 *
 * <p>
 * Each key of the block names one simulation; keys starting with {@code _} are
 * skipped. Every simulation declares a {@code type} of {@code spring},
 * {@code chain} or {@code cloth}, and each type accepts its own set of fields:
 *
 * <pre>{@code
 * "physics": {
 *   "tail": {
 *     "type": "chain",
 *     "bones": ["tail0", "tail1", "tail2", "tail3"],
 *     "stiffness": 0.60, "damping": 0.78, "gravity": 1.1,
 *     "limit_deg": 55, "drive": "body_yaw", "drive_scale": 0.8,
 *     "impulse_on": { "land": 0.8, "hit": 1.2 }
 *   },
 *   "cape": {
 *     "type": "cloth",
 *     "bones": [["cape0","cape1","cape2"],["cape3","cape4","cape5"]],
 *     "stiffness": 0.55, "damping": 0.85, "wind": 0.4, "gravity": 1.0,
 *     "iterations": 4, "collide_body": true, "orient": true
 *   },
 *   "wing_left": {
 *     "type": "spring", "bone": "left_wing", "axes": ["z"],
 *     "stiffness": "0.6", "damping": "0.78", "limit_deg": "60 + state.speed * 30",
 *     "drive": "parent_motion", "drive_scale": "1 + state.speed", "mass": 0.8
 *   }
 * }
 * }</pre>
 *
 * Parameters may be plain numbers, booleans or Molang strings; strings are
 * compiled once at parse time.
 *
 * <p>
 * <b>States</b> — a {@code states} object maps a state name to overrides of
 * the constants in {@link #OVERRIDE_KEYS}:
 *
 * <pre>{@code
 * "states": {
 *   "drawing_bow": { "stiffness": 1.1, "damping": 0.95 },
 *   "swim":        { "gravity": 2.4, "damping": 0.9 }
 * }
 * }</pre>
 *
 * <p>
 * {@code axes} is a non-empty list out of {@code x}, {@code y}, {@code z};
 * without it a cloth uses all three and the other kinds use {@code x} and
 * {@code z}. A spring drives one bone ({@code bone}, defaulting to the entry's
 * key), a chain an ordered list of bones, and a cloth a rectangular grid of at
 * least two rows.
 */
public final class PhysicsBlock {

    /** Local-X axis bit. */
    public static final int AXIS_X = 1;
    /** Local-Y axis bit. */
    public static final int AXIS_Y = 2;
    /** Local-Z axis bit. */
    public static final int AXIS_Z = 4;

    /** The kind of simulation an entry runs. */
    public enum Kind {
        SPRING, CHAIN, CLOTH;

        static Kind byKey(String key) {
            return switch (key == null ? "" : key.trim().toLowerCase(Locale.ROOT)) {
                case "spring" -> SPRING;
                case "chain" -> CHAIN;
                case "cloth" -> CLOTH;
                default -> null;
            };
        }
    }

    /** What a spring or chain follows. */
    public enum Drive {
        /** Linear acceleration of the parent. */
        PARENT_MOTION,
        /** The body turning. */
        BODY_YAW,
        /** Head motion. */
        HEAD,
        /** Untouched by the player. */
        NONE;

        static Drive byKey(String key) {
            return switch (key == null ? "" : key.trim().toLowerCase(Locale.ROOT)) {
                case "parent_motion", "motion" -> PARENT_MOTION;
                case "body_yaw", "body" -> BODY_YAW;
                case "head" -> HEAD;
                case "none" -> NONE;
                default -> null;
            };
        }
    }

    /** Every key a {@code spring} may use. */
    private static final Set<String> SPRING_KEYS = Set.of(
            "type",
            "bone",
            "stiffness", "damping", "gravity", "mass",
            "limit_deg", "axes",
            "drive", "drive_scale",
            "impulse_on", "states");

    /** Every key a {@code chain} may use. */
    private static final Set<String> CHAIN_KEYS = Set.of(
            "type",
            "bones",
            "stiffness", "damping", "gravity", "mass",
            "limit_deg", "axes",
            "drive", "drive_scale", "lag_per_link",
            "impulse_on", "states");

    /**
     * Every key a {@code cloth} may use. A cloth has no {@code limit_deg},
     * {@code drive}, {@code drive_scale} or {@code impulse_on}.
     */
    private static final Set<String> CLOTH_KEYS = Set.of(
            "type",
            "bones",
            "stiffness", "damping", "gravity", "wind",
            "iterations",
            "collide_body", "body_radius", "body_bottom", "body_top",
            "orient",
            "states");

    /** Every constant a {@code states} block may override, for any kind. */
    private static final Set<String> OVERRIDE_KEYS = Set.of(
            "stiffness", "damping", "gravity", "mass",
            "limit_deg", "drive_scale", "lag_per_link", "wind");

    /**
     * One state's overrides: the expression it sets, or {@code null} if it says
     * nothing (the entry's base expression stands).
     */
    public record Overrides(
            MolangExpr stiffness,
            MolangExpr damping,
            MolangExpr gravity,
            MolangExpr mass,
            MolangExpr limitDeg,
            MolangExpr driveScale,
            MolangExpr lagPerLink,
            MolangExpr wind
    ) {
        /** The state's expression if it set one, otherwise the base's. */
        public static MolangExpr pick(MolangExpr over, MolangExpr base) {
            return over != null ? over : base;
        }
    }

    /** One simulation. Every tunable parameter is a Molang expression. */
    public record Entry(
            /* Identity */
            String name,
            Kind kind,
            /** The driven bones — {@code [bone]} for a spring, the chain in order, or the cloth grid row by row. */
            List<String> bones,
            /** Cloth only: {@code rows * cols == bones.size()}. Zero otherwise. */
            int rows,
            int cols,

            /* Tunable parameters */
            MolangExpr stiffness,
            MolangExpr damping,
            MolangExpr gravity,
            MolangExpr mass,
            MolangExpr limitDeg,
            MolangExpr driveScale,
            MolangExpr lagPerLink,
            /** Cloth only. */
            MolangExpr wind,

            /* Springs and chains */
            int axisMask,
            Drive drive,

            /* Cloth only */
            boolean collideBody,
            double bodyRadius,
            double bodyBottom,
            double bodyTop,
            boolean orient,
            int iterations,

            /** Indexed by {@link PhysicsEvent#ordinal()}; the array itself is null when the block kicks nothing. */
            MolangExpr[] impulses,
            /** The per-state overrides, keyed by state name; {@code null} when there are none. */
            Map<String, Overrides> states
    ) {
        /** Whether the given axis bit is set. */
        public boolean hasAxis(final int axis) {
            return (axisMask & axis) != 0;
        }

        /** The expression run on {@code event}, or {@code null} when the block does not react to it. */
        public MolangExpr impulse(final PhysicsEvent event) {
            // Ordinal indexing needs the array length to equal PhysicsEvent.COUNT, which the
            // parser guarantees.
            return impulses != null && event != null ? impulses[event.ordinal()] : null;
        }

        /** {@code true} when an {@code impulse_on} block was declared. */
        public boolean hasImpulses() {
            return impulses != null;
        }

        /** The overrides declared for {@code state}, or {@code null} when there are none. */
        public Overrides overridesFor(final String state) {
            return states != null && state != null ? states.get(state) : null;
        }

        /** {@code true} when this entry reacts to any state at all. */
        public boolean hasStates() {
            return states != null && !states.isEmpty();
        }

        /** The number of axes set in {@link #axisMask}. */
        public int axisCount() {
            return Integer.bitCount(axisMask);
        }

        /**
         * A new collider built from the body fields, or {@code null} when the
         * cloth does not collide.
         */
        public ClothSolver.Capsule capsule() {
            // The capsule is centred on the origin horizontally; each call builds a new instance.
            return collideBody
                    ? new ClothSolver.Capsule(0.0, 0.0, bodyBottom, bodyTop, bodyRadius)
                    : null;
        }

        /** The bone at grid {@code (row, col)}. */
        public String clothBone(final int row, final int col) {
            // Row-major index: with 3 columns, (1, 2) is index 1 * 3 + 2 = 5. Only meaningful for
            // a cloth, where cols is non-zero.
            return bones.get(row * cols + col);
        }
    }

    private final List<Entry> entries;

    private PhysicsBlock(final List<Entry> entries) {
        // The entry list is wrapped, not copied; the parse methods hand over a fresh list and keep
        // no reference, so the block stays unmodifiable.
        this.entries = Collections.unmodifiableList(entries);
    }

    /** The simulations, in the order the block declared them. */
    public List<Entry> entries() {
        return entries;
    }

    /** {@code true} when the block simulates nothing. */
    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** Every bone any entry drives, without duplicates, in declaration order. */
    public List<String> boneNames() {
        final Set<String> names = new LinkedHashSet<>();
        for (final Entry entry : entries) {
            names.addAll(entry.bones());
        }
        // A LinkedHashSet keeps the first entry's position for a bone shared by several entries.
        return List.copyOf(names);
    }

    /* ------------------------------------------------------------------
     * Parsing
     * ------------------------------------------------------------------ */

    /**
     * Parses the given JSON text. {@code source} names the file in every error.
     *
     * @throws PhysicsParseException on anything the schema forbids
     */
    public static PhysicsBlock parse(final String json, final String source) {
        final JsonElement parsed;
        try {
            parsed = JsonParser.parseString(json);
        } catch (final RuntimeException malformed) {
            // Any runtime failure from Gson, including syntax errors, becomes a schema error that
            // carries the source name.
            throw new PhysicsParseException(source + ": physics is not JSON — " + malformed);
        }
        if (parsed instanceof final JsonObject object) {
            return parse(object, source);
        }
        throw new PhysicsParseException(source + ": physics must be a JSON object");
    }

    /**
     * Parses an already-decoded block, compiling its Molang against
     * {@link MolangParser#defaultParser() the default parser}.
     *
     * @throws PhysicsParseException on anything the schema forbids
     */
    public static PhysicsBlock parse(final JsonObject root, final String source) {
        return parse(root, source, MolangParser.defaultParser());
    }

    /**
     * Parses an already-decoded block against the given Molang parser.
     *
     * <p>
     * Every expression in the block — base and override — is compiled here, once,
     * against {@code molang}: a malformed one fails the load with its entry and
     * field named. A {@code null} root yields an empty block.
     *
     * @throws PhysicsParseException on anything the schema forbids
     */
    public static PhysicsBlock parse(final JsonObject root, final String source, final MolangParser molang) {
        if (root == null) {
            return new PhysicsBlock(List.of());
        }
        final List<Entry> entries = new ArrayList<>();
        for (final String name : root.keySet()) {
            if (name.startsWith("_")) {
                // Top-level keys starting with an underscore are skipped without any type check.
                continue; // `_comment` and friends
            }
            if (root.get(name) instanceof final JsonObject object) {
                entries.add(entry(name, object, source, molang));
            } else {
                throw new PhysicsParseException(source, name, "must be an object");
            }
        }
        return new PhysicsBlock(entries);
    }

    private static Entry entry(
            final String name,
            final JsonObject object,
            final String source,
            final MolangParser molang) {
        // A missing or non-string type reads as null here, which byKey maps to no kind, so the
        // error below names it as "null".
        final Kind kind = Kind.byKey(string(object, "type"));
        if (kind == null) {
            throw new PhysicsParseException(source, name,
                    "type \"" + string(object, "type") + "\" is none of spring, chain, cloth");
        }

        // Unknown keys are rejected per kind, so a cloth field such as wind on a spring fails the
        // load instead of being ignored. Keys starting with an underscore always pass.
        final Set<String> known = switch (kind) {
            case SPRING -> SPRING_KEYS;
            case CHAIN -> CHAIN_KEYS;
            case CLOTH -> CLOTH_KEYS;
        };
        for (final String key : object.keySet()) {
            if (!key.startsWith("_") && !known.contains(key)) {
                throw new PhysicsParseException(source, name,
                        "unknown field \"" + key + "\" for a " + kind.name().toLowerCase(Locale.ROOT)
                                + " — known: " + String.join(", ", new TreeSet<>(known)));
            }
        }

        /* Bones, in declaration order; cloth rows are flattened row by row. */
        final List<String> bones = new ArrayList<>();
        int rows = 0;
        int cols = 0;
        switch (kind) {
            case SPRING -> {
                final String bone = string(object, "bone");
                // A spring without a usable bone name drives the bone named by its own key; a
                // blank string counts as absent.
                bones.add(bone == null || bone.isBlank() ? name : bone);
            }
            case CHAIN -> {
                final JsonElement list = object.get("bones");
                if (!(list instanceof final JsonArray array) || array.isEmpty()) {
                    throw new PhysicsParseException(source, name,
                            "a chain needs \"bones\": [\"link_1\", …]");
                }
                for (final JsonElement element : array) {
                    bones.add(boneName(element, source, name));
                }
            }
            case CLOTH -> {
                final JsonElement grid = object.get("bones");
                // Fewer than two rows, or a non-array, fails here; the row loop below then
                // enforces a rectangle, so rows * cols always equals bones.size() for a cloth.
                if (!(grid instanceof final JsonArray array) || array.size() < 2) {
                    throw new PhysicsParseException(source, name,
                            "cloth needs \"bones\" as at least two rows of bone names");
                }
                rows = array.size();
                for (int r = 0; r < rows; r++) {
                    if (!(array.get(r) instanceof final JsonArray row) || row.isEmpty()) {
                        throw new PhysicsParseException(source, name,
                                "cloth row " + r + " must be a non-empty array of bone names");
                    }
                    if (r == 0) {
                        cols = row.size();
                    } else if (row.size() != cols) {
                        throw new PhysicsParseException(source, name,
                                "cloth row " + r + " has " + row.size() + " bones, row 0 has " + cols
                                        + " — the lattice must be rectangular");
                    }
                    for (final JsonElement element : row) {
                        bones.add(boneName(element, source, name));
                    }
                }
            }
        }
        // A bone may appear only once within one entry. The same bone across two entries is not
        // checked here; boneNames merges those.
        final Set<String> seen = new LinkedHashSet<>();
        for (final String bone : bones) {
            if (!seen.add(bone)) {
                throw new PhysicsParseException(source, name,
                        "bone \"" + bone + "\" is listed twice");
            }
        }

        // The fallback masks are bit sums: 7 is x, y and z (1 + 2 + 4) for a cloth, 5 is x and z
        // (1 + 4) for springs and chains. An explicit axes list replaces the fallback entirely.
        final int axisMask = axes(object.get("axes"), source, name, kind == Kind.CLOTH ? 7 : 5);

        // A cloth never reads drive and keeps PARENT_MOTION; for springs and chains an absent
        // drive also means PARENT_MOTION.
        Drive drive = Drive.PARENT_MOTION;
        if (kind != Kind.CLOTH && object.has("drive")) {
            drive = Drive.byKey(string(object, "drive"));
            if (drive == null) {
                throw new PhysicsParseException(source, name,
                        "drive \"" + string(object, "drive") + "\" is none of parent_motion, body_yaw, head, none");
            }
        }

        // Impulses and states are compiled before the base expressions, so their errors surface
        // first when an entry has several faults.
        final MolangExpr[] impulses = impulses(object.get("impulse_on"), source, name, kind, molang);

        final Map<String, Overrides> states = states(object.get("states"), source, name, molang);

        return new Entry(name, kind, Collections.unmodifiableList(bones), rows, cols,
                expr(object, "stiffness", 0.30, source, name, molang),
                expr(object, "damping", kind == Kind.CLOTH ? 0.85 : 0.80, source, name, molang),
                expr(object, "gravity", 1.0, source, name, molang),
                expr(object, "mass", 1.0, source, name, molang),
                expr(object, "limit_deg", 60.0, source, name, molang),
                expr(object, "drive_scale", 1.0, source, name, molang),
                expr(object, "lag_per_link", 1.0, source, name, molang),
                expr(object, "wind", 0.0, source, name, molang),
                axisMask, drive,
                bool(object, "collide_body", false, source, name),
                number(object, "body_radius", ClothSolver.Capsule.BODY.radius(), source, name),
                number(object, "body_bottom", ClothSolver.Capsule.BODY.bottom(), source, name),
                number(object, "body_top", ClothSolver.Capsule.BODY.top(), source, name),
                bool(object, "orient", true, source, name),
                (int) Math.round(number(object, "iterations", 2.0, source, name)),
                impulses,
                states);
    }

    /**
     * Compiles the {@code impulse_on} block into one expression per named event,
     * indexed by {@link PhysicsEvent#ordinal()}; {@code null} when it is absent.
     */
    private static MolangExpr[] impulses(
            final JsonElement element,
            final String source,
            final String entry,
            final Kind kind,
            final MolangParser molang) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (kind == Kind.CLOTH) {
            throw new PhysicsParseException(source, entry,
                    "impulse_on kicks an angular velocity, and cloth has none — put the event on a spring or a chain");
        }
        // An empty impulse_on object is an error rather than "no impulses", so hasImpulses means
        // at least one slot was meant to be filled. Slots for events not named stay null.
        if (!(element instanceof final JsonObject object) || object.keySet().isEmpty()) {
            throw new PhysicsParseException(source, entry,
                    "impulse_on must be an object of event → degrees per tick, "
                            + "e.g. { \"land\": 0.8, \"hit\": 1.2 }");
        }
        final MolangExpr[] out = new MolangExpr[PhysicsEvent.COUNT];
        for (final String key : object.keySet()) {
            if (key.startsWith("_")) {
                continue; // `_comment` and friends
            }
            final PhysicsEvent event = PhysicsEvent.byKey(key);
            if (event == null) {
                final StringBuilder known = new StringBuilder();
                for (final PhysicsEvent value : PhysicsEvent.all()) {
                    known.append(known.isEmpty() ? "" : ", ").append(value.key());
                }
                throw new PhysicsParseException(source, entry,
                        "impulse_on event \"" + key + "\" is none of " + known);
            }
            // A repeated event key cannot occur, since a JSON object keeps one value per key; the
            // last write wins only across case variants such as "Land" and "land", which byKey
            // maps to the same event.
            out[event.ordinal()] = expr(object, key, 0.0, source, entry, molang);
        }
        return out;
    }

    /**
     * Compiles the overrides of every named state.
     *
     * <p>
     * The state names themselves are not validated; the override keys are
     * checked against {@link #OVERRIDE_KEYS} and their expressions compiled.
     */
    private static Map<String, Overrides> states(
            final JsonElement element,
            final String source,
            final String entry,
            final MolangParser molang) {
        if (element == null || element.isJsonNull()) {
            return null;
        }
        if (!(element instanceof final JsonObject object) || object.keySet().isEmpty()) {
            throw new PhysicsParseException(source, entry,
                    "states must be an object of state name → overridden constants, "
                            + "e.g. { \"swim\": { \"gravity\": 2.4 } }");
        }
        final Map<String, Overrides> out = new LinkedHashMap<>();
        for (final String state : object.keySet()) {
            if (state.startsWith("_")) {
                continue; // `_comment` and friends
            }
            if (!(object.get(state) instanceof final JsonObject fields)) {
                throw new PhysicsParseException(source, entry,
                        "states." + state + " must be an object of constants");
            }
            for (final String key : fields.keySet()) {
                // Override keys are checked against one list for every kind, so a state may set
                // wind on a spring or lag_per_link on a cloth without error.
                if (!key.startsWith("_") && !OVERRIDE_KEYS.contains(key)) {
                    throw new PhysicsParseException(source, entry,
                            "states." + state + " cannot override \"" + key + "\" — known: "
                                    + String.join(", ", new TreeSet<>(OVERRIDE_KEYS)));
                }
            }
            out.put(state, new Overrides(
                    optional(fields, "stiffness", source, entry, molang),
                    optional(fields, "damping", source, entry, molang),
                    optional(fields, "gravity", source, entry, molang),
                    optional(fields, "mass", source, entry, molang),
                    optional(fields, "limit_deg", source, entry, molang),
                    optional(fields, "drive_scale", source, entry, molang),
                    optional(fields, "lag_per_link", source, entry, molang),
                    optional(fields, "wind", source, entry, molang)));
        }
        // A states object holding only underscore keys ends up empty and is stored as null, so
        // hasStates and overridesFor both treat it as absent.
        return out.isEmpty() ? null : Collections.unmodifiableMap(out);
    }

    /** An override's expression when it set one, {@code null} when it did not. */
    private static MolangExpr optional(
            final JsonObject object,
            final String key,
            final String source,
            final String entry,
            final MolangParser molang) {
        final JsonElement element = object.get(key);
        return element == null || element.isJsonNull()
                ? null
                : expr(object, key, 0.0, source, entry, molang);
    }

    private static String boneName(final JsonElement element, final String source, final String entry) {
        if (element instanceof final JsonPrimitive primitive && primitive.isString() && !primitive.getAsString().isBlank()) {
            return primitive.getAsString();
        }
        throw new PhysicsParseException(source, entry, "bone names must be non-empty strings, found " + element);
    }

    /** {@code ["x", "z"]} → bits. An absent field yields {@code fallback}. */
    private static int axes(final JsonElement element, final String source, final String entry, final int fallback) {
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (!(element instanceof final JsonArray array) || array.isEmpty()) {
            throw new PhysicsParseException(source, entry,
                    "axes must be a non-empty array out of \"x\", \"y\", \"z\"");
        }
        int mask = 0;
        for (final JsonElement axis : array) {
            // A non-primitive element becomes the empty key and falls to the error branch;
            // getAsString also accepts numbers and booleans, which then fail as unknown axes.
            final String key = axis.isJsonPrimitive() ? axis.getAsString().trim().toLowerCase(Locale.ROOT) : "";
            mask |= switch (key) {
                case "x" -> AXIS_X;
                case "y" -> AXIS_Y;
                case "z" -> AXIS_Z;
                default -> throw new PhysicsParseException(source, entry,
                        "axis \"" + key + "\" is none of x, y, z");
            };
        }
        return mask;
    }

    /**
     * One parameter: a finite number, a boolean (1 or 0), or a Molang string
     * that is compiled once. An absent field takes the given default.
     */
    private static MolangExpr expr(
            final JsonObject object,
            final String key,
            final double fallback,
            final String source,
            final String entry,
            final MolangParser molang) {
        final JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return MolangExpr.constant(fallback);
        }
        if (element instanceof final JsonPrimitive primitive) {
            if (primitive.isNumber()) {
                final double value = primitive.getAsDouble();
                // Gson can yield infinite doubles from oversized literals; they are refused here
                // so no constant expression starts non-finite.
                if (!Double.isFinite(value)) {
                    throw new PhysicsParseException(source, entry, key + " must be a finite number, found " + value);
                }
                return MolangExpr.constant(value);
            }
            if (primitive.isBoolean()) {
                // Booleans become 1 or 0 so flags can share the expression path, for example
                // "orient"-like switches inside a state.
                return MolangExpr.constant(primitive.getAsBoolean() ? 1.0 : 0.0);
            }
            if (primitive.isString()) {
                try {
                    // Each Molang string is compiled once here; a compile failure is rethrown with
                    // the entry and field named, and the original cause is not chained.
                    return molang.compile(primitive.getAsString());
                } catch (final MolangParseException broken) {
                    throw new PhysicsParseException(source, entry,
                            key + " does not compile — " + broken.getMessage());
                }
            }
        }
        throw new PhysicsParseException(source, entry, key + " must be a number or a Molang string, found " + element);
    }

    /** A plain finite number, not an expression — the capsule dimensions and the iteration count. */
    private static double number(
            final JsonObject object,
            final String key,
            final double fallback,
            final String source,
            final String entry) {
        final JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (element instanceof final JsonPrimitive primitive && primitive.isNumber() && Double.isFinite(primitive.getAsDouble())) {
            return primitive.getAsDouble();
        }
        throw new PhysicsParseException(source, entry, key + " must be a finite number, found " + element);
    }

    private static boolean bool(
            final JsonObject object,
            final String key,
            final boolean fallback,
            final String source,
            final String entry) {
        final JsonElement element = object.get(key);
        if (element == null || element.isJsonNull()) {
            return fallback;
        }
        if (element instanceof final JsonPrimitive primitive && primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        throw new PhysicsParseException(source, entry, key + " must be true or false, found " + element);
    }

    private static String string(final JsonObject object, final String key) {
        final JsonElement element = object.get(key);
        return element instanceof final JsonPrimitive primitive && primitive.isString() ? primitive.getAsString() : null;
    }

    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder("PhysicsBlock[");
        for (int i = 0; i < entries.size(); i++) {
            final Entry entry = entries.get(i);
            text.append(i == 0 ? "" : ", ").append(entry.name()).append(':')
                    .append(entry.kind().name().toLowerCase(Locale.ROOT))
                    .append('×').append(entry.bones().size());
        }
        return text.append(']').toString();
    }
}
