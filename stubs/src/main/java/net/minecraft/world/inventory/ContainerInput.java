// Stand-in for the game's net.minecraft.world.inventory.ContainerInput: not the real game; plain members the mod calls.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, CLONE, THROW, QUICK_CRAFT, PICKUP_ALL;
}
