package dev.dorlavio.client.presence;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/**
 * Who else among your Dorlavio friends is hosting a world, and at what e4mc address.
 *
 * <p>Entries arrive from lookup responses ({@link #sync}) and pushed updates
 * ({@link #applyPush}); a new or changed address is announced in chat with a
 * Join button.
 */
public final class RemoteHosting {
    private static final Map<UUID, String> HOSTS = new ConcurrentHashMap<>();
    private static final int MAX_NAMES = 256;
    /**
     * Access order plus removeEldestEntry makes this an LRU table of 256; a get reorders entries,
     * so every access holds the NAMES lock.
     */
    private static final Map<UUID, String> NAMES = new LinkedHashMap<UUID, String>(32, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<UUID, String> eldest) {
            return size() > MAX_NAMES;
        }
    };

    private static final MethodHandle GET_CHAT;
    private static final MethodHandle GUI_HUD;
    /**
     * Decided once at class load; if neither accessor resolves, GET_CHAT stays null and
     * announcements are skipped.
     */
    private static final boolean CHAT_ON_GUI;
    static {
        MethodHandle getChat = null, guiHud = null;
        var lookup = java.lang.invoke.MethodHandles.publicLookup();
        Class<?> holder;
        boolean onGui;
        try {
            // newer layouts keep `getChat` on a Hud reached through Gui.hud;
            // older ones carry it on Gui itself
            holder = Class.forName("net.minecraft.client.gui.Hud");
            onGui = false;
        } catch (ClassNotFoundException olderLayout) {
            holder = net.minecraft.client.gui.Gui.class;
            onGui = true;
        }
        try {
            getChat = lookup.findVirtual(holder, "getChat", java.lang.invoke.MethodType.methodType(ChatComponent.class));
            if (!onGui) guiHud = lookup.findGetter(net.minecraft.client.gui.Gui.class, "hud", holder);
        } catch (ReflectiveOperationException fatal) {
            DorlavioClient.LOGGER.error("Dorlavio presence: no chat accessor", fatal);
        }
        GET_CHAT = getChat; GUI_HUD = guiHud; CHAT_ON_GUI = onGui;
    }

    private RemoteHosting() {}

    /** Records a display name for a player; the table keeps the most recently used entries only. */
    public static void rememberName(UUID id, String name) {
        if (name == null || name.isEmpty()) return;
        synchronized (NAMES) { NAMES.put(id, name); }
    }

    public static String nameOf(UUID id) {
        synchronized (NAMES) {
            String name = NAMES.get(id);
            if (name != null) return name;
        }
        // Unknown players show as the first 8 UUID characters, e.g. "3f2a9c1e".
        return id.toString().substring(0, 8);
    }

    /**
     * Reconciles {@code incoming} against only the players that were asked about:
     * an asked player missing from {@code incoming} is no longer hosting, while
     * hosts that were not asked about are left as they are.
     */
    public static void sync(Map<UUID, String> incoming, Set<UUID> asked, UUID self) {
        for (Map.Entry<UUID, String> entry : incoming.entrySet()) {
            put(entry.getKey(), entry.getValue(), self);
        }
        for (UUID id : asked) {
            // Only asked players are removed; hosts outside this lookup survive, as the method
            // comment says.
            if (!incoming.containsKey(id)) HOSTS.remove(id);
        }
    }

    /** Applies a pushed update; a null address means the host stopped. */
    public static void applyPush(UUID id, String address, UUID self) {
        if (address == null) HOSTS.remove(id);
        else put(id, address, self);
    }

    private static void put(UUID id, String address, UUID self) {
        // Your own hosting is never listed or announced.
        if (id.equals(self)) return;
        // an address outside the e4mc relay must not become a Join button
        if (!PresenceEndpoint.isE4mcRelay(address)) {
            DorlavioClient.LOGGER.debug("Dorlavio presence: ignoring a hosting address outside e4mc.link");
            return;
        }
        String previous = HOSTS.put(id, address);
        // Announces only a new host or a changed address; repeating the same address is silent.
        if (!address.equals(previous)) announce(id, address);
    }

    public static String addressOf(UUID id) {
        return HOSTS.get(id);
    }

    public static boolean isHosting(UUID id) {
        return HOSTS.containsKey(id);
    }

    /** Resolves a remembered name or a UUID prefix of at least 8 characters to a host. */
    public static UUID resolve(String token) {
        synchronized (NAMES) {
            for (Map.Entry<UUID, String> entry : NAMES.entrySet()) {
                // Names match case-insensitively, and only for players currently hosting.
                if (entry.getValue().equalsIgnoreCase(token)
                        && HOSTS.containsKey(entry.getKey())) return entry.getKey();
            }
        }
        for (UUID id : HOSTS.keySet()) {
            // Prefixes shorter than 8 characters never match, so one letter cannot pick an
            // arbitrary host.
            if (id.toString().regionMatches(true, 0, token, 0, token.length())
                    && token.length() >= 8) return id;
        }
        return null;
    }

    public static Set<UUID> hosts() {
        // A snapshot, so callers can iterate while pushes change the map.
        return Set.copyOf(HOSTS.keySet());
    }

    public static void clear() {
        // Names are kept; only hosting entries are dropped.
        HOSTS.clear();
    }

    private static void announce(UUID id, String address) {
        Minecraft mc = Minecraft.getInstance();
        // Chat is touched only on the client thread, because put can be called from network or
        // lookup threads.
        mc.execute(() -> {
            ChatComponent chat = chat(mc);
            if (chat == null) return;
            String name = nameOf(id);
            Component join = Component.literal("[Join]").withStyle(style -> style
                    .withColor(ChatFormatting.WHITE).withUnderlined(true)
                    .withClickEvent(new ClickEvent.RunCommand("/dorlavio join " + name))
                    .withHoverEvent(new HoverEvent.ShowText(Component.literal(address)
                            .withStyle(ChatFormatting.GRAY))));
            chat.addClientSystemMessage(Component.empty()
                    .append(DorlavioUsers.badge())
                    .append(Component.literal(" " + name + " is hosting a world  ")
                            .withStyle(ChatFormatting.GRAY))
                    .append(join));
        });
    }

    private static ChatComponent chat(Minecraft mc) {
        if (GET_CHAT == null || mc.gui == null) return null;
        try {
            // Gui is read again on each call, so it follows the current Gui instance.
            Object holder = CHAT_ON_GUI ? mc.gui : (Object) GUI_HUD.invoke((net.minecraft.client.gui.Gui) mc.gui);
            return holder == null ? null : (ChatComponent) GET_CHAT.invoke(holder);
        } catch (Throwable unavailable) {
            // no chat to announce into; the announcement is skipped
            return null;
        }
    }
}
