package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.Module;

/** Toggles the small Dorlavio mark on the name tag of other players who run Dorlavio too. */
public final class NameBadgeModule extends Module {
    /**
     * A plain toggle with no options or HUD; other code reads whether it is on.
     */
    public NameBadgeModule() {
        super("namebadge", "Dorlavio Badge",
                "Show the Dorlavio mark on the name tags of other Dorlavio players.",
                Category.GAMEPLAY);
    }
}
