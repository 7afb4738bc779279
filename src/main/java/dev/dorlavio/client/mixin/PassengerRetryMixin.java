package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.PacketDrainBudget;
import dev.dorlavio.client.perf.PassengerRetryBuffer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.network.protocol.game.ClientboundSetPassengersPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * On the game thread, a passengers packet whose vehicle is not in the client
 * level yet is parked instead of handled, and replayed from the spawn handler
 * once an entity with the vehicle's id is added.
 */
@Mixin(ClientPacketListener.class)
public abstract class PassengerRetryMixin {
	/**
	 * Null before joining a world; the buffering hook then leaves vanilla in charge.
	 */
	@Shadow
	private ClientLevel level;

	@Shadow
	public abstract void handleSetEntityPassengersPacket(ClientboundSetPassengersPacket packet);

	/**
	 * Only game-thread calls are parked. Calls off the game thread are the ones vanilla re-queues
	 * onto that thread, so they fall through to vanilla.
	 */
	@Inject(method = "handleSetEntityPassengersPacket", at = @At("HEAD"), cancellable = true)
	private void dorlavio$bufferUnknownVehicle(ClientboundSetPassengersPacket packet, CallbackInfo ci) {
		if (!PacketDrainBudget.onGameThread() || level == null) return;
		// The vehicle is already known, so vanilla handles the packet now.
		if (level.getEntity(packet.getVehicle()) != null) return; // fast path

		// Keyed by vehicle id. Whether a later packet for the same vehicle replaces this one is up
		// to PassengerRetryBuffer.
		PassengerRetryBuffer.store(packet.getVehicle(), packet);
		ci.cancel(); // replayed when the vehicle is added
	}

	/**
	 * Runs at RETURN, after vanilla has added the entity, so the replayed packet finds its
	 * vehicle.
	 */
	@Inject(method = "handleAddEntity", at = @At("RETURN"))
	private void dorlavio$replayPassengers(ClientboundAddEntityPacket packet, CallbackInfo ci) {
		// take removes the parked packet, so it is replayed at most once.
		ClientboundSetPassengersPacket pending = PassengerRetryBuffer.take(packet.getId());
		if (pending != null) {
			// The replay re-enters the buffering hook. The vehicle now exists, so the fast path
			// lets vanilla handle it.
			handleSetEntityPassengersPacket(pending);
		}
	}
}
