package dev.dorlavio.client.perf;

import dev.dorlavio.client.DorlavioClient;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.ArrayDeque;

/**
 * Create-if-absent for files and directories under a directory that may sit behind a junction or symlink.
 *
 * <p>{@code Files.createDirectories}/{@code createFile} can fail with {@code FileAlreadyExistsException} on such a
 * path instead of resolving through it. Every call is first attempted straight on the original path; only when that
 * fails and nothing actually exists there is the nearest existing ancestor resolved with {@code toRealPath}, and the
 * missing part is created under the resolved location. Returns the original path on success, as the wrapped calls do.
 */
public final class JunctionSafeFiles {
    private static volatile boolean reported;

    private JunctionSafeFiles() {}

    public static Path createDirectories(Path dir, FileAttribute<?>... attrs) throws IOException {
        try {
            // Most paths succeed here; the fallback below runs only when this reports the path as
            // already existing.
            return Files.createDirectories(dir, attrs);
        } catch (FileAlreadyExistsException e) {
            // A real directory, reached through a link or not, already meets the contract, so it
            // returns as on success.
            if (Files.isDirectory(dir)) {
                return dir;
            }
            Path absolute = dir.toAbsolutePath().normalize();
            ArrayDeque<Path> missing = new ArrayDeque<>();
            Path existing = absolute;
            // Walks up until something exists; names are pushed so the deque yields them top-down,
            // parent before child.
            while (existing != null && !Files.exists(existing)) {
                missing.push(existing.getFileName());
                existing = existing.getParent();
            }
            if (existing == null) {
                // Not even the filesystem root exists, so there is nothing to resolve against.
                throw e;
            }
            Path real = existing.toRealPath();
            if (real.equals(existing)) {
                // Resolution changed nothing, so no link is involved and the original failure
                // stands.
                throw e;
            }
            // Logged once per process across all helpers; the unsynchronized check may let two
            // threads both log.
            if (!reported) {
                reported = true;
                DorlavioClient.LOGGER.info("Junction-safe save path active: {} -> {}", existing, real);
            }
            Path made = real;
            for (Path name : missing) {
                made = made.resolve(name);
                try {
                    Files.createDirectory(made, attrs);
                } catch (FileAlreadyExistsException raced) {
                    if (!Files.isDirectory(made)) {
                        throw raced;
                    }
                }
            }
            // Callers get back the path they passed, not the resolved one.
            return dir;
        }
    }

    public static boolean mkdirs(File dir) {
        // False from mkdirs can mean it already existed or creation failed; the two checks below
        // tell them apart.
        if (dir.mkdirs()) {
            return true;
        }
        if (dir.isDirectory()) {
            // Already present returns false, matching File.mkdirs.
            return false;
        }
        try {
            createDirectories(dir.toPath());
        } catch (IOException e) {
            return false;
        }
        // Success is judged by what exists afterwards, not by the fallback returning.
        return dir.isDirectory();
    }

    public static Path createFile(Path file, FileAttribute<?>... attrs) throws IOException {
        try {
            return Files.createFile(file, attrs);
        } catch (FileAlreadyExistsException e) {
            // Something really exists at the path, so the exception is a genuine conflict.
            if (Files.exists(file)) {
                throw e;
            }
            Path absolute = file.toAbsolutePath().normalize();
            Path parent = absolute.getParent();
            if (parent == null) {
                throw e;
            }
            Path real = parent.toRealPath();
            if (real.equals(parent)) {
                throw e;
            }
            if (!reported) {
                reported = true;
                DorlavioClient.LOGGER.info("Junction-safe save path active: {} -> {}", parent, real);
            }
            // Only the last element is created; a missing parent makes toRealPath above throw
            // instead.
            Files.createFile(real.resolve(absolute.getFileName()), attrs);
            return file;
        }
    }

    public static boolean createNewFile(File file) throws IOException {
        if (file.createNewFile()) {
            return true;
        }
        // Existing file keeps File.createNewFile semantics: false, no exception.
        if (file.exists()) {
            return false;
        }
        Path absolute = file.toPath().toAbsolutePath().normalize();
        Path parent = absolute.getParent();
        if (parent == null) {
            // A path with no parent has no link to resolve through.
            return false;
        }
        Path real = parent.toRealPath();
        if (real.equals(parent)) {
            return false;
        }
        if (!reported) {
            reported = true;
            DorlavioClient.LOGGER.info("Junction-safe save path active: {} -> {}", parent, real);
        }
        Files.createFile(real.resolve(absolute.getFileName()));
        return true;
    }

    /**
     * Unlike the other helpers here, the directory is resolved before the first attempt (creating it first if it
     * cannot be resolved yet), and the temporary file is created in the resolved directory. The returned path is
     * the resolved one.
     */
    public static Path createTempFile(Path dir, String prefix, String suffix, FileAttribute<?>... attrs)
            throws IOException {
        Path real;
        try {
            // Fails when the directory or an ancestor does not exist yet.
            real = dir.toRealPath();
        } catch (IOException e) {
            createDirectories(dir);
            real = dir.toRealPath();
        }
        // Compared with the absolute form, since toRealPath always yields an absolute path.
        if (!reported && !real.equals(dir.toAbsolutePath())) {
            reported = true;
            DorlavioClient.LOGGER.info("Junction-safe save path active: {} -> {}", dir, real);
        }
        return Files.createTempFile(real, prefix, suffix, attrs);
    }
}
