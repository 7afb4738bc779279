package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;

/**
 * The server the player is connected to, optionally by its name instead of its address.
 *
 * <p>"Hide" swaps the address for bullets, so it's safe to show on streams.
 */
public final class ServerAddressModule extends HudModule {
    private static final String HIDDEN = "• • •";

    public ServerAddressModule() {
        super("serveraddress", "Server Address", "The server you're connected to — hideable for streams.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("hide", "Hide", false),
                ModuleOption.bool("name", "Name", false));
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.TOP_LEFT;
    }


    @Override
    public float defaultOffsetY() {
        return 176f;
    }

    @Override
    public float defaultScale() {
        return 1.15f;
    }

    // Cache keys on the connection object and the option flags, so "hide"/"name" toggles
    // re-resolve too, without rebuilding the text every frame.
    private Object lastServer = this;
    private int lastFlags = -1;
    private boolean lastLocal;
    private String cachedText = "—";

    private String resolve(Minecraft mc, boolean hide, boolean byName) {
        // Singleplayer and Realm are checked before the hide flag, so their labels still show
        // while hide is on.
        if (mc.hasSingleplayerServer()) return "Singleplayer";
        ServerData data = mc.getCurrentServer();
        if (data == null) return "—";
        if (data.isRealm()) return "Realm";
        if (hide) return HIDDEN;
        // A name that is null or blank falls back to the address. An address that is null or blank
        // shows as a dash.
        if (byName && data.name != null && !data.name.isBlank()) return data.name;
        return data.ip != null && !data.ip.isBlank() ? data.ip : "—";
    }

    private static final float VALUE_X = 64f, PAD_R = 12f;
    private static final float VALUE_MAX = 220f;

    @Override
    public float widthDp(Minecraft mc) {
        refresh(mc);
        // A long address shouldn't pull the plate wide — the value is clipped inside it instead.
        float text = Math.min(VALUE_MAX, valueDp(cachedText));
        return Math.max(122f, VALUE_X + text + PAD_R);
    }

    @Override
    public float heightDp(Minecraft mc) {
        return 34f;
    }

    private void refresh(Minecraft mc) {
        boolean hide = boolOption("hide"), byName = boolOption("name");
        // Both flags are packed into bits 0 and 1, so a toggle of either one changes the key and
        // triggers a rebuild.
        int flags = (hide ? 1 : 0) | (byName ? 2 : 0);
        Object server = mc.getCurrentServer();
        boolean local = mc.hasSingleplayerServer();
        // The comparison is by reference, so switching to a different ServerData object
        // re-resolves the text even if the address is the same.
        if (server == lastServer && flags == lastFlags && local == lastLocal) return;
        lastServer = server;
        lastFlags = flags;
        lastLocal = local;
        cachedText = resolve(mc, hide, byName);
    }

    @Override
    public Object contentKey(Minecraft mc) {
        refresh(mc);
        // The resolved text is the key, so the plate redraws only when the shown string changes.
        return cachedText;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        refresh(mc);
        plate(g, w, h, s);
        float cy = h / 2f;
        label(g, "server", 12f * s, cy, s);
        // maxDp: clip inside the plate, not over it.
        value(g, cachedText, VALUE_X * s, cy, s, w - (VALUE_X + PAD_R) * s);
    }
}
