// Stand-in for the game's net.minecraft.client.multiplayer.ServerData: not the real game; a server list entry.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;
    private final Type type;

    public ServerData(String name, String ip, Type type) {
        this.name = name;
        this.ip = ip;
        this.type = type;
    }

    public boolean isRealm() {
        return type == Type.REALM;
    }

    public enum Type {
        LAN, REALM, OTHER
    }
}
