// Stand-in for the game's net.minecraft.server.packs.PackResources: not the real game; an open pack's files.
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {
    /** The file at the pack's root, or null when it has none. */
    IoSupplier<InputStream> getRootResource(String... path);

    /**
     * Closing does nothing unless overridden; the game's interface leaves close abstract.
     */
    @Override
    default void close() {
    }
}
