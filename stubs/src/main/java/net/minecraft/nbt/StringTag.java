// Stand-in for the game's net.minecraft.nbt.StringTag: not the real game; an NBT string value.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }
}
