// Stand-in for the game's net.minecraft.world.MenuProvider: not the real game; something that opens a menu.
package net.minecraft.world;

/**
 * Declares no methods, unlike the game's interface.
 */
public interface MenuProvider {
}
