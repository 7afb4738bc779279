// Stand-in for the game's net.minecraft.world.scores.PlayerScoreEntry: not the real game; one owner's score.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record PlayerScoreEntry(String owner, int value, Component display) {
    /** Owners starting with '#' are hidden from the sidebar. */
    public boolean isHidden() {
        return owner.startsWith("#");
    }

    public Component ownerName() {
        return display != null ? display : Component.literal(owner);
    }
}
