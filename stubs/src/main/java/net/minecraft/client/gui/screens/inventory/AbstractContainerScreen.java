// Stand-in for the game's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen: not
// the real game; a container screen over its menu's slots (clicks are reported, nothing moves).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;

public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;

    protected AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return menu;
    }

    @Override
    protected void init() {
        leftPos = (width - imageWidth) / 2;
        topPos = (height - imageHeight) / 2;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float a) {
        super.extractRenderState(graphics, mouseX, mouseY, a);
        hoveredSlot = slotAt(mouseX, mouseY);
        graphics.pose().pushMatrix();
        graphics.pose().translate(leftPos, topPos);
        extractSlots(graphics, mouseX, mouseY);
        graphics.pose().popMatrix();
    }

    protected void extractSlots(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        for (Slot slot : menu.slots) {
            graphics.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, slot == hoveredSlot ? 0x80FFFFFF : 0x408B8B8B);
            graphics.item(slot.getItem(), slot.x, slot.y);
        }
    }

    private Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : menu.slots) {
            double x = mouseX - leftPos, y = mouseY - topPos;
            if (x >= slot.x - 1 && x < slot.x + 17 && y >= slot.y - 1 && y < slot.y + 17) return slot;
        }
        return null;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Only Escape closes here; the game's container screen also closes on the inventory key
        // and handles hotbar-number swaps.
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        Slot slot = slotAt(event.x(), event.y());
        if (slot != null) {
            // Every click is reported as a pickup here; the game also uses other kinds, such as a
            // quick move with Shift.
            slotClicked(slot, slot.index, event.button(), ContainerInput.PICKUP);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    /** The stand-in sends nothing to a server: the click is only reported. */
    protected void slotClicked(Slot slot, int slotId, int button, ContainerInput input) {
    }

    @Override
    public void tick() {
        containerTick();
    }

    protected void containerTick() {
    }

    @Override
    public void removed() {
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
