package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.JunctionSafeFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Minimap half of the Xaero junction-safe family: reroutes {@code Files.createDirectories} in the
 * minimap's settings, radar and world storage classes through {@link JunctionSafeFiles}.
 */
@Mixin(targets = {
        "xaero.common.HudMod",
        "xaero.common.settings.ModSettings",
        "xaero.hud.minimap.radar.category.EntityRadarCategoryManager",
        "xaero.hud.minimap.world.container.config.io.RootConfigIO",
        "xaero.hud.minimap.world.io.MinimapWorldManagerIO"
}, priority = 1100, remap = false)
public abstract class XaeroMinimapJunctionDirsMixin {
    /**
     * {@code HudMod.loadClient}, {@code ModSettings.loadSettings},
     * {@code EntityRadarCategoryManager.init}, {@code RootConfigIO.getFile}, and the
     * {@code MinimapWorldManagerIO} methods {@code loadAllWorlds}, {@code getWorldFile} and the two
     * world conversion paths.
     */
    @Redirect(method = {"loadClient", "loadSettings", "init", "getFile", "loadAllWorlds",
            "convertWorldDimFilesToFolders", "convertWorldDimFoldersToSingleFolder", "getWorldFile"},
            at = @At(value = "INVOKE",
                    target = "Ljava/nio/file/Files;createDirectories(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;"),
            remap = false)
    private Path dorlavio$junctionSafeCreateDirectories(Path dir, FileAttribute<?>[] attrs) throws IOException {
        // One handler covers every listed method in all five target classes. Each rerouted call
        // keeps the createDirectories arguments, the returned Path and the checked IOException.
        // Adding a method name to the list reroutes every matching createDirectories call in that
        // method.
        return JunctionSafeFiles.createDirectories(dir, attrs);
    }
}
