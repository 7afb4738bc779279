// Stand-in for the game's net.minecraft.world.item.ItemStack: not the real game; an item, a count, damage,
// enchantments and a plain component map.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Holds an item, a count, a damage value and a plain map of components; no method sets the damage,
 * so it stays 0 here, and get and has see only components set on this stack, whereas the game also
 * sees the item's default components.
 */
public final class ItemStack {
    private static final Item AIR = new Item(Identifier.withDefaultNamespace("air"), 64, 0);
    public static final ItemStack EMPTY = new ItemStack(AIR, 0);

    private final Item item;
    private int count;
    private int damage;
    private ItemEnchantments enchantments = ItemEnchantments.EMPTY;
    private final Map<DataComponentType<?>, Object> components = new HashMap<>();

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean isEmpty() {
        return item == AIR || count <= 0;
    }

    public Item getItem() {
        return item;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getMaxStackSize() {
        return isEmpty() ? 64 : item.getDefaultMaxStackSize();
    }

    public boolean isDamageableItem() {
        return getMaxDamage() > 0;
    }

    public int getMaxDamage() {
        return isEmpty() ? 0 : item.getMaxDamage();
    }

    public int getDamageValue() {
        return damage;
    }

    public ItemEnchantments getEnchantments() {
        return enchantments;
    }

    public Component getHoverName() {
        return isEmpty() ? Component.literal("Air") : Component.translatable(item.getDescriptionId());
    }

    public ItemUseAnimation getUseAnimation() {
        return item.getUseAnimation(this);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public boolean has(DataComponentType<?> type) {
        return components.containsKey(type);
    }

    public <T> void set(DataComponentType<T> type, T value) {
        components.put(type, value);
    }

    public ItemStack copy() {
        return copyWithCount(count);
    }

    public ItemStack copyWithCount(int count) {
        if (isEmpty()) return EMPTY;
        ItemStack copy = new ItemStack(item, count);
        copy.damage = damage;
        copy.enchantments = enchantments;
        copy.components.putAll(components);
        return copy;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.item == b.item && a.damage == b.damage && a.enchantments.equals(b.enchantments)
                && a.components.equals(b.components);
    }

    public static int hashItemAndComponents(ItemStack stack) {
        return stack == null ? 0 : Objects.hash(stack.item, stack.damage, stack.enchantments, stack.components);
    }

    @Override
    public String toString() {
        return getCount() + " " + item;
    }
}
