// Stand-in for the game's net.minecraft.world.level.material.FluidState: not the real game; only "no fluid".
package net.minecraft.world.level.material;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState();

    public boolean isEmpty() {
        return this == EMPTY;
    }
}
