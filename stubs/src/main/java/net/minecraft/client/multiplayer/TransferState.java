// Stand-in for the game's net.minecraft.client.multiplayer.TransferState: not the real game; the
// mod only ever passes null for it.
package net.minecraft.client.multiplayer;

public class TransferState {
}
