package dev.dorlavio.client.features;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Per-module state persisted to {@code config/dorlavio/features.json}.
 *
 * <p>The schema is version-tagged and every value is a plain, hand-editable
 * JSON value.
 */
public final class FeaturesConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static FeaturesConfig instance;

    /** Anchored placement of a HUD widget. */
    public static final class WidgetPlacement {
        public HudAnchor anchor;
        public float x;
        public float y;
        public float scale = 1f;

        public WidgetPlacement(HudAnchor anchor, float x, float y, float scale) {
            this.anchor = anchor;
            this.x = x;
            this.y = y;
            this.scale = scale;
        }
    }

    private static final class ModuleState {
        Boolean enabled;
        WidgetPlacement placement;
        /** Option key → raw string value. Type interpretation happens at use site. */
        final Map<String, String> options = new HashMap<>();
    }

    private final Path file;
    /**
     * Both maps are swapped whole on load, and the volatile makes a finished load visible to other
     * threads.
     */
    private volatile Map<String, ModuleState> modules = new HashMap<>();
    private volatile Map<String, Boolean> flags = new HashMap<>();
    /** mtime of the file as last read or written; the reload skips when the
     * file's hasn't moved. */
    private volatile long lastLoadedMtime;

    private FeaturesConfig(Path file) {
        this.file = file;
    }

    public static void init() {
        instance = new FeaturesConfig(
                FabricLoader.getInstance().getConfigDir()
                        .resolve("dorlavio")
                        .resolve("features.json"));
        instance.load();
    }

    public static FeaturesConfig get() {
        return instance;
    }

    // --- read ---

    public boolean enabled(String moduleId) {
        ModuleState s = modules.get(moduleId);
        // An explicit saved value wins; otherwise the module's declared default is used, and
        // unknown modules read as disabled.
        if (s != null && s.enabled != null) return s.enabled;
        Module module = FeaturesManager.byId(moduleId);
        return module != null && FeaturesManager.defaultEnabled(module);
    }

    /** Raw string of {@code key} for {@code module}; falls back to declared default. */
    public String option(Module module, String key) {
        ModuleState s = modules.get(module.id());
        if (s != null) {
            String v = s.options.get(key);
            if (v != null) return v;
        }
        for (ModuleOption opt : module.optionList()) {
            if (opt.key.equals(key)) return opt.defaultValue;
        }
        // An undeclared key with no saved value yields an empty string, not null.
        return "";
    }

    /** Raw persisted string for an option, or {@code fallback} if unset —
     * for state keys not declared as {@link ModuleOption}s. */
    public String optionRaw(String moduleId, String key, String fallback) {
        ModuleState s = modules.get(moduleId);
        if (s != null) {
            String v = s.options.get(key);
            if (v != null) return v;
        }
        return fallback;
    }

    /** True when a placement has been explicitly set (vs. module's default). */
    public boolean hasPlacement(String moduleId) {
        ModuleState s = modules.get(moduleId);
        return s != null && s.placement != null;
    }

    public WidgetPlacement placement(HudModule hud) {
        ModuleState s = modules.get(hud.id());
        if (s != null && s.placement != null) return s.placement;
        return new WidgetPlacement(hud.defaultAnchor(), hud.defaultOffsetX(), hud.defaultOffsetY(), hud.defaultScale());
    }

    // --- write ---

    public void setEnabled(String moduleId, boolean enabled) {
        state(moduleId).enabled = enabled;
        save();
    }

    public void setOption(String moduleId, String key, String value) {
        state(moduleId).options.put(key, value);
        save();
    }

    /** In-memory only — the caller owes one {@link #persist()} when its batch
     * of tweaks is done. */
    public void setOptionLive(String moduleId, String key, String value) {
        // Nothing is written to disk, so a reload that sees a newer file replaces this change.
        state(moduleId).options.put(key, value);
    }

    public void setPlacement(String moduleId, HudAnchor anchor, float x, float y, float scale) {
        state(moduleId).placement = new WidgetPlacement(anchor, x, y, scale);
        save();
    }

    /** Drops the saved placement so the widget returns to its declared default. */
    public void clearPlacement(String moduleId) {
        ModuleState s = modules.get(moduleId);
        if (s != null && s.placement != null) {
            s.placement = null;
            save();
        }
    }

    /** One-shot flag. */
    public boolean flag(String key) {
        return Boolean.TRUE.equals(flags.get(key));
    }

    public void setFlag(String key) {
        flags.put(key, true);
        save();
    }

    /** Imports a shared module verbatim — placement included — in memory only. */
    public void applyShared(String moduleId, Boolean enabled, WidgetPlacement placement,
            Map<String, String> options) {
        ModuleState s = state(moduleId);
        if (enabled != null) s.enabled = enabled;
        // A null placement clears any saved one.
        s.placement = placement;
        s.options.putAll(options);
    }

    /**
     * Loads a profile over a module in memory: declared options reset to their
     * defaults first (profiles describe <em>complete</em> configurations), then
     * the profile's values apply. Placement replaces too — unless the profile
     * omits it, which clears back to the declared default.
     */
    public void applyProfile(String moduleId, Boolean enabled, WidgetPlacement placement,
            Set<String> declaredKeys, Map<String, String> options) {
        ModuleState s = state(moduleId);
        if (enabled != null) s.enabled = enabled;
        s.placement = placement; // null = module returns to its declared default
        // Only declared keys are cleared; extra raw state keys survive a profile load.
        s.options.keySet().removeAll(declaredKeys);
        s.options.putAll(options);
    }

    /** Writes the current state (e.g. after live-tweaked options). */
    public void persist() {
        save();
    }

    private ModuleState state(String moduleId) {
        return modules.computeIfAbsent(moduleId, k -> new ModuleState());
    }

    // --- persistence ---

    /**
     * Re-reads features.json when its mtime has moved. Silent no-op when
     * nothing changed; a vanished file keeps current state.
     */
    public static void reloadIfChanged() {
        FeaturesConfig config = instance;
        if (config == null) return;
        try {
            // A file that has vanished leaves the in-memory state untouched.
            if (!Files.exists(config.file)) return;
            long mtime = Files.getLastModifiedTime(config.file).toMillis();
            if (mtime == config.lastLoadedMtime) return;
            config.load();
        } catch (Exception ignored) {}
    }

    private void load() {
        Map<String, ModuleState> nextModules = new HashMap<>();
        Map<String, Boolean> nextFlags = new HashMap<>();
        try {
            // With no file present, load keeps the empty defaults and leaves lastLoadedMtime at 0.
            if (!Files.exists(file)) return;
            // The mtime is recorded before parsing, so a broken file is not re-parsed until it
            // changes again.
            lastLoadedMtime = Files.getLastModifiedTime(file).toMillis();
            JsonObject root = GSON.fromJson(Files.readString(file), JsonObject.class);
            if (root.get("flags") instanceof JsonObject f) {
                for (Map.Entry<String, JsonElement> entry : f.entrySet()) {
                    if (entry.getValue().isJsonPrimitive())
                        nextFlags.put(entry.getKey(), entry.getValue().getAsBoolean());
                }
            }
            // Without a modules object, only the flags are taken and every module state is
            // cleared.
            if (!(root.get("modules") instanceof JsonObject m)) {
                modules = nextModules;
                flags = nextFlags;
                return;
            }
            for (Map.Entry<String, JsonElement> entry : m.entrySet()) {
                if (!(entry.getValue() instanceof JsonObject obj)) continue;
                ModuleState s = new ModuleState();
                if (obj.get("enabled") instanceof JsonElement e && e.isJsonPrimitive()) {
                    s.enabled = e.getAsBoolean();
                }
                if (obj.get("anchor") instanceof JsonElement a && a.isJsonPrimitive()) {
                    // A placement exists only when "anchor" is present; missing x and y default to
                    // 16 and scale to 1.
                    s.placement = new WidgetPlacement(
                            HudAnchor.byKey(a.getAsString()),
                            asFloat(obj, "x", 16f),
                            asFloat(obj, "y", 16f),
                            asFloat(obj, "scale", 1f));
                }
                if (obj.get("options") instanceof JsonObject opts) {
                    for (Map.Entry<String, JsonElement> o : opts.entrySet()) {
                        if (o.getValue().isJsonPrimitive()) {
                            // Numbers and booleans are kept as their string form; nested values
                            // are skipped.
                            s.options.put(o.getKey(), o.getValue().getAsString());
                        }
                    }
                }
                nextModules.put(entry.getKey(), s);
            }
            modules = nextModules;
            flags = nextFlags;
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("features.json unreadable — using defaults: {}", e.toString());
        }
    }

    private static float asFloat(JsonObject obj, String key, float fallback) {
        return obj.get(key) instanceof JsonElement e && e.isJsonPrimitive() ? e.getAsFloat() : fallback;
    }

    private void save() {
        JsonObject root = new JsonObject();
        root.addProperty("schema", 1);
        JsonObject modulesObj = new JsonObject();
        for (Map.Entry<String, ModuleState> e : modules.entrySet()) {
            ModuleState s = e.getValue();
            JsonObject obj = new JsonObject();
            if (s.enabled != null) obj.addProperty("enabled", s.enabled);
            if (s.placement != null) {
                obj.addProperty("anchor", s.placement.anchor.key);
                // x and y are stored at one decimal, so 12.34 saves and reloads as 12.3. The scale
                // keeps two, so a 115 % widget stays 1.15.
                obj.addProperty("x", round1(s.placement.x));
                obj.addProperty("y", round1(s.placement.y));
                obj.addProperty("scale", Math.round(s.placement.scale * 100f) / 100f);
            }
            if (!s.options.isEmpty()) {
                JsonObject opts = new JsonObject();
                s.options.forEach(opts::addProperty);
                obj.add("options", opts);
            }
            modulesObj.add(e.getKey(), obj);
        }
        root.add("modules", modulesObj);
        // The flags key is left out when empty, which load treats the same as no flags.
        if (!flags.isEmpty()) {
            JsonObject flagsObj = new JsonObject();
            flags.forEach(flagsObj::addProperty);
            root.add("flags", flagsObj);
        }

        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(root));
            // Our own write — keep the reload from treating it as fresh.
            lastLoadedMtime = Files.getLastModifiedTime(file).toMillis();
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("features.json write failed: {}", e.toString());
        }
    }

    /** Rounds to one decimal. */
    private static float round1(float v) {
        // Example: 2.46 * 10 = 24.6, which rounds to 25, giving 2.5.
        return Math.round(v * 10f) / 10f;
    }
}
