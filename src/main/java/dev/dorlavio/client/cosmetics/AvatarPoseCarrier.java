package dev.dorlavio.client.cosmetics;

/**
 * Extra storage carried by an avatar render state: the parent-space pose, written by the
 * renderer and read back later.
 */
public interface AvatarPoseCarrier {
    /** Storage for this frame's parent-space pose. The renderer writes it. */
    float[] dorlavio$parentPoseForWrite();

    /** Whether {@link #dorlavio$parentPose} holds a valid pose. */
    boolean dorlavio$parentPoseValid();

    /** The parent-space pose to resolve against. */
    float[] dorlavio$parentPose();
}
