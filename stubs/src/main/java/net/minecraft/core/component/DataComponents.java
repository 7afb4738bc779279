// Stand-in for the game's net.minecraft.core.component.DataComponents: not the real game; the component keys the mod reads.
package net.minecraft.core.component;

import net.minecraft.world.item.component.AttackRange;

public final class DataComponents {
    public static final DataComponentType<AttackRange> ATTACK_RANGE = new DataComponentType<>("attack_range");
    /**
     * These keys are typed as Object here, while the game gives each its own component type.
     */
    public static final DataComponentType<Object> EQUIPPABLE = new DataComponentType<>("equippable");
    public static final DataComponentType<Object> FOOD = new DataComponentType<>("food");
    public static final DataComponentType<Object> GLIDER = new DataComponentType<>("glider");
    public static final DataComponentType<Object> TOOL = new DataComponentType<>("tool");
    public static final DataComponentType<Object> WEAPON = new DataComponentType<>("weapon");

    private DataComponents() {}
}
