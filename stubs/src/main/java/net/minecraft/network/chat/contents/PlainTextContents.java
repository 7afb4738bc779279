// Stand-in for the game's net.minecraft.network.chat.contents.PlainTextContents: not the real game;
// the literal text of a component.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record PlainTextContents(String text) implements ComponentContents {
}
