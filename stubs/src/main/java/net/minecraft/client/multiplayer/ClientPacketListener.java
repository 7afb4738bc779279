// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener: not the real game; the client's
// connection: its level, the tab-list players and the few play packets the stand-in knows.
package net.minecraft.client.multiplayer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Marker;

public class ClientPacketListener implements ClientGamePacketListener {
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final PacketProcessor packetProcessor;
    private ClientLevel level;

    public ClientPacketListener(PacketProcessor packetProcessor) {
        this.packetProcessor = packetProcessor;
    }

    /** The login: the level this connection plays in. */
    public void setLevel(ClientLevel level) {
        this.level = level;
    }

    public ClientLevel getLevel() {
        return level;
    }

    public PlayerInfo getPlayerInfo(UUID id) {
        return playerInfoMap.get(id);
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.getProfile().id(), info);
    }

    /** There is no server to run it: the command is dropped. */
    public void sendCommand(String command) {
    }

    /** Off the game thread a packet is queued for the game thread's next drain, as the game does. */
    private boolean offGameThread(ClientboundAddEntityPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.isSameThread()) return false;
        packetProcessor.scheduleIfPossible(this, packet);
        return true;
    }

    private boolean offGameThread(ClientboundSetPassengersPacket packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.isSameThread()) return false;
        packetProcessor.scheduleIfPossible(this, packet);
        return true;
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        if (offGameThread(packet) || level == null) return;
        Marker entity = new Marker(level);
        entity.setId(packet.getId());
        entity.setUUID(packet.getUUID());
        entity.setPos(packet.getX(), packet.getY(), packet.getZ());
        entity.setOldPosAndRot();
        level.addEntity(entity);
    }

    @Override
    public void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet) {
        if (offGameThread(packet) || level == null) return;
        Entity vehicle = level.getEntity(packet.getVehicle());
        if (vehicle == null) return;
        for (int id : packet.getPassengers()) {
            Entity passenger = level.getEntity(id);
            if (passenger != null) passenger.startRiding(vehicle);
        }
    }
}
