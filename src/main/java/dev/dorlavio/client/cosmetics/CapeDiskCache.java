package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.perf.JunctionSafeFiles;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

/**
 * The cape cache on disk.
 *
 * <p>Layout is {@code <root>/<first two hex chars of the uuid>/<32-hex>.png}. Every read and
 * write is a whole file at once.
 *
 * <p>Reads swallow IO trouble and report a miss. Eviction is by {@code mtime}: {@link #read}
 * touches on a hit, and {@link #prune} deletes entries older than {@link #TTL_MS} that are
 * not in the keep set.
 */
public final class CapeDiskCache {
    /** Two weeks; older entries not in the keep set are pruned. */
    public static final long TTL_MS = 14L * 24 * 60 * 60 * 1000;

    private final Path root;
    private final int maxBytes;

    public CapeDiskCache(final Path root, final int maxBytes) {
        this.root = root;
        this.maxBytes = maxBytes;
    }

    /** @return the file this uuid's cape would live in, without touching disk. */
    Path file(final UUID player) {
        final String hex = player.toString().replace("-", "").toLowerCase(Locale.ROOT);
        return this.root.resolve(hex.substring(0, 2)).resolve(hex + ".png");
    }

    public boolean has(final UUID player) {
        return Files.isRegularFile(this.file(player));
    }

    /** @return the cached bytes, or null on a miss, an empty or oversized entry, or any IO trouble. */
    public byte[] read(final UUID player) {
        final Path file = this.file(player);
        // One byte more than the limit is read, so an oversized file shows up as total > maxBytes
        // without reading it whole.
        final byte[] buf = new byte[this.maxBytes + 1];
        int total = 0;
        try (InputStream in = Files.newInputStream(file)) {
            // The loop stops at end of stream or once the buffer is full, whichever comes first.
            for (int n; total < buf.length && (n = in.read(buf, total, buf.length - total)) >= 0; total += n) {
            }
        } catch (final java.nio.file.NoSuchFileException absent) {
            return null;
        } catch (final IOException unreadable) {
            return null;
        }
        // With maxBytes 1000, a 1001-byte read means the file is at least that big, and it is
        // deleted.
        if (total > this.maxBytes || total == 0) {
            // Empty or oversized entries are dropped.
            this.delete(player);
            return null;
        }
        // The touch happens only on a good hit, so a hit refreshes the entry's age for prune.
        touch(file, System.currentTimeMillis());
        return Arrays.copyOf(buf, total);
    }

    /**
     * Persist a cape through a temp file and a move, atomic where the filesystem allows it.
     * @throws IOException if the cape is empty or too big, or the write fails.
     */
    public void write(final UUID player, final byte[] png) throws IOException {
        if (png.length == 0 || png.length > this.maxBytes) {
            throw new IOException("cape of " + png.length + " bytes not cached");
        }
        final Path file = this.file(player);
        JunctionSafeFiles.createDirectories(file.getParent());
        // The temp file shares the target's directory, so the move stays on one filesystem; prune
        // removes any leftovers.
        final Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        Files.write(temp, png);
        try {
            // If an atomic move is refused, a plain replacing move is the fallback.
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (final IOException atomicUnsupported) {
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public void delete(final UUID player) {
        try {
            Files.deleteIfExists(this.file(player));
        } catch (final IOException ignored) {
        }
    }

    /**
     * Delete leftover temp files and every entry older than the TTL that is not kept, then
     * remove shard directories left empty.
     *
     * @param keep  uuids whose entries must survive however old they are
     * @return the number of files removed
     */
    public int prune(final Collection<UUID> keep, final long nowMs) {
        if (!Files.isDirectory(this.root)) return 0;
        final Set<Path> kept = new HashSet<>();
        // Paths are compared as built by file(), so kept entries match only in the canonical
        // lower-case layout.
        for (final UUID id : keep) kept.add(this.file(id));
        int removed = 0;
        try (DirectoryStream<Path> shards = Files.newDirectoryStream(this.root)) {
            for (final Path shard : shards) {
                if (!Files.isDirectory(shard)) continue;
                boolean empty = true;
                try (DirectoryStream<Path> files = Files.newDirectoryStream(shard)) {
                    for (final Path f : files) {
                        final String name = f.getFileName().toString();
                        // A .tmp file is always stale, whatever its age; files with other suffixes
                        // are never deleted.
                        final boolean stale = name.endsWith(".tmp")
                                || (name.endsWith(".png")
                                && !kept.contains(f)
                                && nowMs - Files.getLastModifiedTime(f).toMillis() > TTL_MS);
                        if (stale && Files.deleteIfExists(f)) {
                            removed++;
                        } else {
                            // A file that failed to delete, or was kept, marks the shard as in
                            // use, so the shard survives.
                            empty = false;
                        }
                    }
                }
                if (empty) Files.deleteIfExists(shard);
            }
        } catch (final IOException ignored) {
            // Stop at the first IO failure and report what was removed so far.
        }
        return removed;
    }

    private static void touch(final Path file, final long nowMs) {
        // A failed touch only leaves the entry older than it is.
        try {
            Files.setLastModifiedTime(file, FileTime.fromMillis(nowMs));
        } catch (final IOException ignored) {
        }
    }
}
