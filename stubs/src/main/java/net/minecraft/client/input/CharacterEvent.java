// Stand-in for the game's net.minecraft.client.input.CharacterEvent: not the real game; a plain value.
package net.minecraft.client.input;

public record CharacterEvent(int codepoint, int modifiers) {
    /** Printable characters other than the section sign and DEL. */
    public boolean isAllowedChatCharacter() {
        return codepoint >= 32 && codepoint != 127 && codepoint != 167;
    }

    public String codepointAsString() {
        return Character.toString(codepoint);
    }
}
