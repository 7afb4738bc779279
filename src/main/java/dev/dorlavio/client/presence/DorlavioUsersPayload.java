package dev.dorlavio.client.presence;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The server's answer to a hello: who else is running Dorlavio. */
public record DorlavioUsersPayload(List<UUID> users) implements CustomPacketPayload {

    public static final Type<DorlavioUsersPayload> TYPE =
            new Type<>(Identifier.fromNamespaceAndPath("cinder", "users"));

    public static final StreamCodec<FriendlyByteBuf, DorlavioUsersPayload> CODEC =
            CustomPacketPayload.codec(DorlavioUsersPayload::write, DorlavioUsersPayload::new);

    /**
     * Generous for any real server, small enough that a malicious or buggy server
     * cannot make a client allocate an unbounded list from one clientbound packet.
     */
    private static final int MAX_USERS = 65_536;

    private DorlavioUsersPayload(FriendlyByteBuf buf) {
        this(readUsers(buf));
    }

    private static List<UUID> readUsers(FriendlyByteBuf buf) {
        int count = buf.readVarInt();
        // A negative varint or one above 65,536 fails the whole packet before any allocation.
        if (count < 0 || count > MAX_USERS) {
            throw new DecoderException(
                    "cinder:users roster size out of range: " + count);
        }
        // Initial capacity capped at 256, so a claimed count does not pre-size the list; a short
        // buffer fails on readUUID first.
        List<UUID> users = new ArrayList<>(Math.min(count, 256));
        for (int i = 0; i < count; i++) {
            users.add(buf.readUUID());
        }
        // Immutable, so a decoded roster cannot be changed later.
        return List.copyOf(users);
    }

    private void write(FriendlyByteBuf buf) {
        // Count-prefixed with a varint, matching readUsers.
        buf.writeVarInt(users.size());
        for (UUID id : users) buf.writeUUID(id);
    }

    @Override
    public Type<DorlavioUsersPayload> type() {
        return TYPE;
    }
}
