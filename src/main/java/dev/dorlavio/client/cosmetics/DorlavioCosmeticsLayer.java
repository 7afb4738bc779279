package dev.dorlavio.client.cosmetics;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.api.cosmetics.GeometryCosmetic;
import dev.dorlavio.client.api.cosmetics.PoseSnapshot;
import dev.dorlavio.client.devtools.ModelExport;
import dev.dorlavio.client.emotes.EmoteEngine;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.Pose;

/**
 * The player render-layer hook. Each frame it:
 *
 * <ul>
 *   <li>applies the emote pose and captures the parent model's pose, for every player, before
 *       any cosmetic gate;</li>
 *   <li>submits the geometry cosmetics of the player's loadout (or of a preview loadout).</li>
 * </ul>
 *
 * <p>Failures are routed through {@link ContentGuard}, which can retire the layer.</p>
 */
public final class DorlavioCosmeticsLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Slot iteration order hoisted out of the per-frame path. */
    private static final CosmeticSlot[] GEOMETRY_SLOTS = CosmeticSlot.values();

    /** First-submit announce guard — one log line confirming the layer is live. */
    private static boolean announced;

    public DorlavioCosmeticsLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int packedLight,
            AvatarRenderState state,
            float yRot,
            float xRot) {
        // Once disabled, the layer stays off.
        if (ContentGuard.disabled()) return;
        // Taken before the guarded call so that the finally block times both normal and thrown
        // frames.
        long started = System.nanoTime();
        try {
            submitGuarded(poseStack, collector, packedLight, state);
        } catch (Throwable t) {
            // Fatal throwables are rethrown; anything else is reported and disables the layer.
            if (ContentGuard.fatal(t)) throw t;
            ContentGuard.report("the cosmetics render layer", t);
            ContentGuard.disable("the render layer threw " + t);
        } finally {
            // The frame timing sees slow AND thrown frames the same way.
            ContentGuard.frame(System.nanoTime() - started);
        }
    }

    private void submitGuarded(
            PoseStack poseStack,
            SubmitNodeCollector collector,
            int packedLight,
            AvatarRenderState state) {
        // Not synchronized; this assumes submit is called from the render thread only.
        if (!announced) {
            announced = true;
            DorlavioClient.LOGGER.info(CosmeticsManager.ENABLED
                    ? "Dorlavio cosmetics layer active (player render path hooked)"
                    : "Dorlavio cosmetics off — layer hooked for the emote pose capture only");
        }

        // Emote pose, applied to the parent model.
        EmoteEngine.apply((HumanoidModel<?>) (Object) getParentModel(), state);

        // Publish the parent model's pose into the render state's pose slot.
        PoseSnapshot.capture((HumanoidModel<?>) (Object) getParentModel(),
                ((AvatarPoseCarrier) state).dorlavio$parentPoseForWrite());

        // The emote pose and capture above run for every player; only what follows is gated on
        // cosmetics being enabled or the player being visible.
        if (!CosmeticsManager.ENABLED) return;
        if (state.isInvisible || state.isSpectator) return;

        // Preview ids are checked before the world lookup, so a preview needs no matching entity
        // in the level.
        if (CosmeticsManager.isPreviewId(state.id)) {
            Loadout preview = CosmeticsManager.previewLoadout(state.id);
            for (CosmeticSlot slot : GEOMETRY_SLOTS) {
                // Previews skip the visibility rules: every geometry item in the loadout is drawn.
                if (CosmeticsCatalog.byId(preview.idFor(slot)) instanceof GeometryCosmetic geometry) {
                    geometry.submit(poseStack, collector, packedLight, state, (PlayerModel) (Object) getParentModel());
                }
            }
            return;
        }

        ClientLevel level = Minecraft.getInstance().level;
        AbstractClientPlayer player = level != null
                && level.getEntity(state.id) instanceof AbstractClientPlayer found ? found : null;
        // A player not found in the current level gets no cosmetics this frame.
        if (player == null) return;

        // A sleeping player shows only the head slot.
        boolean sleeping = state.hasPose(Pose.SLEEPING);
        Loadout loadout = CosmeticsManager.loadoutFor(player.getUUID());
        // Model-export capture hook, only while armed.
        if (ModelExport.ARMED) {
            // The wrapped collector is used for every geometry submit below in this frame.
            collector = ModelExport.maybeWrap(collector, poseStack, state, (PlayerModel) (Object) getParentModel(), packedLight);
        }
        for (CosmeticSlot slot : GEOMETRY_SLOTS) {
            // Only the HEAD slot is drawn while sleeping.
            if (sleeping && slot != CosmeticSlot.HEAD) continue;
            if (CosmeticsCatalog.byId(loadout.idFor(slot)) instanceof GeometryCosmetic geometry
                    && CosmeticVisibility.shows(geometry, state)) {
                geometry.submit(poseStack, collector, packedLight, state, (PlayerModel) (Object) getParentModel());
            }
        }
        // Runs after all submits above, so a capture includes everything they submitted.
        if (ModelExport.ARMED) ModelExport.frameDone();
    }
}
