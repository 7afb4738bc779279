package dev.dorlavio.client.features;

import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.Typeface;
import dev.dorlavio.client.ui.slate.UiScale;

import java.awt.Font;
import java.awt.Graphics2D;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * A {@link HudModule} whose plate stands in for a vanilla HUD element: it tracks the element's
 * live GUI rect and falls back to a nominal rect while none is known.
 *
 * <p>Rects are {@code {x, y, width, height}} in GUI px.
 */
public abstract class VanillaHudModule extends HudModule {

    /** The element's live GUI rect; null while none is known. */
    private volatile float[] liveGuiRect;

    protected VanillaHudModule(String id, String name, String description) {
        super(id, name, description);
    }

    /** The vanilla HUD element's layer id. */
    public abstract Identifier vanillaId();

    /** The element's natural GUI rect for the given GUI size. */
    public abstract float[] naturalGuiRect(Minecraft mc, int guiWidth, int guiHeight);

    /** The fallback GUI rect used while no live rect is known. */
    public abstract float[] nominalGuiRect(int guiWidth, int guiHeight);

    /** Overridden by elements that should always show as a ghost; false by default. */
    public boolean ghostAlways() {
        return false;
    }

    /** Publishes the element's live GUI rect; null clears it. */
    final void setLive(float[] guiRect) {
        // The field is volatile so a rect published on one thread is seen whole by readers on
        // another. Callers must publish a new array rather than mutating one in place.
        this.liveGuiRect = guiRect;
    }

    /** Whether the element's live rect is known. */
    public final boolean live() {
        return liveGuiRect != null;
    }

    /** The live rect if known, otherwise the nominal rect for the current GUI size. */
    public final float[] currentGuiRect(Minecraft mc) {
        // Reading the field once into a local means the null check and the returned value refer to
        // the same array.
        float[] live = liveGuiRect;
        if (live != null) return live;
        Window w = mc.getWindow();
        int guiScale = w.getGuiScale();
        // Integer division floors the GUI size. For example, a 1921 px wide window at GUI scale 2
        // gives 960.
        return nominalGuiRect(w.getWidth() / guiScale, w.getHeight() / guiScale);
    }

    /** Anchored to the top left by default. */
    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.TOP_LEFT;
    }

    /**
     * The plate's width in layout dp: the element's current width in GUI px → physical px
     * (× guiScale) → dp (÷ {@link UiScale#hud}).
     */
    @Override
    public float widthDp(Minecraft mc) {
        Window w = mc.getWindow();
        float s = UiScale.hud(w);
        // For example, a 182 GUI px wide element at GUI scale 3 is 546 physical px. With a HUD
        // scale of 1.5 that is 364 dp.
        return currentGuiRect(mc)[2] * w.getGuiScale() / s;
    }

    @Override
    public float heightDp(Minecraft mc) {
        Window w = mc.getWindow();
        float s = UiScale.hud(w);
        return currentGuiRect(mc)[3] * w.getGuiScale() / s;
    }

    /** The cache key is whether the element's live rect is known. */
    @Override
    public Object contentKey(Minecraft mc) {
        // The cache key changes only when the live rect appears or disappears, since the label is
        // the same whether the rect is live or nominal.
        return live();
    }

    /** A plate labelled with the module's name, centred. */
    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float scale) {
        plate(g, w, h, scale);
        Font font = labelFont(scale);
        // The label is fitted to the plate width minus 12 px scaled, which keeps 6 px of margin on
        // each side.
        Typeface.drawCentered(g, font, Typeface.fit(font, name().toUpperCase(Locale.ROOT), w - 12f * scale),
                w / 2f, h / 2f, Ink.TEXT_LOW, true);
    }
}
