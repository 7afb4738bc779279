package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.presence.DorlavioUsers;

import net.minecraft.client.Minecraft;

/** Shows Dorlavio badges, capes and emotes on other Dorlavio players. Turning it off forgets the
 *  players already known to run Dorlavio. */
public final class PresenceModule extends Module {
    public PresenceModule() {
        super("presence", "Dorlavio badges",
                "Show Dorlavio badges, capes and emotes of other players. Asks the Dorlavio "
                + "service which players around you use Dorlavio.",
                Category.GAMEPLAY);
    }

    /**
     * Only turning off acts; turning on relies on players being seen again.
     */
    @Override
    public void onToggled(boolean enabled, Minecraft mc) {
        // Forget who was seen using Dorlavio once this is off.
        if (!enabled) DorlavioUsers.forgetRemotePlayers();
    }
}
