// Stand-in for Fabric API's received-message events: not the real Fabric API.
package net.fabricmc.fabric.api.client.message.v1;

import java.time.Instant;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.network.chat.Component;

public final class ClientReceiveMessageEvents {
    public static final Event<Chat> CHAT = Event.create(list -> (message, signed, sender, params, ts) -> {
        for (Chat l : list) l.onReceiveChatMessage(message, signed, sender, params, ts);
    });
    public static final Event<Game> GAME = Event.create(list -> (message, overlay) -> {
        for (Game l : list) l.onReceiveGameMessage(message, overlay);
    });

    private ClientReceiveMessageEvents() {}

    /** The signed message and chat parameters are opaque here: the stand-in has no signed chat. */
    @FunctionalInterface
    public interface Chat {
        void onReceiveChatMessage(Component message, Object signedMessage, GameProfile sender, Object params, Instant receptionTimestamp);
    }

    @FunctionalInterface
    public interface Game {
        void onReceiveGameMessage(Component message, boolean overlay);
    }
}
