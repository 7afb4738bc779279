/*
 * Code elsewhere casts a PackSelectionModel to this interface to read its pack repository and its
 * output callback.
 */
package dev.dorlavio.client.mixin;

import java.util.function.Consumer;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.PackRepository;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessors to {@link PackSelectionModel}'s private {@code repository} and
 * {@code output} fields.
 */
@Mixin(PackSelectionModel.class)
public interface PackSelectionModelAccessor {
	@Accessor("repository")
	PackRepository dorlavio$repository();

	/**
	 * The model's stored callback, which accepts a PackRepository.
	 */
	@Accessor("output")
	Consumer<PackRepository> dorlavio$output();
}
