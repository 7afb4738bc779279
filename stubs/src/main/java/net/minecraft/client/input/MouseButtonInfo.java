// Stand-in for the game's net.minecraft.client.input.MouseButtonInfo: not the real game; a plain value.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
