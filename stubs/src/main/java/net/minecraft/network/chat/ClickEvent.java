// Stand-in for the game's net.minecraft.network.chat.ClickEvent: not the real game; the click actions
// the mod builds and reads.
package net.minecraft.network.chat;

import java.io.File;
import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;

public interface ClickEvent {
    record RunCommand(String command) implements ClickEvent {
    }

    record OpenFile(File file) implements ClickEvent {
    }

    record Custom(Identifier id, Optional<Tag> payload) implements ClickEvent {
    }
}
