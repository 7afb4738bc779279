// Stand-in for the game's net.minecraft.client.gui.components.debug.DebugScreenEntryList: not the
// real game; which debug entries are on (none unless the game turns them on).
package net.minecraft.client.gui.components.debug;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.resources.Identifier;

public class DebugScreenEntryList {
    private final Set<Identifier> enabled = new LinkedHashSet<>();

    /** The stand-in has no F3 screen to show. */
    public boolean isOverlayVisible() {
        return false;
    }

    public Collection<Identifier> getCurrentlyEnabled() {
        return enabled;
    }

    public boolean isCurrentlyEnabled(Identifier id) {
        return enabled.contains(id);
    }
}
