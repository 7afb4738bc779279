// Stand-in for the game's net.minecraft.network.chat.Style: not the real game; an immutable set of
// colour, underline, font and click/hover events.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class Style {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    /**
     * Held as a plain RGB Integer here, whereas the game's Style holds a TextColor and returns
     * that type.
     */
    private final Integer color;
    private final Boolean underlined;
    private final FontDescription font;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(Integer color, Boolean underlined, FontDescription font, ClickEvent clickEvent,
            HoverEvent hoverEvent) {
        this.color = color;
        this.underlined = underlined;
        this.font = font;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** The RGB colour, or null when unset. */
    public Integer getColor() {
        return color;
    }

    public boolean isUnderlined() {
        return Boolean.TRUE.equals(underlined);
    }

    public FontDescription getFont() {
        return font;
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }

    public HoverEvent getHoverEvent() {
        return hoverEvent;
    }

    public Style withColor(int rgb) {
        return new Style(rgb, underlined, font, clickEvent, hoverEvent);
    }

    public Style withColor(ChatFormatting format) {
        return format.getColor() == null ? this : withColor(format.getColor());
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, value, font, clickEvent, hoverEvent);
    }

    public Style withFont(FontDescription value) {
        return new Style(color, underlined, value, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent value) {
        return new Style(color, underlined, font, value, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent value) {
        return new Style(color, underlined, font, clickEvent, value);
    }

    public Style applyFormat(ChatFormatting format) {
        return switch (format) {
            case UNDERLINE -> withUnderlined(true);
            case RESET -> EMPTY;
            default -> withColor(format);
        };
    }

    /** This style with the unset parts taken from {@code parent}. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color,
                underlined != null ? underlined : parent.underlined, font != null ? font : parent.font,
                clickEvent != null ? clickEvent : parent.clickEvent,
                hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }
}
