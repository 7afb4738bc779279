package dev.dorlavio.client.mixin;

import net.minecraft.client.OptionInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Setter for an {@link OptionInstance}'s backing value, writing the field directly.
 */
@Mixin(OptionInstance.class)
public interface OptionInstanceAccessor<T> {

    /**
     * Writes the field directly, skipping whatever OptionInstance's own setter does on a change.
     */
    @Accessor("value")
    void dorlavio$setValue(T value);
}
