// Stand-in for Fabric API's play connection events: not the real Fabric API. Fired when the
// stand-in game joins or leaves a world.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;

public final class ClientPlayConnectionEvents {
    public static final Event<Join> JOIN = Event.create(list -> (handler, sender, client) -> {
        for (Join l : list) l.onPlayReady(handler, sender, client);
    });
    public static final Event<Disconnect> DISCONNECT = Event.create(list -> (handler, client) -> {
        for (Disconnect l : list) l.onPlayDisconnect(handler, client);
    });

    private ClientPlayConnectionEvents() {}

    @FunctionalInterface
    public interface Join {
        void onPlayReady(ClientPacketListener handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(ClientPacketListener handler, Minecraft client);
    }
}
