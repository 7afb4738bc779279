package dev.dorlavio.client.cosmetics.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.bedrock.physics.PhysicsEvent;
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
 * A cosmetic's particle emitters — which effect from {@code assets/cinder/particles/<effect>.json}
 * plays, which bone or locator it anchors to, and when. {@code when} compiles once at load into a
 * {@link MolangExpr}, {@code state} names a state, and {@code on} names a {@link PhysicsEvent}.
 *
 * <p>Malformed entries fail loudly at load with a {@link DescriptorException}.
 */
public record CosmeticParticles(List<Emit> entries) {

    /**
     * An effect's rhythm. Only {@link #BURST} carries the cooldown.
     */
    public enum Rate {
        STEADY, BURST;

        static Rate byKey(String key) {
            return switch (key == null ? "" : key.trim().toLowerCase(Locale.ROOT)) {
                case "steady" -> STEADY;
                case "burst" -> BURST;
                default -> null;
            };
        }

        public String key() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * One emitter. {@code on} is the edge mode — with it, {@code when} and {@code state} may both be
     * absent, and the rate must be a burst. {@code cooldown_ticks} only applies to a burst.
     */
    public record Emit(String name, String effect, String bone, MolangExpr when, String state,
                       PhysicsEvent on, Rate rate, int cooldownTicks) {

        /**
         * True only for edge-triggered emitters, which need physics events fed in rather than a
         * per-tick condition.
         */
        public boolean needsDrive() {
            return on != null;
        }
    }

    public boolean isEmpty() {
        return entries.isEmpty();
    }

    /** The distinct effects this cosmetic asks for, declaration order. */
    public List<String> effects() {
        Set<String> out = new LinkedHashSet<>();
        for (Emit emit : entries) out.add(emit.effect());
        // The LinkedHashSet drops repeats while keeping first-seen order; the copy is immutable.
        return List.copyOf(out);
    }

    /** The distinct anchors this cosmetic asks for, declaration order. */
    public List<String> anchors() {
        Set<String> out = new LinkedHashSet<>();
        for (Emit emit : entries) out.add(emit.bone());
        return List.copyOf(out);
    }

    /** Whether any emitter carries an edge trigger. */
    public boolean usesEvents() {
        for (Emit emit : entries) if (emit.needsDrive()) return true;
        return false;
    }

    /** Parses the particles object. Throws {@link DescriptorException} on a malformed entry. */
    public static CosmeticParticles parse(JsonObject root, String source) {
        // Uses the shared default parser, so every descriptor compiles its when expressions the
        // same way.
        return parse(root, source, MolangParser.defaultParser());
    }

    /** Parses with a caller-supplied Molang parser. */
    public static CosmeticParticles parse(JsonObject root, String source, MolangParser molang) {
        // A missing particles object is a cosmetic with no emitters, not an error.
        if (root == null) return new CosmeticParticles(List.of());
        List<Emit> entries = new ArrayList<>();
        for (String name : root.keySet()) {
            // Keys starting with an underscore are skipped here and in entry, leaving room for
            // comment fields inside the JSON.
            if (name.startsWith("_")) continue;
            if (root.get(name) instanceof JsonObject object) {
                entries.add(entry(name, object, source, molang));
            } else {
                throw new DescriptorException(source, "particles." + name + " must be an object");
            }
        }
        // Entries keep the JSON key order, which is also the order effects() and anchors() report.
        return new CosmeticParticles(Collections.unmodifiableList(entries));
    }

    private static final Set<String> KEYS = Set.of(
            "effect", "bone", "when", "state", "rate", "cooldown_ticks", "on");

    private static Emit entry(String name, JsonObject object, String source, MolangParser molang) {
        for (String key : object.keySet()) {
            // Unknown fields fail rather than being ignored, so a misspelt key such as "cooldown"
            // is caught at load.
            if (!key.startsWith("_") && !KEYS.contains(key)) {
                throw new DescriptorException(source, "particles." + name + ": unknown field \""
                        + key + "\" — known: " + String.join(", ", new TreeSet<>(KEYS)));
            }
        }
        String effect = string(object, "effect");
        // The effect is used as a file name, so only lowercase letters, digits and underscores are
        // allowed, with no dots or slashes to escape the particles folder.
        if (effect == null || !effect.matches("[a-z0-9_]{1,64}")) {
            throw new DescriptorException(source, "particles." + name + ": effect \"" + effect
                    + "\" must match [a-z0-9_]{1,64} — it is the file name under assets/cinder/particles/");
        }
        String bone = string(object, "bone");
        if (bone == null || bone.isBlank()) {
            throw new DescriptorException(source, "particles." + name
                    + ": \"bone\" names the bone or locator the effect hangs on");
        }
        String whenText = string(object, "when");
        String state = string(object, "state");
        // A when expression and a named state are alternative conditions; giving both is rejected
        // rather than letting one silently win.
        if (whenText != null && state != null) {
            throw new DescriptorException(source, "particles." + name + ": give either \"when\" "
                    + "(Molang) or \"state\", not both");
        }
        MolangExpr when = null;
        if (whenText != null) {
            try {
                // Compiling here makes a broken expression fail at load, with the entry path in
                // the message, instead of on first play.
                when = molang.compile(whenText);
            } catch (MolangParseException broken) {
                throw new DescriptorException(source, "particles." + name + ".when: "
                        + broken.getMessage(), broken);
            }
        }
        PhysicsEvent on = null;
        if (object.has("on")) {
            // The field is present but may still be unrecognised; a null result is reported with
            // the raw text.
            on = PhysicsEvent.byKey(string(object, "on"));
            if (on == null) {
                throw new DescriptorException(source, "particles." + name + ": on \""
                        + string(object, "on") + "\" is none of land, hit, jump, step");
            }
        }
        if (when == null && state == null && on == null) {
            throw new DescriptorException(source, "particles." + name
                    + ": nothing says when it plays — give \"when\", \"state\" or \"on\" "
                    + "(a permanent effect is \"when\": \"1\")");
        }
        // The rate defaults to burst with an on trigger and to steady otherwise, so most entries
        // can leave it out.
        Rate rate = on != null ? Rate.BURST : Rate.STEADY;
        if (object.has("rate")) {
            rate = Rate.byKey(string(object, "rate"));
            if (rate == null) {
                throw new DescriptorException(source, "particles." + name + ": rate \""
                        + string(object, "rate") + "\" is neither steady nor burst");
            }
        }
        // Checked after an explicit rate is read, so "on" combined with "rate": "steady" is
        // rejected.
        if (on != null && rate != Rate.BURST) {
            throw new DescriptorException(source, "particles." + name
                    + ": an event is a moment — rate has to be \"burst\"");
        }
        int cooldown = 0;
        if (object.has("cooldown_ticks")) {
            // getAsInt throws on a non-numeric value rather than raising a DescriptorException.
            cooldown = object.get("cooldown_ticks").getAsInt();
            if (cooldown < 0) {
                throw new DescriptorException(source, "particles." + name
                        + ": cooldown_ticks is a whole number of ticks ≥ 0");
            }
            // A cooldown on a steady emitter is rejected, even when it is zero, because it would
            // have no effect.
            if (rate != Rate.BURST) {
                throw new DescriptorException(source, "particles." + name
                        + ": a cooldown only means something between bursts");
            }
        }
        return new Emit(name, effect, bone, when, state, on, rate, cooldown);
    }

    private static String string(JsonObject o, String key) {
        JsonElement el = o.get(key);
        return el == null || el.isJsonNull() ? null : el.getAsString();
    }
}
