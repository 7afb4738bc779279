// Stand-in for the game's net.minecraft.network.chat.ComponentContents: not the real game; what a
// component piece says.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** The piece's own text. */
    String text();
}
