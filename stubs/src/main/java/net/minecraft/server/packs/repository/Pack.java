// Stand-in for the game's net.minecraft.server.packs.repository.Pack: not the real game; a resource pack's id,
// title, description and where its files are.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;

public class Pack {
    private final String id;
    private final Component title;
    private final Component description;
    private final Path location;
    private final boolean required;

    /** {@code location} null means a pack with no files (the built-in one). */
    public Pack(String id, Component title, Component description, Path location, boolean required) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.location = location;
        this.required = required;
    }

    public String getId() {
        return id;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public PackCompatibility getCompatibility() {
        // Always COMPATIBLE in this stub; the game's Pack can report TOO_OLD or TOO_NEW from the
        // pack's format.
        return PackCompatibility.COMPATIBLE;
    }

    public boolean isRequired() {
        return required;
    }

    public boolean isFixedPosition() {
        return required;
    }

    public PackResources open() {
        if (location == null) return path -> null;
        try {
            return PathPackResources.open(location);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
