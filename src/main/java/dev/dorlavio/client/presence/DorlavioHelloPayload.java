package dev.dorlavio.client.presence;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * The client's announcement that it runs Dorlavio, sent on {@code cinder:hello}.
 *
 * <p>{@code version} is the mod version, at most 64 characters, and is metadata only.
 */
public record DorlavioHelloPayload(String version) implements CustomPacketPayload {

    /**
     * Channel id cinder:hello; the server must register the same id for canSend to allow sending.
     */
    public static final Type<DorlavioHelloPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("cinder", "hello"));

    public static final StreamCodec<FriendlyByteBuf, DorlavioHelloPayload> CODEC =
            CustomPacketPayload.codec(DorlavioHelloPayload::write, DorlavioHelloPayload::new);

    private DorlavioHelloPayload(FriendlyByteBuf buf) {
        // Reading enforces the same 64-character cap as writing, so a longer version string fails
        // to decode.
        this(buf.readUtf(64));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(version, 64);
    }

    @Override
    public Type<DorlavioHelloPayload> type() {
        return TYPE;
    }
}
