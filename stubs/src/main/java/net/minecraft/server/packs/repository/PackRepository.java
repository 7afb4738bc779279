// Stand-in for the game's net.minecraft.server.packs.repository.PackRepository: not the real game; the built-in
// pack plus every folder or zip in the game's resourcepacks folder, and which of them are selected, lowest
// priority first.
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PathPackResources;
import net.minecraft.server.packs.resources.IoSupplier;

public class PackRepository {
    public static final String VANILLA = "vanilla";

    private Map<String, Pack> available = new LinkedHashMap<>();
    private List<Pack> selected = new ArrayList<>();

    /**
     * Unlike the game's class, which is handed its pack sources, this constructor takes none and
     * scans straight away through the running client.
     */
    public PackRepository() {
        reload();
    }

    /** Rescans the resourcepacks folder; selected packs that are gone drop out. */
    public void reload() {
        List<String> keep = new ArrayList<>(getSelectedIds());
        Map<String, Pack> found = new LinkedHashMap<>();
        found.put(VANILLA, new Pack(VANILLA, Component.literal("Default"),
                Component.literal("The default look and feel"), null, true));
        Minecraft mc = Minecraft.getInstance();
        Path dir = mc == null ? null : mc.getResourcePackDirectory();
        if (dir != null && Files.isDirectory(dir)) {
            try (Stream<Path> files = Files.list(dir)) {
                files.sorted().forEach(p -> {
                    String name = p.getFileName().toString();
                    if (Files.isDirectory(p) || name.endsWith(".zip")) {
                        String id = "file/" + name;
                        // A folder or zip without a readable pack.mcmeta is still listed here,
                        // with an empty description; the game leaves such packs out.
                        found.put(id, new Pack(id, Component.literal(name), Component.literal(description(p)), p, false));
                    }
                });
            } catch (IOException ignored) {
                // An unreadable folder lists no packs.
            }
        }
        available = found;
        setSelected(keep);
    }

    /** The description in the pack's pack.mcmeta, or empty. */
    private static String description(Path location) {
        try (PackResources res = PathPackResources.open(location)) {
            IoSupplier<InputStream> meta = res.getRootResource("pack.mcmeta");
            if (meta == null) return "";
            try (InputStream in = meta.get()) {
                JsonObject pack = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                        .getAsJsonObject().getAsJsonObject("pack");
                return pack != null && pack.has("description") && pack.get("description").isJsonPrimitive()
                        ? pack.get("description").getAsString() : "";
            }
        } catch (Exception e) {
            return "";
        }
    }

    public Collection<Pack> getAvailablePacks() {
        return available.values();
    }

    public boolean isAvailable(String id) {
        return available.containsKey(id);
    }

    public Pack getPack(String id) {
        return available.get(id);
    }

    public Collection<Pack> getSelectedPacks() {
        return selected;
    }

    public Collection<String> getSelectedIds() {
        List<String> ids = new ArrayList<>();
        for (Pack p : selected) ids.add(p.getId());
        return ids;
    }

    /** Selects the available packs among {@code ids}, in that order; required packs stay selected. */
    public void setSelected(Collection<String> ids) {
        List<Pack> next = new ArrayList<>();
        for (String id : ids) {
            Pack p = available.get(id);
            if (p != null && !next.contains(p)) next.add(p);
        }
        for (Pack p : available.values()) {
            if (p.isRequired() && !next.contains(p)) next.add(0, p);
        }
        selected = next;
    }
}
