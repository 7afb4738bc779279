// Stand-in for Fabric API's payload type registry: not the real Fabric API. Keeps each
// direction's registered payload ids, so a second registration of an id is refused.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class PayloadTypeRegistry<B extends FriendlyByteBuf> {
    private static final PayloadTypeRegistry<FriendlyByteBuf> CLIENTBOUND = new PayloadTypeRegistry<>();
    private static final PayloadTypeRegistry<FriendlyByteBuf> SERVERBOUND = new PayloadTypeRegistry<>();

    private final Set<Identifier> ids = ConcurrentHashMap.newKeySet();

    public static PayloadTypeRegistry<FriendlyByteBuf> clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry<FriendlyByteBuf> serverboundPlay() {
        return SERVERBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, StreamCodec<? super B, T> codec) {
        if (!ids.add(type.id())) {
            throw new IllegalArgumentException("Packet type " + type + " is already registered");
        }
    }
}
