// Stand-in for Fabric API's client lifecycle events: not the real Fabric API. The launcher fires
// CLIENT_STARTED before its loop and CLIENT_STOPPING after it.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {
    public static final Event<ClientStarted> CLIENT_STARTED = Event.create(list -> client -> {
        for (ClientStarted l : list) l.onClientStarted(client);
    });
    public static final Event<ClientStopping> CLIENT_STOPPING = Event.create(list -> client -> {
        for (ClientStopping l : list) l.onClientStopping(client);
    });

    private ClientLifecycleEvents() {}

    @FunctionalInterface
    public interface ClientStarted {
        void onClientStarted(Minecraft client);
    }

    @FunctionalInterface
    public interface ClientStopping {
        void onClientStopping(Minecraft client);
    }
}
