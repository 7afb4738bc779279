package dev.dorlavio.client.ui;

import dev.dorlavio.client.mixin.PackSelectionModelAccessor;
import dev.dorlavio.client.mixin.PackSelectionScreenAccessor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

/**
 * Replaces the vanilla resource pack selection screen with the Dorlavio one.
 */
public final class PackScreenHook {
    private PackScreenHook() {}

    /** The screen to show in place of the given one. */
    public static Screen takeover(Screen screen) {
        // Only the client's own resource pack repository is taken over;
        // any other pack screen is returned unchanged.
        if (screen instanceof PackSelectionScreen vanilla) {
            var model = ((PackSelectionModelAccessor)
                    ((PackSelectionScreenAccessor) vanilla).dorlavio$model());
            // Compared by identity with the client's own repository.
            if (model.dorlavio$repository()
                    != Minecraft.getInstance().getResourcePackRepository()) {
                return screen;
            }
            // Stop the vanilla screen's pack folder watcher before replacing it.
            ((PackSelectionScreenAccessor) vanilla).dorlavio$closeWatcher();
            // The replacement reuses the vanilla model's repository, output callback and pack
            // folder.
            return new DorlavioPacksScreen(model.dorlavio$repository(), model.dorlavio$output(),
                    ((PackSelectionScreenAccessor) vanilla).dorlavio$packDir());
        }
        return screen;
    }
}
