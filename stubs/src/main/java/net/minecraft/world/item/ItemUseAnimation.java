// Stand-in for the game's net.minecraft.world.item.ItemUseAnimation: not the real game; plain members the mod calls.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, SPEAR, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH;
}
