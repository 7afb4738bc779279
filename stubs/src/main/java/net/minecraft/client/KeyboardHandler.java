// Stand-in for the game's net.minecraft.client.KeyboardHandler: not the real game; no GLFW
// callbacks, the launcher feeds it key edges and typed characters. Keys go to the open screen and,
// with no screen open, to the key mappings (Escape in a world opens the pause menu); it also keeps
// the clipboard text.
package net.minecraft.client;

import java.util.HashSet;
import java.util.Set;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.InventoryMenu;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> held = new HashSet<>();
    private String clipboard = "";

    public KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** A key edge: action 1 = press, 2 = repeat, 0 = release. */
    public void keyPress(long window, int action, KeyEvent event) {
        boolean down = action != 0;
        if (down) {
            held.add(event.key());
        } else {
            held.remove(event.key());
        }
        InputConstants.Key key = InputConstants.getKey(event.key());
        if (action == 1 && minecraft.options.keyScreenshot.matches(event)) {
            Screenshot.grab(minecraft.gameDirectory, null, minecraft.gameRenderer.mainRenderTarget(), 1,
                    message -> minecraft.execute(() -> minecraft.gui.hud.getChat().addClientSystemMessage(message)));
        }
        Screen screen = minecraft.gui == null ? null : minecraft.gui.screen();
        if (screen != null) {
            if (down) {
                screen.keyPressed(event);
            } else {
                screen.keyReleased(event);
                KeyMapping.set(key, false);
            }
            return;
        }
        if (action != 2) {
            KeyMapping.set(key, down);
        }
        // Escape in a world with no screen open pauses the game: the pause menu.
        if (action == 1 && event.key() == 256 && minecraft.level != null) {
            minecraft.setScreenAndShow(new net.minecraft.client.gui.screens.PauseScreen(true));
        }
        // E in a world with no screen open shows the player's inventory.
        if (action == 1 && event.key() == 69 && minecraft.player != null) {
            minecraft.player.containerMenu = minecraft.player.inventoryMenu;
            minecraft.setScreenAndShow(new AbstractContainerScreen<InventoryMenu>(minecraft.player.inventoryMenu,
                    minecraft.player.getInventory(), Component.literal("Inventory")) { });
        }
    }

    public void charTyped(long window, CharacterEvent event) {
        Screen screen = minecraft.gui == null ? null : minecraft.gui.screen();
        if (screen != null) {
            screen.charTyped(event);
        }
    }

    public boolean isKeyDown(int key) {
        return held.contains(key);
    }

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        // This is only a field, while the game reads and writes the system clipboard through GLFW.
        clipboard = text == null ? "" : text;
    }
}
