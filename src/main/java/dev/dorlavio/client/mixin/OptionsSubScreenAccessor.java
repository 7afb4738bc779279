package dev.dorlavio.client.mixin;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes {@link OptionsSubScreen}'s {@code lastScreen}, the screen it returns to. */
@Mixin(OptionsSubScreen.class)
public interface OptionsSubScreenAccessor {

    /**
     * Read access to the screen stored when this options screen was opened.
     */
    @Accessor("lastScreen")
    Screen dorlavio$lastScreen();
}
