// Stand-in for Fabric Loader's implementation: not the real loader. It reads every
// fabric.mod.json on the class path (id, version, entrypoints, mixin configs) and knows the game,
// the loader and Fabric API as the other mods present.
package net.fabricmc.loader.impl;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();
    public static final String GAME_VERSION = "26.2";

    /** One mod as its fabric.mod.json describes it. */
    public record Mod(String id, String version, Map<String, List<String>> entrypoints, List<String> mixins)
            implements ModContainer, ModMetadata {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public Version getVersion() {
            return Version.parse(version);
        }
    }

    private final Map<String, Mod> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of(".");

    private FabricLoaderImpl() {
        add(new Mod("minecraft", GAME_VERSION, Map.of(), List.of()));
        add(new Mod("fabricloader", "0.17.0", Map.of(), List.of()));
        add(new Mod("fabric-api", "0.130.0+" + GAME_VERSION, Map.of(), List.of()));
        try {
            Enumeration<URL> found = FabricLoaderImpl.class.getClassLoader().getResources("fabric.mod.json");
            while (found.hasMoreElements()) {
                try (Reader in = new InputStreamReader(found.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    add(parse(JsonParser.parseReader(in).getAsJsonObject()));
                }
            }
        } catch (IOException | RuntimeException e) {
            throw new IllegalStateException("unreadable fabric.mod.json", e);
        }
    }

    private void add(Mod mod) {
        mods.putIfAbsent(mod.id(), mod);
    }

    private static Mod parse(JsonObject json) {
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> e : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement c : e.getValue().getAsJsonArray()) {
                    // Only the class name is read from an object entry, and its adapter field is
                    // ignored, whereas Fabric Loader uses that field to choose the language
                    // adapter.
                    classes.add(c.isJsonObject() ? c.getAsJsonObject().get("value").getAsString() : c.getAsString());
                }
                entrypoints.put(e.getKey(), classes);
            }
        }
        List<String> mixins = new ArrayList<>();
        if (json.has("mixins")) {
            for (JsonElement m : json.getAsJsonArray("mixins")) {
                // An object entry's environment field is ignored, so the config is listed for both
                // sides, whereas Fabric Loader skips configs meant for the other environment.
                mixins.add(m.isJsonObject() ? m.getAsJsonObject().get("config").getAsString() : m.getAsString());
            }
        }
        return new Mod(json.get("id").getAsString(), json.get("version").getAsString(), entrypoints, mixins);
    }

    public void setGameDir(Path dir) {
        gameDir = dir;
    }

    public List<Mod> mods() {
        return List.copyOf(mods.values());
    }

    /** The class names registered under an entrypoint key, in mod order. */
    public List<String> entrypointClasses(String key) {
        List<String> out = new ArrayList<>();
        for (Mod mod : mods.values()) {
            out.addAll(mod.entrypoints().getOrDefault(key, List.of()));
        }
        return out;
    }

    @Override
    public boolean isModLoaded(String id) {
        return mods.containsKey(id);
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods.get(id));
    }

    @Override
    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    @Override
    public Path getGameDir() {
        return gameDir;
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        // Always false here, whereas Fabric Loader returns true when running in a development
        // environment.
        return false;
    }
}
