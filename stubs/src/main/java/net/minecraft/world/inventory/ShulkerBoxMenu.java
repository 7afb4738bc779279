// Stand-in for the game's net.minecraft.world.inventory.ShulkerBoxMenu: not the real game; a menu with plain slots.
package net.minecraft.world.inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {
    public ShulkerBoxMenu(int containerId) {
        super(containerId);
    }
}
