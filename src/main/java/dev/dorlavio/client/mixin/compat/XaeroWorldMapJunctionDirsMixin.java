package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.JunctionSafeFiles;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * World Map half of the Xaero junction-safe family: reroutes {@code Files.createDirectories} in
 * World Map's processor, settings, export, cache and world classes through {@link JunctionSafeFiles}.
 */
@Mixin(targets = {
        "xaero.map.MapProcessor",
        "xaero.map.WorldMap",
        "xaero.map.file.OldFormatSupport",
        "xaero.map.file.export.PNGExporter",
        "xaero.map.gui.GuiMapName",
        "xaero.map.region.BranchLeveledRegion",
        "xaero.map.settings.ModSettings",
        "xaero.map.world.MapDimension",
        "xaero.map.world.MapWorld"
}, priority = 1100, remap = false)
public abstract class XaeroWorldMapJunctionDirsMixin {
    /**
     * {@code MapProcessor.updateWorldSynced}, {@code WorldMap.loadClient},
     * {@code WorldMap.loadModdedStates}, {@code PNGExporter.saveImage}, the
     * {@code GuiMapName.lambda$init$0} lambda, {@code BranchLeveledRegion.findCacheFile},
     * {@code ModSettings.loadSettings}, {@code MapWorld.loadConfigUnsynced},
     * {@code MapDimension.deleteMultiworldMapDataUnsynced} and {@code OldFormatSupport.loadConfig}.
     */
    @Redirect(method = {"updateWorldSynced", "loadClient", "loadModdedStates", "saveImage", "lambda$init$0",
            "findCacheFile", "loadSettings", "loadConfigUnsynced", "deleteMultiworldMapDataUnsynced", "loadConfig"},
            at = @At(value = "INVOKE",
                    target = "Ljava/nio/file/Files;createDirectories(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;"),
            remap = false)
    private Path dorlavio$junctionSafeCreateDirectories(Path dir, FileAttribute<?>[] attrs) throws IOException {
        // A single handler serves all nine target classes. It returns the Path from
        // JunctionSafeFiles in place of Files.createDirectories and lets its IOException
        // propagate, so each caller's existing handling stays in force. Every matching call in a
        // listed method is rerouted.
        return JunctionSafeFiles.createDirectories(dir, attrs);
    }
}
