package dev.dorlavio.client.cosmetics;

import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.cosmetics.data.DataCosmetic;
import dev.dorlavio.client.cosmetics.data.HideRules;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/**
 * The rule for whether a piece renders on an avatar, applying the {@code hide_with} mask
 * of data-driven pieces against what the avatar currently wears.
 */
public final class CosmeticVisibility {

    private CosmeticVisibility() {
    }

    /** @return whether the piece draws under the current render state */
    public static boolean shows(final Cosmetic cosmetic, final AvatarRenderState state) {
        // Only data-driven pieces follow hide_with; previews always show everything.
        if (!(cosmetic instanceof DataCosmetic sheet)
                || CosmeticsManager.isPreviewId(state.id)) {
            return true;
        }
        final int mask = HideRules.effective(
                sheet.descriptor().hideWith(),
                CosmeticsManager.optionForState(state.id, sheet.id(), "hide_with"));
        // A mask of zero means no hide rule, so the piece always shows.
        return mask == 0 || !HideRules.hidden(mask, worn(state));
    }

    /**
     * @return the occupancy bits as {@code hide_with} sees them, read from the avatar
     * render state
     */
    public static int worn(final AvatarRenderState state) {
        int worn = 0;
        if (!state.headEquipment.isEmpty() || !state.headItem.isEmpty()) {
            worn |= 1; // head
        }
        final ItemStack chest = state.chestEquipment;
        if (!chest.isEmpty()) {
            // An elytra-like chest item sets the glider bit instead of the chest bit, never both.
            worn |= chest.has(DataComponents.GLIDER)
                    ? 16 // glider
                    : 2; // chest
        }
        if (!state.legsEquipment.isEmpty()) {
            worn |= 4; // legs
        }
        if (!state.feetEquipment.isEmpty()) {
            worn |= 8; // feet
        }
        if (state.parrotOnLeftShoulder != null) {
            worn |= 0x20; // left shoulder
        }
        if (state.parrotOnRightShoulder != null) {
            worn |= 0x40; // right shoulder
        }
        return worn;
    }
}
