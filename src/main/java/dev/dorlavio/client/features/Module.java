package dev.dorlavio.client.features;

import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * A thing Dorlavio can do. Every feature is one Module, identified by its id and sorted into a
 * {@link Category}.
 */
public abstract class Module {
    public enum Category { HUD, GAMEPLAY }

    private final String id;
    private final String name;
    private final String description;
    private final Category category;
    /** Lazily-built option list, cached so {@link #options()} is consulted only once per instance. */
    private List<ModuleOption> optionsCache;

    protected Module(String id, String name, String description, Category category) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.category = category;
    }

    public final String id() { return id; }
    public final String name() { return name; }
    public final String description() { return description; }
    public final Category category() { return category; }

    /** Options the player can tune. Empty by default. */
    public List<ModuleOption> options() {
        return List.of();
    }

    /** Cached {@link #options()}. */
    public final List<ModuleOption> optionList() {
        List<ModuleOption> cached = optionsCache;
        // A data race here at worst calls options() twice; callers must not rely on one shared
        // list instance.
        if (cached == null) optionsCache = cached = options();
        return cached;
    }

    /** The enabled state from {@link FeaturesConfig}; always {@code false} while the module is server-locked. */
    public final boolean enabled() {
        // A server lock masks the stored flag without changing it, so the setting returns once the
        // lock lifts.
        return FeaturesConfig.get().enabled(id) && !serverLocked(id);
    }

    /** Whether server policy, server rules or world locks force module {@code id} off. */
    public static boolean serverLocked(String id) {
        return ServerPolicy.disabled(id)
                || ServerRules.blocked(id) || ServerRules.suppressed(id)
                || WorldLocks.blocked(id);
    }

    /** The current value of an option. */
    public final String option(String key) {
        return FeaturesConfig.get().option(this, key);
    }

    public final boolean boolOption(String key) {
        return Boolean.parseBoolean(option(key));
    }

    public final float floatOption(String key) {
        for (ModuleOption option : optionList()) {
            if (option.key.equals(key)) return option.parse(option(key));
        }
        // An unknown key yields 0 rather than throwing.
        return 0;
    }

    /** Per-tick hook. No-op by default. */
    public void tick(Minecraft mc) {}

    /** Called when the module is switched on or off. No-op by default. */
    public void onToggled(boolean enabled, Minecraft mc) {}
}
