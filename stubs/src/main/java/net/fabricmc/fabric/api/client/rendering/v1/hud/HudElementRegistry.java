// Stand-in for Fabric API's HUD element registry: not the real Fabric API.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.function.Function;

import net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl;
import net.minecraft.resources.Identifier;

public final class HudElementRegistry {
    private HudElementRegistry() {}

    public static void addLast(Identifier id, HudElement element) {
        HudElementRegistryImpl.addLast(id, element);
    }

    /** Throws IllegalArgumentException when no element has that id. */
    public static void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElementRegistryImpl.getRoot(id).replace(replacer);
    }
}
