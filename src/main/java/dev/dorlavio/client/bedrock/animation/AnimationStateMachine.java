package dev.dorlavio.client.bedrock.animation;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * A parsed animation state machine: an ordered list of {@link AnimationState}s, where the first
 * state whose condition holds is the one that plays, plus the cross-fade used when the choice
 * changes. It holds no runtime state; an {@link AnimationController} drives it.
 *
 * <p>The layout, as a cosmetic's {@code state_machine} object writes it:
 * <pre>
 * {
 *   "transition_ticks": 4,             // cross-fade length for every state (default 0: switch at once)
 *   "easing": "easeInOutSine",         // cross-fade easing for every state (default linear)
 *   "states": [                        // at least one; the first whose plays_when holds wins
 *     {
 *       "name": "walk",                // unique
 *       "plays_when": "q.is_moving",   // Molang, number or boolean; absent = always
 *       "animations": ["animation.cape.walk", {"animation.cape.sway": "q.speed"}],
 *                                      // a name (weight 1) or {name: weight}, weight Molang or a number
 *       "restart": true,               // restart the animations on entry (default true)
 *       "on_enter": "v.steps = 0;",    // Molang statements run on entry, a string or a list of them
 *       "transition_ticks": 2,         // this state's own cross-fade into it
 *       "easing": "linear"             // this state's own cross-fade easing
 *     }
 *   ]
 * }
 * </pre>
 * When no condition holds, the current state keeps playing (the last state before the first tick).
 */
public final class AnimationStateMachine {

    /**
     * Any key not listed here is rejected by unknownKeys, so a new layout key must be added here
     * as well.
     */
    private static final Set<String> KEYS = Set.of("transition_ticks", "easing", "states");
    private static final Set<String> STATE_KEYS = Set.of("name", "plays_when", "animations", "restart",
            "on_enter", "transition_ticks", "easing");

    private final String source;
    /** The states in priority order; the first whose condition holds is chosen. */
    final AnimationState[] states;
    private final int transitionTicks;
    private final Easing transitionEasing;

    private AnimationStateMachine(String source, AnimationState[] states, int transitionTicks, Easing transitionEasing) {
        this.source = source;
        this.states = states;
        this.transitionTicks = transitionTicks;
        this.transitionEasing = transitionEasing;
    }

    /**
     * Parses a {@code state_machine} object. Animation names resolve through {@code library},
     * Molang compiles through its parser.
     *
     * @throws AnimationParseException naming {@code source} on an empty state list, an unknown
     *         animation, a bad Molang string, an unknown key or a malformed value
     */
    public static AnimationStateMachine parse(JsonObject json, String source, AnimationLibrary library) {
        // Prefix for every error message from this machine.
        String where = source + " state_machine";
        unknownKeys(json, KEYS, where);
        MolangParser molang = library.molang();
        // 0 means a change of state switches at once, with no cross-fade.
        int ticks = json.has("transition_ticks") ? ticks(json.get("transition_ticks"), where) : 0;
        Easing easing = json.has("easing") ? easing(json.get("easing"), where) : Easing.LINEAR;

        JsonElement list = json.get("states");
        // A missing key, JSON null, a non-array and an empty array all get this one message.
        if (list == null || !list.isJsonArray() || list.getAsJsonArray().isEmpty()) {
            throw new AnimationParseException(where + ": \"states\" must be a non-empty array");
        }
        JsonArray raw = list.getAsJsonArray();
        AnimationState[] states = new AnimationState[raw.size()];
        for (int i = 0; i < raw.size(); i++) {
            if (!raw.get(i).isJsonObject()) {
                throw new AnimationParseException(where + ": states[" + i + "] is not an object");
            }
            states[i] = state(raw.get(i).getAsJsonObject(), where, i, library, molang);
            // Each new state is compared with the earlier ones, so the error names the second
            // definition; indexOf depends on names being unique.
            for (int k = 0; k < i; k++) {
                if (states[k].name().equals(states[i].name())) {
                    throw new AnimationParseException(where + ": state \"" + states[i].name() + "\" is defined twice");
                }
            }
        }
        return new AnimationStateMachine(source, states, ticks, easing);
    }

    private static AnimationState state(JsonObject obj, String machine, int index, AnimationLibrary library,
                                        MolangParser molang) {
        JsonElement nameEl = obj.get("name");
        // The name is checked before unknownKeys so that every later message can name the state.
        if (nameEl == null || !nameEl.isJsonPrimitive() || !nameEl.getAsJsonPrimitive().isString()
                || nameEl.getAsString().isBlank()) {
            throw new AnimationParseException(machine + ": states[" + index + "] \"name\" must be a non-blank string");
        }
        String name = nameEl.getAsString();
        String where = machine + " state \"" + name + "\"";
        unknownKeys(obj, STATE_KEYS, where);

        // Absent gives null, which playsWhen(scope) treats as always true.
        MolangExpr playsWhen = obj.has("plays_when")
                ? BedrockAnimationParser.expression(obj.get("plays_when"), where + " plays_when", molang) : null;

        List<Animation> animations = new ArrayList<>();
        List<MolangExpr> weights = new ArrayList<>();
        JsonElement anims = obj.get("animations");
        // An absent or JSON-null list leaves the state with no animations at all.
        if (anims != null && !anims.isJsonNull()) {
            if (!anims.isJsonArray()) {
                throw new AnimationParseException(where + ": \"animations\" must be an array");
            }
            for (JsonElement entry : anims.getAsJsonArray()) {
                if (entry.isJsonPrimitive() && entry.getAsJsonPrimitive().isString()) {
                    animations.add(animation(library, entry.getAsString(), where));
                    weights.add(null);
                } else if (entry.isJsonObject() && !entry.getAsJsonObject().isEmpty()) {
                    for (Map.Entry<String, JsonElement> e : entry.getAsJsonObject().entrySet()) {
                        animations.add(animation(library, e.getKey(), where));
                        MolangExpr w = BedrockAnimationParser.expression(e.getValue(),
                                where + " weight of \"" + e.getKey() + "\"", molang);
                        // A constant weight of 1 is the default and is stored as null.
                        weights.add(w.isConstant() && w.constantValue() == 1.0 ? null : w);
                    }
                } else {
                    throw new AnimationParseException(where + ": an animations entry must be a name or"
                            + " {name: weight}, got " + entry);
                }
            }
        }

        // The default is true; an explicit JSON null keeps that default.
        boolean restart = true;
        JsonElement restartEl = obj.get("restart");
        if (restartEl != null && !restartEl.isJsonNull()) {
            if (!restartEl.isJsonPrimitive() || !restartEl.getAsJsonPrimitive().isBoolean()) {
                throw new AnimationParseException(where + ": \"restart\" must be true or false");
            }
            restart = restartEl.getAsBoolean();
        }

        List<MolangExpr> onEnter = new ArrayList<>();
        JsonElement enterEl = obj.get("on_enter");
        if (enterEl != null && !enterEl.isJsonNull()) {
            // A single string is wrapped in a one-element array so that both forms go through the
            // same check.
            JsonArray statements = enterEl.isJsonArray() ? enterEl.getAsJsonArray() : null;
            if (statements == null) {
                statements = new JsonArray();
                statements.add(enterEl);
            }
            for (JsonElement s : statements) {
                if (!s.isJsonPrimitive() || !s.getAsJsonPrimitive().isString()) {
                    throw new AnimationParseException(where + ": \"on_enter\" must be a Molang string or a list of them");
                }
                onEnter.add(BedrockAnimationParser.compile(s.getAsString(), where + " on_enter", molang));
            }
        }

        // -1 means "use the machine's"; ticks() never returns a negative value, so a parsed value
        // cannot clash with it.
        int ticks = obj.has("transition_ticks") ? ticks(obj.get("transition_ticks"), where) : -1;
        Easing easing = obj.has("easing") ? easing(obj.get("easing"), where) : null;
        return new AnimationState(name, animations.toArray(new Animation[0]), weights.toArray(new MolangExpr[0]),
                playsWhen, restart, onEnter.toArray(new MolangExpr[0]), ticks, easing);
    }

    private static Animation animation(AnimationLibrary library, String name, String where) {
        try {
            // Rethrown with the state's location prefixed; the original is kept as the cause.
            return library.get(name);
        } catch (AnimationParseException e) {
            throw new AnimationParseException(where + ": " + e.getMessage(), e);
        }
    }

    private static int ticks(JsonElement el, String where) {
        if (el == null || !el.isJsonPrimitive() || !((JsonPrimitive) el).isNumber()) {
            throw new AnimationParseException(where + ": \"transition_ticks\" must be a number, got " + el);
        }
        double v = el.getAsDouble();
        // !(v >= 0) also rejects NaN. 2.5 fails the rint test, and 3e9 fails the range test, which
        // would otherwise clamp in the int cast.
        if (!(v >= 0) || v != Math.rint(v) || v > Integer.MAX_VALUE) {
            throw new AnimationParseException(where + ": \"transition_ticks\" must be a whole number >= 0, got " + el);
        }
        // Exact, because the value is a whole number within int range.
        return (int) v;
    }

    private static Easing easing(JsonElement el, String where) {
        if (el == null || !el.isJsonPrimitive() || !((JsonPrimitive) el).isString()) {
            throw new AnimationParseException(where + ": \"easing\" must be a string");
        }
        Easing easing = Easing.find(el.getAsString());
        if (easing == null) {
            throw new AnimationParseException(where + ": unknown easing \"" + el.getAsString()
                    + "\" — known: " + Easing.knownNames());
        }
        return easing;
    }

    private static void unknownKeys(JsonObject obj, Set<String> known, String where) {
        for (String key : obj.keySet()) {
            if (!known.contains(key)) {
                throw new AnimationParseException(where + ": unknown key \"" + key + "\" — known: "
                        + String.join(", ", new TreeSet<>(known)));
            }
        }
    }

    /** The source label given at parse. */
    public String source() {
        return source;
    }

    public int stateCount() {
        return states.length;
    }

    /** The index of the state named {@code name}, or {@code -1}. */
    public int indexOf(String name) {
        for (int i = 0; i < states.length; i++) {
            if (states[i].name().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The cross-fade length in ticks into {@code state}: its own, else the machine's. */
    public int transitionTicksOf(AnimationState state) {
        // A state's own 0 overrides the machine's length; only -1 falls back to the machine.
        return state.transitionTicks >= 0 ? state.transitionTicks : transitionTicks;
    }

    /** The cross-fade easing into {@code state}: its own, else the machine's. Never null. */
    public Easing transitionEasingOf(AnimationState state) {
        // Never null: the machine's easing defaults to LINEAR, and easing() either returns a value
        // or throws.
        return state.transitionEasing != null ? state.transitionEasing : transitionEasing;
    }

    @Override
    public String toString() {
        return "AnimationStateMachine[" + source + ", " + states.length + " states]";
    }
}
