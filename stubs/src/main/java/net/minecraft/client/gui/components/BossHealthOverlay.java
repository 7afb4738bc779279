// Stand-in for the game's net.minecraft.client.gui.components.BossHealthOverlay: not the real game;
// it holds the boss bars by id.
package net.minecraft.client.gui.components;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BossHealthOverlay {
    private final Map<UUID, LerpingBossEvent> events = new LinkedHashMap<>();
}
