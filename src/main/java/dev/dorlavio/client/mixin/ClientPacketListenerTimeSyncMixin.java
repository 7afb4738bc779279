package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.TpsTracker;

import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Times each server time-sync packet for the ping widget's TPS estimate. */
@Mixin(ClientPacketListener.class)
public abstract class ClientPacketListenerTimeSyncMixin {

	/** TAIL, so a packet first bounced to the game thread is counted once, when it is handled there. */
	@Inject(method = "handleSetTime", at = @At("TAIL"))
	private void dorlavio$timeSync(ClientboundSetTimePacket packet, CallbackInfo ci) {
		// Called with no arguments, so the tracker learns only when a sync arrived, not the time
		// it carried.
		TpsTracker.onTimeSync();
	}
}
