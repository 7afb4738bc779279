/*
 * Decides, per compat mixin, whether it is applied, based on the versions of other loaded mods and
 * of the game. shouldApplyMixin reduces the mixin class name to its simple name and switches on
 * it. Each case tests versions through modVersion, which reads the friendly version string from
 * FabricLoader and yields "" for a mod that is not loaded, so every prefix test on an absent mod
 * is false. Unlisted names fall to the default and are never applied. The remaining plugin hooks
 * do nothing.
 */
package dev.dorlavio.client.mixin.compat;

import java.util.List;
import java.util.Set;

import net.fabricmc.loader.api.FabricLoader;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;

public final class DorlavioCompatMixinPlugin implements IMixinConfigPlugin {
    @Override
    public void onLoad(String mixinPackage) {
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    /** Applies each compat mixin only when the mod versions it was written against are loaded. */
    @Override
    public boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // Strips the package, e.g. "dev.dorlavio.client.mixin.compat.DhRepoFileMixin" becomes
        // "DhRepoFileMixin"; a name with no dot gives index -1 + 1 = 0 and is kept whole.
        String simple = mixinClassName.substring(mixinClassName.lastIndexOf('.') + 1);
        return switch (simple) {
            // Both mods must match, so with Sodium absent this mixin is skipped even when EMF 3.2
            // is present.
            case "EmfCubeSodiumFastPathMixin" ->
                modVersionStartsWith("entity_model_features", "3.2") && modVersionStartsWith("sodium", "0.9");
            case "VoxyStorageConfigJunctionMixin", "VoxyEnsurePathMixin" ->
                modVersionStartsWith("voxy", "0.2");
            case "PunchyOutlineScanCacheMixin" ->
                modVersionStartsWith("punchy", "2.6");
            // Prefix tests are textual: "0.9.1" matches "0.9.1" and also any version text that
            // begins with it, such as "0.9.12".
            case "SodiumBakedQuadFastPathMixin" ->
                modVersionStartsWith("sodium", "0.9.1") && gameVersionStartsWith("26.2");
            // The trailing dot limits the match to the 1.11 line, e.g. "1.11.0" matches but "1.1"
            // and "1.110" do not.
            case "IrisResetPipelineMixin" ->
                modVersionStartsWith("iris", "1.11.");
            // A substring test rather than a prefix test, so "mc26.2" may appear anywhere in
            // Iris's version string; with Iris absent the empty string contains nothing and the
            // result is false.
            case "IrisShadowFrustumMixin" ->
                modVersion("iris").contains("mc26.2");
            case "IrisShadowCullScaleMixin" ->
                modVersionStartsWith("iris", "1.11.");
            case "DhRepoFileMixin" ->
                modVersionStartsWith("distanthorizons", "3.2");
            case "IrisShadowExtractFilterMixin" ->
                modVersionStartsWith("iris", "1.11.");
            case "SodiumChunkCloneCacheMixin", "SodiumCullTreeSlackMixin",
                    "SodiumChunkChurnStatsMixin", "SodiumChunkEventsStatsMixin",
                    "SodiumChunkSubmitBudgetMixin" ->
                modVersionStartsWith("sodium", "0.9.1");
            case "SodiumRebuildDedupMixin", "SodiumChunkEventBudgetMixin" ->
                modVersionStartsWith("sodium", "0.9.1");
            case "SodiumJoinMeshBurstMixin" ->
                modVersionStartsWith("sodium", "0.9.1");
            case "CarpetScriptsJunctionMixin" ->
                modVersionStartsWith("carpet", "26.");
            // Either of two release lines is accepted, so 26.4.x and 26.5.x both apply and 26.6
            // does not.
            case "XaeroWaypointsJunctionMixin" ->
                modVersionStartsWith("xaerominimap", "26.4") || modVersionStartsWith("xaerominimap", "26.5");
            case "XaeroMinimapJunctionDirsMixin", "XaeroMinimapBackupJunctionMixin" ->
                modVersionStartsWith("xaerominimap", "26.4") || modVersionStartsWith("xaerominimap", "26.5");
            case "XaeroWorldMapJunctionDirsMixin", "XaeroMapSaveLoadJunctionMixin" ->
                modVersionStartsWith("xaeroworldmap", "1.45") || modVersionStartsWith("xaeroworldmap", "1.46");
            case "XaeroPlusDbBackupJunctionMixin" ->
                modVersionStartsWith("xaeroplus", "2.35") || modVersionStartsWith("xaeroplus", "2.36");
            // A compat mixin is never applied until a case naming it is added here.
            default -> false;
        };
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass, String mixinClassName, IMixinInfo mixinInfo) {
    }

    /**
     * Reads the game version from the "minecraft" mod container, which goes through the same
     * lookup as any other mod.
     */
    private static boolean gameVersionStartsWith(String prefix) {
        return modVersion("minecraft").startsWith(prefix);
    }

    private static boolean modVersionStartsWith(String modId, String prefix) {
        return modVersion(modId).startsWith(prefix);
    }

    // Friendly version string of the mod, or "" when it isn't loaded.
    private static String modVersion(String modId) {
        // An empty Optional, meaning the mod is not loaded, maps to "".
        return FabricLoader.getInstance().getModContainer(modId)
            .map(container -> container.getMetadata().getVersion().getFriendlyString())
            .orElse("");
    }
}
