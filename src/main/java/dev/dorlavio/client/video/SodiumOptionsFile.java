package dev.dorlavio.client.video;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;

import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reader-writer for Sodium's own {@code sodium-options.json} in the config directory. Values
 * are read and written by group and key; a file that could not be read is never written.
 */
public final class SodiumOptionsFile {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * The path is fixed at construction. Every instance reads and writes the same file.
     */
    private final Path file = FabricLoader.getInstance().getConfigDir().resolve("sodium-options.json");
    private JsonObject root;
    /** Drag writes defer save() here; flush() lands the last value when the drag stops. */
    private boolean dirty;

    public SodiumOptionsFile() {
        load();
    }

    public static boolean present() {
        return FabricLoader.getInstance().isModLoaded("sodium");
    }

    public boolean bool(String group, String key, boolean fallback) {
        JsonElement element = value(group, key);
        return element != null && element.isJsonPrimitive() ? element.getAsBoolean() : fallback;
    }

    public int intValue(String group, String key, int fallback) {
        JsonElement element = value(group, key);
        try {
            // getAsInt on a non-numeric string primitive throws NumberFormatException, which is
            // caught below.
            return element != null && element.isJsonPrimitive() ? element.getAsInt() : fallback;
        } catch (NumberFormatException ignored) {
            // A hand-edited string never poisons the read.
            return fallback;
        }
    }

    public String string(String group, String key, String fallback) {
        JsonElement element = value(group, key);
        return element != null && element.isJsonPrimitive() ? element.getAsString() : fallback;
    }

    public void setString(String group, String key, String value) {
        if (root == null) {
            return;
        }
        groupObj(group).addProperty(key, value);
        // Each direct setter writes the whole file at once.
        save();
    }

    public void setBool(String group, String key, boolean value) {
        if (root == null) {
            return;
        }
        groupObj(group).addProperty(key, value);
        save();
    }

    public void setInt(String group, String key, int value) {
        if (root == null) {
            return;
        }
        groupObj(group).addProperty(key, value);
        save();
    }

    /**
     * Sets without writing: for slider drags, which are set continuously. The value lands
     * on disk once, on {@link #flush()}.
     */
    public void setIntDeferred(String group, String key, int value) {
        if (root == null) {
            return;
        }
        groupObj(group).addProperty(key, value);
        // dirty stays set until flush(). A direct setter's save() in between also writes this
        // value but leaves dirty set, so flush() writes once more.
        dirty = true;
    }

    public void flush() {
        if (dirty) {
            // Cleared before saving, so a failed write is not retried by a later flush().
            dirty = false;
            save();
        }
    }

    private JsonElement value(String group, String key) {
        // A missing group, or a group that is not an object, reads as absent, so the caller's
        // fallback is used.
        return root != null && root.get(group) instanceof JsonObject groupObject
                ? groupObject.get(key) : null;
    }

    private JsonObject groupObj(String group) {
        // A non-object value stored under the group name is replaced by a fresh object.
        if (root.get(group) instanceof JsonObject existing) {
            return existing;
        }
        JsonObject fresh = new JsonObject();
        root.add(group, fresh);
        return fresh;
    }

    private void load() {
        // A missing file, or a parse that yields null, leaves an empty root that is still
        // writable. The first save then creates the file.
        root = new JsonObject();
        try {
            if (Files.exists(file)) {
                JsonObject parsed = GSON.fromJson(Files.readString(file), JsonObject.class);
                if (parsed != null) {
                    root = parsed;
                }
            }
        } catch (Exception e) {
            // Corrupt or edited mid-parse: surface it, but never rewrite a file we could not
            // read — that would delete the user's settings.
            DorlavioClient.LOGGER.warn("Dorlavio video: sodium-options.json unreadable — leaving it alone: {}", e.toString());
            // A null root marks a failed read. Every setter and save() check it, so the unreadable
            // file is never overwritten.
            root = null;
        }
    }

    /** Whether writes are allowed; false when the file could not be read. */
    public boolean writable() {
        return root != null;
    }

    private void save() {
        if (root == null) {
            return;
        }
        try {
            // Creates the config directory on a first run where it does not exist yet.
            Files.createDirectories(file.getParent());
            // root holds the whole parsed file, so keys this class never touches are written back
            // as they were.
            Files.writeString(file, GSON.toJson(root));
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("Dorlavio video: sodium-options.json write failed: {}", e.toString());
        }
    }
}
