// Stand-in for the game's net.minecraft.world.entity.LivingEntity: not the real game; stored health, equipment,
// effects, the hand in use and body rotation, no game logic.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class LivingEntity extends Entity {
    public int hurtTime;
    public boolean swinging;
    public float yBodyRot;
    public float yHeadRot;

    private float health = 20f;
    private InteractionHand usedHand;
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<Holder<MobEffect>, MobEffectInstance> effects = new LinkedHashMap<>();

    protected LivingEntity(Level level) {
        super(level);
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        // Stored as given; the game clamps health between zero and the maximum.
        this.health = health;
    }

    public float getMaxHealth() {
        // Fixed at 20; the game reads maximum health from the entity's attributes.
        return 20f;
    }

    public float getAbsorptionAmount() {
        return 0f;
    }

    public int getArmorValue() {
        return 0;
    }

    public boolean isDeadOrDying() {
        return health <= 0f;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && !isDeadOrDying();
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    public ItemStack getActiveItem() {
        return getMainHandItem();
    }

    public HumanoidArm getMainArm() {
        return HumanoidArm.RIGHT;
    }

    public void startUsingItem(InteractionHand hand) {
        usedHand = hand;
    }

    public void stopUsingItem() {
        usedHand = null;
    }

    public boolean isUsingItem() {
        return usedHand != null;
    }

    public ItemStack getUseItem() {
        return usedHand == null ? ItemStack.EMPTY
                : usedHand == InteractionHand.MAIN_HAND ? getMainHandItem() : getOffhandItem();
    }

    public InteractionHand getUsedItemHand() {
        return usedHand == null ? InteractionHand.MAIN_HAND : usedHand;
    }

    public boolean isFallFlying() {
        return false;
    }

    public boolean isSleeping() {
        return false;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return effects.values();
    }

    public boolean addEffect(MobEffectInstance effect) {
        // Replaces any instance of the same effect outright; the game merges it with the existing
        // one and can refuse it.
        effects.put(effect.getEffect(), effect);
        return true;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float yHeadRot) {
        this.yHeadRot = yHeadRot;
    }

    @Override
    public void setYBodyRot(float yBodyRot) {
        this.yBodyRot = yBodyRot;
    }
}
