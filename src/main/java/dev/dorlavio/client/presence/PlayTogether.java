/*
 * Adds two client commands under "dorlavio": one lists each host RemoteHosting knows with a
 * clickable Join link, the other resolves a player token to a host address and connects there.
 * Joining takes two steps: an unconfirmed run only warns and offers a link that reruns the command
 * with "confirm", and only the confirmed run queues the connection on the client thread. All host
 * data, names and addresses are read from RemoteHosting at the moment each command runs.
 */
package dev.dorlavio.client.presence;

import com.mojang.brigadier.arguments.StringArgumentType;

import dev.dorlavio.client.DorlavioClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;

/**
 * {@code /dorlavio hosting} and {@code /dorlavio join <player> [confirm]}: list the
 * worlds other Dorlavio users are hosting and connect to one of them.
 */
public final class PlayTogether {
	private PlayTogether() {}

	/**
	 * "confirm" is a child of the player argument, so "join <player> confirm" reaches the same
	 * handler with confirmed set to true.
	 */
	static void init() {
		ClientCommandRegistrationCallback.EVENT.register((dispatcher, context) ->
				dispatcher.register(ClientCommands.literal("dorlavio")
						.then(ClientCommands.literal("hosting")
								.executes(ctx -> list(ctx.getSource())))
						.then(ClientCommands.literal("join")
								.then(ClientCommands.argument("player", StringArgumentType.word())
										.suggests((ctx, builder) ->
												SharedSuggestionProvider.suggest(names(), builder))
										.executes(ctx -> join(ctx.getSource(),
												StringArgumentType.getString(ctx, "player"), false))
										.then(ClientCommands.literal("confirm")
												.executes(ctx -> join(ctx.getSource(),
														StringArgumentType.getString(ctx, "player"), true)))))));
	}

	/**
	 * Suggestions cover current hosts only; a host with no remembered name is suggested by the
	 * 8-character UUID prefix from nameOf, which resolve also accepts.
	 */
	private static List<String> names() {
		List<String> out = new ArrayList<>();
		for (UUID id : RemoteHosting.hosts()) out.add(RemoteHosting.nameOf(id));
		return out;
	}

	/**
	 * Returns 1 in both branches, so an empty list still counts as success.
	 */
	private static int list(FabricClientCommandSource source) {
		Set<UUID> hosting = RemoteHosting.hosts();
		if (hosting.isEmpty()) {
			source.sendFeedback(Component.literal("None of your Dorlavio friends is hosting a world.")
					.withStyle(ChatFormatting.GRAY));
			return 1;
		}
		for (UUID id : hosting) {
			String name = RemoteHosting.nameOf(id);
			String address = RemoteHosting.addressOf(id);
			// The Join link runs the unconfirmed command, so clicking it still asks before leaving
			// the world.
			source.sendFeedback(Component.literal(name + " — " + address + "  ")
					.withStyle(ChatFormatting.GRAY)
					.append(Component.literal("[Join]").withStyle(style -> style
							.withColor(ChatFormatting.WHITE).withUnderlined(true)
							.withClickEvent(new ClickEvent.RunCommand("/dorlavio join " + name)))));
		}
		return 1;
	}

	private static int join(FabricClientCommandSource source, String token, boolean confirmed) {
		// A null address covers both an unresolved token and a host that stopped between resolve
		// and addressOf.
		UUID id = RemoteHosting.resolve(token);
		String address = id == null ? null : RemoteHosting.addressOf(id);
		if (address == null) {
			source.sendError(Component.literal(token + " is not hosting a world right now."));
			return 0;
		}
		String name = RemoteHosting.nameOf(id);
		Minecraft mc = source.getClient();
		if (!confirmed) {
			// Reruns by resolved name, so "/dorlavio join ALEX" offers "/dorlavio join alex
			// confirm" when alex is the remembered name.
			source.sendFeedback(Component.literal("Joining " + name + " leaves this world.  ")
					.withStyle(ChatFormatting.GRAY)
					.append(Component.literal("[Leave and join]").withStyle(style -> style
							.withColor(ChatFormatting.WHITE).withUnderlined(true)
							.withClickEvent(new ClickEvent.RunCommand("/dorlavio join " + name + " confirm")))));
			return 1;
		}
		// Deferred through mc.execute so the disconnect and screen changes happen on the client
		// thread after the command returns.
		mc.execute(() -> connect(mc, name, address));
		return 1;
	}

	private static void connect(Minecraft mc, String name, String address) {
		try {
			// The current world is left first; the multiplayer screen over the title screen is the
			// parent that connecting returns to.
			if (mc.level != null) mc.disconnectFromWorld(Component.literal("Joining " + name + "'s world"));
			Screen parent = new JoinMultiplayerScreen(new TitleScreen());
			ConnectScreen.startConnecting(parent, mc, ServerAddress.parseString(address),
					new ServerData(name + "'s world", address, ServerData.Type.OTHER), false, null);
		} catch (RuntimeException e) {
			// Failures are logged instead of thrown because this runs as a queued task.
			DorlavioClient.LOGGER.warn("Dorlavio: joining {} at {} failed", name, address, e);
		}
	}
}
