package dev.dorlavio.client.presence;

import dev.dorlavio.client.api.cosmetics.AnimMaps;
import dev.dorlavio.client.cosmetics.CustomCapes;
import dev.dorlavio.client.cosmetics.RemoteLoadouts;
import dev.dorlavio.client.emotes.RemoteEmotes;
import dev.dorlavio.client.features.FeaturesManager;

import java.util.Collection;
import java.util.UUID;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.resources.Identifier;

/**
 * Tells Dorlavio users apart from the crowd.
 *
 * <p>The client says hello to a server that accepts {@code cinder:hello}, which
 * answers with the set of players who are Dorlavio users; {@link DorlavioUsers}
 * keeps that set and the shared badge drawn next to their names.
 *
 * <p>Presence is advisory: {@link #isDorlavioUser} only decides whether a badge
 * is shown.
 */
public final class DorlavioUsers {
    private static final Identifier FONT = Identifier.fromNamespaceAndPath("cinder", "logo");
    private static final String MARK = String.valueOf('\ue000');
    private static final DorlavioRoster KNOWN = new DorlavioRoster();

    private static final Component BADGE = Component.literal(MARK)
            .withStyle(style -> style.withFont(new FontDescription.Resource(FONT)));

    private DorlavioUsers() {}

    public static void init() {
        PayloadTypeRegistry.serverboundPlay().register(DorlavioHelloPayload.TYPE, DorlavioHelloPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(DorlavioUsersPayload.TYPE, DorlavioUsersPayload.CODEC);

        ClientPlayNetworking.registerGlobalReceiver(DorlavioUsersPayload.TYPE,
                (payload, context) -> {
                    // With presence off, rosters are dropped entirely and do not start the
                    // rate-limit window.
                    if (!badgesEnabled()) return;
                    KNOWN.acceptServerRoster(payload.users());
                });

        ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
            // say hello only where the server accepts it, and only
            // if presence is switched on
            if (!badgesEnabled()) return;
            // canSend is true only when the server advertised cinder:hello, so plain servers never
            // get the packet.
            if (ClientPlayNetworking.canSend(DorlavioHelloPayload.TYPE)) {
                sender.sendPacket(new DorlavioHelloPayload(modVersion()));
            }
        });

        // remote players' state belongs to the server that was left
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> forgetRemotePlayers());
    }

    /**
     * Whether the "presence" feature is on (or not registered). Degrades to enabled
     * if the feature registry cannot be read.
     */
    public static boolean badgesEnabled() {
        try {
            var module = FeaturesManager.byId("presence");
            return module == null || module.enabled();
        } catch (Throwable registryNotUp) {
            return true;
        }
    }

    /**
     * Wipes every remote player's presence state: the Dorlavio-user badge set, the
     * loadouts, the remote emotes, and their capes and anim maps. Called on disconnect.
     */
    public static void forgetRemotePlayers() {
        KNOWN.clear();
        RemoteLoadouts.clear();
        RemoteEmotes.clear();
        CustomCapes.clear();
        AnimMaps.clear();
    }

    /** Whether this player is running Dorlavio. The local player always is. */
    public static boolean isDorlavioUser(UUID id) {
        LocalPlayer local = Minecraft.getInstance().player;
        // The local player is always badged, even with presence turned off.
        if (local != null && local.getUUID().equals(id)) return true;
        return badgesEnabled() && KNOWN.contains(id);
    }

    /** Marks players confirmed by other sources to run Dorlavio. */
    public static void markDorlavioUsers(Collection<UUID> ids) {
        KNOWN.mergeService(ids);
    }

    /** The Cinder mark, ready to prefix a name. */
    public static Component badge() {
        return BADGE;
    }

    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer("dorlavio")
                .map(c -> c.getMetadata().getVersion().getFriendlyString()).orElse("?");
    }
}
