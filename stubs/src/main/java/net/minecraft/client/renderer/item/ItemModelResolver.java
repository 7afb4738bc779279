// Stand-in for the game's net.minecraft.client.renderer.item.ItemModelResolver: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemModelResolver {
    /** Resolves the stack's model into the state; the stand-in has no item models, so the state stays empty. */
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, Level level, LivingEntity owner, int seed) {
    }

    public static boolean isOutlinePackBypassActive() {
        return false;
    }
}
