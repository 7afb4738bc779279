// Stand-in for the game's net.minecraft.world.entity.player.Player: not the real game; profile, inventory,
// abilities, food and experience as stored values.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {
    public int experienceLevel;
    public float experienceProgress;
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;

    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private int attackStrengthTicker;

    protected Player(Level level, GameProfile gameProfile) {
        super(level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    /** The main hand is the selected hotbar slot of the inventory. */
    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) {
            inventory.setItem(inventory.getSelectedSlot(), stack);
        } else {
            super.setItemSlot(slot, stack);
        }
    }

    @Override
    public void tick() {
        super.tick();
        attackStrengthTicker++;
    }

    public float getCurrentItemAttackStrengthDelay() {
        // Fixed at 5 ticks; the game derives this delay from the attack speed attribute, so a stub
        // player always reaches full strength after 5 ticks.
        return 5f;
    }

    public float getAttackStrengthScale(float partialTick) {
        return Math.min(1f, (attackStrengthTicker + partialTick) / getCurrentItemAttackStrengthDelay());
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }
}
