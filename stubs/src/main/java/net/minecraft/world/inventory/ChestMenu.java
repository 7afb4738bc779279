// Stand-in for the game's net.minecraft.world.inventory.ChestMenu: not the real game; a menu with plain slots.
package net.minecraft.world.inventory;

public class ChestMenu extends AbstractContainerMenu {
    public ChestMenu(int containerId) {
        super(containerId);
    }
}
