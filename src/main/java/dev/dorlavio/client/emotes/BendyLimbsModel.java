package dev.dorlavio.client.emotes;

import dev.dorlavio.client.api.cosmetics.PoseSnapshot;
import dev.dorlavio.client.cosmetics.AvatarPoseCarrier;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * Player model whose limbs are split into an upper and a lower 6px half, so emotes can bend
 * elbows and knees. Each half carries its own overlay ("ov") part for sleeves and pants.
 *
 * <p>The vanilla setup runs first; if a pose carrier holds a valid parent pose it is applied on
 * top, and then the emote's bend angles are written to the lower halves, scaled by the emote weight.
 */
public final class BendyLimbsModel extends PlayerModel {

    /**
     * Shared by every instance and every call, so setupAnim allocates nothing per frame. Its
     * fields are read straight after EmoteEngine.sample is handed it, and nothing else keeps them.
     */
    private static final EmotePose SCRATCH = new EmotePose();

    private final ModelPart rFore, lFore, rShin, lShin;
    private final ModelPart rArmOv, rForeOv, lArmOv, lForeOv, rLegOv, rShinOv, lLegOv, lShinOv;

    public BendyLimbsModel(ModelPart root, boolean slim) {
        super(root, slim);
        // These child names must match the ones splitLimb adds, so this constructor only fits a
        // root baked from createLayer.
        rFore = rightArm.getChild("fore");
        lFore = leftArm.getChild("fore");
        rShin = rightLeg.getChild("shin");
        lShin = leftLeg.getChild("shin");
        rArmOv = rightArm.getChild("ov");
        rForeOv = rFore.getChild("ov");
        lArmOv = leftArm.getChild("ov");
        lForeOv = lFore.getChild("ov");
        rLegOv = rightLeg.getChild("ov");
        rShinOv = rShin.getChild("ov");
        lLegOv = leftLeg.getChild("ov");
        lShinOv = lShin.getChild("ov");
    }

    public static LayerDefinition createLayer(boolean slim) {
        MeshDefinition mesh = PlayerModel.createMesh(CubeDeformation.NONE, slim);
        // Strips the vanilla cubes from every part, so each limb renders only the halves added
        // below.
        PartDefinition root = mesh.getRoot().clearRecursively();
        int armWidth = slim ? 3 : 4;
        CubeDeformation ov = new CubeDeformation(0.25f);
        // texture offsets: base (u, v) and overlay (ou, ov) per limb on the 64x64 skin
        splitLimb(root.getChild("right_arm"), 40, 16, 40, 32, -armWidth + 1, -2f, armWidth, ov);
        splitLimb(root.getChild("left_arm"), 32, 48, 48, 48, -1, -2f, armWidth, ov);
        splitLimb(root.getChild("right_leg"), 0, 16, 0, 32, -2, 0f, 4, ov);
        splitLimb(root.getChild("left_leg"), 16, 48, 0, 48, -2, 0f, 4, ov);
        return LayerDefinition.create(mesh, 64, 64);
    }

    /**
     * Adds an upper half and a lower half (each 6px tall) to the limb, each with an overlay copy.
     * The lower half pivots at the bottom of the upper half.
     */
    private static void splitLimb(PartDefinition limb, int u, int v, int overlayU, int overlayV,
                                  int originX, float yTop, int width, CubeDeformation ovDef) {
        // A zero yTop is what marks a leg, so callers must pass 0 for legs and a non-zero value
        // for arms.
        boolean leg = yTop == 0f;
        String lowerName = leg ? "shin" : "fore";
        limb.addOrReplaceChild(lowerName + "_base", CubeListBuilder.create()
                .texOffs(u, v).addBox(originX, yTop, -2f, width, 6f, 4f), PartPose.ZERO);
        limb.addOrReplaceChild("ov", CubeListBuilder.create()
                .texOffs(overlayU, overlayV).addBox(originX, yTop, -2f, width, 6f, 4f, ovDef),
                PartPose.ZERO);
        // The lower half pivots 6px below yTop (y 4 for arms, 6 for legs). Its box starts at y 0,
        // so it bends about its own top edge and takes the texture rows 6px further down.
        PartDefinition lower = limb.addOrReplaceChild(lowerName, CubeListBuilder.create()
                        .texOffs(u, v + 6).addBox(originX, 0f, -2f, width, 6f, 4f),
                PartPose.offset(0f, yTop + 6f, 0f));
        lower.addOrReplaceChild("ov", CubeListBuilder.create()
                .texOffs(overlayU, overlayV + 6).addBox(originX, 0f, -2f, width, 6f, 4f, ovDef),
                PartPose.ZERO);
    }

    @Override
    public void setupAnim(AvatarRenderState state) {
        // Order matters: vanilla pose first, then the parent pose over it, then the bend angles.
        // The bends overwrite xRot on the lower halves whatever the earlier steps set.
        super.setupAnim(state);
        // Assumes every AvatarRenderState also implements AvatarPoseCarrier; otherwise the cast
        // throws ClassCastException.
        AvatarPoseCarrier carrier = ((AvatarPoseCarrier) state);
        if (carrier.dorlavio$parentPoseValid()) {
            PoseSnapshot.apply(carrier.dorlavio$parentPose(), this);
        }
        float weight = EmoteEngine.sample(state, SCRATCH);
        // Bend angles scale linearly with the weight: a weight of 0 leaves the limb straight, and
        // 0.5 halves the angle.
        rFore.xRot = SCRATCH.rArmBend * weight;
        lFore.xRot = SCRATCH.lArmBend * weight;
        rShin.xRot = SCRATCH.rLegBend * weight;
        lShin.xRot = SCRATCH.lLegBend * weight;
        // Both halves of each overlay follow the same sleeve or pants flag, so a limb never shows
        // half a sleeve.
        rArmOv.visible = state.showRightSleeve;
        rForeOv.visible = state.showRightSleeve;
        lArmOv.visible = state.showLeftSleeve;
        lForeOv.visible = state.showLeftSleeve;
        rLegOv.visible = state.showRightPants;
        rShinOv.visible = state.showRightPants;
        lLegOv.visible = state.showLeftPants;
        lShinOv.visible = state.showLeftPants;
    }
}
