// Stand-in for the game's net.minecraft.world.inventory.DispenserMenu: not the real game; a menu with plain slots.
package net.minecraft.world.inventory;

public class DispenserMenu extends AbstractContainerMenu {
    public DispenserMenu(int containerId) {
        super(containerId);
    }
}
