/*
 * Replaces three filesystem calls in Xaero's World Map MapSaveLoad with JunctionSafeFiles
 * counterparts through Mixin redirects; each handler receives the arguments the original call
 * would have taken and returns its result straight to that call site. The handlers hold no state
 * and do not depend on one another.
 */
package dev.dorlavio.client.mixin.compat;

import dev.dorlavio.client.perf.JunctionSafeFiles;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Reroutes directory and file creation in Xaero's World Map {@code MapSaveLoad}
 * through {@link JunctionSafeFiles}.
 */
@Mixin(targets = "xaero.map.file.MapSaveLoad", priority = 1100, remap = false)
public abstract class XaeroMapSaveLoadJunctionMixin {
    /**
     * {@code Files.createDirectories} in {@code getCacheFile} / {@code getNormalFile} /
     * {@code detectRegions} / {@code getBackupFolder}.
     */
    @Redirect(method = {"getCacheFile", "getNormalFile", "detectRegions", "getBackupFolder"},
            at = @At(value = "INVOKE",
                    target = "Ljava/nio/file/Files;createDirectories(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;"),
            remap = false)
    private Path dorlavio$junctionSafeCreateDirectories(Path dir, FileAttribute<?>[] attrs) throws IOException {
        // dir and attrs pass through unchanged, and an IOException surfaces at the call site just
        // as one from Files.createDirectories would.
        return JunctionSafeFiles.createDirectories(dir, attrs);
    }

    /** {@code getNormalFile}: its {@code Files.createFile} call. */
    @Redirect(method = "getNormalFile",
            at = @At(value = "INVOKE",
                    target = "Ljava/nio/file/Files;createFile(Ljava/nio/file/Path;[Ljava/nio/file/attribute/FileAttribute;)Ljava/nio/file/Path;"),
            remap = false)
    private Path dorlavio$junctionSafeCreateFile(Path file, FileAttribute<?>[] attrs) throws IOException {
        // The returned Path takes the place of createFile's result inside getNormalFile.
        return JunctionSafeFiles.createFile(file, attrs);
    }

    /** {@code saveRegion}: the region file's {@code File.createNewFile}. */
    @Redirect(method = "saveRegion",
            at = @At(value = "INVOKE", target = "Ljava/io/File;createNewFile()Z"),
            remap = false)
    private boolean dorlavio$junctionSafeCreateNewFile(File file) throws IOException {
        // createNewFile is an instance call, so the File receiver arrives as the only parameter;
        // the boolean returned stands in for its created flag.
        return JunctionSafeFiles.createNewFile(file);
    }
}
