package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.bedrock.geometry.BonePose;
import dev.dorlavio.client.bedrock.geometry.GeometryBone;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;

import java.util.List;

/**
 * A reusable per-bone pose workspace, indexed exactly like {@link GeometryModel#bones()}
 * ({@code poses[i]} pairs with {@code bones.get(i)}). Poses are accumulated and blended
 * in place, and the result is written to the live {@link GeometryBone}s via
 * {@link #writeTo} — no per-frame allocations.
 */
public final class PoseBuffer {

    /**
     * Index i must match bone i of the model, since writeTo and writeInterpolated pair them by
     * position.
     */
    private final BonePose[] poses;

    /** Creates a buffer of {@code boneCount} identity poses. */
    public PoseBuffer(int boneCount) {
        poses = new BonePose[boneCount];
        for (int i = 0; i < boneCount; i++) poses[i] = new BonePose();
    }

    /** A buffer sized to {@code model}'s bone list. */
    public static PoseBuffer forModel(GeometryModel model) {
        return new PoseBuffer(model.bones().size());
    }

    /** @return the number of bone poses */
    public int size() { return poses.length; }

    /** @return the pose at {@code index} */
    public BonePose pose(int index) { return poses[index]; }

    /** Resets every pose to identity without per-bone allocation. */
    public void reset() {
        for (BonePose p : poses) p.reset();
    }

    /** Copies {@code other} into this buffer. */
    public void copyFrom(PoseBuffer other) {
        for (int i = 0; i < poses.length; i++) poses[i].set(other.poses[i]);
    }

    /** Folds one sampled channel set under the layer weight; multiply-blends scale. */
    void accumulate(int i, float rotX, float rotY, float rotZ,
                    float posX, float posY, float posZ,
                    float scaleX, float scaleY, float scaleZ, float weight) {
        BonePose p = poses[i];
        p.rotX += rotX * weight;
        p.rotY += rotY * weight;
        p.rotZ += rotZ * weight;
        p.posX += posX * weight;
        p.posY += posY * weight;
        p.posZ += posZ * weight;
        // Scale blends multiplicatively around 1: weight 0 leaves it unchanged, and weight 0.5
        // with scale 2 multiplies by 1.5. Rotation and position are plain weighted sums, so a
        // buffer should be reset to identity before accumulating.
        p.scaleX *= 1.0f + (scaleX - 1.0f) * weight;
        p.scaleY *= 1.0f + (scaleY - 1.0f) * weight;
        p.scaleZ *= 1.0f + (scaleZ - 1.0f) * weight;
    }

    /** Adds {@code other} into this buffer under {@code weight}; multiply-blends scale. */
    public void accumulate(PoseBuffer other, float weight) {
        // Weight 0 changes nothing, since scale would multiply by 1, so the loop is skipped.
        if (weight == 0) return;
        // Assumes other has at least as many poses as this buffer; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < poses.length; i++) {
            BonePose a = poses[i], b = other.poses[i];
            a.rotX += b.rotX * weight;
            a.rotY += b.rotY * weight;
            a.rotZ += b.rotZ * weight;
            a.posX += b.posX * weight;
            a.posY += b.posY * weight;
            a.posZ += b.posZ * weight;
            a.scaleX *= 1.0f + (b.scaleX - 1.0f) * weight;
            a.scaleY *= 1.0f + (b.scaleY - 1.0f) * weight;
            a.scaleZ *= 1.0f + (b.scaleZ - 1.0f) * weight;
        }
    }

    /** Writes {@code a}↔{@code b} blended by {@code t}. */
    public void blend(PoseBuffer a, PoseBuffer b, float t) {
        for (int i = 0; i < poses.length; i++) poses[i].lerp(a.poses[i], b.poses[i], t);
    }

    /**
     * Writes {@code prev ↔ this} blended by {@code partialTick} straight into the live
     * {@link GeometryBone#pose()}s. Bone {@code i} of {@code model} pairs with index
     * {@code i} of both buffers.
     */
    void writeInterpolated(GeometryModel model, PoseBuffer prev, float partialTick) {
        List<GeometryBone> bones = model.bones();
        // Clamps to the smaller size so a model and buffer of different bone counts write only the
        // shared prefix.
        int n = Math.min(bones.size(), poses.length);
        for (int i = 0; i < n; i++) {
            bones.get(i).pose().lerp(prev.poses[i], poses[i], partialTick);
        }
    }

    /** Writes this buffer into the live {@link GeometryBone#pose()}s of {@code model}. */
    public void writeTo(GeometryModel model) {
        List<GeometryBone> bones = model.bones();
        int n = Math.min(bones.size(), poses.length);
        for (int i = 0; i < n; i++) bones.get(i).pose().set(poses[i]);
    }
}
