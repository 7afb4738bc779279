// Stand-in for the game's net.minecraft.world.item.Item: not the real game; an item is its id and stack size.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    private final Identifier id;
    private final int maxStackSize;
    private final int maxDamage;

    public Item(Identifier id, int maxStackSize, int maxDamage) {
        this.id = id;
        this.maxStackSize = maxStackSize;
        this.maxDamage = maxDamage;
    }

    public String getDescriptionId() {
        return "item." + id.getNamespace() + "." + id.getPath();
    }

    public int getDefaultMaxStackSize() {
        return maxStackSize;
    }

    public int getMaxDamage() {
        return maxDamage;
    }

    /** How using the item looks (a shield blocks); the stand-in's items have no use. */
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
