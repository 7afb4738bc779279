// Stand-in for the game's net.minecraft.world.scores.Scoreboard: not the real game; objectives, the objective
// shown in each slot, and scores by owner.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the objective shown in each slot and each objective's scores by owner in first-set order;
 * an unknown objective lists none.
 */
public class Scoreboard {
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<Objective, Map<String, Integer>> scores = new HashMap<>();

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        displayObjectives.put(slot, objective);
    }

    public void setScore(Objective objective, String owner, int value) {
        scores.computeIfAbsent(objective, o -> new LinkedHashMap<>()).put(owner, value);
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        scores.getOrDefault(objective, Map.of()).forEach((owner, value) -> out.add(new PlayerScoreEntry(owner, value, null)));
        return out;
    }
}
