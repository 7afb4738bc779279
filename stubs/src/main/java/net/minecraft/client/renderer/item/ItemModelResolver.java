// Stand-in for the game's net.minecraft.client.renderer.item.ItemModelResolver: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.item;

public class ItemModelResolver {
    public static boolean isOutlinePackBypassActive() {
        return false;
    }
}
