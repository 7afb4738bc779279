// Stand-in for the game's net.minecraft.world.InteractionHand: not the real game; plain members the mod calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}
