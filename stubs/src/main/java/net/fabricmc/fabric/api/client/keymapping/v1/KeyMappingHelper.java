// Stand-in for Fabric API's key mapping helper: not the real Fabric API.
package net.fabricmc.fabric.api.client.keymapping.v1;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private KeyMappingHelper() {}

    /** Key mappings list themselves when made; this hands the mapping back as Fabric does. */
    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        return mapping;
    }

    public static InputConstants.Key getBoundKeyOf(KeyMapping mapping) {
        return mapping.boundKey();
    }
}
