// Stand-in for the game's net.minecraft.client.renderer.GameRenderer: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.resource.GraphicsResourceAllocator;
import com.mojang.blaze3d.systems.GpuSurface;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.feature.FeatureRenderDispatcher;
import net.minecraft.client.renderer.state.GameRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.gizmos.Gizmos;

import org.joml.Matrix4f;
import org.joml.Vector4f;

public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget;
    private final GameRenderState gameRenderState = new GameRenderState();
    private final CameraRenderState cameraRenderState = new CameraRenderState();
    private final Camera mainCamera = new Camera();
    private final Matrix4f projectionMatrix = new Matrix4f();
    private final LevelRenderer levelRenderer;
    private final FeatureRenderDispatcher featureRenderDispatcher = new FeatureRenderDispatcher();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final GpuTextureView lightmap = new GpuTextureView(new GpuTexture(16, 16));
    private final GpuSurface surface = new GpuSurface();
    /** When the previous frame was presented: each frame's duration is the time from one to the next. */
    private long lastFrameNanos = System.nanoTime();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
        var window = minecraft.getWindow();
        this.mainRenderTarget = new TextureTarget("Main", Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                true, GpuFormat.RGBA8_UNORM);
        this.levelRenderer = new LevelRenderer(minecraft.getTextureManager());
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public GameRenderState gameRenderState() {
        return gameRenderState;
    }

    public Camera mainCamera() {
        return mainCamera;
    }

    public GpuTextureView lightmap() {
        return lightmap;
    }

    public FeatureRenderDispatcher featureRenderDispatcher() {
        return featureRenderDispatcher;
    }

    public void resize(int width, int height) {
        mainRenderTarget.resize(width, height);
    }

    /** One frame: the level hooks when a level is loaded, then the GUI (HUD and screen), then submit and present. */
    public void render(DeltaTracker deltaTracker, boolean advanceGameTime) {
        var window = minecraft.getWindow();
        gameRenderState.windowRenderState.width = window.getWidth();
        gameRenderState.windowRenderState.height = window.getHeight();
        gameRenderState.windowRenderState.guiScale = window.getGuiScale();
        gameRenderState.windowRenderState.isMinimized = window.isIconified();
        if (mainRenderTarget.width != window.getWidth() || mainRenderTarget.height != window.getHeight()) {
            resize(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()));
        }
        if (minecraft.level != null) {
            renderLevel(deltaTracker);
        }
        extractGui(deltaTracker, minecraft.level != null);
        RenderSystem.getDevice().createCommandEncoder().submit();
        surface.present();
        long now = System.nanoTime();
        minecraft.gui.hud.getDebugOverlay().logFrameDuration(now - lastFrameNanos);
        lastFrameNanos = now;
    }

    /** The frame's GUI (HUD, then the open screen) into the GUI render state. */
    private void extractGui(DeltaTracker deltaTracker, boolean shouldRenderLevel) {
        minecraft.gui.extractFrame(gameRenderState.guiRenderState, deltaTracker);
    }

    public void renderLevel(DeltaTracker deltaTracker) {
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(true);
        mainCamera.alignWithEntity(partialTick);
        // The projection follows the camera's field of view, as the game's does (zoom changes it).
        projectionMatrix.setPerspective((float) Math.toRadians(mainCamera.calculateFov(partialTick)),
                (float) minecraft.getWindow().getWidth() / Math.max(1, minecraft.getWindow().getHeight()), 0.05F, 1024.0F);
        gameRenderState.levelRenderState.reset();
        // Identity here; the game builds the view from the camera's rotation.
        Matrix4f modelView = new Matrix4f();
        levelRenderer.render(GraphicsResourceAllocator.UNPOOLED, deltaTracker, false, cameraRenderState, modelView,
                null, new Vector4f(), true);
        renderFirstPerson(partialTick);
        featureRenderDispatcher.renderAllFeatures();
        collectPerFrameGizmos();
    }

    /** In first person: the hands with their items, and the flames over the view while the player burns. */
    private void renderFirstPerson(float partialTick) {
        LocalPlayer player = minecraft.player;
        if (player == null || !minecraft.options.getCameraType().isFirstPerson()) return;
        SubmitNodeCollector collector = featureRenderDispatcher.getSubmitNodeStorage();
        itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), collector, player, 0);
        if (player.isOnFire() && !player.isSpectator()) ScreenEffectRenderer.submitFire(new PoseStack(), collector, null);
    }

    /** The frame's gizmos start a fresh collection here (the stand-in draws none of them). */
    private void collectPerFrameGizmos() {
        Gizmos.newFrame();
    }
}
