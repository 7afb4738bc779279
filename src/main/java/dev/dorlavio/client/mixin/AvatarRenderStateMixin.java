/*
 * Gives each avatar render state one reusable float array for a parent pose snapshot, plus a flag
 * saying whether it has been handed out for writing; reads return null until then.
 */
package dev.dorlavio.client.mixin;

import dev.dorlavio.client.cosmetics.AvatarPoseCarrier;

import net.minecraft.client.renderer.entity.state.AvatarRenderState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

/**
 * Storage for one parent pose snapshot per render state.
 */
@Mixin(AvatarRenderState.class)
public abstract class AvatarRenderStateMixin implements AvatarPoseCarrier {

	@Unique private float[] dorlavio$parentPose;
	@Unique private boolean dorlavio$parentPoseValid;

	@Override
	public float[] dorlavio$parentPoseForWrite() {
		dorlavio$parentPoseValid = true;
		float[] pose = this.dorlavio$parentPose;
		// Allocated once as 21 * 3 = 63 floats, then reused on later writes.
		if (pose == null) pose = this.dorlavio$parentPose = new float[21 * 3];
		return pose;
	}

	@Override
	public boolean dorlavio$parentPoseValid() {
		return this.dorlavio$parentPoseValid;
	}

	@Override
	public float[] dorlavio$parentPose() {
		// Null rather than an unfilled array before any write request.
		return this.dorlavio$parentPoseValid ? this.dorlavio$parentPose : null;
	}
}
