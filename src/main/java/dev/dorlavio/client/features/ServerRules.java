package dev.dorlavio.client.features;

import dev.dorlavio.client.DorlavioClient;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.resources.Identifier;

/**
 * Built-in, offline compliance rules for known servers: per domain, which modules are blocked,
 * whether map mods are hidden, and which modules are flagged.
 *
 * <p>A rule applies while the current server's host matches its domain and leaves on disconnect.
 */
public final class ServerRules {

    /**
     * One server's rule.
     *
     * <ul>
     *   <li>{@code domain} — matched by exact host or any subdomain of it.</li>
     *   <li>{@code blockedModules} — switched off while the rule is in force.</li>
     *   <li>{@code minimapsBanned} — map overlays are hidden and map screens are not opened.</li>
     *   <li>{@code flaggedModules} — held off unless the user's {@code flagged} option is
     *       {@code keep}.</li>
     * </ul>
     */
    public record Rule(String domain, String dotDomain, Set<String> blockedModules,
                       boolean minimapsBanned, Set<String> flaggedModules) {

        static Rule of(String domain, Set<String> blockedModules, boolean minimapsBanned,
                       Set<String> flaggedModules) {
            // The leading dot is built once here. Matching on ".hypixel.net" accepts
            // "mc.hypixel.net" but not "nothypixel.net".
            return new Rule(domain, "." + domain, blockedModules, minimapsBanned, flaggedModules);
        }
    }

    /**
     * Rules are checked in list order and the first match wins. No listed domain is a suffix of
     * another, so order does not change the result.
     */
    private static final List<Rule> RULES = List.of(
            Rule.of("hypixel.net", Set.of("freecam", "inventorysort"), true, Set.of("sprint", "tnttimer", "mlgcobweb")),
            Rule.of("cubecraft.net", Set.of("freecam", "inventorysort"), true, Set.of()),
            Rule.of("wynncraft.com", Set.of("freecam"), true, Set.of()),
            Rule.of("gommehd.net", Set.of("freecam"), false, Set.of()),
            Rule.of("griefergames.net", Set.of("freecam"), false, Set.of()),
            Rule.of("jartexnetwork.com", Set.of("freecam"), false, Set.of()),
            Rule.of("schoolrp.net", Set.of("freecam"), false, Set.of()));

    private static final Identifier XAERO_HUD_ELEMENT = Identifier.fromNamespaceAndPath("xaerohud", "hud");

    /** Every JourneyMap HUD layer; each one is wrapped. */
    private static final List<Identifier> JOURNEYMAP_HUD_ELEMENTS = List.of(
            Identifier.fromNamespaceAndPath("journeymap", "hud"),
            Identifier.fromNamespaceAndPath("journeymap", "hud_first"),
            Identifier.fromNamespaceAndPath("journeymap", "hud_before_effects"),
            Identifier.fromNamespaceAndPath("journeymap", "hud_after_effects"),
            Identifier.fromNamespaceAndPath("journeymap", "hud_before_scoreboard"),
            Identifier.fromNamespaceAndPath("journeymap", "hud_after_scoreboard"));

    /** Class-name prefixes of the full-screen map screens refused while map mods are banned. */
    private static final List<String> MAP_SCREEN_PREFIXES = List.of(
            "xaero.map.gui.",
            "journeymap.client.ui.fullscreen.");

    /** The rule in force right now; null when none applies. @Nullable. */
    private static volatile Rule current;

    /** Whether any map overlay element could be wrapped. */
    private static volatile boolean minimapWrapped;

    /** The last seen server address and its parsed host, so the host is re-parsed only when the address changes. */
    private static String lastRawIp;
    private static String lastHost;

    private ServerRules() {
    }

    /** Wires the disconnect reset and wraps the map overlays. */
    public static void init() {
        // A rule must not outlive its connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> applyRule(null));
        // Map overlays are wrapped once the client has started.
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> wrapMinimapElement());
    }

    /** Is this module blocked by the rule in force? */
    public static boolean blocked(String moduleId) {
        Rule rule = current;
        return rule != null && rule.blockedModules().contains(moduleId);
    }

    /** Does the rule in force hide map mods? */
    public static boolean minimapsBanned() {
        Rule rule = current;
        return rule != null && rule.minimapsBanned();
    }

    /**
     * Is a flagged module held off right now: flagged by the rule in force, enabled by the user,
     * not already disabled by the server's policy, and the user's {@code flagged} option is not
     * {@code keep}?
     */
    public static boolean suppressed(String moduleId) {
        Rule rule = current;
        // The flagged option defaults to "off" when unset, so a flagged module is held off unless
        // the user explicitly chose "keep".
        return rule != null && rule.flaggedModules().contains(moduleId)
                && FeaturesConfig.get().enabled(moduleId)
                // The server's policy already switched it off; that takes precedence.
                && !ServerPolicy.disabled(moduleId)
                && !"keep".equals(FeaturesConfig.get().optionRaw(moduleId, "flagged", "off"));
    }

    /** Is sprint held off by the rule in force? */
    public static boolean sprintSuppressed() {
        return suppressed("sprint");
    }

    /** Does the rule in force currently affect anything? */
    public static boolean active() {
        Rule rule = current;
        if (rule == null) return false;
        // A map ban counts as active only if some overlay was wrapped. Otherwise nothing is
        // visibly hidden.
        if (rule.minimapsBanned() && minimapWrapped) return true;
        for (String id : rule.flaggedModules()) {
            if (suppressed(id)) return true;
        }
        for (String id : rule.blockedModules()) {
            // A blocked module counts only if the user enabled it, because blocking a module that
            // is already off changes nothing.
            if (FeaturesConfig.get().enabled(id)) return true;
        }
        return false;
    }

    /** Applies the rule matching the current server, if any. */
    public static void tick(Minecraft mc) {
        applyRule(ruleFor(mc));
    }

    private static Rule ruleFor(Minecraft mc) {
        ServerData server = mc.getCurrentServer();
        if (server == null || server.ip == null) return null;

        String raw = server.ip;
        String host = lastHost;
        // This is a reference comparison: the host is re-parsed whenever ServerData.ip holds a
        // different String object. An address that is equal but newly built is just parsed again.
        // These two fields are only touched from tick.
        if (raw != lastRawIp) {
            // Strip the port and any trailing dots, once per address.
            host = raw.trim().toLowerCase(Locale.ROOT);
            // Cutting at the first colon strips a port, for example "Play.Hypixel.net:25565" gives
            // "play.hypixel.net". A bracketed IPv6 literal is cut at its first colon and then
            // matches no rule.
            int port = host.indexOf(':');
            if (port >= 0) {
                host = host.substring(0, port);
            }
            // A trailing dot is removed, so "hypixel.net." matches the same rule as "hypixel.net".
            while (host.endsWith(".")) {
                host = host.substring(0, host.length() - 1);
            }
            lastHost = host;
            lastRawIp = raw;
        }
        for (Rule rule : RULES) {
            if (host.equals(rule.domain()) || host.endsWith(rule.dotDomain())) {
                return rule;
            }
        }
        return null;
    }

    private static void applyRule(Rule next) {
        Rule before = current;
        // Rules come from a fixed list, so identity is enough. Ticking while on the same server
        // changes nothing and logs nothing.
        if (before == next) return;
        current = next;

        Set<String> beforeIds = before == null ? Set.of() : before.blockedModules();
        Set<String> nextIds = next == null ? Set.of() : next.blockedModules();
        Minecraft mc = Minecraft.getInstance();

        // Newly blocked modules are switched off; released ones come back on.
        for (String id : nextIds) {
            // Only the difference between the two rules is settled. Modules blocked by both the
            // old and the new rule keep their current state when switching between servers.
            if (!beforeIds.contains(id)) settle(id, false, mc);
        }
        for (String id : beforeIds) {
            if (!nextIds.contains(id)) settle(id, true, mc);
        }

        // Moving between servers without a rule logs nothing.
        if (next != null) {
            DorlavioClient.LOGGER.info("Server rules for {}: {} module(s) off{}{}", next.domain(), nextIds.size(),
                    next.minimapsBanned() ? ", map mods hidden" : "",
                    next.flaggedModules().isEmpty() ? "" : ", flagged: " + String.join(", ", next.flaggedModules()));
        } else if (before != null) {
            DorlavioClient.LOGGER.info("Server rules lifted — everything follows user config again");
        }
    }

    /**
     * Toggles a module's effects when the rule changes, if the user enabled it and the server's
     * policy does not hold it off.
     */
    private static void settle(String id, boolean live, Minecraft mc) {
        Module module = FeaturesManager.byId(id);
        if (module != null && FeaturesConfig.get().enabled(id)
                && !ServerPolicy.disabled(id)) {
            module.onToggled(live, mc);
        }
    }

    /**
     * Wraps the Xaero and JourneyMap overlay elements so they skip rendering while the rule in
     * force bans map mods.
     */
    private static void wrapMinimapElement() {
        boolean any = false;
        any |= wrapElement(XAERO_HUD_ELEMENT);
        for (Identifier id : JOURNEYMAP_HUD_ELEMENTS) {
            any |= wrapElement(id);
        }
        // This is true if at least one overlay exists. With no map mod installed, a map ban alone
        // does not make active() report true.
        minimapWrapped = any;
    }

    private static boolean wrapElement(Identifier id) {
        try {
            HudElementRegistry.replaceElement(id, original -> (graphics, delta) -> {
                // The ban is checked on every frame, so wrapping once at startup still follows
                // rule changes without re-registering.
                if (minimapsBanned()) return; // map mods hidden by the rule in force
                original.extractRenderState(graphics, delta);
            });
            DorlavioClient.LOGGER.info("Server rules: map overlay {} is under compliance control", id);
            return true;
        } catch (Throwable absent) {
            // Missing element or API (LinkageError included): the screen filter still applies.
            return false;
        }
    }

    /** Refuses map screens while the rule in force bans map mods; any other screen passes. */
    public static Screen filterScreen(Screen screen) {
        if (screen != null && minimapsBanned()) {
            String name = screen.getClass().getName();
            for (String prefix : MAP_SCREEN_PREFIXES) {
                // Returning null in place of a map screen means the screen is not opened.
                if (name.startsWith(prefix)) return null;
            }
        }
        return screen;
    }
}
