// Stand-in for the game's com.mojang.blaze3d.IndexType: not the real thing; plain members the mod calls.
package com.mojang.blaze3d;

public enum IndexType {
    SHORT(2),
    INT(4);

    public final int bytes;

    IndexType(int bytes) {
        this.bytes = bytes;
    }
}
