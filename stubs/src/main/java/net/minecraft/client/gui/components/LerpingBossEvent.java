// Stand-in for the game's net.minecraft.client.gui.components.LerpingBossEvent: not the real game.
package net.minecraft.client.gui.components;

public class LerpingBossEvent {
}
