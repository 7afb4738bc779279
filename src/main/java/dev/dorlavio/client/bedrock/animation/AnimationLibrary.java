package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.molang.MolangParser;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The Bedrock animation store — loads {@code animations} JSON, keyed by
 * {@link Animation#name() animation name}. It passes one {@link MolangParser} to every
 * load, and {@link #add} rejects a name that is already defined by another animation.
 */
public final class AnimationLibrary {

    /**
     * A LinkedHashMap keeps registration order for all() and for the list of known names in get's
     * message.
     */
    private final Map<String, Animation> animations = new LinkedHashMap<>();
    private final MolangParser molang;

    /** Builds a library over the {@linkplain MolangParser#defaultParser() default} parser. */
    public AnimationLibrary() {
        this(MolangParser.defaultParser());
    }

    /** Builds a library passing {@code molang} to every load. */
    public AnimationLibrary(MolangParser molang) {
        this.molang = molang;
    }

    /**
     * Parses an {@code animations} JSON document, identifying its source as {@code label},
     * and registers each {@link Animation}. Returns {@code this} for chaining.
     *
     * @throws AnimationParseException when parsing fails or an animation name is already defined
     */
    public AnimationLibrary load(String json, String label) {
        // Registration goes one animation at a time, so a duplicate name partway through leaves
        // the earlier ones from this document registered.
        Map<String, Animation> parsed = BedrockAnimationParser.parse(json, label, molang);
        for (Map.Entry<String, Animation> entry : parsed.entrySet()) {
            add(entry.getValue());
        }
        return this;
    }

    /** Registers {@code animation} by its name; a name held by a different animation throws. */
    public AnimationLibrary add(Animation animation) {
        // The check runs before put, so when it throws, the earlier animation stays in the map.
        Animation previous = animations.get(animation.name());
        // Re-adding the very same instance is allowed and changes nothing.
        if (previous != null && previous != animation) {
            throw new AnimationParseException(animation.source()
                    + ": animation \"" + animation.name() + "\" is already defined in "
                    + previous.source());
        }
        animations.put(animation.name(), animation);
        return this;
    }

    /**
     * The animation named {@code id}, or {@code null} if absent.
     */
    public Animation find(String id) {
        return animations.get(id);
    }

    /**
     * The animation named {@code id}; throws {@link AnimationParseException} listing the known
     * names when it is absent.
     */
    public Animation get(String id) {
        Animation animation = animations.get(id);
        if (animation == null) {
            StringBuilder known = new StringBuilder();
            for (String name : animations.keySet()) {
                // The list separator is added only between names, so no leading comma appears.
                known.append(known.isEmpty() ? "" : ", ").append(name);
            }
            throw new AnimationParseException("no animation \"" + id
                    + "\" \u2014 known: " + (known.isEmpty() ? "(none)" : known));
        }
        return animation;
    }

    /** Every registered animation, in registration order. */
    public Collection<Animation> all() {
        return animations.values();
    }

    /** The number of registered animations. */
    public int size() {
        return animations.size();
    }

    /** The Molang parser passed to every load. */
    public MolangParser molang() {
        return molang;
    }

    @Override
    public String toString() {
        return "AnimationLibrary[" + animations.size() + "]";
    }
}
