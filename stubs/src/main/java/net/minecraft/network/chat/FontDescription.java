// Stand-in for the game's net.minecraft.network.chat.FontDescription: not the real game; which font
// a piece of text uses.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}
