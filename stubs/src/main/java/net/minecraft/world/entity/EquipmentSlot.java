// Stand-in for the game's net.minecraft.world.entity.EquipmentSlot: not the real game; plain members the mod calls.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND, OFFHAND, FEET, LEGS, CHEST, HEAD, BODY;
}
