// Stand-in for the game's net.minecraft.server.packs.resources.IoSupplier: not the real game; opens a resource.
package net.minecraft.server.packs.resources;

import java.io.IOException;

@FunctionalInterface
public interface IoSupplier<T> {
    T get() throws IOException;
}
