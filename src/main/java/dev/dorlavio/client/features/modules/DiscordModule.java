/*
 * Declares a gameplay module that offers two privacy toggles for the Discord activity, sharing the
 * world name but not the server address by default, and closes the Discord connection when the
 * module is switched off.
 */
package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.discord.DiscordRpc;
import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.ModuleOption;

import java.util.List;

import net.minecraft.client.Minecraft;

/** Discord Rich Presence module. */
public final class DiscordModule extends Module {
    public DiscordModule() {
        super("discord", "Discord",
                "Show what you're playing as your Discord activity — world, server and session time. "
                        + "Your Discord friends see this; it goes to Discord Inc. (USA).", Category.GAMEPLAY);
    }

    // Server address defaults off, world name defaults on.
    @Override public List<ModuleOption> options() {
        // The keys "server" and "world" are the names these booleans are read back by.
        return List.of(
                ModuleOption.bool("server", "Show server address — your friends see it", false),
                ModuleOption.bool("world", "Show world name — your friends see it", true));
    }

    /**
     * Enabling takes no action here; only the switch to off calls shutdown.
     */
    @Override public void onToggled(boolean enabled, Minecraft mc) {
        // Turned off → shut down the Discord connection.
        if (!enabled) DiscordRpc.shutdown();
    }
}
