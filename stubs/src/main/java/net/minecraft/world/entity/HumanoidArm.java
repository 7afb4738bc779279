// Stand-in for the game's net.minecraft.world.entity.HumanoidArm: not the real game; plain members the mod calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm getOpposite() {
        return this == LEFT ? RIGHT : LEFT;
    }
}
