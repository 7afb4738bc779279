// Stand-in for the game's net.minecraft.client.gui.screens.LevelLoadingScreen: not the real game; shown while
// joining a world, it closes once the level is ready (the stand-in's is at once) and its tracker's close
// delay has passed.
package net.minecraft.client.gui.screens;

import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.network.chat.Component;

public class LevelLoadingScreen extends Screen {
    private final LevelLoadTracker tracker;
    private final long readyAt = System.currentTimeMillis();

    public LevelLoadingScreen(LevelLoadTracker tracker) {
        super(Component.translatable("connect.joining"));
        this.tracker = tracker;
    }

    @Override
    public void tick() {
        if (minecraft != null && minecraft.gui.screen() == this
                && System.currentTimeMillis() - readyAt >= tracker.closeDelayMs()) {
            minecraft.setScreenAndShow(null);
        }
    }
}
