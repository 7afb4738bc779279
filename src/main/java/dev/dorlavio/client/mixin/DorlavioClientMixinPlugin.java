/*
 * Decides, per mixin, whether it is applied, based on the running Minecraft version line and
 * whether Sodium is loaded. Mixin asks shouldApplyMixin about each mixin; the method reduces the
 * mixin's class name to its simple name and looks it up in a table of version rules. Each version
 * test reads the "minecraft" mod container's friendly version string again on every call and
 * checks its prefix. The Sodium flag is read once, when the plugin instance is created. The other
 * hooks do nothing.
 */
package dev.dorlavio.client.mixin;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

/**
 * Drops mixins that would not apply to the running Minecraft version before
 * they are registered.
 */
public final class DorlavioClientMixinPlugin implements IMixinConfigPlugin {
	/** True when Sodium is loaded; the terrain-spike mixins then stay off. */
	private final boolean yieldToSodium = FabricLoader.getInstance().isModLoaded("sodium");

	@Override
	public void onLoad(String mixinPackage) {
	}

	@Override
	public String getRefMapperConfig() {
		return null;
	}

	@Override
	public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
		// The simple name is whatever follows the last dot, so
		// "dev.dorlavio.client.mixin.WindowBorderlessMixin" becomes "WindowBorderlessMixin"; the
		// target class name plays no part in the decision.
		String name = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
		return switch (name) {
			case "HudExtractEditorSpoofMixin", "GuiScreenEditorSpoofMixin" -> isVersion26_2() || isVersion26_3();
			case "WindowBorderlessMixin" -> isVersion26_1() || isVersion26_2();
			case "MinecraftGpuTimerMixin" -> isVersion26_2();
			case "CommandEncoderSubmitMixin", "GpuSurfacePresentMixin" -> isVersion26_2();
			case "ModelFeatureRendererAnimSkipMixin" -> isVersion26_2() || isVersion26_3();
			case "GameRendererRenderScaleMixin" -> isVersion26_2();
			case "GameRendererGuiCompositorMixin", "HudCrosshairInvoker", "GuiExtractCompositorMixin",
				"GuiRenderStateDivertMixin", "GuiRendererTargetMixin" -> isVersion26_2();
			case "FirstPersonHandsRendererMixin" -> isVersion26_3();
			// Both conditions must hold: Sodium absent and a 26.2 game version.
			case "LevelRendererTerrainSpikeMixin", "ChunkSectionsToRenderSpikeMixin" -> !yieldToSodium && isVersion26_2();
			case "EntityRendererStatePoolMixin", "LevelExtractorStatePoolMixin", "LevelRenderStateStatePoolMixin" -> isVersion26_2() || isVersion26_3();
			case "GuiExtractEditorSpoofMixin" -> isVersion26_1();
			case "ItemInHandRendererMixin" -> isVersion26_1() || isVersion26_2();
			case "LevelExtractorEntityCullMixin" -> isVersion26_2() || isVersion26_3();
			// Any mixin without an entry here is applied on every version.
			default -> true;
		};
	}

	private static boolean isVersion26_1() {
		return gameVersionStartsWith("26.1");
	}

	private static boolean isVersion26_2() {
		return gameVersionStartsWith("26.2");
	}

	private static boolean isVersion26_3() {
		return gameVersionStartsWith("26.3");
	}

	/**
	 * When no "minecraft" mod container is found, every prefix check here returns false, so each
	 * listed mixin that depends on a version is dropped.
	 */
	private static boolean gameVersionStartsWith(final String prefix) {
		return FabricLoader.getInstance().getModContainer("minecraft")
			.map(container -> container.getMetadata().getVersion().getFriendlyString())
			.orElse("")
			.startsWith(prefix);
	}

	@Override
	public void acceptTargets(final Set<String> myTargets, final Set<String> otherTargets) {
	}

	@Override
	public List<String> getMixins() {
		// Returning null adds no mixins beyond those listed in the config.
		return null;
	}

	@Override
	public void preApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
		final IMixinInfo mixinInfo) {
	}

	@Override
	public void postApply(final String targetClassName, final ClassNode targetClass, final String mixinClassName,
		final IMixinInfo mixinInfo) {
	}
}
