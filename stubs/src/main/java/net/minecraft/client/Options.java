// Stand-in for the game's net.minecraft.client.Options: not the real game; it holds the options and
// key mappings the mod reads and sets, and saves/loads them as "key:value" lines in options.txt, each
// key mapping's key as a "key_<mapping>:<key>" line.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import com.mojang.blaze3d.platform.InputConstants;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Options {
    private static final Logger LOGGER = LoggerFactory.getLogger("Options");
    private final Minecraft minecraft;
    private final File optionsFile;
    private final Map<String, OptionInstance<?>> all = new LinkedHashMap<>();
    /** The keys options.txt stored, by key mapping name. */
    private final Map<String, InputConstants.Key> storedKeys = new HashMap<>();

    public final KeyMapping keyUp = key("key.forward", "w", KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyLeft = key("key.left", "a", KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyDown = key("key.back", "s", KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyRight = key("key.right", "d", KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyJump = key("key.jump", "space", KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyShift = key("key.sneak", "left.shift", KeyMapping.Category.MOVEMENT);
    public final KeyMapping keySprint = key("key.sprint", "left.control", KeyMapping.Category.MOVEMENT);
    public final KeyMapping keyPlayerList = key("key.playerlist", "tab", KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyScreenshot = key("key.screenshot", "f2", KeyMapping.Category.MISC);

    public boolean smoothCamera;
    public boolean pauseOnLostFocus = true;
    public boolean hideGui;
    public List<String> resourcePacks = new ArrayList<>();
    private CameraType cameraType = CameraType.FIRST_PERSON;

    private final OptionInstance<Integer> fov = range("fov", 70, 30, 110);
    private final OptionInstance<Double> sensitivity = unit("mouseSensitivity", 0.5);
    private final OptionInstance<Boolean> invertMouseX = add(new OptionInstance<>("invertXMouse", false));
    private final OptionInstance<Boolean> invertMouseY = add(new OptionInstance<>("invertYMouse", false));
    /**
     * The game caps render distance at 16 when the machine lacks a 64-bit runtime with enough
     * memory. This stub always allows 2 to 32.
     */
    private final OptionInstance<Integer> renderDistance = range("renderDistance", 12, 2, 32);
    private final OptionInstance<Integer> simulationDistance = range("simulationDistance", 12, 5, 32);
    /**
     * The game computes the GUI scale's upper bound from the current window size. This stub fixes
     * the range at 0 to 8, so a value the game would reject for a small window is still accepted
     * here.
     */
    private final OptionInstance<Integer> guiScale = add(new OptionInstance<>("guiScale", 0,
            new OptionInstance.IntRange(0, 8), v -> resized()));
    private final OptionInstance<Integer> framerateLimit = range("maxFps", 120, 10, 260);
    private final OptionInstance<Integer> mipmapLevels = range("mipmapLevels", 4, 0, 4);
    private final OptionInstance<Integer> biomeBlendRadius = range("biomeBlendRadius", 2, 0, 7);
    private final OptionInstance<Integer> cloudRange = range("cloudRange", 128, 2, 128);
    private final OptionInstance<Integer> weatherRadius = range("weatherRadius", 10, 3, 10);
    private final OptionInstance<Integer> maxAnisotropyBit = range("maxAnisotropyBit", 2, 1, 3);
    private final OptionInstance<Integer> menuBackgroundBlurriness = range("menuBackgroundBlurriness", 5, 0, 10);
    private final OptionInstance<Double> gamma = unit("gamma", 0.5);
    private final OptionInstance<Double> chunkSectionFadeInTime = unit("chunkSectionFadeInTime", 0.75);
    private final OptionInstance<Double> entityDistanceScaling = add(new OptionInstance<>("entityDistanceScaling",
            1.0, v -> v >= 0.5 && v <= 5.0, v -> { }));
    private final OptionInstance<Double> screenEffectScale = unit("screenEffectScale", 1.0);
    private final OptionInstance<Double> fovEffectScale = unit("fovEffectScale", 1.0);
    private final OptionInstance<Double> darknessEffectScale = unit("darknessEffectScale", 1.0);
    private final OptionInstance<Double> glintSpeed = unit("glintSpeed", 0.5);
    private final OptionInstance<Double> glintStrength = unit("glintStrength", 0.75);
    private final OptionInstance<Double> chatScale = unit("chatScale", 1.0);
    private final OptionInstance<Double> chatHeightUnfocused = unit("chatHeightUnfocused", 0.4375);
    private final OptionInstance<Double> textBackgroundOpacity = unit("textBackgroundOpacity", 0.5);
    private final OptionInstance<Boolean> ambientOcclusion = add(new OptionInstance<>("ao", true));
    private final OptionInstance<Boolean> bobView = add(new OptionInstance<>("bobView", true));
    private final OptionInstance<Boolean> cutoutLeaves = add(new OptionInstance<>("cutoutLeaves", true));
    private final OptionInstance<Boolean> enableVsync = add(new OptionInstance<>("enableVsync", true));
    private final OptionInstance<Boolean> entityShadows = add(new OptionInstance<>("entityShadows", true));
    private final OptionInstance<Boolean> exclusiveFullscreen = add(new OptionInstance<>("exclusiveFullscreen", false));
    private final OptionInstance<Boolean> fullscreen = add(new OptionInstance<>("fullscreen", false, v -> true,
            this::fullscreenChanged));
    private final OptionInstance<Boolean> improvedTransparency = add(new OptionInstance<>("improvedTransparency", false));
    private final OptionInstance<Boolean> vignette = add(new OptionInstance<>("vignette", true));
    private final OptionInstance<AttackIndicatorStatus> attackIndicator =
            add(new OptionInstance<>("attackIndicator", AttackIndicatorStatus.CROSSHAIR));
    private final OptionInstance<CloudStatus> cloudStatus = add(new OptionInstance<>("renderClouds", CloudStatus.FANCY));
    private final OptionInstance<GraphicsPreset> graphicsPreset =
            add(new OptionInstance<>("graphicsPreset", GraphicsPreset.FANCY));
    private final OptionInstance<InactivityFpsLimit> inactivityFpsLimit =
            add(new OptionInstance<>("inactivityFpsLimit", InactivityFpsLimit.AFK));
    private final OptionInstance<ParticleStatus> particles = add(new OptionInstance<>("particles", ParticleStatus.ALL));
    private final OptionInstance<PrioritizeChunkUpdates> prioritizeChunkUpdates =
            add(new OptionInstance<>("prioritizeChunkUpdates", PrioritizeChunkUpdates.NONE));
    private final OptionInstance<TextureFilteringMethod> textureFiltering =
            add(new OptionInstance<>("textureFiltering", TextureFilteringMethod.NONE));
    private final Map<SoundSource, OptionInstance<Double>> soundVolumes = new EnumMap<>(SoundSource.class);

    public Options(Minecraft minecraft, File gameDirectory) {
        this.minecraft = minecraft;
        this.optionsFile = new File(gameDirectory, "options.txt");
        for (SoundSource source : SoundSource.values()) {
            soundVolumes.put(source, unit("soundCategory_" + source.name().toLowerCase(Locale.ROOT), 1.0));
        }
        load();
    }

    private static KeyMapping key(String name, String keyName, KeyMapping.Category category) {
        return new KeyMapping(name, InputConstants.getKey("key.keyboard." + keyName).getValue(), category);
    }

    private <T> OptionInstance<T> add(OptionInstance<T> option) {
        all.put(option.toString(), option);
        return option;
    }

    private OptionInstance<Integer> range(String key, int initial, int min, int max) {
        return add(new OptionInstance<>(key, initial, new OptionInstance.IntRange(min, max), v -> { }));
    }

    private OptionInstance<Double> unit(String key, double initial) {
        return add(new OptionInstance<>(key, initial, v -> v >= 0.0 && v <= 1.0, v -> { }));
    }

    private void resized() {
        if (minecraft != null && minecraft.gui != null) {
            minecraft.resizeGui();
        }
    }

    private void fullscreenChanged(boolean on) {
        if (minecraft != null && minecraft.getWindow() != null && minecraft.getWindow().isFullscreen() != on) {
            minecraft.getWindow().toggleFullScreen();
        }
    }

    public OptionInstance<Integer> fov() { return fov; }
    public OptionInstance<Double> sensitivity() { return sensitivity; }
    public OptionInstance<Boolean> invertMouseX() { return invertMouseX; }
    public OptionInstance<Boolean> invertMouseY() { return invertMouseY; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Integer> simulationDistance() { return simulationDistance; }
    public OptionInstance<Integer> guiScale() { return guiScale; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Integer> mipmapLevels() { return mipmapLevels; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<Integer> cloudRange() { return cloudRange; }
    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }
    public OptionInstance<Integer> maxAnisotropyBit() { return maxAnisotropyBit; }
    public OptionInstance<Integer> menuBackgroundBlurriness() { return menuBackgroundBlurriness; }
    public OptionInstance<Double> gamma() { return gamma; }
    public OptionInstance<Double> chunkSectionFadeInTime() { return chunkSectionFadeInTime; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<Double> screenEffectScale() { return screenEffectScale; }
    public OptionInstance<Double> fovEffectScale() { return fovEffectScale; }
    public OptionInstance<Double> darknessEffectScale() { return darknessEffectScale; }
    public OptionInstance<Double> glintSpeed() { return glintSpeed; }
    public OptionInstance<Double> glintStrength() { return glintStrength; }
    public OptionInstance<Double> chatScale() { return chatScale; }
    public OptionInstance<Double> chatHeightUnfocused() { return chatHeightUnfocused; }
    public OptionInstance<Double> textBackgroundOpacity() { return textBackgroundOpacity; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Boolean> bobView() { return bobView; }
    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Boolean> exclusiveFullscreen() { return exclusiveFullscreen; }
    public OptionInstance<Boolean> fullscreen() { return fullscreen; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<Boolean> vignette() { return vignette; }
    public OptionInstance<AttackIndicatorStatus> attackIndicator() { return attackIndicator; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<GraphicsPreset> graphicsPreset() { return graphicsPreset; }
    public OptionInstance<InactivityFpsLimit> inactivityFpsLimit() { return inactivityFpsLimit; }
    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<PrioritizeChunkUpdates> prioritizeChunkUpdates() { return prioritizeChunkUpdates; }
    public OptionInstance<TextureFilteringMethod> textureFiltering() { return textureFiltering; }

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }

    public float getSoundSourceVolume(SoundSource source) {
        return soundVolumes.get(source).get().floatValue();
    }

    /**
     * The game's version lowers this to the distance the server allows when one is set; this stub
     * always returns the renderDistance option, whatever a server sends.
     */
    public int getEffectiveRenderDistance() {
        return renderDistance.get();
    }

    /** Records the preset; the stand-in has no per-preset option bundles to apply. */
    public void applyGraphicsPreset(GraphicsPreset preset) {
        graphicsPreset.set(preset);
    }

    /** Takes the repository's selected packs as the option's list and saves; a changed selection
     *  reloads the resources, so the client reload listeners run. */
    public void updateResourcePacks(PackRepository repository) {
        // The game leaves fixed-position packs out of this list and records incompatible packs
        // separately. This stub copies every selected id from the repository, so fixed-position
        // packs also end up in the saved "resourcePacks" line.
        List<String> previous = resourcePacks;
        resourcePacks = new ArrayList<>(repository.getSelectedIds());
        save();
        if (!resourcePacks.equals(previous)) ResourceLoader.get(PackType.CLIENT_RESOURCES).reload();
    }

    public void save() {
        StringBuilder out = new StringBuilder();
        for (OptionInstance<?> option : all.values()) {
            Object value = option.get();
            out.append(option).append(':').append(value instanceof Enum<?> e ? e.name() : value).append('\n');
        }
        out.append("resourcePacks:").append(String.join(",", resourcePacks)).append('\n');
        out.append("pauseOnLostFocus:").append(pauseOnLostFocus).append('\n');
        for (KeyMapping mapping : KeyMapping.all()) {
            out.append("key_").append(mapping.getName()).append(':').append(mapping.key.getName()).append('\n');
        }
        try {
            Files.createDirectories(optionsFile.toPath().toAbsolutePath().getParent());
            Files.writeString(optionsFile.toPath(), out);
        } catch (IOException e) {
            LOGGER.error("Failed to save options", e);
        }
    }

    private void load() {
        if (!optionsFile.isFile()) {
            return;
        }
        try {
            for (String line : Files.readAllLines(optionsFile.toPath())) {
                int colon = line.indexOf(':');
                if (colon < 0) {
                    continue;
                }
                String key = line.substring(0, colon);
                String text = line.substring(colon + 1);
                if (key.equals("resourcePacks")) {
                    resourcePacks = new ArrayList<>(text.isEmpty() ? List.of() : List.of(text.split(",")));
                } else if (key.equals("pauseOnLostFocus")) {
                    pauseOnLostFocus = Boolean.parseBoolean(text);
                } else if (key.startsWith("key_")) {
                    storedKeys.put(key.substring(4), InputConstants.getKey(text));
                } else if (all.get(key) != null) {
                    read(all.get(key), text);
                }
            }
        } catch (IOException | RuntimeException e) {
            // an unreadable file leaves the defaults in place
        }
        loadKeyMappings();
    }

    /**
     * Binds every key mapping made so far to the key options.txt stored for it. The game loads its
     * options after the client entrypoints, so the launcher calls this again once the mod's mappings exist.
     */
    public void loadKeyMappings() {
        for (KeyMapping mapping : KeyMapping.all()) {
            InputConstants.Key stored = storedKeys.get(mapping.getName());
            if (stored != null) mapping.key = stored;
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> void read(OptionInstance<T> option, String text) {
        T current = option.get();
        Object value;
        if (current instanceof Boolean) {
            value = Boolean.parseBoolean(text);
        } else if (current instanceof Integer) {
            value = Integer.parseInt(text);
        } else if (current instanceof Double) {
            value = Double.parseDouble(text);
        } else {
            value = Enum.valueOf((Class) ((Enum<?>) current).getDeclaringClass(), text);
        }
        option.set((T) value);
    }
}
