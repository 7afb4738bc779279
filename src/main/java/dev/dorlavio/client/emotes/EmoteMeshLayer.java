package dev.dorlavio.client.emotes;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.dorlavio.client.api.cosmetics.CosmeticsApi;
import dev.dorlavio.client.cosmetics.CameraAccess;
import dev.dorlavio.client.emotes.engine.EmoteAvatar;
import dev.dorlavio.client.emotes.mesh.SkinnedPlayerRenderer;

import net.minecraft.client.Camera;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The v2 emote renderer: a {@link RenderLayer} on vanilla's player that submits the
 * {@link EmoteAvatar}'s skinned posed mesh, its props and its particles.
 *
 * <p>Players without a v2 avatar, and spectators, are skipped right away.
 */
public final class EmoteMeshLayer extends RenderLayer<AvatarRenderState, PlayerModel> {

    /** Scratch for the camera basis the particle quads face. */
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();

    public EmoteMeshLayer(RenderLayerParent<AvatarRenderState, PlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight,
                       AvatarRenderState state, float yRot, float xRot) {
        EmoteAvatar avatar = EmoteEngine.v2Avatar(state.id);
        // Spectators and players without a v2 avatar draw nothing at all, not even leftover
        // particles.
        if (avatar == null || state.isSpectator) return;
        float partialTick = CosmeticsApi.partialTick();
        if (!avatar.playing()) {
            // Particles keep rendering after the emote itself has stopped.
            if (!state.isInvisible) submitParticles(avatar, collector, packedLight, partialTick);
            return;
        }
        // Evaluation must come before the finite check, which reads the freshly evaluated pose.
        avatar.evaluate(partialTick);
        // A pose with NaN or infinite values is dropped for this frame rather than submitting
        // broken geometry, props or particles.
        if (!avatar.poseFinite()) return;
        int overlay = LivingEntityRenderer.getOverlayCoords(state, 0.0F);

        if (!state.isInvisible && state.skin != null) {
            // The mask follows the player's skin-layer toggles, so hidden overlay parts stay
            // hidden on the mesh.
            int mask = SkinnedPlayerRenderer.layerMask(state.showHat, state.showJacket, state.showLeftSleeve,
                    state.showRightSleeve, state.showLeftPants, state.showRightPants);
            avatar.submitMesh(poseStack, collector, state.skin.body().texturePath(),
                    state.skin.model() == PlayerModelType.SLIM, packedLight, overlay, mask);
        }
        // An invisible player gets neither props nor particles.
        if (state.isInvisible) return;
        avatar.submitProps(poseStack, collector, packedLight, overlay);
        submitParticles(avatar, collector, packedLight, partialTick);
    }

    /** Submits the avatar's particles as camera-facing quads. */
    private void submitParticles(EmoteAvatar avatar, SubmitNodeCollector collector,
                                 int packedLight, float partialTick) {
        // Returning early skips the camera lookup when there is nothing to draw.
        if (avatar.particleCount() == 0) return;
        Camera camera = CameraAccess.camera();
        // The camera basis is undefined until it is initialized, so particles wait for it.
        if (camera == null || !camera.isInitialized()) return;
        // right/up are the identity axes rotated by the camera's quaternion.
        Quaternionf rot = camera.rotation();
        // The right axis starts at negative x, so quads face the camera with the expected
        // handedness.
        right.set(-1, 0, 0).rotate(rot);
        up.set(0, 1, 0).rotate(rot);
        // The camera position is passed in world space so particles can be placed relative to the
        // viewer.
        Vec3 cam = camera.position();
        avatar.submitParticles(collector, packedLight, partialTick, right.x, right.y, right.z,
                up.x, up.y, up.z, cam.x, cam.y, cam.z);
    }
}
