// Stand-in for the game's net.minecraft.client.gui.components.debug.DebugScreenEntries: not the real
// game; the known debug entries by id.
package net.minecraft.client.gui.components.debug;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public final class DebugScreenEntries {
    private static final Map<Identifier, DebugScreenEntry> ENTRIES = new HashMap<>();
    public static final Identifier THREE_DIMENSIONAL_CROSSHAIR = register("3d_crosshair", new DebugScreenEntry() {
        @Override
        public DebugEntryCategory category() {
            return DebugEntryCategory.RENDERER;
        }
    });

    private DebugScreenEntries() {}

    private static Identifier register(String path, DebugScreenEntry entry) {
        Identifier id = Identifier.withDefaultNamespace(path);
        ENTRIES.put(id, entry);
        return id;
    }

    /**
     * Only 3d_crosshair is registered in this stub, so other ids the game knows give null here.
     */
    public static DebugScreenEntry getEntry(Identifier id) {
        return ENTRIES.get(id);
    }
}
