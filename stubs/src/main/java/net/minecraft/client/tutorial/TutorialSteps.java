// Stand-in for the game's net.minecraft.client.tutorial.TutorialSteps: not the real game; the tutorial stages.
package net.minecraft.client.tutorial;

public enum TutorialSteps {
    MOVEMENT,
    FIND_TREE,
    PUNCH_TREE,
    OPEN_INVENTORY,
    CRAFT_PLANKS,
    NONE
}
