package dev.dorlavio.client.perf;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.features.GuiAccess;
import dev.dorlavio.client.features.DorlavioHud;
import dev.dorlavio.client.mixin.HudCrosshairInvoker;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.GuiRenderer;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.gui.render.pip.GuiBannerResultRenderer;
import net.minecraft.client.gui.render.pip.GuiBookModelRenderer;
import net.minecraft.client.gui.render.pip.GuiEntityRenderer;
import net.minecraft.client.gui.render.pip.GuiProfilerChartRenderer;
import net.minecraft.client.gui.render.pip.GuiSkinRenderer;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.WindowRenderState;
import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2f;
import org.joml.Vector4f;

/**
 * The HUD compositor: on frames {@link HudCompositorPolicy} picks for a refresh, the HUD is extracted
 * into its own state and rendered into an offscreen target; every other frame replays the last capture
 * as one blit plus a live crosshair.
 *
 * <p>Every fallback is the vanilla path: any failure marks the compositor broken and the HUD renders
 * vanilla for the rest of the session. Render thread only.
 */
public final class HudCompositor {
    private enum Mode { VANILLA, CAPTURE, CACHED }

    private static final Vector4f CLEAR = new Vector4f(0f, 0f, 0f, 0f);
    private static final MethodHandle FABRIC_ON_READY;
    private static final MethodHandle GET_ROOT;
    private static final MethodHandle ROOT_EXTRACT;

    static {
        MethodHandle onReady = null;
        MethodHandle getRoot = null;
        MethodHandle rootExtract = null;
        try {
            MethodHandles.Lookup lookup = MethodHandles.publicLookup();
            Class<?> extensions = Class.forName("net.fabricmc.fabric.impl.client.rendering.GuiRendererExtensions");
            onReady = lookup.findVirtual(extensions, "fabric_onReady", MethodType.methodType(void.class));
            Class<?> registry = Class.forName("net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl");
            Class<?> rootLayer = Class.forName("net.fabricmc.fabric.impl.client.rendering.hud.HudElementRegistryImpl$RootLayer");
            getRoot = lookup.findStatic(registry, "getRoot", MethodType.methodType(rootLayer, Identifier.class));
            rootExtract = lookup.findVirtual(rootLayer, "extractRenderState",
                    MethodType.methodType(void.class, GuiGraphicsExtractor.class, DeltaTracker.class, HudElement.class));
        } catch (Throwable absent) {
            DorlavioClient.LOGGER.warn("Dorlavio: HUD compositor disabled — Fabric rendering internals not resolvable on this Fabric API: {}",
                    absent.toString());
            // Reset all three so a partial resolve cannot leave some handles usable.
            onReady = null;
            getRoot = null;
            rootExtract = null;
        }
        FABRIC_ON_READY = onReady;
        GET_ROOT = getRoot;
        ROOT_EXTRACT = rootExtract;
    }

    private static final HudCompositorPolicy POLICY = new HudCompositorPolicy();
    /**
     * Identity keyed, so each pipeline instance has its blend function examined once.
     */
    private static final Map<RenderPipeline, Boolean> INVERT_PIPELINES = new IdentityHashMap<>();

    private static Mode frameMode = Mode.VANILLA;
    private static boolean broken;
    private static GuiRenderState state;
    private static GuiRenderer renderer;
    private static TextureTarget target;
    // the main state of the current frame; invert-blend elements extracted during a capture divert here
    private static GuiRenderState mainState;

    private static long captures;
    private static long cachedFrames;

    private HudCompositor() {}

    /**
     * Returns true when the frame is fully handled (the main state got the blit and the live
     * crosshair), false when the host must extract and render normally — either a capture frame or
     * the disabled / broken path.
     */
    public static boolean beginExtract(GuiRenderState main, DeltaTracker delta, boolean shouldRenderLevel) {
        // Reset first, so a frame that returns early can never inherit CAPTURE or CACHED from the
        // previous frame.
        frameMode = Mode.VANILLA;
        Minecraft mc = Minecraft.getInstance();
        if (!active(mc, shouldRenderLevel)) {
            // turning the feature off frees the capture resources; other inactive frames keep them
            if (renderer != null && !PerfTweaks.hudCompositor()) {
                release();
            }
            return false;
        }
        try {
            var window = mc.gameRenderer.gameRenderState().windowRenderState;
            ensureResources(mc, window);
            // Set before the mode changes, so divert() has a destination as soon as extraction
            // begins.
            mainState = main;
            long hash = stateHash(mc, window);
            if (HudCompositorSignals.take()) {
                POLICY.signal();
            }
            long now = System.nanoTime();
            boolean refresh = POLICY.decide(now, mc.level.getGameTime(), hash, PerfTweaks.hudCompositorHz());
            if (refresh) {
                state.reset();
                // vanilla extracts this frame's HUD into the capture state
                frameMode = Mode.CAPTURE;
                return false;
            }
            frameMode = Mode.CACHED;
            // On cached frames the main state is rebuilt from the blit and crosshair alone;
            // nothing vanilla extracted earlier survives.
            main.reset();
            composite(main, window);
            // The blit gets a stratum of its own so the live crosshair draws above it rather than
            // being batched beneath it.
            main.nextStratum();
            liveCrosshair(mc, main, delta);
            // Both hidden flags are cleared so the cached blit and crosshair are drawn rather than
            // skipped.
            main.isHudHidden = false;
            mc.gameRenderer.gameRenderState().guiRenderState.isHudHidden = false;
            cachedFrames++;
            return true;
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }

    /**
     * After the main state resets on a capture frame: adds the composite blit to the main state in a
     * stratum of its own.
     */
    public static void afterMainReset(GuiRenderState main) {
        // Only a capture frame adds the blit here; on cached frames beginExtract already added it.
        if (frameMode != Mode.CAPTURE) {
            return;
        }
        try {
            composite(main, Minecraft.getInstance().gameRenderer.gameRenderState().windowRenderState);
            main.nextStratum();
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** The state HUD extraction writes into: the capture state on capture frames, otherwise main. */
    public static GuiRenderState extractionState(GuiRenderState main) {
        return frameMode == Mode.CAPTURE && state != null ? state : main;
    }

    /**
     * During a capture, moves an invert-blend element bound for the capture state into the main state
     * instead. True when the element was diverted.
     */
    public static boolean divert(GuiRenderState self, GuiElementRenderState element) {
        // Only elements bound for the capture state are moved. Invert blending needs the real
        // frame behind it, which a transparent offscreen target does not hold.
        if (frameMode != Mode.CAPTURE || self != state || mainState == null) {
            return false;
        }
        if (!isInvert(element.pipeline())) {
            return false;
        }
        mainState.addGuiElement(element);
        return true;
    }

    /** Renders the freshly captured HUD elements into the offscreen target. */
    public static void renderCapture() {
        if (frameMode != Mode.CAPTURE) {
            return;
        }
        // Cleared before rendering so a failure below cannot leave the mode stuck in CAPTURE.
        frameMode = Mode.VANILLA;
        try {
            RenderSystem.getDevice().createCommandEncoder()
                    .clearColorAndDepthTextures(target.getColorTexture(), CLEAR, target.getDepthTexture(), 0.0);
            renderer.render();
            renderer.endFrame();
            captures++;
        } catch (Throwable t) {
            fail(t);
        }
    }

    /** The offscreen target for the compositor's own renderer, the main target for any other. */
    public static RenderTarget targetFor(GuiRenderer self, RenderTarget main) {
        // Routes only the compositor's own renderer offscreen; vanilla's GuiRenderer keeps the
        // main target.
        return self == renderer && target != null ? target : main;
    }

    private static boolean active(Minecraft mc, boolean shouldRenderLevel) {
        if (broken || FABRIC_ON_READY == null || !PerfTweaks.hudCompositor()) {
            return false;
        }
        // Screens, overlays, the HUD editor, a hidden HUD and the debug overlay all take the
        // vanilla path, since the cached image would not match them.
        if (!shouldRenderLevel || mc.level == null || mc.player == null || mc.gui.screen() != null) {
            return false;
        }
        if (mc.gui.overlay() != null || DorlavioHud.editorPass) {
            return false;
        }
        if (GuiAccess.hudHidden(mc) || GuiAccess.debugOverlayShown(mc)) {
            return false;
        }
        var window = mc.gameRenderer.gameRenderState().windowRenderState;
        return window.width > 0 && window.height > 0 && !window.isMinimized;
    }

    private static void ensureResources(Minecraft mc, WindowRenderState w) throws Throwable {
        if (renderer == null) {
            state = new GuiRenderState();
            var created = new GuiRenderer(state, mc.gameRenderer.featureRenderDispatcher(), List.of(
                    new GuiEntityRenderer(mc.getEntityRenderDispatcher()),
                    new GuiSkinRenderer(),
                    new GuiBookModelRenderer(),
                    new GuiBannerResultRenderer(mc.getAtlasManager()),
                    new GuiProfilerChartRenderer()));
            FABRIC_ON_READY.invoke(created); // Fabric's setup hook for a new GUI renderer
            renderer = created;
        }
        if (target == null) {
            // Sized in window pixels so the capture maps 1:1 to the screen.
            target = new TextureTarget("Dorlavio HUD compositor", w.width, w.height, true, GpuFormat.RGBA8_UNORM);
        } else if (target.width != w.width || target.height != w.height) {
            // Resizing the target and changing the hash on a size change together force a fresh
            // capture at the new size.
            target.resize(w.width, w.height);
        }
    }

    /** Adds one blit of the captured target covering the whole GUI-space screen. */
    private static void composite(GuiRenderState main, WindowRenderState w) {
        int scale = Math.max(1, w.guiScale);
        // Rounding up covers the partial last GUI pixel; e.g. width 1001 at scale 2 gives x1 501,
        // which spans 1002 pixels, so u1 is 1002/1001, just past 1, and the clamping sampler
        // repeats the edge.
        int x1 = Mth.ceil((float) w.width / scale); // the GUI-space rect the HUD covers
        int y1 = Mth.ceil((float) w.height / scale);
        // With an exact fit u1 is 1 and v1 is 0, sampling the whole target.
        float u1 = (float) (x1 * scale) / w.width; // sample only the rendered region of the target
        float v1 = 1.0f - (float) (y1 * scale) / w.height; // V runs flipped, from 1 down
        main.addGuiElement(new BlitRenderState(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA,
                TextureSetup.singleTexture(target.getColorTextureView(),
                        RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST)),
                new Matrix3x2f(), 0, 0, x1, y1, 0f, u1, 1f, v1, -1, null));
    }

    /** Extracts the crosshair live into the main state through Fabric's crosshair root layer. */
    private static void liveCrosshair(Minecraft mc, GuiRenderState main, DeltaTracker delta) throws Throwable {
        int mouseX = (int) mc.mouseHandler.getScaledXPos(mc.getWindow());
        int mouseY = (int) mc.mouseHandler.getScaledYPos(mc.getWindow());
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(mc, main, mouseX, mouseY);
        HudCrosshairInvoker hud = (HudCrosshairInvoker) mc.gui.hud;
        HudElement vanilla = (g, d) -> hud.dorlavio$extractCrosshair(g, d);
        // Goes through Fabric's root layer so mods that wrap or replace the crosshair still apply
        // to the live one.
        Object root = GET_ROOT.invoke(VanillaHudElements.CROSSHAIR);
        ROOT_EXTRACT.invoke(root, graphics, delta, vanilla);
    }

    /** Hash of the player, option and window state the HUD shows; a change forces a refresh. */
    private static long stateHash(Minecraft mc, WindowRenderState w) {
        LocalPlayer p = mc.player;
        ItemStack main = p.getMainHandItem();
        ItemStack off = p.getOffhandItem();
        // Identity hashes notice a stack being swapped for another; counts notice a change inside
        // the same stack. Changes not covered here need HudCompositorSignals.
        long h = p.getInventory().getSelectedSlot();
        h = h * 31 + System.identityHashCode(main);
        h = h * 31 + main.getCount();
        h = h * 31 + System.identityHashCode(off);
        h = h * 31 + off.getCount();
        h = h * 31 + Float.floatToIntBits(p.getHealth());
        h = h * 31 + p.getFoodData().getFoodLevel();
        h = h * 31 + p.getAirSupply();
        h = h * 31 + p.experienceLevel;
        h = h * 31 + Float.floatToIntBits(p.experienceProgress);
        h = h * 31 + Float.floatToIntBits(p.getAbsorptionAmount());
        h = h * 31 + p.getArmorValue();
        // Only the number of effects is hashed; a change that keeps the count waits for a tick
        // advance or the rate period.
        h = h * 31 + p.getActiveEffects().size();
        h = h * 31 + mc.options.getCameraType().ordinal();
        h = h * 31 + w.guiScale;
        h = h * 31 + w.width;
        h = h * 31 + w.height;
        return h;
    }

    /** An invert-blend pipeline, resolved once per pipeline instance — the divert's only test. */
    private static boolean isInvert(RenderPipeline pipeline) {
        if (pipeline == null) {
            return false;
        }
        Boolean known = INVERT_PIPELINES.get(pipeline);
        if (known == null) {
            boolean invert;
            try {
                invert = pipeline.getColorTargetState().blendFunction()
                        .map(BlendFunction.INVERT::equals).orElse(false);
            } catch (RuntimeException noColorTarget) {
                invert = false;
            }
            known = invert;
            INVERT_PIPELINES.put(pipeline, known);
        }
        return known;
    }

    private static void fail(Throwable t) {
        if (!broken) {
            DorlavioClient.LOGGER.error("Dorlavio: HUD compositor failed — HUD renders vanilla for the rest of this session", t);
        }
        // Broken is never cleared, so after any failure every later frame stays vanilla.
        broken = true;
        frameMode = Mode.VANILLA;
        mainState = null;
    }

    private static void release() {
        // Failures while closing are ignored, and the fields are nulled regardless, so the next
        // activation builds fresh resources.
        try {
            if (renderer != null) {
                renderer.close();
            }
            if (target != null) {
                target.destroyBuffers();
            }
        } catch (Throwable ignored) {
        }
        renderer = null;
        state = null;
        target = null;
        mainState = null;
    }

    public static long captures() {
        return captures;
    }

    public static long cachedFrames() {
        return cachedFrames;
    }

    public static boolean engaged() {
        return !broken && captures > 0;
    }
}
