// Stand-in for the game's net.minecraft.network.chat.FormattedText: not the real game; styled text
// that can be walked piece by piece.
package net.minecraft.network.chat;

import java.util.Optional;

public interface FormattedText {
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    String getString();

    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String text);
    }
}
