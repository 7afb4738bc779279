package dev.dorlavio.client.cosmetics.data.companion;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.dorlavio.client.cosmetics.data.AttachPoint;
import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangParseException;
import dev.dorlavio.client.molang.MolangParser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

/**
 * How a companion cosmetic <em>behaves</em> &mdash; the follow at one end and
 * the mount at the other.
 *
 * <p>Every field is optional; an absent one takes its value from
 * {@link #DEFAULT}, and an absent {@code wander}, {@code wander_far} or
 * {@code sleep} means the companion never does that.
 *
 * <h2>Fields</h2>
 *
 * <table>
 * <tr><td>{@code follow_distance}</td><td>Where the trail begins, blocks behind
 * the owner.</td></tr>
 * <tr><td>{@code side_offset}</td><td>Offset to the right of the owner's facing;
 * the sign picks the side.</td></tr>
 * <tr><td>{@code height}</td><td>Rise above the owner's feet.</td></tr>
 * <tr><td>{@code smoothing}</td><td>Per-frame ease toward the rest point,
 * clamped to {@code [0.01, 1]}.</td></tr>
 * <tr><td>{@code look_at_player}</td><td>{@code true} &rarr; the companion turns to
 * face the owner.</td></tr>
 * <tr><td>{@code follow}</td><td>Optional object with {@code distance},
 * {@code side}, {@code height}, {@code lag}, {@code run_distance} and
 * {@code teleport_distance}. {@code run_distance} is how far the owner can be
 * before the companion runs to catch up; {@code teleport_distance}, which must
 * be past it, the reach past which it snaps to the rest point.</td></tr>
 * <tr><td>{@code ground}</td><td>{@code true} &rarr; it walks the surface under
 * it instead of floating.</td></tr>
 * <tr><td>{@code hover}</td><td>Blocks above the ground it stands on.</td></tr>
 * <tr><td>{@code bob}</td><td>Vertical bob &mdash; {@code {amplitude, period}}
 * in blocks and seconds, or the two-element shorthand
 * {@code [amplitude, period]}. {@code 0} amplitude holds it still; the period
 * must be positive.</td></tr>
 * <tr><td>{@code wander} / {@code wander_far}</td><td>When it leaves its trail
 * to roam &mdash; {@code {after_s, radius}}, a near ring then a wide one. A
 * field left out takes its value from {@link Wander#NEAR} or
 * {@link Wander#FAR}; {@code wander_far.after_s} must be past
 * {@code wander.after_s}.</td></tr>
 * <tr><td>{@code sleep}</td><td>{@code {after_s, distance}} &mdash; like
 * {@code wander}, but it lies down instead; {@code after_s} must be past the
 * last wander threshold.</td></tr>
 * <tr><td>{@code physics}</td><td>{@code {step_height, friction, max_fall,
 * eye_height}} &mdash; the constants the companion body integrates
 * with.</td></tr>
 * <tr><td>{@code particles}</td><td>An effect id for the companion.</td></tr>
 * <tr><td>{@code states}</td><td>A gait vocabulary. See {@link State}.</td></tr>
 * <tr><td>{@code attached_bone}</td><td>A {@link AttachPoint} key; the companion
 * is mounted on that bone of the owner.</td></tr>
 * <tr><td>{@code offset}</td><td>Where its origin sits in the owner's space
 * when {@code attached_bone} is set.</td></tr>
 * </table>
 *
 * @param followDistance      blocks behind the owner the tail trails
 * @param sideOffset          blocks to the owner's right (negative = left)
 * @param height              blocks above the owner's feet
 * @param smoothing           blend per frame in {@code [0.01, 1]}
 * @param runDistance         owner distance at which it breaks into a run
 * @param teleportDistance    owner distance at which it snaps to the rest point
 * @param lookAtPlayer        whether the companion turns to face the owner
 * @param ground              walks the surface under it
 * @param hover               blocks above that surface
 * @param bobAmplitude        blocks of vertical bob; {@code 0} holds still
 * @param bobPeriod           seconds per bob
 * @param wander              the near roaming ring, or {@code null} for a pet
 *                            that never leaves its trail
 * @param wanderFar           a second, wider ring, or {@code null}
 * @param sleep               when it lies down, or {@code null} for a pet that
 *                            never sleeps
 * @param physics             the body's integration constants
 * @param particles           effect id, or {@code null}
 * @param attachedBone        the bone it is mounted on, or {@code null} for a
 *                            free companion
 * @param offsetX             origin offset along X, blocks
 * @param offsetY             origin offset along Y, blocks
 * @param offsetZ             origin offset along Z, blocks
 * @param states              the gait vocabulary, in declaration order; an
 *                            entry without {@code plays_when} is the default
 *                            and comes last. Empty is the rig with nothing to play.
 */
public record CompanionSpec(
        double followDistance,
        double sideOffset,
        double height,
        double smoothing,
        double runDistance,
        double teleportDistance,
        boolean lookAtPlayer,
        boolean ground,
        double hover,
        double bobAmplitude,
        double bobPeriod,
        Wander wander,
        Wander wanderFar,
        Sleep sleep,
        Physics physics,
        String particles,
        AttachPoint attachedBone,
        double offsetX,
        double offsetY,
        double offsetZ,
        List<State> states) {

    /** The spec for an absent companion block, and the source of every field default. */
    public static final CompanionSpec DEFAULT = new CompanionSpec(
            1.2, 0.6, 0.0, 0.18, 10.0, 30.0, true, false, 0.0, 0.0, 2.0,
            null, null, null, Physics.DEFAULT, null, null, 0.0, 0.0, 0.0,
            List.of()
    );

    /** The gait vocabulary. */
    public static final List<String> STATE_NAMES = List.of(
            "idle", "follow", "walk", "run", "fly", "swim", "sneak", "afk", "sleep"
    );

    private static final Set<String> KEYS = Set.of(
            "follow_distance", "side_offset", "height", "smoothing",
            "look_at_player", "follow", "ground", "hover", "bob", "physics",
            "particles", "states", "attached_bone", "offset", "wander",
            "wander_far", "sleep"
    );
    private static final Set<String> WANDER_KEYS = Set.of("after_s", "radius");
    private static final Set<String> SLEEP_KEYS = Set.of("after_s", "distance");
    private static final Set<String> FOLLOW_KEYS =
            Set.of("distance", "side", "height", "lag", "run_distance", "teleport_distance");
    private static final Set<String> PHYSICS_KEYS =
            Set.of("step_height", "friction", "max_fall", "eye_height");
    private static final Set<String> STATE_KEYS =
            Set.of("name", "plays_when", "particles");

    /**
     * When and how far a companion roams from its trail.
     *
     * @param afterSeconds how long the owner must be AFK before it goes
     * @param radius       how far out it may roam, blocks
     */
    public record Wander(double afterSeconds, double radius) {
        /** Defaults for the near ring. */
        public static final Wander NEAR = new Wander(5.0, 4.0);
        /** Defaults for the wide ring. */
        public static final Wander FAR = new Wander(20.0, 10.0);
    }

    /**
     * When a companion lies down.
     *
     * @param afterSeconds how long the owner must be AFK before it lies down
     * @param distance     wake distance in blocks; never negative
     */
    public record Sleep(double afterSeconds, double distance) {
        /** Defaults for a field left out of a {@code sleep} block. */
        public static final Sleep DEFAULT = new Sleep(60.0, 0.9);
    }

    /**
     * One named gait.
     *
     * <p>{@code plays_when} is a Molang condition. An entry with no
     * {@code plays_when} is the default and must be last &mdash; a default
     * that is not last is rejected at load. The expression is compiled to a
     * {@link MolangExpr} at load.
     *
     * @param name      which of the {@linkplain #STATE_NAMES nine}
     * @param playsWhen the condition, or {@code null} for the default
     * @param particles an effect while this gait is up, or {@code null}
     */
    public record State(String name, MolangExpr playsWhen, String particles) {
        /** Whether this is the fallback gait &mdash; the one with nothing to check. */
        public boolean isDefault() {
            return playsWhen == null;
        }
    }

    /** The constants the companion body integrates with. */
    public record Physics(
            double stepHeight,
            double friction,
            double maxFall,
            double eyeHeight
    ) {
        /** A pet's physique: step a riser, skid to a stop, fall a few blocks. */
        public static final Physics DEFAULT = new Physics(0.5, 0.875, 3.0, 0.7);
    }

    /**
     * A free companion with default body physics and no idle behaviour.
     */
    public static CompanionSpec of(
            double followDistance,
            double sideOffset,
            double height,
            double smoothing
    ) {
        return new CompanionSpec(
                followDistance,
                sideOffset,
                height,
                Math.clamp(smoothing, 0.01, 1.0),
                DEFAULT.runDistance,
                DEFAULT.teleportDistance,
                true,
                false,
                DEFAULT.hover,
                DEFAULT.bobAmplitude,
                DEFAULT.bobPeriod,
                null,
                null,
                null,
                Physics.DEFAULT,
                null,
                null,
                0.0,
                0.0,
                0.0,
                List.of()
        );
    }

    /**
     * This spec with its wander rings and sleep replaced.
     */
    public CompanionSpec withIdleBehaviour(Wander near, Wander far, Sleep rest) {
        return new CompanionSpec(
                followDistance,
                sideOffset,
                height,
                smoothing,
                runDistance,
                teleportDistance,
                lookAtPlayer,
                ground,
                hover,
                bobAmplitude,
                bobPeriod,
                near,
                far,
                rest,
                physics,
                particles,
                attachedBone,
                offsetX,
                offsetY,
                offsetZ,
                states
        );
    }

    /**
     * Whether the companion walks the surface under it instead of floating.
     */
    public boolean walksOnGround() {
        return ground;
    }

    /** Whether this companion ever leaves its trail to roam. */
    public boolean wanders() {
        return wander != null || wanderFar != null;
    }

    /** Whether this companion ever lies down. */
    public boolean sleeps() {
        return sleep != null;
    }

    /**
     * The ring an AFK of {@code afkSeconds} has reached &mdash; the wide one
     * once its threshold has passed, the near one before that, and
     * {@code null} when neither has.
     */
    public Wander wanderFor(double afkSeconds) {
        // The wide ring is checked first so that once both thresholds have passed it takes over;
        // parse guarantees its threshold is later than the near one's.
        if (wanderFar != null && afkSeconds >= wanderFar.afterSeconds()) return wanderFar;
        if (wander != null && afkSeconds >= wander.afterSeconds()) return wander;
        return null;
    }

    /**
     * Whether the idle has gone deep enough to curl up asleep, by the same
     * guard as {@link #wanderFor}.
     */
    public boolean sleepingAt(double afkSeconds) {
        // The threshold is inclusive: at exactly after_s seconds of AFK the companion counts as
        // asleep.
        return sleep != null && afkSeconds >= sleep.afterSeconds();
    }

    /**
     * Whether this companion is parented to the owner's body.
     */
    public boolean isShoulderMounted() {
        // NONE is a valid key for a free companion, so it has to be ruled out in addition to null.
        return attachedBone != null && attachedBone != AttachPoint.NONE;
    }

    /**
     * The state at a gait index, or {@code null} for an index the rig does
     * not carry.
     */
    public State state(int index) {
        // Indices outside the list, including negative ones, give null rather than throwing.
        return index >= 0 && index < states.size() ? states.get(index) : null;
    }

    /**
     * The index a state name occupies, or {@code -1} for a name this rig does
     * not play.
     */
    public int indexOf(String name) {
        for (int i = 0; i < states.size(); i++) {
            if (states.get(i).name().equals(name)) return i;
        }
        return -1;
    }

    /**
     * Every effect this rig can emit &mdash; the companion's own, then each
     * gait's, in declaration order, without repeats.
     */
    public List<String> particleEffects() {
        // A LinkedHashSet drops repeated ids while keeping first-seen order: the companion's own
        // effect, then each state's in order.
        Set<String> out = new LinkedHashSet<>();
        if (particles != null) out.add(particles);
        for (State s : states) {
            if (s.particles() != null) out.add(s.particles());
        }
        return List.copyOf(out);
    }

    /**
     * Parses a {@code companion} block, with defaults for anything absent.
     * Unknown fields not starting with {@code _} are refused with a list of
     * what is known.
     */
    public static CompanionSpec parse(JsonObject block, String source) {
        return parse(block, source, MolangParser.defaultParser());
    }

    /** Parses against the given parser for state conditions. */
    public static CompanionSpec parse(JsonObject block, String source, MolangParser molang) {
        // A null block returns the shared DEFAULT instance itself.
        if (block == null) return DEFAULT;

        for (String key : block.keySet()) {
            // Keys starting with an underscore are skipped at every level, so they can carry notes
            // without failing the unknown-field check.
            if (key.startsWith("_") || KEYS.contains(key)) continue;
            throw new CompanionParseException(
                    source,
                    "unknown field \"" + key + "\" — known: "
                            + String.join(", ", new TreeSet<>(KEYS))
            );
        }

        double followDistance = number(
                block,
                "follow_distance",
                DEFAULT.followDistance,
                source
        );
        double sideOffset = number(block, "side_offset", DEFAULT.sideOffset, source);
        double height = number(block, "height", DEFAULT.height, source);
        double smoothing = number(block, "smoothing", DEFAULT.smoothing, source);
        double runDistance = DEFAULT.runDistance;
        double teleportDistance = DEFAULT.teleportDistance;

        JsonElement follow = block.get("follow");
        if (follow != null && !follow.isJsonNull()) {
            if (!(follow instanceof JsonObject fo)) {
                throw new CompanionParseException(source, "follow must be an object");
            }
            for (String key : fo.keySet()) {
                if (key.startsWith("_") || FOLLOW_KEYS.contains(key)) continue;
                throw new CompanionParseException(
                        source,
                        "unknown follow field \"" + key + "\" — known: "
                                + String.join(", ", new TreeSet<>(FOLLOW_KEYS))
                );
            }
            // Each follow field falls back to the value already read from the top level, not to
            // DEFAULT, so a top-level field and its follow counterpart can be mixed.
            followDistance = number(fo, "distance", followDistance, source);
            sideOffset = number(fo, "side", sideOffset, source);
            height = number(fo, "height", height, source);
            // Here "lag" feeds the same smoothing value as the top-level field and is set after
            // it, so when both are present the follow block wins; the clamp is applied only in the
            // final constructor call.
            smoothing = number(fo, "lag", smoothing, source);
            runDistance = number(fo, "run_distance", runDistance, source);
            teleportDistance = number(fo, "teleport_distance", teleportDistance, source);
        }
        // Written as a negated comparison so that a value that is not a number would also fail,
        // even though number() already refuses non-finite input.
        if (!(runDistance > 0.0)) {
            throw new CompanionParseException(
                    source,
                    "follow.run_distance must be positive"
            );
        }
        // An equal teleport distance is refused as well, since the companion would snap at the
        // moment it would start running.
        if (teleportDistance <= runDistance) {
            throw new CompanionParseException(
                    source,
                    "follow.teleport_distance (" + teleportDistance
                            + ") must be past follow.run_distance (" + runDistance
                            + ") — otherwise the companion snaps before it ever runs"
            );
        }

        boolean lookAtPlayer = bool(block, "look_at_player", DEFAULT.lookAtPlayer, source);
        boolean ground = bool(block, "ground", DEFAULT.ground, source);
        double hover = number(block, "hover", DEFAULT.hover, source);

        double bobAmplitude = DEFAULT.bobAmplitude;
        double bobPeriod = DEFAULT.bobPeriod;
        JsonElement bob = block.get("bob");
        if (bob != null && !bob.isJsonNull()) {
            // The array shorthand reads with getAsDouble directly, so it skips the finiteness
            // check that number() applies to the object form; an array of any length other than
            // two falls through to the error.
            if (bob instanceof JsonArray ba && ba.size() == 2) {
                bobAmplitude = ba.get(0).getAsDouble();
                bobPeriod = ba.get(1).getAsDouble();
            } else if (bob instanceof JsonObject bo) {
                bobAmplitude = number(bo, "amplitude", bobAmplitude, source);
                bobPeriod = number(bo, "period", bobPeriod, source);
            } else {
                throw new CompanionParseException(
                        source,
                        "bob must be { \"amplitude\": …, \"period\": … } or [amplitude, period]"
                );
            }
            // The period check runs only when a bob block is given; the default period of 2.0 is
            // already positive.
            if (!(bobPeriod > 0.0)) {
                throw new CompanionParseException(
                        source,
                        "bob.period must be positive seconds"
                );
            }
        }

        Wander wander = wander(block, "wander", Wander.NEAR, source);
        Wander wanderFar = wander(block, "wander_far", Wander.FAR, source);
        Sleep sleep = sleep(block, source);
        // Both rings are optional, so the order rule applies only when both are present; with the
        // defaults the near ring opens at 5 s and the wide one at 20 s, and wanderFor checks the
        // wide ring first.
        if (wander != null && wanderFar != null
                && wanderFar.afterSeconds() <= wander.afterSeconds()) {
            throw new CompanionParseException(
                    source,
                    "wander_far.after_s (" + wanderFar.afterSeconds()
                            + ") must be past wander.after_s (" + wander.afterSeconds()
                            + ") — the wide ring is what a long AFK opens up"
            );
        }
        // The ladder climbs: curling up is what an AFK too deep for walking does.
        double lastRing = wanderFar != null ? wanderFar.afterSeconds()
                : wander != null ? wander.afterSeconds() : -1.0;
        // A negative lastRing means no ring is set, so any positive sleep.after_s passes; with the
        // default rings the wide one opens at 20 s, so sleep needs after_s above 20, and the
        // default 60 s clears it.
        if (sleep != null && lastRing >= 0.0 && sleep.afterSeconds() <= lastRing) {
            throw new CompanionParseException(
                    source,
                    "sleep.after_s (" + sleep.afterSeconds()
                            + ") must be past the last wander threshold (" + lastRing
                            + ") — otherwise the companion lies down before it ever strolls"
            );
        }

        Physics physics = Physics.DEFAULT;
        JsonElement physicsBlock = block.get("physics");
        if (physicsBlock != null && !physicsBlock.isJsonNull()) {
            if (!(physicsBlock instanceof JsonObject po)) {
                throw new CompanionParseException(
                        source,
                        "companion physics must be an object"
                );
            }
            for (String key : po.keySet()) {
                if (key.startsWith("_") || PHYSICS_KEYS.contains(key)) continue;
                throw new CompanionParseException(
                        source,
                        "unknown physics field \"" + key + "\" — known: "
                                + String.join(", ", new TreeSet<>(PHYSICS_KEYS))
                );
            }
            // Step height cannot go below 0, friction is held to [0, 1], and max_fall is at least
            // 0.01, so a zero or negative fall speed never reaches the body; eye height is not
            // bounded.
            physics = new Physics(
                    Math.max(0.0, number(po, "step_height", Physics.DEFAULT.stepHeight(), source)),
                    Math.clamp(number(po, "friction", Physics.DEFAULT.friction(), source), 0.0, 1.0),
                    Math.max(0.01, number(po, "max_fall", Physics.DEFAULT.maxFall(), source)),
                    number(po, "eye_height", Physics.DEFAULT.eyeHeight(), source)
            );
        }

        String particles = string(block, "particles", source);

        // A blank attached_bone counts as no bone at all. NONE is still accepted, and
        // isShoulderMounted treats it the same as null.
        AttachPoint attachedBone = null;
        String attached = string(block, "attached_bone", source);
        if (attached != null && !attached.isBlank()) {
            attachedBone = AttachPoint.byKey(attached);
            if (attachedBone == null) {
                throw new CompanionParseException(
                        source,
                        "attached_bone \"" + attached + "\" is none of "
                                + "HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, NONE"
                );
            }
        }
        double[] offset = offset(block, source);

        List<State> states = states(block.get("states"), source, molang);

        return new CompanionSpec(
                followDistance,
                sideOffset,
                height,
                Math.clamp(smoothing, 0.01, 1.0),
                runDistance,
                teleportDistance,
                lookAtPlayer,
                ground,
                hover,
                bobAmplitude,
                bobPeriod,
                wander,
                wanderFar,
                sleep,
                physics,
                particles,
                attachedBone,
                offset[0],
                offset[1],
                offset[2],
                Collections.unmodifiableList(states)
        );
    }

    private static Wander wander(JsonObject block, String key, Wander fallback, String source) {
        JsonElement el = block.get(key);
        if (el == null || el.isJsonNull()) return null;
        if (!(el instanceof JsonObject ao)) {
            throw new CompanionParseException(
                    source,
                    key + " must be { \"after_s\": …, \"radius\": … } in seconds and blocks"
            );
        }
        for (String field : ao.keySet()) {
            if (field.startsWith("_") || WANDER_KEYS.contains(field)) continue;
            throw new CompanionParseException(
                    source,
                    "unknown " + key + " field \"" + field + "\" — known: after_s, radius"
            );
        }
        double afterSeconds = number(ao, "after_s", fallback.afterSeconds(), source);
        double radius = number(ao, "radius", fallback.radius(), source);
        // after_s may be 0, so a ring can open as soon as AFK starts, unlike sleep.after_s, which
        // must be positive.
        if (afterSeconds < 0.0) {
            throw new CompanionParseException(
                    source,
                    key + ".after_s cannot be negative"
            );
        }
        if (!(radius > 0.0)) {
            throw new CompanionParseException(
                    source,
                    key + ".radius must be positive blocks — a ring of nothing is not a stroll"
            );
        }
        return new Wander(afterSeconds, radius);
    }

    private static Sleep sleep(JsonObject block, String source) {
        JsonElement el = block.get("sleep");
        if (el == null || el.isJsonNull()) return null;
        if (!(el instanceof JsonObject so)) {
            throw new CompanionParseException(
                    source,
                    "sleep must be { \"after_s\": …, \"distance\": … } in seconds and blocks"
            );
        }
        for (String field : so.keySet()) {
            if (field.startsWith("_") || SLEEP_KEYS.contains(field)) continue;
            throw new CompanionParseException(
                    source,
                    "unknown sleep field \"" + field + "\" — known: after_s, distance"
            );
        }
        double afterSeconds = number(so, "after_s", Sleep.DEFAULT.afterSeconds(), source);
        double distance = number(so, "distance", Sleep.DEFAULT.distance(), source);
        if (!(afterSeconds > 0.0)) {
            throw new CompanionParseException(
                    source,
                    "sleep.after_s must be positive seconds — a pet asleep from tick 0 is a prop"
            );
        }
        if (distance < 0.0) {
            throw new CompanionParseException(source, "sleep.distance cannot be negative");
        }
        return new Sleep(afterSeconds, distance);
    }

    private static double[] offset(JsonObject block, String source) {
        JsonElement el = block.get("offset");
        // An absent offset gives a zero-filled array, so all three coordinates default to 0.
        if (el == null || el.isJsonNull()) return new double[3];
        // As with bob, the array form skips number()'s finiteness check; any length other than
        // three is refused unless the value is an object.
        if (el instanceof JsonArray a && a.size() == 3) {
            return new double[] { a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble() };
        }
        if (el instanceof JsonObject o) {
            return new double[] {
                    number(o, "x", 0.0, source), number(o, "y", 0.0, source), number(o, "z", 0.0, source)
            };
        }
        throw new CompanionParseException(
                source,
                "offset must be [x, y, z] in blocks, or { \"x\": …, \"y\": …, \"z\": … }"
        );
    }

    private static List<State> states(JsonElement element, String source, MolangParser molang) {
        List<State> out = new ArrayList<>();
        if (element == null || element.isJsonNull()) return out;
        // An explicit empty array is an error, while an absent field gives the empty list that
        // DEFAULT also carries.
        if (!(element instanceof JsonArray array) || array.isEmpty()) {
            throw new CompanionParseException(
                    source,
                    "states must be a non-empty array of { \"name\": …, \"plays_when\": … }"
            );
        }
        Set<String> seen = new LinkedHashSet<>();
        for (int i = 0; i < array.size(); i++) {
            if (!(array.get(i) instanceof JsonObject o)) {
                throw new CompanionParseException(source, "states[" + i + "] must be an object");
            }
            for (String key : o.keySet()) {
                if (key.startsWith("_") || STATE_KEYS.contains(key)) continue;
                throw new CompanionParseException(
                        source,
                        "states[" + i + "] has unknown field \"" + key
                                + "\" — known: name, plays_when, particles"
                );
            }
            String name = string(o, "name", source);
            if (name == null || name.isBlank()) {
                throw new CompanionParseException(source, "states[" + i + "] needs a \"name\"");
            }
            // Names are trimmed and lowercased before the vocabulary and duplicate checks, so "
            // Walk " and "walk" count as the same state.
            name = name.trim().toLowerCase(Locale.ROOT);
            if (!STATE_NAMES.contains(name)) {
                throw new CompanionParseException(
                        source,
                        "state \"" + name + "\" is none of " + String.join(", ", STATE_NAMES)
                );
            }
            if (!seen.add(name)) {
                throw new CompanionParseException(
                        source,
                        "state \"" + name + "\" appears twice"
                );
            }
            MolangExpr playsWhen = null;
            String condition = string(o, "plays_when", source);
            // A blank plays_when counts as missing, so the entry becomes the default.
            if (condition != null && !condition.isBlank()) {
                try {
                    playsWhen = molang.compile(condition);
                } catch (MolangParseException ex) {
                    throw new CompanionParseException(
                            source,
                            "state \"" + name + "\" plays_when does not compile — " + ex.getMessage()
                    );
                }
            }
            out.add(new State(name, playsWhen, string(o, "particles", source)));
        }
        // The default is the last resort: a state listed after it can never win.
        for (int i = 0; i < out.size() - 1; i++) {
            if (out.get(i).isDefault()) {
                throw new CompanionParseException(
                        source,
                        "state \"" + out.get(i).name()
                                + "\" has no plays_when, so it is the default — and a default "
                                + "that is not last makes every state after it unreachable"
                );
            }
        }
        return out;
    }

    private static double number(JsonObject o, String key, double fallback, String source) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        // NaN and the infinities are refused here, so every number read through this helper is
        // finite.
        if (!(e instanceof JsonPrimitive p) || !p.isNumber() || !Double.isFinite(p.getAsDouble())) {
            throw new CompanionParseException(source, key + " must be a finite number, found " + e);
        }
        return p.getAsDouble();
    }

    private static boolean bool(JsonObject o, String key, boolean fallback, String source) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return fallback;
        if (!(e instanceof JsonPrimitive p) || !p.isBoolean()) {
            throw new CompanionParseException(source, key + " must be true or false, found " + e);
        }
        return p.getAsBoolean();
    }

    private static String string(JsonObject o, String key, String source) {
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) return null;
        if (!(e instanceof JsonPrimitive p) || !p.isString()) {
            throw new CompanionParseException(source, key + " must be a string, found " + e);
        }
        return p.getAsString();
    }
}
