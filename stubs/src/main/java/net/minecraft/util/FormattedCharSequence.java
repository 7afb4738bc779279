// Stand-in for the game's net.minecraft.util.FormattedCharSequence: not the real game; a text run
// handed to a font (the mod only passes it through).
package net.minecraft.util;

/**
 * Declares no accept method, unlike the game's interface, so its characters cannot be read.
 */
public interface FormattedCharSequence {
}
