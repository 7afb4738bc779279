// Stand-in for the game's net.minecraft.client.renderer.state.gui.GuiRenderState: not the real
// game; the elements the GUI extracted this frame, kept in strata (a new stratum starts above
// everything before it).
package net.minecraft.client.renderer.state.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public class GuiRenderState {
    private final List<List<GuiElementRenderState>> strata = new ArrayList<>();
    private List<GuiElementRenderState> current;
    public boolean isHudHidden;

    public GuiRenderState() {
        reset();
    }

    public void reset() {
        strata.clear();
        current = new ArrayList<>();
        strata.add(current);
        isHudHidden = false;
    }

    public void nextStratum() {
        current = new ArrayList<>();
        strata.add(current);
    }

    public void addGuiElement(GuiElementRenderState element) {
        navigateToAboveHighestElementWithIntersectingBounds(element.bounds());
        current.add(element);
    }

    /** Whether the element lands over something of the current stratum; submission order already
     *  draws it above, so the stand-in keeps it in the current stratum either way. */
    private boolean navigateToAboveHighestElementWithIntersectingBounds(ScreenRectangle bounds) {
        return bounds != null && hasIntersection(bounds, current);
    }

    boolean hasIntersection(ScreenRectangle bounds, List<? extends ScreenArea> layer) {
        for (ScreenArea area : layer) {
            ScreenRectangle r = area.bounds();
            if (r != null && r.intersects(bounds)) return true;
        }
        return false;
    }
}
