// Stand-in for the game's client main class (net.minecraft.client.Minecraft): not the real game.
// It holds the plain state the mod reads and runs the frame loop the launcher drives.
package net.minecraft.client;

import java.io.File;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.TimerQuery;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.LevelLoadTracker;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.tutorial.Tutorial;
import net.minecraft.network.PacketProcessor;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetTimePacket;
import net.minecraft.server.packs.repository.PackRepository;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class Minecraft {
    private static Minecraft instance;

    public final File gameDirectory;
    private final Path resourcePackDirectory;
    private final Thread gameThread;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    private final Window window;
    /**
     * This is always a whole tick (1.0F), while the game's tracker gives the fraction of a tick
     * elapsed, from 0 up to 1.
     */
    private final DeltaTracker deltaTracker = runsNormally -> 1.0F;
    private final User user = User.offline("Player");
    private final Tutorial tutorial = new Tutorial();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final ShaderManager shaderManager = new ShaderManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final ItemModelResolver itemModelResolver = new ItemModelResolver();
    private final PackRepository resourcePackRepository;

    public final Options options;
    public final Font font = new Font();
    public final KeyboardHandler keyboardHandler;
    public final MouseHandler mouseHandler;
    public final Gui gui;
    public final GameRenderer gameRenderer;
    public final ParticleEngine particleEngine = new ParticleEngine();
    public final DebugScreenEntryList debugEntries = new DebugScreenEntryList();
    public ClientLevel level;
    public LocalPlayer player;
    public MultiPlayerGameMode gameMode;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    public HitResult hitResult;
    public Entity crosshairPickEntity;
    public boolean wireframe;

    /** How long the joining screen stays after the level is ready (the stand-in's value). */
    private static final long LEVEL_LOAD_CLOSE_DELAY_MS = 1000L;

    private final TimerQuery timerQuery = new TimerQuery();
    private long gpuFrameNanos;
    private int frameLimit;
    private int frames;
    private int fps;
    private long fpsWindowStart = System.nanoTime();

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.resourcePackDirectory = gameDirectory.toPath().resolve("resourcepacks");
        this.gameThread = Thread.currentThread();
        instance = this;
        this.window = new Window(854, 480, "Minecraft 26.2");
        this.options = new Options(this, gameDirectory);
        // As the game does at start: the pack folder is scanned and the packs options.txt stored are selected.
        this.resourcePackRepository = new PackRepository();
        resourcePackRepository.setSelected(options.resourcePacks);
        this.keyboardHandler = new KeyboardHandler(this);
        this.mouseHandler = new MouseHandler(this);
        this.gui = new Gui(this);
        this.gameRenderer = new GameRenderer(this);
        resizeGui();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** One loop step: queued tasks, one tick when {@code advanceGameTime}, then one frame. */
    public void runTick(boolean advanceGameTime) {
        // The timer-query gate: the GPU frame span is queried only while the debug screen shows it.
        if (gui.hud.getDebugOverlay().showDebugScreen()) {
            gpuFrameNanos = timerQuery.lastFrameNanos();
        }
        runAllTasks();
        // There is at most one tick per step, chosen by the caller, while the game runs as many as
        // its timer says have passed, up to ten.
        if (advanceGameTime) {
            tick();
        }
        mouseHandler.handleAccumulatedMovement();
        gameRenderer.render(deltaTracker, true);
        // The game waits here for the frame limit; the stand-in's loop is paced by the launcher.
        frameLimit = getFramerateLimit();
        frames++;
        long now = System.nanoTime();
        if (now - fpsWindowStart >= 1_000_000_000L) {
            fps = frames;
            frames = 0;
            fpsWindowStart = now;
        }
    }

    public ItemModelResolver getItemModelResolver() {
        return itemModelResolver;
    }

    /** The frame-rate limit the game holds the next frame to: the option's value. */
    public int getFramerateLimit() {
        // This is the option alone, while the game lowers the limit when the window is minimized
        // or the player is idle, per the inactivity option.
        return options.framerateLimit().get();
    }

    public void tick() {
        ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(this);
        gui.tick();
        ClientPacketListener connection = getConnection();
        if (connection != null) connection.packetProcessor().processQueuedPackets();
        if (level != null) {
            level.tick();
            particleEngine.tick();
        }
        // The server, integrated or not, sends the time once every 20 ticks.
        if (connection != null && level != null && level.getGameTime() % 20 == 0) {
            connection.handleSetTime(new ClientboundSetTimePacket(level.getGameTime(), level.getDefaultClockTime()));
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** Runs the task on the game thread at the start of the next loop step. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    private void runAllTasks() {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
    }

    public boolean isSameThread() {
        return Thread.currentThread() == gameThread;
    }

    /**
     * The older entry point, kept because a mixin names it (with countInjections on, a mixin target
     * that lacks it fails). Nothing calls it: every screen change goes through setScreenAndShow and
     * so through the GUI's setScreen once.
     */
    public void setScreen(Screen screen) {
        setScreenAndShow(screen);
    }

    /** Opens the screen (null closes it): the GUI takes it, and the mouse is freed or grabbed. */
    public void setScreenAndShow(Screen screen) {
        gui.setScreen(screen);
        if (gui.screen() == null) {
            mouseHandler.grabMouse();
        } else {
            mouseHandler.releaseMouse();
        }
    }

    /** Applies the gui scale option to the window and lays the open screen out again. */
    public void resizeGui() {
        window.setGuiScale(window.calculateScale(options.guiScale().get(), false));
        Screen screen = gui.screen();
        if (screen != null) {
            screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public DeltaTracker getDeltaTracker() {
        return deltaTracker;
    }

    public int getFps() {
        return fps;
    }

    public User getUser() {
        return user;
    }

    public Tutorial getTutorial() {
        return tutorial;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public ShaderManager getShaderManager() {
        return shaderManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    public EntityRenderDispatcher getEntityRenderDispatcher() {
        return entityRenderDispatcher;
    }

    public PackRepository getResourcePackRepository() {
        return resourcePackRepository;
    }

    public Path getResourcePackDirectory() {
        return resourcePackDirectory;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this);
    }

    public ClientPacketListener getConnection() {
        return player == null ? null : player.connection;
    }

    /** The multiplayer server played on; null in singleplayer or out of a world. */
    public ServerData getCurrentServer() {
        return currentServer;
    }

    public boolean hasSingleplayerServer() {
        return singleplayerServer != null;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /**
     * Joins a world of this game folder as the integrated server would hand it over: the level, the
     * connection, the local player at the surface, the game mode, then the join event.
     */
    public void enterWorld(String levelName, GameType mode) {
        enter(new IntegratedServer(gameDirectory.toPath().resolve("saves").resolve(levelName), levelName), null, mode);
    }

    /** Joins a multiplayer server as its connection hands the world over: as enterWorld, with no integrated server. */
    public void enterServer(ServerData server) {
        enter(null, server, GameType.SURVIVAL);
    }

    private void enter(IntegratedServer integrated, ServerData server, GameType mode) {
        if (level != null) disconnectFromWorld(Component.literal("Switching world"));
        singleplayerServer = integrated;
        currentServer = server;
        ClientLevel newLevel = new ClientLevel(Level.OVERWORLD);
        ClientPacketListener connection = new ClientPacketListener(new PacketProcessor());
        connection.setLevel(newLevel);
        GameProfile profile = new GameProfile(user.getProfileId(), user.getName());
        LocalPlayer newPlayer = new LocalPlayer(newLevel, connection, profile);
        connection.addPlayerInfo(new PlayerInfo(profile, false));
        newPlayer.setPos(0.5, ClientLevel.SURFACE_Y, 0.5);
        newLevel.addEntity(newPlayer);
        gameMode = new MultiPlayerGameMode();
        gameMode.setLocalMode(mode);
        level = newLevel;
        player = newPlayer;
        LevelLoadingScreen loading = new LevelLoadingScreen(new LevelLoadTracker(LEVEL_LOAD_CLOSE_DELAY_MS));
        setScreenAndShow(loading);
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection::sendPayload, this);
        // The stand-in's level is ready at once: with no close delay the joining screen closes here,
        // otherwise on the first tick after the delay.
        loading.tick();
    }

    /** The stand-in never pauses. */
    public boolean isPaused() {
        return false;
    }

    public boolean isWindowActive() {
        return window.isFocused();
    }

    public Entity getCameraEntity() {
        // This is always the player, while the game returns the entity set as the camera, which
        // can differ when spectating.
        return player;
    }

    public boolean shouldEntityAppearGlowing(Entity entity) {
        // This is always false, while the game returns true at least for entities that are
        // currently glowing.
        return false;
    }

    /** The stand-in has no texture atlases to rebuild. */
    public void updateMaxMipLevel(int mipLevels) {
    }

    public void disconnectFromWorld(Component reason) {
        if (player != null) ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        singleplayerServer = null;
        currentServer = null;
        level = null;
        player = null;
        gameMode = null;
        hitResult = null;
        crosshairPickEntity = null;
    }

    public void disconnectWithSavingScreen() {
        disconnectFromWorld(Component.translatable("menu.savingLevel"));
    }
}
