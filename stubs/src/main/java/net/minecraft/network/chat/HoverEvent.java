// Stand-in for the game's net.minecraft.network.chat.HoverEvent: not the real game; the tooltip
// the mod attaches to chat text.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
