package dev.dorlavio.client.api.cosmetics;

import dev.dorlavio.client.cosmetics.AvatarPoseCarrier;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Base class for a cosmetic player model.
 *
 * <p>Two jobs:</p>
 * <ol>
 *   <li><b>Opt out of Skin Layers 3D.</b> When that mod is present and the
 *       opt-out is enabled, its {@code setIgnored(true)} is called reflectively
 *       once at construction.</li>
 *   <li><b>Replay the parent's animation.</b> If the render state carries a valid
 *       parent pose ({@link AvatarPoseCarrier}), it is applied after the normal
 *       {@code setupAnim}.</li>
 * </ol>
 */
public abstract class CosmeticPlayerModel extends PlayerModel {
    /**
     * Resolved once per class load; null when Skin Layers is absent.
     */
    private static final MethodHandle SET_IGNORED = resolveSetIgnored();
    private static boolean warned;

    protected CosmeticPlayerModel(ModelPart root, boolean slim) {
        super(root, slim);
        // Both the presence of the mod and the opt-out setting are required.
        if (SET_IGNORED != null && dev.dorlavio.client.perf.PerfTweaks.skinLayersCosmeticOptOut()) {
            try {
                SET_IGNORED.invoke(this, true);
            } catch (Throwable t) {
                // Warns only on the first failure across all instances, so a broken accessor does
                // not flood the log.
                if (!warned) {
                    warned = true;
                    dev.dorlavio.client.DorlavioClient.LOGGER.warn(
                            "Dorlavio: Skin Layers opt-out failed", t);
                }
            }
        }
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        super.setupAnim(state); // baseline, then replay the parent below
        // The parent pose overrides the baseline; only parts PoseSnapshot sets change.
        if (state instanceof AvatarPoseCarrier c && c.dorlavio$parentPoseValid()) {
            PoseSnapshot.apply(c.dorlavio$parentPose(), this);
        }
    }

    /** The Skin Layers accessor's {@code setIgnored}, or null when that mod is absent. */
    private static MethodHandle resolveSetIgnored() {
        try {
            Class<?> accessor = Class.forName(
                    "dev.tr7zw.skinlayers.accessor.PlayerEntityModelAccessor");
            // A public lookup, so only a public setIgnored(boolean) is found.
            return MethodHandles.publicLookup()
                    .findVirtual(accessor, "setIgnored",
                            MethodType.methodType(void.class, Boolean.TYPE));
        } catch (ReflectiveOperationException absent) {
            // A missing class or method is treated as the mod being absent.
            return null;
        }
    }
}
