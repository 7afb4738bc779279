// Stand-in for Fabric API's screen events: not the real Fabric API. Screen.init fires AFTER_INIT.
package net.fabricmc.fabric.api.client.screen.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

public final class ScreenEvents {
    public static final Event<AfterInit> AFTER_INIT = Event.create(list -> (client, screen, w, h) -> {
        for (AfterInit l : list) l.afterInit(client, screen, w, h);
    });

    private ScreenEvents() {}

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(Minecraft client, Screen screen, int scaledWidth, int scaledHeight);
    }
}
