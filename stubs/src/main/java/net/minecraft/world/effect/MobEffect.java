// Stand-in for the game's net.minecraft.world.effect.MobEffect: not the real game; plain members the mod calls.
package net.minecraft.world.effect;

import net.minecraft.network.chat.Component;

public class MobEffect {
    private final Component displayName;
    private final boolean beneficial;

    public MobEffect(Component displayName, boolean beneficial) {
        this.displayName = displayName;
        this.beneficial = beneficial;
    }

    public Component getDisplayName() {
        return displayName;
    }

    public boolean isBeneficial() {
        return beneficial;
    }
}
