package dev.dorlavio.client.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Access to the queued record's vanilla {@code handle()}, the per-packet
 *  apply path. */
@Mixin(targets = "net.minecraft.network.PacketProcessor$ListenerAndPacket")
public interface PacketProcessorListenerAndPacketInvoker {
	/**
	 * Runs one queued packet against its listener, exactly as the vanilla drain loop would.
	 */
	@Invoker("handle")
	void dorlavio$handle();
}
