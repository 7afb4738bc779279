// Stand-in for the game's net.minecraft.util.Util: not the real game; the platform, clock and
// background executor the mod uses.
package net.minecraft.util;

import java.net.URI;
import java.nio.file.Path;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {
    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "Worker-Main");
        thread.setDaemon(true);
        return thread;
    });

    public static long getMillis() {
        return System.nanoTime() / 1_000_000L;
    }

    public static ExecutorService backgroundExecutor() {
        return BACKGROUND;
    }

    public static OS getPlatform() {
        String name = System.getProperty("os.name").toLowerCase(Locale.ROOT);
        if (name.contains("win")) {
            return OS.WINDOWS;
        }
        if (name.contains("mac")) {
            return OS.OSX;
        }
        if (name.contains("linux") || name.contains("unix")) {
            return OS.LINUX;
        }
        return OS.UNKNOWN;
    }

    /** The operating systems; the stand-in opens no browsers or file managers. */
    public enum OS {
        LINUX,
        WINDOWS,
        OSX,
        UNKNOWN;

        public void openUri(URI uri) {
        }

        public void openPath(Path path) {
        }
    }
}
