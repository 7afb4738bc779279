// Stand-in for Fabric API's client play networking: not the real Fabric API. Receivers are kept
// by payload id; receive() hands a decoded payload to its receiver; a server reached with connect
// accepts every registered serverbound payload type.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class ClientPlayNetworking {
    private static final Map<Identifier, PlayPayloadHandler<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        // Accepts a type with no registered payload codec, unlike Fabric API, which throws for it.
        return RECEIVERS.putIfAbsent(type.id(), handler) == null;
    }

    /** True on a server reached with connect for a registered serverbound type: that server accepts them all. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        Minecraft client = Minecraft.getInstance();
        return client != null && client.getCurrentServer() != null
                && PayloadTypeRegistry.serverboundPlay().codec(type.id()) != null;
    }

    /** Delivers a payload from the server to its receiver; false when none is registered. */
    @SuppressWarnings("unchecked")
    public static <T extends CustomPacketPayload> boolean receive(T payload) {
        PlayPayloadHandler<T> handler = (PlayPayloadHandler<T>) RECEIVERS.get(payload.type().id());
        if (handler == null) return false;
        Minecraft client = Minecraft.getInstance();
        handler.receive(payload, () -> client);
        return true;
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        Minecraft client();
    }
}
