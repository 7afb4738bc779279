package dev.dorlavio.client.mixin;

import java.nio.file.Path;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.client.gui.screens.packs.PackSelectionScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Internal access to {@link PackSelectionScreen}: its selection model, its
 *  pack folder, and its folder watcher. */
@Mixin(PackSelectionScreen.class)
public interface PackSelectionScreenAccessor {
	/**
	 * The screen's selection model, for reaching the repository and output through
	 * PackSelectionModelAccessor.
	 */
	@Accessor("model")
	PackSelectionModel dorlavio$model();

	/**
	 * The folder the screen lists packs from.
	 */
	@Accessor("packDir")
	Path dorlavio$packDir();

	/**
	 * Stops the screen's pack-folder watcher.
	 */
	@Invoker("closeWatcher")
	void dorlavio$closeWatcher();
}
