// Stand-in for the game's net.minecraft.world.entity.Pose: not the real game; plain members the mod calls.
package net.minecraft.world.entity;

public enum Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, CROUCHING, DYING;
}
