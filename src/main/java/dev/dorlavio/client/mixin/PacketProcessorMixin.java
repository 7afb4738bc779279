package dev.dorlavio.client.mixin;

import dev.dorlavio.client.perf.ChunkChurnStats;
import dev.dorlavio.client.perf.PacketDrainBudget;

import java.util.Queue;

import net.minecraft.network.PacketProcessor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Two jobs on {@code PacketProcessor.processQueuedPackets}:
 *
 * 1. {@link PacketDrainBudget}: while the budget is active, drain the inbound
 *    queue only until the budget's deadline, deferring the rest to the next
 *    drain when deferring is allowed. Each packet goes through the record's
 *    vanilla {@code handle}.
 *
 * 2. {@link ChunkChurnStats}: drain meter for both paths. The budgeted path
 *    reports time, packets handled and the deferred/forced flags; the unbudgeted
 *    path reports the whole vanilla drain's wall-clock time and the queue size
 *    at entry.
 */
@Mixin(PacketProcessor.class)
public abstract class PacketProcessorMixin {
	@Shadow
	@Final
	private Queue<?> packetsToBeHandled;

	@Shadow
	private boolean closed;

	@Unique
	private boolean dorlavio$timingVanillaDrain;
	@Unique
	private long dorlavio$vanillaDrainStartNanos;
	@Unique
	private int dorlavio$vanillaDrainQueued;

	/**
	 * Runs at the head of every drain. When the budget is active it cancels vanilla and drains
	 * here; otherwise it only arms the unbudgeted timing that the RETURN hook reads.
	 */
	@Inject(method = "processQueuedPackets", at = @At("HEAD"), cancellable = true)
	private void dorlavio$budgetedDrain(CallbackInfo ci) {
		// Budget inactive: vanilla drains everything, and the unbudgeted timing below watches it.
		if (!PacketDrainBudget.active()) {
			dorlavio$timingVanillaDrain = true;
			// Queue size at entry, since vanilla empties the queue before the RETURN hook sees it.
			dorlavio$vanillaDrainQueued = packetsToBeHandled.size();
			dorlavio$vanillaDrainStartNanos = System.nanoTime();
			return;
		}
		// Cleared so the RETURN hook does not report a budgeted drain a second time.
		dorlavio$timingVanillaDrain = false;
		// We own the whole drain this call; the deadline is only checked when
		// the handled count hits the budget's check mask.
		ci.cancel();
		long start = System.nanoTime();
		long deadline = start + PacketDrainBudget.budgetNanos();
		final int mask = PacketDrainBudget.deadlineCheckMask();
		// The drain counts as forced when deferring was not allowed at entry.
		boolean forced = !PacketDrainBudget.mayDefer();
		boolean deferred = false;
		int handled = 0;
		// Stops as soon as the processor is closed, leaving anything still queued unhandled.
		while (!closed && !packetsToBeHandled.isEmpty()) {
			((PacketProcessorListenerAndPacketInvoker) packetsToBeHandled.poll()).dorlavio$handle();
			handled++;
			// With mask 15, the clock is read only after every 16th packet. At least one packet is
			// always handled, and a drain may overrun its deadline by up to mask packets.
			if ((handled & mask) == 0 && System.nanoTime() >= deadline && PacketDrainBudget.mayDefer()) {
				deferred = true;
				break;
			}
		}
		ChunkChurnStats.notePacketDrain(System.nanoTime() - start, handled, deferred, forced);
		// Tells the budget whether packets were left for the next drain.
		PacketDrainBudget.drainEnded(deferred);
	}

	/**
	 * Fires only on a normal return, so a drain that ends by exception reports no timing.
	 */
	@Inject(method = "processQueuedPackets", at = @At("RETURN"))
	private void dorlavio$vanillaDrainEnded(CallbackInfo ci) {
		// False after a budgeted drain, which reported its own numbers.
		if (!dorlavio$timingVanillaDrain) {
			return;
		}
		dorlavio$timingVanillaDrain = false;
		ChunkChurnStats.notePacketDrainUnbudgeted(System.nanoTime() - dorlavio$vanillaDrainStartNanos,
			dorlavio$vanillaDrainQueued);
	}
}
