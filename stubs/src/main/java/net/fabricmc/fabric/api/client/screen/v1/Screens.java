// Stand-in for Fabric API's screen helpers: not the real Fabric API.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;

public final class Screens {
    private Screens() {}

    /** The screen's own widget list: adding to it adds a widget to the screen. */
    public static List<AbstractWidget> getWidgets(Screen screen) {
        return screen.widgets();
    }
}
