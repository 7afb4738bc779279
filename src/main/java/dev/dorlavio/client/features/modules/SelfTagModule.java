package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.Module;

/**
 * Shows your own name tag in third person.
 */
public final class SelfTagModule extends Module {

    public SelfTagModule() {
        // This constructor only registers the module and supplies no options.
        super("selftag", "Self Player Tag",
                "See your own name tag in third person.",
                Category.GAMEPLAY);
    }

}
