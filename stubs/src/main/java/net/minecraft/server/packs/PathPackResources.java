// Stand-in for the game's net.minecraft.server.packs.PathPackResources: not the real game; a pack folder, or a
// zip opened as a file system.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final Path root;
    private final FileSystem zip;

    private PathPackResources(Path root, FileSystem zip) {
        this.root = root;
        this.zip = zip;
    }

    /** Opens a folder pack as is, and a zip pack through its own file system. */
    public static PathPackResources open(Path location) throws IOException {
        if (Files.isDirectory(location)) return new PathPackResources(location, null);
        FileSystem fs = FileSystems.newFileSystem(location);
        return new PathPackResources(fs.getPath("/"), fs);
    }

    @Override
    public IoSupplier<InputStream> getRootResource(String... path) {
        Path file = root;
        for (String part : path) file = file.resolve(part);
        if (!Files.isRegularFile(file)) return null;
        Path found = file;
        return () -> Files.newInputStream(found);
    }

    @Override
    public void close() {
        if (zip == null) return;
        try {
            zip.close();
        } catch (IOException ignored) {
            // Nothing was written through it.
        }
    }
}
