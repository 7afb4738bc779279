// Stand-in for the game's net.minecraft.network.chat.Component: not the real game; plain text
// pieces with a style and siblings (no language files: a translatable reads as its key).
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public interface Component extends FormattedText {
    ComponentContents getContents();

    Style getStyle();

    List<Component> getSiblings();

    /** Visits this piece, then each sibling, stopping at the first non-empty result. */
    @Override
    default <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent) {
        Style style = getStyle().applyTo(parent);
        Optional<T> own = consumer.accept(style, getContents().text());
        if (own.isPresent()) {
            return own;
        }
        // The game splits the translated pattern and visits each component argument once, in its
        // place; this stub hands the consumer the whole formatted text first and then visits
        // component arguments again, so their text is seen twice.
        if (getContents() instanceof TranslatableContents translatable) {
            for (Object arg : translatable.getArgs()) {
                Optional<T> found = arg instanceof Component c ? c.visit(consumer, style) : Optional.empty();
                if (found.isPresent()) {
                    return found;
                }
            }
        }
        for (Component sibling : getSiblings()) {
            Optional<T> found = sibling.visit(consumer, style);
            if (found.isPresent()) {
                return found;
            }
        }
        return Optional.empty();
    }

    @Override
    default String getString() {
        StringBuilder out = new StringBuilder(getContents().text());
        for (Component sibling : getSiblings()) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    default MutableComponent copy() {
        MutableComponent copy = new MutableComponent(getContents(), getStyle());
        getSiblings().forEach(copy::append);
        return copy;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(new PlainTextContents(text), Style.EMPTY);
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new TranslatableContents(key, args), Style.EMPTY);
    }
}
