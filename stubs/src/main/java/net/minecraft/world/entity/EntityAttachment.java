// Stand-in for the game's net.minecraft.world.entity.EntityAttachment: not the real game; plain members the mod calls.
package net.minecraft.world.entity;

public enum EntityAttachment {
    PASSENGER, VEHICLE, NAME_TAG, WARDEN_CHEST;
}
