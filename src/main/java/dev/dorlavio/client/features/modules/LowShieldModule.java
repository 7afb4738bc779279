/*
 * Moves the arm holding a raised shield down and outward while blocking. tick, and onToggled
 * through it, turns the amount option into the static offsets dropY and outX, both zero when
 * disabled. Render code calls applyTo with the pose stack and arm being drawn; it translates only
 * when the local player is using an item with the block animation and the arm drawn is the one
 * holding it.
 */
package dev.dorlavio.client.features.modules;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.features.Module;
import dev.dorlavio.client.features.ModuleOption;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;

/**
 * Lower shield. While blocking, the blocking hand's arm pass is
 * translated down and outward so the shield hides less of the view.
 */
public final class LowShieldModule extends Module {

    /**
     * Static so the static applyTo hook can read them; they are translation amounts in the pose
     * stack's units.
     */
    private static float dropY;
    private static float outX;

    public LowShieldModule() {
        super("lowshield", "Low Shield",
                "Blocking keeps your view clear — the shield sits out of the way.",
                Category.GAMEPLAY);
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(ModuleOption.choice("amount", "Amount", "low", "low", "lower", "lowest"));
    }

    @Override
    public void tick(Minecraft mc) {
        boolean on = enabled();
        dropY = !on ? 0f : switch (option("amount")) {
            case "lower" -> 0.22f;
            case "lowest" -> 0.32f;
            default -> 0.12f;
        };
        outX = !on ? 0f : switch (option("amount")) {
            case "lower" -> 0.12f;
            case "lowest" -> 0.18f;
            default -> 0.06f;
        };
    }

    @Override
    public void onToggled(boolean enabled, Minecraft mc) {
        tick(mc);
    }

    /** Drop the blocking hand's arm. */
    public static void applyTo(PoseStack poseStack, HumanoidArm arm) {
        // A zero drop means the module is off, so the player checks are skipped entirely.
        if (dropY == 0f) return;
        LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || !player.isUsingItem()) return;
        ItemStack used = player.getUseItem();
        if (used.getUseAnimation() != ItemUseAnimation.BLOCK) return;
        // The use hand is mapped to a physical arm: a left-handed player's off-hand maps to the
        // right arm.
        HumanoidArm blocking = player.getUsedItemHand() == InteractionHand.MAIN_HAND
                ? player.getMainArm() : player.getMainArm().getOpposite();
        // Only the blocking arm moves; outX is mirrored so each arm is pushed toward its own side.
        if (blocking != arm) return;
        // Push outward on the arm's own side and down.
        poseStack.translate(arm == HumanoidArm.RIGHT ? outX : -outX, -dropY, 0f);
    }
}
