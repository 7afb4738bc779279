// Stand-in for the game's net.minecraft.server.packs.PackType: not the real game; plain members the mod calls.
package net.minecraft.server.packs;

public enum PackType {
    CLIENT_RESOURCES, SERVER_DATA;
}
