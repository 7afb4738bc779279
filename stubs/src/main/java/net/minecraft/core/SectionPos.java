// Stand-in for the game's net.minecraft.core.SectionPos: not the real game; plain members the mod calls.
package net.minecraft.core;

public class SectionPos {
    public static int posToSectionCoord(double coord) {
        return (int) Math.floor(coord) >> 4;
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int x(long packed) {
        return (int) (packed << 0 >> 42);
    }

    public static int y(long packed) {
        return (int) (packed << 44 >> 44);
    }

    public static int z(long packed) {
        return (int) (packed << 22 >> 42);
    }
}
