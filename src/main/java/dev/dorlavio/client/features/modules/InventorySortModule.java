package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.FeaturesConfig;
import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.ui.slate.Ink;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;

/**
 * Inventory Tidy - sorts the main inventory or the storage container under the mouse with the
 * sort key, and lets slots of the main inventory be locked with Alt + left-click.
 *
 * <ul>
 *   <li>The sort key tidies the section the hovered slot belongs to: the player's main 3x9 grid,
 *   or the storage container's own slots.</li>
 *   <li><b>Alt + left-click</b> locks or unlocks a main-inventory slot. A locked slot is skipped by
 *   the sort and refuses shift-click.</li>
 *   <li>A locked slot gets a small mark in its top-right corner.</li>
 * </ul>
 *
 * The sort runs on a simulation of the area and records the plain pick-up/put-down clicks that
 * bring it about:
 *
 * <ul>
 *   <li><b>Phase 1</b> merges partial stacks of the same item.</li>
 *   <li><b>Phase 2</b> fetches the wanted stack into each slot, front to back.</li>
 * </ul>
 *
 * The plan is only used when the simulation ends with nothing on the cursor and stays within the
 * click budget. The clicks are then sent a few per tick ("Clicks per tick" option) while the same
 * screen stays open; anything else drops the plan.
 */
public final class InventorySortModule extends Module {

    /** Main inventory, as container indices: the hotbar is 0..8. */
    private static final int MAIN_FIRST = 9;
    /**
     * The main grid is container slots 9..35 inclusive, so MAIN_LAST - MAIN_FIRST + 1 equals
     * MAIN_SIZE; the lock array is sized 36 so these indices can be used directly.
     */
    private static final int MAIN_LAST = 35;
    private static final int MAIN_SIZE = 27;

    /** Config option holding the locked slots as a comma-separated list. */
    private static final String LOCKS_KEY = "lockedSlots";

    /**
     * Set by the constructor so the static hooks can reach the module; while it is null every hook
     * does nothing.
     */
    private static InventorySortModule instance;

    /**
     * The running sort: menu slot indices to click in order, the next one to send, the area it
     * covers and the screen and container it was built for. Cleared as soon as any of these no
     * longer hold; pressing the key again cancels it.
     */
    private int[] plan;
    private int planAt;
    private int[] planArea;
    /**
     * Compared with the menu's containerId in pump and trigger, so a menu replaced under the same
     * screen object still drops the plan.
     */
    private int planContainerId;
    private AbstractContainerScreen<?> planScreen;

    private boolean[] locks;
    private String locksRaw;

    public InventorySortModule() {
        super("inventorysort", "Inventory Tidy",
                "Sort the inventory or chest under the mouse with R, and lock slots (Alt + click) "
                        + "so the sort and shift-click leave them alone.",
                Category.GAMEPLAY);
        instance = this;
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.slider("rate", "Clicks per tick", 6f, 2f, 12f, 1f,
                        ""),
                ModuleOption.bool("marks", "Show lock marks", true));
    }

    private int rate() {
        return Math.round(floatOption("rate"));
    }

    // ---------------------------------------------------------------- enabling

    /**
     * Switching it off with a sort still running stops the sort.
     */
    @Override
    public void onToggled(boolean enabled, Minecraft mc) {
        if (!enabled) clearPlan();
    }

    // ---------------------------------------------------------------- locking

    /**
     * The locked set, parsed again only when the stored string changes.
     */
    private boolean[] locks() {
        String raw = FeaturesConfig.get().optionRaw(id(), LOCKS_KEY, "");
        if (locks == null || !raw.equals(locksRaw)) {
            // Indices 0..8 stay false; only 9..35 from the stored string are kept, and entries
            // that are not numbers or lie outside that range are skipped.
            boolean[] next = new boolean[36];
            for (String part : raw.split(",")) {
                String trimmed = part.trim();
                if (trimmed.isEmpty()) continue;
                try {
                    int slot = Integer.parseInt(trimmed);
                    if (slot >= MAIN_FIRST && slot <= MAIN_LAST) next[slot] = true;
                } catch (NumberFormatException ignored) {
                }
            }
            locks = next;
            locksRaw = raw;
        }
        return locks;
    }

    private void toggleLock(int containerSlot) {
        boolean[] current = locks();
        // Callers pass only 9..35, so the index is always inside the 36-slot array.
        current[containerSlot] = !current[containerSlot];
        StringBuilder out = new StringBuilder();
        for (int slot = MAIN_FIRST; slot <= MAIN_LAST; slot++) {
            if (!current[slot]) continue;
            if (!out.isEmpty()) out.append(',');
            out.append(slot);
        }
        // locksRaw is updated before the save, so the next locks() call finds the string unchanged
        // and keeps this array instead of parsing it again.
        locksRaw = out.toString();
        FeaturesConfig.get().setOption(id(), LOCKS_KEY, locksRaw);
    }

    /**
     * True when this slot is locked and is one of the player's own main-inventory slots.
     *
     * <p>Null-safe. The container has to be the player's inventory: a chest also has indices
     * 9-35.
     */
    public static boolean isLocked(Slot slot) {
        InventorySortModule self = instance;
        if (self == null || slot == null || !self.enabled()) return false;
        Minecraft mc = Minecraft.getInstance();
        // Comparing the container by identity keeps chest slots 9..35 from being read as locked.
        if (mc.player == null || slot.container != mc.player.getInventory()) return false;
        int containerSlot = slot.getContainerSlot();
        return containerSlot >= MAIN_FIRST && containerSlot <= MAIN_LAST
                && self.locks()[containerSlot];
    }

    // ---------------------------------------------------------------- keys

    /**
     * The sort key starts (or cancels) a sort, but only over a screen this tidy understands.
     * Returns true when the key was consumed.
     */
    public static boolean onSortKey(AbstractContainerScreen<?> screen, KeyEvent event, Slot hovered) {
        InventorySortModule self = instance;
        if (self == null || !self.enabled()) return false;
        KeyMapping key = FeaturesManager.sortKey;
        // An unbound or missing key mapping never consumes the event.
        if (key == null || key.isUnbound() || !key.matches(event)) return false;
        if (!handles(screen)) return false;
        self.trigger(Minecraft.getInstance(), screen, hovered);
        return true;
    }

    /**
     * Survival inventory and the standard storage menus.
     *
     * <p>Creative is refused: its slots are not a real inventory to tidy.
     */
    private static boolean handles(AbstractContainerScreen<?> screen) {
        if (screen instanceof CreativeModeInventoryScreen) return false;
        AbstractContainerMenu menu = screen.getMenu();
        return menu instanceof InventoryMenu || isStorage(menu);
    }

    private static boolean isStorage(AbstractContainerMenu menu) {
        return menu instanceof ChestMenu || menu instanceof ShulkerBoxMenu
                || menu instanceof HopperMenu || menu instanceof DispenserMenu;
    }

    // ---------------------------------------------------------------- locking (mouse)

    /**
     * Alt + left-click on a main-inventory slot toggles its lock and consumes the click.
     * Creative screens are ignored.
     */
    public static boolean onLockClick(AbstractContainerScreen<?> screen,
                                      MouseButtonEvent event, Slot hovered) {
        InventorySortModule self = instance;
        if (self == null || !self.enabled()) return false;
        if (hovered == null || screen instanceof CreativeModeInventoryScreen) return false;
        // Only button 0 with Alt held counts; other clicks pass through to the screen.
        if (event.button() != 0 || !event.hasAltDown()) return false;
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || hovered.container != mc.player.getInventory()) return false;
        int containerSlot = hovered.getContainerSlot();
        if (containerSlot < MAIN_FIRST || containerSlot > MAIN_LAST) return false;
        self.toggleLock(containerSlot);
        return true;
    }

    // ---------------------------------------------------------------- shift-click

    /**
     * True when a shift-click (quick move) targets a locked slot and must be blocked.
     */
    public static boolean blocksQuickMove(Slot slot, ContainerInput input) {
        // Only QUICK_MOVE is blocked; plain pick-up clicks on a locked slot still go through.
        return input == ContainerInput.QUICK_MOVE && isLocked(slot);
    }

    // ---------------------------------------------------------------- sorting


    /**
     * A manual click on the screen being sorted cancels the sort, since the plan no longer
     * matches the slots.
     */
    public static void onManualSlotClick(AbstractContainerScreen<?> screen) {
        InventorySortModule self = instance;
        if (self != null && self.plan != null && self.planScreen == screen) self.clearPlan();
    }

    /**
     * Sends the next batch of planned clicks, up to the "Clicks per tick" option.
     */
    public static void onContainerTick(AbstractContainerScreen<?> screen) {
        InventorySortModule self = instance;
        if (self != null && self.plan != null) self.pump(Minecraft.getInstance(), screen);
    }

    public static void onScreenClosed(AbstractContainerScreen<?> screen) {
        InventorySortModule self = instance;
        if (self != null && self.planScreen == screen) self.clearPlan();
    }

    /**
     * A small square mark at the top-right corner of every locked slot.
     */
    public static void renderLockMarks(GuiGraphicsExtractor graphics, AbstractContainerScreen<?> screen) {
        InventorySortModule self = instance;
        if (self == null || !self.enabled() || !self.boolOption("marks")) return;
        if (screen instanceof CreativeModeInventoryScreen) return;
        AbstractContainerMenu menu = screen.getMenu();
        boolean opened = false;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.getSlot(i);
            // Inactive slots are skipped, so hidden slots get no mark.
            if (!slot.isActive() || !isLocked(slot)) continue;
            if (!opened) {
                // Draw the marks above the slot items.
                graphics.nextStratum();
                opened = true;
            }
            // A 6x6 plate in the slot's top-right corner, a 4x4 light square inside it, then a 2x2
            // panel-coloured centre that leaves a hollow ring.
            graphics.fill(slot.x + 10, slot.y, slot.x + 16, slot.y + 6,
                    Ink.argb(Ink.PANEL, 176));
            graphics.fill(slot.x + 11, slot.y + 1, slot.x + 15, slot.y + 5, PIN_INK);
            graphics.fill(slot.x + 12, slot.y + 2, slot.x + 14, slot.y + 4,
                    Ink.argb(Ink.PANEL));
        }
    }

    private static final int PIN_INK = 0xF0E8E8E8;

    private void trigger(Minecraft mc, AbstractContainerScreen<?> screen, Slot hovered) {
        if (plan != null) {
            // Pressing again while a sort runs cancels it, putting down whatever the cursor holds.
            if (screen == planScreen && screen.getMenu().containerId == planContainerId) park(mc, screen.getMenu());
            clearPlan();
            return;
        }
        int[] area = area(mc, screen, hovered);
        // Fewer than two slots leaves nothing to reorder.
        if (area == null || area.length < 2) return;
        int[] clicks = buildPlan(screen.getMenu(), area);
        if (clicks == null || clicks.length == 0) return;
        plan = clicks;
        planAt = 0;
        planArea = area;
        planScreen = screen;
        planContainerId = screen.getMenu().containerId;
    }

    /**
     * Drops the running sort.
     */
    private void clearPlan() {
        plan = null;
        planArea = null;
        planScreen = null;
        planAt = 0;
    }

    private void pump(Minecraft mc, AbstractContainerScreen<?> screen) {
        AbstractContainerMenu menu = screen.getMenu();
        if (screen != planScreen || menu.containerId != planContainerId
                || mc.player == null || mc.gameMode == null || !enabled()) {
            clearPlan();
            return;
        }
        int budget = rate();
        // Sends at most rate() clicks, 2 to 12 per tick, and picks up at planAt on the next tick.
        while (budget-- > 0 && planAt < plan.length) {
            click(mc, menu, plan[planAt++]);
        }
        // Once the last click is sent, anything still on the cursor is put down before the plan is
        // dropped.
        if (planAt >= plan.length) {
            park(mc, menu);
            clearPlan();
        }
    }

    private static void click(Minecraft mc, AbstractContainerMenu menu, int slotIndex) {
        mc.gameMode.handleContainerInput(
                menu.containerId, slotIndex, 0, ContainerInput.PICKUP, mc.player);
    }

   
    /** Puts whatever is left on the cursor into empty or matching non-full slots of the area. */
    private void park(Minecraft mc, AbstractContainerMenu menu) {
        // Stops as soon as the cursor is empty; the lookup order is the area order, so the
        // leftover goes into the first slot that fits.
        for (int index : planArea) {
            ItemStack carried = menu.getCarried();
            if (carried.isEmpty()) return;
            ItemStack in = menu.getSlot(index).getItem();
            boolean fits = in.isEmpty()
                    || (ItemStack.isSameItemSameComponents(in, carried)
                        && in.getCount() < in.getMaxStackSize());
            if (!fits) continue;
            click(mc, menu, index);
        }
    }

    /**
     * The slots to tidy, as menu slot indices in menu order, or {@code null} when the hovered
     * slot is not in an area the tidy handles.
     *
     * <p>Over the player's inventory this is the unlocked part of the main 3x9 grid, and only
     * when all 27 of those slots are present. Over a storage container it is every active slot of
     * the hovered slot's container.
     */
    private int[] area(Minecraft mc, AbstractContainerScreen<?> screen, Slot hovered) {
        if (mc.player == null || hovered == null || !handles(screen)) return null;
        AbstractContainerMenu menu = screen.getMenu();
        boolean storage = isStorage(menu);
        Inventory inventory = mc.player.getInventory();
        // The player's inventory is recognised by the inventory object, the same test the lock uses.
        boolean own = hovered.container == inventory;
        if (!own && !storage) return null;

        // Sized to the whole menu, which is the most slots the area can hold; it is trimmed to the
        // number found afterwards.
        int[] buffer = new int[menu.slots.size()];
        int found = 0;
        int owned = 0;
        for (int i = 0; i < menu.slots.size(); i++) {
            Slot slot = menu.getSlot(i);
            if (!slot.isActive()) continue;
            if (own) {
                if (slot.container != inventory) continue;   // crafting grid and other containers stay
                int containerSlot = slot.getContainerSlot();
                if (containerSlot < MAIN_FIRST || containerSlot > MAIN_LAST) continue;
                owned++;
                // A locked slot is left out of the area, so the sort works around it.
                if (locks()[containerSlot]) continue;
            } else if (slot.container != hovered.container) {
                continue;
            }
            buffer[found++] = i;
        }
        // Needs all 27 main slots, locked ones included; a menu that shows only part of the grid
        // is refused.
        if (own && owned != MAIN_SIZE) return null;
        int[] area = new int[found];
        System.arraycopy(buffer, 0, area, 0, found);
        return area;
    }

    /**
     * Sorts a simulated copy of the area and returns the clicks that brought it there, as menu
     * slot indices in the order they have to be sent.
     *
     * @return the clicks, or null when the plan cannot be completed within the click budget with
     *         an empty cursor at the end.
     */

    private static int[] buildPlan(AbstractContainerMenu menu, int[] area) {
        int n = area.length;
        // The click budget is 6 per slot plus 8; with 27 slots that is 170. Going over it sets
        // overflow and the plan is dropped.
        Sim sim = new Sim(n, 6 * n + 8);
        for (int i = 0; i < n; i++) {
            ItemStack in = menu.getSlot(area[i]).getItem();
            if (in.isEmpty()) continue;
            // Only a one-count copy is kept as the identity; the count and stack limit are kept
            // separately, so the real stacks are never changed.
            sim.item[i] = in.copyWithCount(1);
            sim.count[i] = in.getCount();
            sim.max[i] = Math.max(1, in.getMaxStackSize());
        }

        // Phase 1 - fill partial stacks by pouring later stacks of the same item into them, last index first.
        for (int i = 0; i < n; i++) {
            if (sim.item[i] == null || sim.count[i] >= sim.max[i]) continue;
            // Pours from the back so the front slots fill first. If stack j is empty after the
            // pour, its item becomes null and it is skipped on the next pass.
            for (int j = n - 1; j > i; j--) {
                if (sim.item[j] == null || !same(sim.item[j], sim.item[i])) continue;
                sim.click(j);
                sim.click(i);
                if (sim.carried != null) sim.click(j);   // i reached its max with leftover: put the rest back
                if (sim.count[i] >= sim.max[i]) break;
            }
        }

        // Phase 2 - work out the sorted order, then fetch the wanted stack into each slot from the front.
        int filled = 0;
        int[] order = new int[n];
        for (int i = 0; i < n; i++) if (sim.item[i] != null) order[filled++] = i;
        sortIndices(sim, order, filled);
        ItemStack[] wantItem = new ItemStack[filled];
        int[] wantCount = new int[filled];
        for (int k = 0; k < filled; k++) {
            wantItem[k] = sim.item[order[k]];
            wantCount[k] = sim.count[order[k]];
        }
        // Slot k is checked against the k-th sorted stack; only sources after k are searched,
        // because the slots before k are already final.
        for (int k = 0; k < filled; k++) {
            if (sim.item[k] != null && sim.count[k] == wantCount[k]
                    && same(sim.item[k], wantItem[k])) continue;
            int source = -1;
            for (int p = k + 1; p < n; p++) {
                if (sim.item[p] == null || sim.count[p] != wantCount[k]) continue;
                if (same(sim.item[p], wantItem[k])) { source = p; break; }
            }
            // No later stack with exactly the wanted count and item means the plan cannot be
            // completed, so the sort is given up.
            if (source < 0) return null;
            if (sim.item[k] == null) {
                sim.click(source);
                sim.click(k);                // carried + empty slot: the stack lands whole
            } else if (same(sim.item[k], wantItem[k])) {
                // Same item but too few: only topping up is possible, too many cannot be fixed here.
                if (sim.count[k] > wantCount[k]) return null;
                sim.click(source);
                sim.click(k);                // top up from the source
                sim.click(source);           // and put the rest back
            } else {
                sim.click(k);                // pick up the wrong thing whole
                sim.click(source);
                sim.click(k);                // swap the fetched stack in, wrong one back out
            }
        }

        // A plan is only used when it fits the budget and ends with an empty cursor, so no item is
        // left carried once it has run.
        if (sim.overflow || sim.carried != null) return null;
        int[] clicks = new int[sim.used];
        // Turns simulation positions back into menu slot indices.
        for (int i = 0; i < sim.used; i++) clicks[i] = area[sim.clicks[i]];
        return clicks;
    }

    private static boolean same(ItemStack a, ItemStack b) {
        return ItemStack.isSameItemSameComponents(a, b);
    }

    /**
     * Orders by category (see {@link #rank}), then by displayed name ignoring case, then by
     * description id, then by item-and-components hash, and finally the bigger stack first.
     */
    private static int compare(Sim sim, int a, int b) {
        int result = Integer.compare(rank(sim.item[a]), rank(sim.item[b]));
        if (result != 0) return result;
        result = String.CASE_INSENSITIVE_ORDER.compare(
                sim.item[a].getHoverName().getString(),
                sim.item[b].getHoverName().getString());
        if (result != 0) return result;
        result = sim.item[a].getItem().getDescriptionId().compareTo(
                sim.item[b].getItem().getDescriptionId());
        if (result != 0) return result;
        // Everything the displayed name may hide - enchantments, charge, custom data - before the bigger stack is allowed to settle first.
        result = Integer.compare(ItemStack.hashItemAndComponents(sim.item[a]),
                ItemStack.hashItemAndComponents(sim.item[b]));
        if (result != 0) return result;
        // On a full tie the larger stack comes first.
        return Integer.compare(sim.count[b], sim.count[a]);
    }

    /** Blocks, then equippables, then tools and weapons, then food, then the rest. */
    private static int rank(ItemStack stack) {
        if (stack.getItem() instanceof BlockItem) return 0;
        // The checks run in order, so a block item that is also equippable ranks as a block.
        if (stack.has(DataComponents.EQUIPPABLE)) return 1;
        if (stack.has(DataComponents.TOOL) || stack.has(DataComponents.WEAPON)) return 2;
        if (stack.has(DataComponents.FOOD)) return 3;
        return 4;
    }

    private static void sortIndices(Sim sim, int[] order, int count) {
        for (int i = 1; i < count; i++) {
            int value = order[i];
            int j = i - 1;
            // Insertion sort is stable, so equal entries keep their slot order. The area is at
            // most the size of a container, so the quadratic cost stays small.
            while (j >= 0 && compare(sim, order[j], value) > 0) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = value;
        }
    }

    /**
     * A simulated copy of the area plus the cursor, clicked per {@code ContainerInput.PICKUP}.
     */
    private static final class Sim {
        final ItemStack[] item;
        final int[] count;
        final int[] max;
        final int[] clicks;
        ItemStack carried;
        int carriedCount;
        int carriedMax;
        int used;
        boolean overflow;

        Sim(int size, int budget) {
            item = new ItemStack[size];
            count = new int[size];
            max = new int[size];
            clicks = new int[budget];
        }

        /**
         * Copies the PICKUP left-click rules: pick up a whole stack, put it into an empty slot,
         * merge into the same item up to the slot's limit, or swap with a different item.
         */
        void click(int position) {
            // A click over the budget is not recorded and does not change the simulation; only the
            // overflow flag records it.
            if (used >= clicks.length) {
                overflow = true;
                return;
            }
            clicks[used++] = position;
            if (carried == null) {
                // Clicking an empty slot with an empty cursor is still recorded and sent, but it
                // changes nothing.
                if (item[position] == null) return;
                carried = item[position];
                carriedCount = count[position];
                carriedMax = max[position];
                item[position] = null;
                count[position] = 0;
            } else if (item[position] == null) {
                item[position] = carried;
                count[position] = carriedCount;
                max[position] = carriedMax;
                carried = null;
                carriedCount = 0;
            } else if (same(item[position], carried)) {
                int moved = Math.min(max[position] - count[position], carriedCount);
                count[position] += moved;
                carriedCount -= moved;
                if (carriedCount == 0) carried = null;
            } else {
                ItemStack swapItem = item[position];
                int swapCount = count[position];
                int swapMax = max[position];
                item[position] = carried;
                count[position] = carriedCount;
                max[position] = carriedMax;
                carried = swapItem;
                carriedCount = swapCount;
                carriedMax = swapMax;
            }
        }
    }
}
