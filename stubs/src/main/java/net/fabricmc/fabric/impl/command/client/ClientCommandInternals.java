// Stand-in for Fabric API's client command handling: not the real Fabric API. Each command fires
// the registration event into a fresh dispatcher, so commands registered late are there too; a
// chat command whose first word a client command owns runs here instead of going to the server.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class ClientCommandInternals {
    private ClientCommandInternals() {}

    /** Runs {@code command} (no leading slash) if a client command owns it; false otherwise. */
    public static boolean executeCommand(String command) {
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        if (!dispatcher.knows(command)) return false;
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message);
            }

            @Override
            public void sendError(Component message) {
                // Shows the error as given, unlike Fabric API, which colors it red.
                Minecraft.getInstance().gui.hud.getChat().addClientSystemMessage(message);
            }

            @Override
            public Minecraft getClient() {
                return Minecraft.getInstance();
            }
        };
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }
}
