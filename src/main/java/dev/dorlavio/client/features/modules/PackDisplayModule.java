package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.server.packs.repository.Pack;

/** Shows the top resource pack (the one that wins the conflict). */
public final class PackDisplayModule extends HudModule {
    // One poll a second is plenty and far cheaper than re-gathering the pack list every frame.
    private static final long POLL_MS = 1000;

    public PackDisplayModule() {
        super("packdisplay", "Pack Display", "The resource pack currently on top.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(ModuleOption.bool("count", "Extra count", true));
    }

    @Override
    public dev.dorlavio.client.features.HudAnchor defaultAnchor() { return dev.dorlavio.client.features.HudAnchor.TOP_LEFT; }
    @Override
    public float defaultOffsetY() { return 220; }
    @Override
    public float defaultScale() { return 1.15f; }

    private long polledAt;
    private String topPack = "None", cachedText = "None", cachedSuffix = "";
    private boolean cachedCount = true;
    private float topPackDp, suffixDp;
    private int extra;

    /** Re-reads the selected packs at most once per POLL_MS, or at once when the count option changes. */
    private void poll(Minecraft mc) {
        long now = System.currentTimeMillis();
        boolean count = boolOption("count");
        // A zero polledAt means never polled, so the first call always reads the packs.
        if (polledAt != 0 && now - polledAt < POLL_MS && count == cachedCount) return;
        polledAt = now;
        cachedCount = count;
        String top = null;
        // Lowest priority first; the last non-required pack is the one on top.
        int chosen = 0;
        // getSelectedPacks runs lowest to highest priority, so after the loop top holds the last
        // non-required pack.
        for (Pack pack : mc.getResourcePackRepository().getSelectedPacks()) {
            if (pack.isRequired()) continue;
            chosen++;
            top = pack.getTitle().getString();
        }
        topPack = top == null ? "None" : clean(top);
        // Counts the other user-chosen packs; with three chosen the suffix reads "  +2".
        extra = Math.max(0, chosen - 1);
        cachedSuffix = count && extra > 0 ? "  +" + extra : "";
        cachedText = topPack + cachedSuffix;
        topPackDp = valueDp(topPack);
        suffixDp = valueDp(cachedSuffix);
    }

    /** Strips formatting codes (the section sign and the character after it) and turns line
     *  breaks into spaces. */
    private static String clean(String raw) {
        StringBuilder out = new StringBuilder(raw.length());
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Skips the section sign and the code character after it; a trailing lone sign ends
            // the loop.
            if (c == '§') { i++; continue; }
            out.append(c == '\n' || c == '\r' ? ' ' : c);
        }
        String text = out.toString().trim();
        // A title made only of codes or spaces also shows as "None".
        return text.isEmpty() ? "None" : text;
    }

    private String suffix() { return cachedSuffix; }

    // A long pack name counts at most VALUE_MAX towards the width.
    private static final float VALUE_X = 48, PAD_R = 12, VALUE_MAX = 190;

    @Override
    public float widthDp(Minecraft mc) {
        poll(mc);
        // The suffix is always fully counted; only the pack name is capped at VALUE_MAX.
        return Math.max(100, VALUE_X + Math.min(VALUE_MAX, topPackDp) + suffixDp + PAD_R);
    }

    @Override
    public float heightDp(Minecraft mc) { return 34; }

    @Override
    public Object contentKey(Minecraft mc) {
        poll(mc);
        return cachedText;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        poll(mc);
        plate(g, w, h, s);
        float cy = h / 2f;
        String suffix = suffix();
        float right = w - PAD_R * s;
        label(g, "pack", 12 * s, cy, s);
        // The name gets the room left of the suffix, so a long name is fitted and the "+N" stays
        // visible.
        value(g, topPack, VALUE_X * s, cy, s, right - suffixDp * s - VALUE_X * s);
        if (!suffix.isEmpty()) valueRight(g, suffix, right, cy, s);
    }
}
