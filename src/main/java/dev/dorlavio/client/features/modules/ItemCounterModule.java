package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.ui.slate.Ink;

import java.awt.Graphics2D;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/**
 * Item Counter - shows how many of the held item (main hand, or off-hand when that option is on)
 * the whole inventory holds, optionally with the item's icon and name.
 *
 * <p>The inventory is scanned at most once per tick.
 */
public final class ItemCounterModule extends HudModule {

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("name", "Item name", true),
                ModuleOption.bool("icon", "Icon", true),
                ModuleOption.bool("offhand", "Off-hand", false));
    }

    /* Layout in dp: plate padding, icon well size, and the widest the name may get. */
    private static final float PAD = 10f;
    private static final float CELL = 22f;
    private static final float NAME_MAX = 150f;

    public ItemCounterModule() {
        super("itemcounter", "Item Counter",
                "How many of the held item you have in total.");
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.BOTTOM_CENTER;
    }

    @Override
    public float defaultOffsetY() {
        return 78f;
    }

    @Override
    public float defaultScale() {
        return 1.15f;
    }

    private ItemStack held = ItemStack.EMPTY;
    private Item cachedItem;
    private int count;
    private String countText = "0";
    private String nameText = "";

    /* Measured widths of the two texts and the content key they belong to. */
    private float countTextDp, nameTextDp;
    private String cachedKey = "";

    /* Rescan at most once per tick, or sooner when the player or an option changes. */
    private int cachedTick = Integer.MIN_VALUE;
    private int cachedPlayerId = Integer.MIN_VALUE;
    private boolean cachedOffhand, cachedIcon, cachedName;

    private void refresh(Minecraft mc) {
        if (mc.player == null) return;
        boolean offhand = boolOption("offhand");
        boolean icon = boolOption("icon");
        boolean name = boolOption("name");
        // Rescans when the tick, the player entity or any of the three options has changed; within
        // the same tick the earlier result is reused.
        if (mc.player.tickCount == cachedTick && mc.player.getId() == cachedPlayerId
                && offhand == cachedOffhand && icon == cachedIcon && name == cachedName) return;
        cachedTick = mc.player.tickCount;
        cachedPlayerId = mc.player.getId();
        cachedOffhand = offhand;
        cachedIcon = icon;
        cachedName = name;

        ItemStack hand = offhand ? mc.player.getOffhandItem() : mc.player.getMainHandItem();
        if (hand.isEmpty()) {
            // An empty hand clears cachedItem, which makes visible() hide the widget.
            held = ItemStack.EMPTY;
            cachedItem = null;
            count = 0;
            countText = "0";
            nameText = "";
            remeasure(icon, name);
            return;
        }
        Item item = hand.getItem();
        int total = 0;
        Inventory inventory = mc.player.getInventory();
        int size = inventory.getContainerSize();
        for (int slot = 0; slot < size; slot++) {
            ItemStack stack = inventory.getItem(slot);
            // Items are matched by type only, so stacks with other components, such as different
            // enchantments, are counted as well.
            if (!stack.isEmpty() && stack.getItem() == item) total += stack.getCount();
        }

        // The stack is copied for the icon only when the held item changes, not on every rescan.
        if (item != cachedItem) {
            held = hand.copy();
            cachedItem = item;
            nameText = hand.getHoverName().getString();
        }
        if (total != count) {
            count = total;
            countText = Integer.toString(total);
        }
        remeasure(icon, name);
    }

    private void remeasure(boolean icon, boolean name) {
        countTextDp = valueDp(countText);
        nameTextDp = detailDp(nameText);
        // The key holds both texts and both option flags, so any change in what is drawn changes
        // the key.
        cachedKey = countText + "/" + nameText + "/"
                + (icon ? 'i' : '-') + (name ? 'n' : '-');
    }

    @Override
    public boolean transientWidget() {
        return true;
    }

    @Override
    public boolean visible(Minecraft mc) {
        if (mc.player == null) return false;
        refresh(mc);
        return cachedItem != null;
    }

    /** The count's left edge in dp: past the icon well when the icon is shown. Measure and paint
        both read it so they stay in step. */
    private float countX() {
        // 10 dp padding, plus a 28 dp icon column (22 dp well and 6 dp gap) when the icon is on,
        // plus 4 dp: 42 dp with the icon, 14 dp without.
        return 10f + (boolOption("icon") ? 28f : 0f) + 4f;
    }

    /** The name's left edge: past the count's measured width. */
    private float nameX() {
        return countX() + countTextDp + 14f;
    }

    @Override
    public float widthDp(Minecraft mc) {
        refresh(mc);
        // Without a name, the width ends 10 dp past the count (nameX minus the 14 dp gap plus 4);
        // the name is capped at NAME_MAX.
        float width = nameX() - 4f;
        if (boolOption("name") && !nameText.isEmpty()) {
            width = nameX() + Math.min(NAME_MAX, nameTextDp);
        }
        // Never narrower than 84 dp.
        return Math.max(84f, width + 10f);
    }

    @Override
    public float heightDp(Minecraft mc) {
        return 34f;
    }

    @Override
    public Object contentKey(Minecraft mc) {
        refresh(mc);
        return cachedKey;
    }

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        refresh(mc);
        plate(g, w, h, s);
        float cy = h / 2f;
        if (boolOption("icon")) {
            Ink.fillRound(g, 10f * s, cy - CELL * s / 2f, CELL * s, CELL * s, 6f * s, Ink.WELL);
        }
        value(g, countText, countX() * s, cy, s);
        if (boolOption("name") && !nameText.isEmpty()) {
            float x = nameX() * s;
            // The last argument is the width left before the right padding, which limits how wide
            // the name is drawn.
            detail(g, nameText, x, cy, s, w - 10f * s - x);
        }
    }

    /* Draws the held item about 17 dp wide, placed over the icon well. */
    @Override
    public void extractSprites(GuiGraphicsExtractor graphics, Minecraft mc,
                               float pxX, float pxY, int guiScale, float s) {
        if (!boolOption("icon") || held.isEmpty()) return;
        float iconPx = 17f * s;
        // Pixel positions are turned into GUI units by dividing by guiScale; the 17 dp icon sits
        // 2.5 dp inside the 22 dp well, at x 10 + 2.5 and y 6 + 2.5.
        float guiX = (pxX + 12.5f * s) / guiScale;
        float guiY = (pxY + 6f * s + 2.5f * s) / guiScale;
        // An item is drawn 16 GUI units wide, so this scale makes it 17*s pixels; at s 1 and
        // guiScale 2 that is 17/32.
        float factor = iconPx / (16f * guiScale);
        Matrix3x2fStack pose = graphics.pose();
        pose.pushMatrix();
        pose.translate(guiX, guiY);
        pose.scale(factor, factor);
        graphics.item(held, 0, 0);
        pose.popMatrix();
    }
}
