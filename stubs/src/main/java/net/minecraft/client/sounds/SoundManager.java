// Stand-in for the game's net.minecraft.client.sounds.SoundManager: not the real game; no audio, it
// keeps the volume set per category.
package net.minecraft.client.sounds;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.sounds.SoundSource;

public class SoundManager {
    private final Map<SoundSource, Float> volumes = new EnumMap<>(SoundSource.class);

    public void updateCategoryVolume(SoundSource source, float gain) {
        volumes.put(source, gain);
    }

    public float getCategoryVolume(SoundSource source) {
        return volumes.getOrDefault(source, 1.0F);
    }
}
