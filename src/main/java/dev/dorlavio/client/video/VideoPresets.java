package dev.dorlavio.client.video;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.features.FeaturesConfig;

import java.util.List;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.server.level.ParticleStatus;

/**
 * The four presets, tier-aware: the same preset means the same look on every machine —
 * only the distances under it scale with the hardware tier. {@link #apply} writes the
 * vanilla options (graphics preset included) plus Iris packs and shader toggles when Iris
 * is loaded.
 */
public enum VideoPresets {

    /**
     * Constant order matters: the distance tables are indexed by ordinal(), and key is the value
     * stored() matches.
     */
    PVP("pvp", "PvP", "Raw frames, clean sightlines, zero distraction."),
    BALANCED("balanced", "Balanced", "Fancy where it shows, fast where it counts."),
    IMMERSIVE("immersive", "Immersive", "Full depth, soft light — the world as scenery."),
    MAX_FPS("max_fps", "Max FPS", "Every last frame this machine can give.");

    public final String key;
    public final String label;
    public final String tagline;

    VideoPresets(String key, String label, String tagline) {
        this.key = key;
        this.label = label;
        this.tagline = tagline;
    }

    /** Per preset, [LOW, MID, HIGH] tier chunks. */
    private static final int[][] RENDER_DISTANCE = {{8, 10, 12}, {10, 14, 18}, {12, 20, 32}, {6, 8, 10}};
    /**
     * Rows follow constant order (PVP, BALANCED, IMMERSIVE, MAX_FPS); columns follow Tier ordinal.
     * Example: BALANCED on MID gives render 14, simulation 12.
     */
    private static final int[][] SIMULATION_DISTANCE = {{8, 10, 12}, {10, 12, 12}, {12, 14, 16}, {6, 8, 8}};

    public int renderDistance(HardwareProbe.Tier tier) {
        int rd = RENDER_DISTANCE[ordinal()][tier.ordinal()];
        // With shaders about to be on, Immersive caps its render distance per tier.
        if (this == IMMERSIVE && shadersWillBeOn()) {
            // Example: IMMERSIVE on HIGH with shaders is 32 from the table, capped to 16.
            rd = Math.min(rd, switch (tier) {
                case LOW -> 10;
                case MID -> 12;
                case HIGH -> 16;
            });
        }
        return rd;
    }

    /** Whether shaders will be on: Iris is loaded and has shader packs available. */
    private static boolean shadersWillBeOn() {
        return IrisCompat.present() && IrisCompat.packsAvailable();
    }

    public int simulationDistance(HardwareProbe.Tier tier) {
        return SIMULATION_DISTANCE[ordinal()][tier.ordinal()];
    }

    /**
     * The frame cap derived from the monitor's refresh rate, rounded to the menu's 10-step
     * and clamped to 30..250.
     */
    public int fpsCap() {
        int hz = 60;
        try {
            // Throws before the window exists, which falls back to 60.
            hz = WindowAccess.refreshRate(Minecraft.getInstance().getWindow());
        } catch (Throwable ignored) {
            // Before the window exists: 60 is the sane default to scale from.
        }
        if (hz <= 0) {
            hz = 60;
        }
        // PvP and Max FPS cap at twice the refresh, rounded up to the 10-step; Balanced and
        // Immersive cap at the refresh itself, rounded down.
        int raw = switch (this) {
            // Example: 144 Hz gives 288, ceil(28.8) = 29, so 290, then clamped to 250. At 60 Hz it
            // is 120; at 75 Hz it is 150.
            case PVP -> (int) Math.ceil(hz * 2 / 10.0) * 10;
            case MAX_FPS -> (int) Math.ceil(hz * 2 / 10.0) * 10;
            // Example: 144 Hz gives 140; 165 Hz gives 160; 25 Hz gives 20, then clamped to 30.
            case BALANCED, IMMERSIVE -> hz / 10 * 10;
        };
        return Math.clamp(raw, 30, 250);
    }

    public GraphicsPreset graphics(HardwareProbe.Tier tier) {
        return switch (this) {
            case PVP, MAX_FPS -> GraphicsPreset.FAST;
            case BALANCED -> GraphicsPreset.FANCY;
            // Fabulous only on high-tier hardware and only when shaders will not be on.
            case IMMERSIVE -> tier == HardwareProbe.Tier.HIGH && !shadersWillBeOn()
                    ? GraphicsPreset.FABULOUS
                    : GraphicsPreset.FANCY;
        };
    }

    /** A one-line summary such as {@code 16 chunks · 100 fps · Fancy}. */
    public String summary(HardwareProbe.Tier tier) {
        // fpsCap() reads the window each time, so the summary follows the current monitor.
        String fps = fpsCap() + " fps";
        String gfx = switch (graphics(tier)) {
            case FAST -> "Fast";
            case FANCY -> "Fancy";
            case FABULOUS -> "Fabulous";
            case CUSTOM -> "Custom";
        };
        return renderDistance(tier) + " chunks · " + fps + " · " + gfx;
    }

    public void apply(Minecraft mc, HardwareProbe.Tier tier) {
        Options options = mc.options;
        // Captured before applyGraphicsPreset, so the comparison below catches a mip change made
        // by the preset or by the explicit sets.
        int prevMipmap = options.mipmapLevels().get();
        // Runs first, so every explicit set below overrides what the graphics preset wrote.
        options.applyGraphicsPreset(graphics(tier));
        options.renderDistance().set(renderDistance(tier));
        options.simulationDistance().set(simulationDistance(tier));
        options.framerateLimit().set(fpsCap());
        // Any active inactivity mode is re-applied as AFK after the cap is written.
        if (InactivityFpsMode.current() != InactivityFpsMode.OFF) {
            // Must follow the cap write, so the mode is applied on top of the new cap rather than
            // replaced by it. Any active mode becomes AFK.
            InactivityFpsMode.apply(InactivityFpsMode.AFK);
        }
        // Range bounds are read from the options themselves. The literal pairs apply only when an
        // option is not an IntRange.
        int[] weather = intRange(options.weatherRadius(), 5, 20);
        int[] cloudReach = intRange(options.cloudRange(), 32, 128);
        switch (this) {
            case PVP -> {
                options.enableVsync().set(false);
                options.cloudStatus().set(CloudStatus.OFF);
                options.particles().set(ParticleStatus.DECREASED);
                options.entityShadows().set(false);
                options.ambientOcclusion().set(false);
                options.vignette().set(false);
                options.bobView().set(false);
                options.biomeBlendRadius().set(0);
                options.mipmapLevels().set(0);
                options.screenEffectScale().set(0.0);
                options.fovEffectScale().set(0.0);
                options.darknessEffectScale().set(0.0);
                options.gamma().set(1.0);
                options.chunkSectionFadeInTime().set(0.0);
                options.entityDistanceScaling().set(1.0);
            }
            case BALANCED -> {
                options.enableVsync().set(false);
                options.cloudStatus().set(CloudStatus.FAST);
                options.particles().set(ParticleStatus.ALL);
                options.entityShadows().set(tier != HardwareProbe.Tier.LOW);
                options.ambientOcclusion().set(true);
                options.vignette().set(true);
                options.bobView().set(true);
                options.biomeBlendRadius().set(2);
                options.mipmapLevels().set(4);
                options.screenEffectScale().set(1.0);
                options.fovEffectScale().set(1.0);
                options.darknessEffectScale().set(1.0);
                options.chunkSectionFadeInTime().set(0.5);
                options.entityDistanceScaling().set(1.0);
            }
            case IMMERSIVE -> {
                options.enableVsync().set(false);
                options.cloudStatus().set(CloudStatus.FANCY);
                options.particles().set(ParticleStatus.ALL);
                options.entityShadows().set(true);
                options.ambientOcclusion().set(true);
                options.vignette().set(true);
                options.bobView().set(true);
                options.biomeBlendRadius().set(switch (tier) {
                    case LOW -> 3;
                    case MID -> 5;
                    case HIGH -> 7;
                });
                options.mipmapLevels().set(4);
                options.screenEffectScale().set(1.0);
                options.fovEffectScale().set(1.0);
                options.darknessEffectScale().set(1.0);
                options.chunkSectionFadeInTime().set(1.0);
                options.entityDistanceScaling().set(switch (tier) {
                    case LOW -> 1.0;
                    case MID -> 1.25;
                    case HIGH -> 1.5;
                });
            }
            case MAX_FPS -> {
                options.enableVsync().set(false);
                options.cloudStatus().set(CloudStatus.OFF);
                options.particles().set(ParticleStatus.MINIMAL);
                options.entityShadows().set(false);
                options.ambientOcclusion().set(false);
                options.vignette().set(false);
                options.bobView().set(false);
                options.biomeBlendRadius().set(0);
                options.mipmapLevels().set(0);
                options.chunkSectionFadeInTime().set(0.0);
                options.entityDistanceScaling().set(0.5);
            }
        }
        // Range-bound options are set within the bounds the option itself reports.
        int[] aniso = intRange(options.maxAnisotropyBit(), 0, 4);
        switch (this) {
            case PVP -> {
                options.weatherRadius().set(weather[0]);
                options.cloudRange().set(cloudReach[0]);
                options.textureFiltering().set(TextureFilteringMethod.NONE);
                options.maxAnisotropyBit().set(aniso[0]);
                options.prioritizeChunkUpdates().set(PrioritizeChunkUpdates.PLAYER_AFFECTED);
            }
            case BALANCED -> {
                // The long literal selects Math.clamp(long, int, int), which returns int. Example:
                // with a 5..20 range, 10 stays 10.
                options.weatherRadius().set(Math.clamp(10L, weather[0], weather[1]));
                options.cloudRange().set(Math.clamp(64L, cloudReach[0], cloudReach[1]));
                options.textureFiltering().set(TextureFilteringMethod.ANISOTROPIC);
                options.maxAnisotropyBit().set(Math.clamp(2L, aniso[0], aniso[1]));
                options.prioritizeChunkUpdates().set(PrioritizeChunkUpdates.PLAYER_AFFECTED);
            }
            case IMMERSIVE -> {
                options.weatherRadius().set(weather[1]);
                // Tier targets are clamped into the reported range. Example: HIGH's 192 becomes
                // 128 under the fallback 32..128.
                options.cloudRange().set(Math.clamp(switch (tier) {
                    case LOW -> 96L;
                    case MID -> 128L;
                    case HIGH -> 192L;
                }, cloudReach[0], cloudReach[1]));
                options.textureFiltering().set(TextureFilteringMethod.ANISOTROPIC);
                options.maxAnisotropyBit().set(aniso[1]);
                options.prioritizeChunkUpdates().set(PrioritizeChunkUpdates.NONE);
            }
            case MAX_FPS -> {
                options.weatherRadius().set(weather[0]);
                options.cloudRange().set(cloudReach[0]);
                options.textureFiltering().set(TextureFilteringMethod.NONE);
                options.maxAnisotropyBit().set(aniso[0]);
                options.prioritizeChunkUpdates().set(PrioritizeChunkUpdates.NONE);
            }
        }
        if (IrisCompat.present()) {
            switch (this) {
                case PVP, MAX_FPS -> {
                    // Shaders are turned off; the pack selection itself is left untouched.
                    if (IrisCompat.shadersEnabled()) {
                        IrisCompat.setShadersEnabled(false);
                    }
                }
                case IMMERSIVE -> {
                    List<String> packs = IrisCompat.listPacks();
                    // With no packs installed, shaders, pack and shadow distance are all left
                    // untouched.
                    if (!packs.isEmpty()) {
                        if (IrisCompat.currentPack().isEmpty()) {
                            // A pack is chosen only when none is selected, so an existing choice
                            // is kept.
                            IrisCompat.setPack(packs.get(0));
                        }
                        if (!IrisCompat.shadersEnabled()) {
                            IrisCompat.setShadersEnabled(true);
                        }
                        // Shadow distance scales with the hardware tier.
                        IrisCompat.setShadowDistance(switch (tier) {
                            case LOW -> 6;
                            case MID -> 8;
                            case HIGH -> 12;
                        });
                        IrisCompat.saveShadowDistance();
                    }
                }
                case BALANCED -> {
                    // Balanced leaves the Iris settings as they are.
                }
            }
        }
        // Rebuild the mipmaps only when the level actually changed.
        if (options.mipmapLevels().get() != prevMipmap) {
            try {
                // A failed rebuild is logged and skipped; the options are still saved below.
                mc.updateMaxMipLevel(options.mipmapLevels().get());
            } catch (Throwable t) {
                DorlavioClient.LOGGER.info("Dorlavio video: mipmap rebuild unavailable ({})", t.toString());
            }
        }
        options.save();
        FeaturesConfig.get().setOption("video", "preset", key);
        DorlavioClient.LOGGER.info("Dorlavio video: preset '{}' applied for {} tier", key, tier.label);
    }

    /** A {@link OptionInstance.IntRange}'s bounds, or the fallback pair when the option is not an int range. */
    public static int[] intRange(OptionInstance<Integer> option, int fallbackMin, int fallbackMax) {
        try {
            // IntRange bounds are both inclusive. Any other value set falls through to the
            // fallback pair.
            if (option.values() instanceof OptionInstance.IntRange range) {
                return new int[] {range.minInclusive(), range.maxInclusive()};
            }
        } catch (Throwable ignored) {
            // Signature drift must degrade the apply, never break video startup.
        }
        return new int[] {fallbackMin, fallbackMax};
    }

    /** The stored preset, or null if none of the presets is stored. */
    public static VideoPresets stored() {
        // The "" default matches no key, so an unset preset returns null. So does "custom".
        String key = FeaturesConfig.get().optionRaw("video", "preset", "");
        for (VideoPresets p : values()) {
            if (p.key.equals(key)) {
                return p;
            }
        }
        return null;
    }

    /** Records that the settings no longer match a preset; writes only when not already custom. */
    public static void markCustom() {
        // Skips the config write when the stored value is already custom.
        if (!"custom".equals(FeaturesConfig.get().optionRaw("video", "preset", ""))) {
            FeaturesConfig.get().setOption("video", "preset", "custom");
        }
    }
}
