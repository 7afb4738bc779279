// Stand-in for the game's net.minecraft.nbt.Tag: not the real game; the NBT value type the mod passes around.
package net.minecraft.nbt;

public interface Tag {
}
