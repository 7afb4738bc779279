// Stand-in for the game's net.minecraft.world.inventory.HopperMenu: not the real game; a menu with plain slots.
package net.minecraft.world.inventory;

public class HopperMenu extends AbstractContainerMenu {
    public HopperMenu(int containerId) {
        super(containerId);
    }
}
