// Stand-in for the game's net.minecraft.client.AttackIndicatorStatus: not the real game; the option's values.
package net.minecraft.client;

public enum AttackIndicatorStatus {
    OFF,
    CROSSHAIR,
    HOTBAR
}
