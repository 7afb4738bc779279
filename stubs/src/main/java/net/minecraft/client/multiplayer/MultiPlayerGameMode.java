// Stand-in for the game's net.minecraft.client.multiplayer.MultiPlayerGameMode: not the real game; the local game
// mode and container clicks.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

public class MultiPlayerGameMode {
    private GameType localMode = GameType.SURVIVAL;

    public GameType getPlayerMode() {
        return localMode;
    }

    public void setLocalMode(GameType mode) {
        this.localMode = mode;
    }

    public boolean canHurtPlayer() {
        return localMode == GameType.SURVIVAL || localMode == GameType.ADVENTURE;
    }

    /**
     * A click in the player's open menu. Only a plain left-click pickup moves items: it takes the slot's
     * stack, puts the cursor stack down, tops up a matching stack, or swaps the two.
     */
    public void handleContainerInput(int containerId, int slotIndex, int button, ContainerInput input, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        // No click is sent to the server, unlike the game, which sends each click after applying
        // it locally.
        if (menu == null || menu.containerId != containerId || input != ContainerInput.PICKUP || button != 0) return;
        if (slotIndex < 0 || slotIndex >= menu.slots.size()) return;
        Slot slot = menu.getSlot(slotIndex);
        ItemStack inSlot = slot.getItem();
        ItemStack carried = menu.getCarried();
        if (!carried.isEmpty() && !inSlot.isEmpty() && ItemStack.isSameItemSameComponents(carried, inSlot)) {
            int moved = Math.min(carried.getCount(), inSlot.getMaxStackSize() - inSlot.getCount());
            slot.container.setItem(slot.getContainerSlot(), inSlot.copyWithCount(inSlot.getCount() + moved));
            menu.setCarried(carried.getCount() == moved ? ItemStack.EMPTY : carried.copyWithCount(carried.getCount() - moved));
        } else {
            slot.container.setItem(slot.getContainerSlot(), carried);
            menu.setCarried(inSlot);
        }
    }
}
