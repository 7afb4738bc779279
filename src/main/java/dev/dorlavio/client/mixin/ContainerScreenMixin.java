package dev.dorlavio.client.mixin;

import dev.dorlavio.client.features.modules.InventorySortModule;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Wires {@link InventorySortModule} into container screens: the sort key, slot
 * locking, manual-click reporting, the per-tick sort pump, cleanup on close and
 * the lock marks drawn over slots.
 */
@Mixin(AbstractContainerScreen.class)
public abstract class ContainerScreenMixin {

	@Shadow protected Slot hoveredSlot;

	/**
	 * Returning true consumes the key, so vanilla never handles it.
	 */
	@Inject(method = "keyPressed", at = @At("HEAD"), cancellable = true)
	private void dorlavio$sortKey(KeyEvent event, CallbackInfoReturnable<Boolean> cir) {
		// hoveredSlot may be null when the cursor is over no slot.
		if (InventorySortModule.onSortKey(self(), event, hoveredSlot)) cir.setReturnValue(true);
	}

	/**
	 * Consume a click when the sort module handles it as a lock click.
	 */
	@Inject(method = "mouseClicked", at = @At("HEAD"), cancellable = true)
	private void dorlavio$lockClick(MouseButtonEvent event, boolean isDoubleClick,
								   CallbackInfoReturnable<Boolean> cir) {
		// Runs at HEAD, so a lock click never reaches vanilla's slot handling.
		if (InventorySortModule.onLockClick(self(), event, hoveredSlot)) cir.setReturnValue(true);
	}

	/**
	 * Cancel quick-moves the sort module blocks for locked slots; every other slot
	 * click is reported to {@link InventorySortModule}.
	 */
	@Inject(method = "slotClicked(Lnet/minecraft/world/inventory/Slot;IILnet/minecraft/world/inventory/ContainerInput;)V",
		at = @At("HEAD"), cancellable = true)
	private void dorlavio$lockedQuickMove(Slot slot, int slotId, int button,
										ContainerInput type, CallbackInfo ci) {
		// Blocked quick-moves are cancelled and not reported as manual clicks.
		if (InventorySortModule.blocksQuickMove(slot, type)) {
			ci.cancel();
			return;
		}
		// Reported before vanilla handles the click.
		InventorySortModule.onManualSlotClick(self());
	}

	@Inject(method = "containerTick", at = @At("TAIL"))
	private void dorlavio$pumpSort(CallbackInfo ci) {
		// Runs after vanilla's container tick on every tick the screen is open.
		InventorySortModule.onContainerTick(self());
	}

	/** Lets the sort module clean up when the screen closes. */
	@Inject(method = "removed", at = @At("TAIL"))
	private void dorlavio$dropSort(CallbackInfo ci) {
		// At TAIL, after vanilla has finished its own removal.
		InventorySortModule.onScreenClosed(self());
	}

	/**
	 * Mark locked cells after the slots draw, so the marks sit on top of the item
	 * icons.
	 */
	@Inject(method = "extractSlots", at = @At("TAIL"))
	private void dorlavio$lockMarks(GuiGraphicsExtractor graphics,
								   int mouseX, int mouseY, CallbackInfo ci) {
		InventorySortModule.renderLockMarks(graphics, self());
	}

	private AbstractContainerScreen<?> self() {
		return (AbstractContainerScreen<?>) (Object) this;
	}
}
