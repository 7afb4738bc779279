package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.Typeface;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Armor, optionally plus the damageable held items, each in its own well
 * with a durability readout: a count, a percentage or a bar.
 *
 * <p>The plate and readouts paint in {@link #paint}; the item icons are
 * drawn separately in {@link #extractSprites}.
 */
public final class ArmorHudModule extends HudModule {
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /** dp geometry. */
    private static final float CELL = 26f, PAD = 8f, CELL_Y = 5f, NUM_CY = 38f;

    public ArmorHudModule() {
        super("armor", "Armor", "Your armor, and how close each piece is to breaking.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.choice("durability", "Durability", "count", "count", "percent", "bar"),
                ModuleOption.bool("hands", "Held items", false));
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.CENTER_RIGHT;
    }

    /** head, chest, legs, feet — plus the damageable held items while the
     *  option asks — rebuilt once per tick (or when the player or options
     *  change), together with the content key. */
    private List<ItemStack> stacks(Minecraft mc) {
        boolean hands = boolOption("hands");
        String dur = option("durability");
        // The cache is rebuilt when the tick, player, hands option or durability mode changes, so
        // several calls within one frame share one list and one key.
        if (mc.player.tickCount != cachedTick || mc.player.getId() != cachedPlayerId
                || hands != cachedHands || !dur.equals(cachedMode)) {
            cachedTick = mc.player.tickCount;
            cachedPlayerId = mc.player.getId();
            cachedHands = hands;
            cachedMode = dur;
            ArrayList<ItemStack> list = new ArrayList<>(6);
            for (EquipmentSlot slot : ARMOR) {
                list.add(mc.player.getItemBySlot(slot));
            }
            if (hands) {
                ItemStack main = mc.player.getMainHandItem();
                if (main.isDamageableItem()) list.add(main);
                ItemStack off = mc.player.getOffhandItem();
                if (off.isDamageableItem()) list.add(off);
            }
            cachedStacks = list;
            StringBuilder key = new StringBuilder(48);
            for (ItemStack stack : list) {
                // The key records item, damage and damageability per slot, plus the mode, so any
                // durability change or swap alters the content key and forces a repaint.
                key.append(stack.isEmpty() ? "-" : stack.getItem().toString())
                        .append(':').append(stack.getDamageValue())
                        .append(stack.isDamageableItem() ? '!' : '.').append(';');
            }
            cachedKey = key.append(dur).toString();
        }
        return cachedStacks;
    }

    /** last build's stacks, their signature, and the state they were built
     *  under. */
    private List<ItemStack> cachedStacks = List.of();
    private String cachedKey = "";
    private int cachedTick = Integer.MIN_VALUE;
    private int cachedPlayerId = Integer.MIN_VALUE;
    private boolean cachedHands;
    private String cachedMode = "";

    /** Shown while anything is worn or held. */
    @Override
    public boolean visible(Minecraft mc) {
        if (mc.player == null) return false;
        for (ItemStack stack : stacks(mc)) {
            if (!stack.isEmpty()) return true;
        }
        return false;
    }

    /** both pads + cells + 4dp gaps. */
    @Override
    public float widthDp(Minecraft mc) {
        int cells = stacks(mc).size();
        // Example: four armor cells give 16 + 104 + 12 = 132dp; with both hands it is six cells,
        // 16 + 156 + 20 = 192dp.
        return 2f * PAD + cells * CELL + (cells - 1) * 4f;
    }

    /** icon row only when nothing has a durability readout; otherwise the
     *  number or bar row sits beneath. */
    @Override
    public float heightDp(Minecraft mc) {
        boolean anyReadout = false;
        for (ItemStack stack : stacks(mc)) {
            if (!stack.isEmpty() && stack.isDamageableItem()) {
                anyReadout = true;
                break;
            }
        }
        if (!anyReadout) return CELL + 2f * CELL_Y;
        // Reads cachedMode, which the stacks(mc) call above has just refreshed.
        return "bar".equals(cachedMode) ? 32f + 8f : 48f;
    }

    /** the signature built alongside the stacks. */
    @Override
    public Object contentKey(Minecraft mc) {
        // Called only to refresh cachedKey for the current tick before returning it.
        stacks(mc);
        return cachedKey;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        plate(g, w, h, s);
        String mode = option("durability");
        Font numFont = Typeface.semibold(9.5f * s, 0f);
        List<ItemStack> stacks = stacks(mc);
        float x = PAD * s;
        for (ItemStack stack : stacks) {
            float cw = CELL * s;
            Ink.fillRound(g, x, CELL_Y * s, cw, cw, 6f * s, Ink.WELL);
            if (!stack.isEmpty() && stack.isDamageableItem()) {
                // Remaining fraction, e.g. 100 damage of 400 max gives 0.75.
                float frac = 1f - (stack.getDamageValue() / (float) stack.getMaxDamage());
                if ("bar".equals(mode)) {
                    float barW = cw - 4f * s, barY = h - 7f * s;
                    int barH = Math.round(2f * s);
                    g.setColor(Ink.WELL);
                    g.fillRoundRect(Math.round(x + 2f * s), Math.round(barY), Math.round(barW), barH, barH, barH);
                    g.setColor(frac > 0.25f ? Ink.TRACK : Ink.DANGER);
                    g.fillRoundRect(Math.round(x + 2f * s), Math.round(barY),
                            Math.round(barW * Math.max(0.02f, frac)), barH, barH, barH);
                } else {
                    String text = "percent".equals(mode)
                            ? Math.round(frac * 100f) + "%"
                            : Integer.toString(stack.getMaxDamage() - stack.getDamageValue());
                    // The text may overhang the cell by 2dp each side before it is shrunk to fit.
                    Typeface.drawCentered(g, numFont, Typeface.fit(numFont, text, cw + 4f * s), x + cw / 2f,
                            NUM_CY * s, frac > 0.25f ? Ink.TEXT_MID : Ink.TEXT_HI, true);
                }
            }
            // The step must match extractSprites so each icon lands over its well.
            x += (CELL + 4f) * s;
        }
    }

    /** the item icons, placed over the wells. */
    @Override
    public void extractSprites(GuiGraphicsExtractor graphics, Minecraft mc, float pxX, float pxY, int guiScale, float s) {
        List<ItemStack> stacks = stacks(mc);
        // The extra 4dp centres the 18dp icon in the 26dp well: (26 - 18) / 2.
        float x = pxX + PAD * s + 4f * s;
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) {
                // scale the 16px icon to 18dp via a pose scale
                float iconPx = 18f * s;
                float guiX = x / guiScale, guiY = (pxY + 9f * s) / guiScale;
                // Converts the 16 GUI-unit icon to 18dp of pixels; at s = 2 and gui scale 2,
                // factor = 36 / 32 = 1.125.
                float factor = iconPx / (16f * guiScale);
                Matrix3x2fStack pose = graphics.pose();
                pose.pushMatrix();
                pose.translate(guiX, guiY);
                pose.scale(factor, factor);
                graphics.item(stack, 0, 0);
                // Popped per item so the scale never compounds across the row.
                pose.popMatrix();
            }
            x += (CELL + 4f) * s;
        }
    }
}
