// Stand-in for Fabric API's client command handling: not the real Fabric API. The first command
// fires the registration event into a dispatcher; a chat command whose first word a client
// command owns runs here instead of going to the server.
package net.fabricmc.fabric.impl.command.client;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ClientCommandInternals {
    private static final Logger LOGGER = LogManager.getLogger("ClientCommands");
    private static CommandDispatcher<FabricClientCommandSource> dispatcher;

    private ClientCommandInternals() {}

    private static synchronized CommandDispatcher<FabricClientCommandSource> dispatcher() {
        if (dispatcher == null) {
            dispatcher = new CommandDispatcher<>();
            ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, null);
        }
        return dispatcher;
    }

    /** Runs {@code command} (no leading slash) if a client command owns it; false otherwise. */
    public static boolean executeCommand(String command) {
        if (!dispatcher().knows(command)) return false;
        FabricClientCommandSource source = new FabricClientCommandSource() {
            @Override
            public void sendFeedback(Component message) {
                LOGGER.info("[CHAT] {}", message.getString());
            }

            @Override
            public void sendError(Component message) {
                LOGGER.info("[CHAT] {}", message.getString());
            }

            @Override
            public Minecraft getClient() {
                return Minecraft.getInstance();
            }
        };
        try {
            dispatcher().execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
        return true;
    }
}
