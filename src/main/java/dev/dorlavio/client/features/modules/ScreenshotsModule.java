package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.ModuleOption;

import java.util.List;

/**
 * Screenshot actions in chat for every capture. This module holds only the switches; the
 * clipboard copy on capture is off by default.
 *
 * <p>Panel-only Module: nothing for the HUD editor.
 */
public final class ScreenshotsModule extends Module {

    public ScreenshotsModule() {
        super("screenshots", "Screenshots",
                "Chat actions for every capture — copy the image, open it, jump to the folder.",
                Category.GAMEPLAY);
    }

    @Override
    public List<ModuleOption> options() {
        // This is the only switch. It starts off, so a capture is not copied to the clipboard
        // unless the player opts in.
        return List.of(ModuleOption.bool("autocopy", "Copy to clipboard on capture", false));
    }

}
