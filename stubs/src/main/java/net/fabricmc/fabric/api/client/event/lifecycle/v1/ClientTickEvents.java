// Stand-in for Fabric API's client tick events: not the real Fabric API. Minecraft.tick() fires them.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientTickEvents {
    public static final Event<StartTick> START_CLIENT_TICK = Event.create(list -> client -> {
        for (StartTick l : list) l.onStartTick(client);
    });
    public static final Event<EndTick> END_CLIENT_TICK = Event.create(list -> client -> {
        for (EndTick l : list) l.onEndTick(client);
    });

    private ClientTickEvents() {}

    @FunctionalInterface
    public interface StartTick {
        void onStartTick(Minecraft client);
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(Minecraft client);
    }
}
