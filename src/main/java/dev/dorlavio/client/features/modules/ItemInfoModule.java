/*
 * Shows a short-lived card with the name, enchantments and icon of whatever newly appears in the
 * main hand. Each tick, tick compares the held item and a hash of its enchantments with the last
 * ones seen, and on a real change arm freezes the card's text, icon copy and width and stamps
 * shownAt. Everything else reads alpha(), which turns time since shownAt into a fade-in, a hold
 * and a fade-out. contentKey buckets that alpha into 32 steps so the card repaints only per step,
 * paint draws the text at that opacity, and extractSprites draws the item icon through the GUI
 * pose.
 */
package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.AlphaComposite;
import java.awt.Composite;
import java.awt.Graphics2D;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.joml.Matrix3x2fStack;

/**
 * Item Info — when the item in your main hand changes, the new
 * item's name and enchantments fade up for a moment and then out.
 */
public final class ItemInfoModule extends HudModule {

    /**
     * The card's total life is the hold plus FADE_OUT_MS, so a 3 s duration keeps it visible for
     * 3000 + 460 = 3460 ms, with full opacity reached after FADE_IN_MS.
     */
    private static final long FADE_IN_MS = 140L;
    private static final long FADE_OUT_MS = 460L;
    /**
     * The lines array holds MAX_LINES + 1 entries, so the "+N more" row fits in the slot after the
     * last enchantment name.
     */
    private static final int MAX_LINES = 5;
    private static final float ROW_H = 15f;
    private static final float PAD_Y = 10f;
    private static final float PAD_X = 12f;
    private static final float CELL = 22f;
    private static final float TEXT_MAX = 210f;

    public ItemInfoModule() {
        super("iteminfo", "Item Info",
                "Name and enchantments of an item the moment it reaches your hand.");
    }

    @Override public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("enchants", "Enchantments", true),
                ModuleOption.bool("icon", "Icon", true),
                ModuleOption.slider("duration", "Show for", 3f, 1f, 10f, 1f, " s"));
    }

    @Override public HudAnchor defaultAnchor() { return HudAnchor.BOTTOM_RIGHT; }
    @Override public float defaultOffsetY() { return 120; }
    @Override public float defaultScale() { return 1.15f; }

    // Card content, frozen at sighting time.
    private final String[] lines = new String[MAX_LINES + 1];
    /**
     * Only the first lineCount entries of lines are valid; heightDp and paint both read this
     * count, and older entries past it are ignored.
     */
    private int lineCount;
    private String title = "";
    private ItemStack icon = ItemStack.EMPTY;
    /**
     * Zero means no card has been armed, and alpha() then returns 0.
     */
    private long shownAt;
    private float widthDp = 180f;

    /**
     * Converts the duration slider from seconds to milliseconds, e.g. 3.0 becomes 3000.
     */
    private long holdMillis() {
        return Math.round(floatOption("duration") * 1000f);
    }

    // ---------------------------------------- sighting tracker

    private Item lastItem;
    /**
     * Together with lastItem, this hash is the whole change test: the same item with a different
     * enchantment set counts as a new sighting.
     */
    private int lastEnchHash;
    private boolean primed;

    @Override
    public void tick(Minecraft mc) {
        // Disabling or leaving the world clears the tracker and hides any card, so the next
        // sighting starts unprimed again.
        if (!enabled() || mc.player == null) {
            primed = false;
            lastItem = null;
            shownAt = 0L;
            return;
        }
        ItemStack hand = mc.player.getMainHandItem();
        // An empty hand is tracked as a null item, so emptying the hand updates the tracker but
        // never shows a card (see the null check below).
        Item item = hand.isEmpty() ? null : hand.getItem();
        ItemEnchantments enchants = hand.isEmpty()
                ? ItemEnchantments.EMPTY : hand.getEnchantments();
        int hash = enchants.hashCode();
        // While nothing changes the card keeps fading on its own clock; holding the item does not
        // restart it.
        if (item == lastItem && hash == lastEnchHash) return;
        lastItem = item;
        lastEnchHash = hash;
        if (!primed) {
            // The first sighting (join, re-enable) is
            // buildup, not news.
            primed = true;
            return;
        }
        // Switching to an empty hand is recorded as seen but leaves the current card running.
        if (item == null) return;
        arm(hand, enchants);
    }

    /**
     * Everything the card shows is computed here once, so paint only reads stored fields; option
     * toggles take effect at the next sighting.
     */
    private void arm(ItemStack stack, ItemEnchantments enchants) {
        title = stack.getHoverName().getString();
        icon = stack.copy();
        int n = 0;
        if (boolOption("enchants") && !enchants.isEmpty()) {
            int rest = enchants.size();
            for (Holder<Enchantment> ench : enchants.keySet()) {
                // With seven enchantments, five names are written, rest drops to 2 and row five
                // becomes "+2 more", giving lineCount 6; with exactly five, the loop ends before
                // this branch and no overflow row is added.
                if (n == MAX_LINES) {
                    lines[n++] = "+" + rest + " more";
                    break;
                }
                lines[n++] = Enchantment.getFullname(ench,
                        enchants.getLevel(ench)).getString();
                rest--;
            }
        }
        lineCount = n;
        // Each text width is capped at TEXT_MAX before taking the widest; e.g. a 120 dp title with
        // the icon shown gives 24 + 30 + 120 + 8 = 182 dp, never below 150.
        float widest = Math.min(TEXT_MAX, valueDp(title));
        for (int i = 0; i < n; i++) {
            widest = Math.max(widest, Math.min(TEXT_MAX, detailDp(lines[i])));
        }
        float iconDp = boolOption("icon") ? 30f : 0f;
        widthDp = Math.max(150f, PAD_X * 2 + iconDp + widest + 8f);
        // Resetting keyStep forces contentKey to rebuild its key with the new prefix even if the
        // alpha step happens to match.
        keyStep = -1;
        // The prefix ties the content key to the card's title and row count, so a new card at the
        // same fade step still repaints.
        keyPrefix = title + " " + lineCount + " ";
        shownAt = System.currentTimeMillis();
    }

    /**
     * With a 3000 ms hold: elapsed 70 gives 0.5, 1000 gives 1, 3230 gives 1 - 230/460 = 0.5, and
     * anything past 3460 or before shownAt gives 0.
     */
    private float alpha() {
        if (shownAt == 0L) return 0f;
        long elapsed = System.currentTimeMillis() - shownAt;
        long hold = holdMillis();
        if (elapsed < 0 || elapsed > hold + FADE_OUT_MS) return 0f;
        if (elapsed < FADE_IN_MS) return (float) elapsed / FADE_IN_MS;
        if (elapsed > hold) return 1f - (float) (elapsed - hold) / FADE_OUT_MS;
        return 1f;
    }

    // ------------------------------------------------ HUD contract

    @Override public boolean transientWidget() { return true; }

    /**
     * The widget exists only while alpha is above zero, so it disappears on its own once the
     * fade-out ends.
     */
    @Override
    public boolean visible(Minecraft mc) {
        return alpha() > 0f;
    }

    @Override
    public boolean animating() {
        // Paints on fade-step changes through contentKey, not per frame.
        return false;
    }

    @Override public float widthDp(Minecraft mc) { return widthDp; }
    /**
     * Title band plus rows: three enchantment lines give 10·2 + 18 + 3·15 = 83 dp.
     */
    @Override public float heightDp(Minecraft mc) {
        return PAD_Y * 2 + 18f + lineCount * ROW_H;
    }

    // Fade quantization buckets the alpha into 32 steps so the card
    // re-rasterizes only on step changes, never every frame.
    private String keyPrefix = "  0 ";
    private int keyStep = -1;

    @Override
    public Object contentKey(Minecraft mc) {
        // Alpha maps to steps 0–32, e.g. 0.5 becomes 16; a new key string is built only when the
        // step moves.
        int step = Math.round(alpha() * 32f);
        if (step != keyStep) {
            keyStep = step;
            cachedKey = keyPrefix + step;
        }
        return cachedKey;
    }

    /**
     * Holds the last key built, returned unchanged until the fade step changes.
     */
    private String cachedKey = "";

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        float a = alpha();
        if (a <= 0f) {
            // The editor's dry card.
            plate(g, w, h, s);
            label(g, "item info", PAD_X * s, h / 2f, s);
            return;
        }
        // The composite is restored at the end so later painting on the same Graphics2D is not
        // left faded.
        Composite restore = g.getComposite();
        g.setComposite(AlphaComposite.getInstance(
                AlphaComposite.SRC_OVER, Math.min(1f, a)));

        plate(g, w, h, s);
        // The item itself — drawn through the pose pass.
        float textX = (PAD_X + (boolOption("icon") ? 30f : 0f)) * s;
        float textW = w - PAD_X * s - textX;
        value(g, title, textX, (PAD_Y + 9f) * s, s, textW);
        for (int i = 0; i < lineCount; i++) {
            // Row i is centred below the 18 dp title band; at scale 1 row 0 sits at 10 + 18 + 7.5
            // = 35.5.
            float cy = (PAD_Y + 18f + i * ROW_H + ROW_H / 2f) * s;
            detail(g, lines[i], textX, cy, s, textW);
        }
        g.setComposite(restore);
    }

    @Override
    public void extractSprites(GuiGraphicsExtractor g, Minecraft mc,
            float left, float top, int guiScale, float s) {
        // The icon is skipped below half alpha, so it appears midway through the fade-in and is
        // gone midway through the fade-out.
        if (!boolOption("icon") || icon.isEmpty() || alpha() < 0.5f) return;

        float size = CELL * s;
        // Pixel positions are converted to GUI units; the item is drawn
        // at 16 GUI units and scaled to the cell size.
        float gx = (left + PAD_X * s) / guiScale;
        float gy = (top + PAD_Y * s - 2f * s) / guiScale;
        // The item renders at 16 GUI units, so at s = 1 and GUI scale 2 the factor is 22 / 32 =
        // 0.6875, giving 11 GUI units, or 22 pixels.
        float factor = size / (16f * guiScale);
        Matrix3x2fStack pose = g.pose();
        // Push and pop keep the translate and scale local to this one item.
        pose.pushMatrix();
        pose.translate(gx, gy);
        pose.scale(factor, factor);
        g.item(icon, 0, 0);
        pose.popMatrix();
    }
}
