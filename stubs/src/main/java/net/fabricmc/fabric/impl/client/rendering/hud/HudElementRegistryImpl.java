// Stand-in for Fabric API's HUD element registry internals: not the real Fabric API. Each id has
// a root layer holding its element and the replacements wrapped around it; render runs them all
// in order every frame.
package net.fabricmc.fabric.impl.client.rendering.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

public final class HudElementRegistryImpl {
    private static final Map<Identifier, RootLayer> LAYERS = new LinkedHashMap<>();

    static {
        // The game's own layers, in its drawing order. The stand-in game draws nothing of its own
        // in them unless a vanilla element is handed to extractRenderState.
        for (Identifier id : List.of(VanillaHudElements.CROSSHAIR, VanillaHudElements.BOSS_BAR,
                VanillaHudElements.SCOREBOARD, VanillaHudElements.OVERLAY_MESSAGE,
                VanillaHudElements.TITLE_AND_SUBTITLE, VanillaHudElements.CHAT)) {
            LAYERS.put(id, new RootLayer((g, d) -> {}));
        }
    }

    private HudElementRegistryImpl() {}

    public static final class RootLayer {
        private final HudElement element;
        private final List<Function<HudElement, HudElement>> replacers = new ArrayList<>();

        RootLayer(HudElement element) {
            this.element = element;
        }

        public void replace(Function<HudElement, HudElement> replacer) {
            replacers.add(replacer);
        }

        /** Runs the layer with {@code vanilla} as the innermost element, wrapped by every replacement. */
        public void extractRenderState(GuiGraphicsExtractor graphics, DeltaTracker delta, HudElement vanilla) {
            HudElement e = vanilla;
            for (Function<HudElement, HudElement> r : replacers) e = r.apply(e);
            e.extractRenderState(graphics, delta);
        }
    }

    public static synchronized void addLast(Identifier id, HudElement element) {
        if (LAYERS.containsKey(id)) throw new IllegalArgumentException("HUD element already registered: " + id);
        LAYERS.put(id, new RootLayer(element));
    }

    public static synchronized RootLayer getRoot(Identifier id) {
        RootLayer layer = LAYERS.get(id);
        if (layer == null) throw new IllegalArgumentException("no HUD element " + id);
        return layer;
    }

    /** One frame of the HUD: every layer in order. */
    public static void render(GuiGraphicsExtractor graphics, DeltaTracker delta) {
        List<RootLayer> layers;
        synchronized (HudElementRegistryImpl.class) {
            layers = List.copyOf(LAYERS.values());
        }
        for (RootLayer layer : layers) layer.extractRenderState(graphics, delta, layer.element);
    }
}
