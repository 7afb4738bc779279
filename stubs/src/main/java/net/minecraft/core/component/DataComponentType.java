// Stand-in for the game's net.minecraft.core.component.DataComponentType: not the real game; a named key for item data.
package net.minecraft.core.component;

public final class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
