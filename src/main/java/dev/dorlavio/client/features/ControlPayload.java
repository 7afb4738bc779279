/*
 * Carries one JSON string as a custom packet payload under the cinder:control identifier. The
 * codec writes and reads it as a UTF string with the same 8192 limit.
 */
package dev.dorlavio.client.features;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** JSON control message on the {@code cinder:control} channel. */
public record ControlPayload(String json) implements CustomPacketPayload {
    public static final Type<ControlPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("cinder", "control"));

    public static final StreamCodec<FriendlyByteBuf, ControlPayload> CODEC =
            CustomPacketPayload.codec(ControlPayload::write, ControlPayload::new);

    /**
     * Decodes by reading one string of at most 8192 characters.
     */
    private ControlPayload(FriendlyByteBuf buf) { this(buf.readUtf(8192)); }

    private void write(FriendlyByteBuf buf) { buf.writeUtf(json, 8192); }

    @Override
    public Type<ControlPayload> type() { return TYPE; }
}
