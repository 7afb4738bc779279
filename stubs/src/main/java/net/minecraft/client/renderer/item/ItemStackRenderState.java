// Stand-in for the game's net.minecraft.client.renderer.item.ItemStackRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
    /**
     * Always true in this stub, unlike the game, where it depends on the layers set.
     */
    public boolean isEmpty() {
        return true;
    }

    public enum FoilType {
        NONE,
        STANDARD,
        SPECIAL
    }
}
