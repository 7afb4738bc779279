// Stand-in for the game's net.minecraft.network.chat.MutableComponent: not the real game; a
// component whose style and siblings can be changed.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();
    private Style style;

    MutableComponent(ComponentContents contents, Style style) {
        this.contents = contents;
        this.style = style;
    }

    @Override
    public ComponentContents getContents() {
        return contents;
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        return setStyle(change.apply(style));
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        Style next = style;
        for (ChatFormatting format : formats) {
            next = next.applyFormat(format);
        }
        return setStyle(next);
    }

    @Override
    public String toString() {
        // This gives the plain text; the game's MutableComponent prints a debug form with its
        // contents, siblings and style.
        return getString();
    }
}
