// Stand-in for the game's net.minecraft.client.gui.screens.ConnectScreen: not the real game; it is
// shown while "connecting", then the world is entered at once as if the server had answered (no
// connection is made).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    private final Screen parent;

    private ConnectScreen(Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    /**
     * The address, quickPlay and transferState are ignored here, and the world is entered from
     * data alone.
     */
    public static void startConnecting(Screen parent, Minecraft minecraft, ServerAddress address,
            ServerData data, boolean quickPlay, TransferState transferState) {
        minecraft.setScreenAndShow(new ConnectScreen(parent));
        minecraft.enterServer(data);
    }

    @Override
    public void onClose() {
        minecraft.setScreenAndShow(parent);
    }
}
