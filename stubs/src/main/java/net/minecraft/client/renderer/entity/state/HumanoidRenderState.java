// Stand-in for the game's net.minecraft.client.renderer.entity.state.HumanoidRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.item.ItemStack;

public class HumanoidRenderState extends LivingEntityRenderState {
    public float swimAmount;
    public float speedValue = 1.0F;
    public boolean isCrouching;
    public boolean isVisuallySwimming;
    public boolean isFallFlying;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
}
