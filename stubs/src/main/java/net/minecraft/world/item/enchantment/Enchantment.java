// Stand-in for the game's net.minecraft.world.item.enchantment.Enchantment: not the real game; plain members the mod calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;

public class Enchantment {
    private final Component description;

    public Enchantment(Component description) {
        this.description = description;
    }

    /**
     * Always appends the level, unlike the game.
     */
    public static Component getFullname(Holder<Enchantment> enchantment, int level) {
        return Component.literal(enchantment.value().description.getString() + " " + level);
    }
}
