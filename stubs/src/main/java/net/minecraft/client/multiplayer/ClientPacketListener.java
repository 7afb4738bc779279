// Stand-in for the game's net.minecraft.client.multiplayer.ClientPacketListener: not the real game; the client's
// connection: its level, the tab-list players and the few play packets the stand-in knows; the mod's
// payloads to the server are logged.
package net.minecraft.client.multiplayer;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Marker;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ClientPacketListener implements ClientGamePacketListener {
    private static final Logger LOGGER = LogManager.getLogger("ClientPacketListener");
    private final Map<UUID, PlayerInfo> playerInfoMap = new LinkedHashMap<>();
    private final PacketProcessor packetProcessor;
    private ClientLevel level;

    public PacketProcessor packetProcessor() {
        return packetProcessor;
    }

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

    /** The player list: everyone the connection has player info for, in arrival order. */
    public Collection<PlayerInfo> getOnlinePlayers() {
        return playerInfoMap.values();
    }

    public void addPlayerInfo(PlayerInfo info) {
        playerInfoMap.put(info.getProfile().id(), info);
    }

    /**
     * There is no server: "tp @s X Y Z [YAW PITCH]" (with ~ for relative) moves the local player;
     * any other command is logged and ignored.
     */
    public void sendCommand(String command) {
        String[] a = command.trim().split("\\s+");
        LocalPlayer player = Minecraft.getInstance().player;
        if (player != null && player.connection == this && a.length >= 5 && a[0].equals("tp") && a[1].equals("@s")) {
            try {
                player.setPos(coordinate(a[2], player.getX()), coordinate(a[3], player.getY()),
                        coordinate(a[4], player.getZ()));
                if (a.length >= 7) {
                    player.setYRot((float) coordinate(a[5], player.getYRot()));
                    player.setXRot((float) coordinate(a[6], player.getXRot()));
                }
                return;
            } catch (NumberFormatException notCoordinates) {
                // falls through to the log below
            }
        }
        LOGGER.info("No server in the stand-in: command '/{}' ignored", command);
    }

    /** A mod payload to the server, which the stand-in's server logs. */
    public void sendPayload(CustomPacketPayload payload) {
        LOGGER.info("Payload to the server on {}: {}", payload.type().id(), payload);
    }

    /**
     * Only ~ relative values are read here; ^ local coordinates, which the game's tp accepts, fail
     * to parse, so the command is logged instead.
     */
    private static double coordinate(String text, double current) {
        if (!text.startsWith("~")) return Double.parseDouble(text);
        return text.length() == 1 ? current : current + Double.parseDouble(text.substring(1));
    }

    /** Off the game thread a packet is queued for the game thread's next drain, as the game does. */
    private boolean offGameThread(Packet<ClientGamePacketListener> packet) {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null || mc.isSameThread()) return false;
        packetProcessor.scheduleIfPossible(this, packet);
        return true;
    }

    @Override
    public void handleAddEntity(ClientboundAddEntityPacket packet) {
        if (offGameThread(packet) || level == null) return;
        // Every added entity becomes a Marker whatever type the packet names, unlike the game,
        // which builds the packet's entity type.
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

    /** Off the game thread it is queued like the others; on it the level's clocks are set. */
    @Override
    public void handleSetTime(ClientboundSetTimePacket packet) {
        // The early return is not the method's last, so the mixin's TAIL hook still sees only handled packets.
        if (offGameThread(packet)) return;
        if (level != null) level.setTimeFromServer(packet.gameTime(), packet.dayTime());
    }
}
