/*
 * Builds a video settings window whose sections are groups of rows. Each row reads and writes one
 * setting through the getter and setter lambdas it was built with: Minecraft options, Iris shader
 * state, or the Sodium options file. A sidebar picks one group, or the preset cards, to show in
 * the body. A non-empty search query instead gathers matching rows from every group into a shared
 * results group. Layout writes positions into the row, card and chip objects, and the paint and
 * click code both read those positions. Painting goes to separate layers that are redrawn only
 * when invalidated and are blitted back to front every frame.
 */
package dev.dorlavio.client.ui;

import com.mojang.blaze3d.platform.Window;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.ui.slate.Chrome;
import dev.dorlavio.client.ui.slate.Ink;
import dev.dorlavio.client.ui.slate.ListCard;
import dev.dorlavio.client.ui.slate.LogoMark;
import dev.dorlavio.client.ui.slate.Motion;
import dev.dorlavio.client.ui.slate.SearchField;
import dev.dorlavio.client.ui.slate.Sidebar;
import dev.dorlavio.client.ui.slate.SlateLayer;
import dev.dorlavio.client.ui.slate.SlateWindow;
import dev.dorlavio.client.ui.slate.Typeface;
import dev.dorlavio.client.video.HardwareProbe;
import dev.dorlavio.client.video.InactivityFpsMode;
import dev.dorlavio.client.video.IrisCompat;
import dev.dorlavio.client.video.SodiumOptionsFile;
import dev.dorlavio.client.video.VideoPresets;
import dev.dorlavio.client.video.WindowAccess;
import dev.dorlavio.client.video.WindowMode;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.GraphicsPreset;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.PrioritizeChunkUpdates;
import net.minecraft.client.TextureFilteringMethod;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ParticleStatus;
import net.minecraft.util.Util;
import org.lwjgl.glfw.GLFW;

/**
 * The Slate Video settings sheet: presets scaled to the hardware, display and graphics
 * rows, installed Iris shader packs, Sodium's own switches, and comfort settings, with
 * FPS-cost dots beside the controls that cost frames.
 */
public final class DorlavioVideoScreen extends SlateWindow {
    /**
     * Sizes in the units the code passes through dp(); the titlebar height also fixes where the
     * logo, the close control and the sidebar start.
     */
    private static final float TITLEBAR_H = 52;
    private static final float WIN_RADIUS = 20;
    private static final float SHADOW = 32;
    private static final float ROW_H = 52;

    /**
     * Screen that onClose shows again once settings are saved.
     */
    private final Screen returnTo;
    /**
     * Options instance taken once in the constructor; every Minecraft-backed row lambda reads and
     * writes this object, and changed() and onClose save it.
     */
    private final Options options;

    // Layers, composited back to front: chrome, sidebar, headline, body, search, then the
    // close control. The search field has its own layer.
    private SlateLayer chrome, side, head, body;
    /**
     * The search field gets its own layer, so typing and caret ticks repaint only this layer plus
     * whatever queryEdited invalidates.
     */
    private SlateLayer search;
    /**
     * Column bounds set by init in the same pixel space as the mouse coordinates multiplied by
     * scale; headBottom and bodyBottom bound the scrolling band used by layout, hit tests and
     * clipping.
     */
    private float contentX, contentW, contentTop, headlineTop, headBottom, bodyBottom;
    private float sideX, sideY, sideW, sideH;
    /**
     * Scroll is subtracted from the body's starting y in placeBody; layoutBody recomputes
     * maxScroll and pulls scroll back into 0..maxScroll.
     */
    private float scroll, maxScroll;
    /**
     * Live search text; any non-empty content, even spaces, puts the screen into search mode.
     */
    private final StringBuilder query = new StringBuilder();
    /**
     * Search field bounds as x, y, width, height; init replaces the placeholder array.
     */
    private float[] searchRect = new float[4];
    private float searchH;
    private final SearchField searchField = new SearchField();
    /**
     * Sidebar dimming: eased to 0.4 while a query is active and back to 1 when it clears or a
     * section is picked.
     */
    private final Motion.Tween sideDim = new Motion.Tween(1f);

    /**
     * One sidebar entry; its bounds are set by layoutSidebar and used by both hover easing and
     * click hit tests.
     */
    private static final class SideItem {
        final String label;
        final Group group; // null for the presets overview
        final String sub;
        final Motion.Tween hover = new Motion.Tween(0f);
        final Motion.Tween active = new Motion.Tween(0f);
        float x, y, w, h;
        SideItem(String label, Group group, String sub) {
            this.label = label;
            this.group = group;
            this.sub = sub;
        }
    }

    /**
     * Presets entry first with a null group, then one entry per group in the order of groups.
     */
    private final List<SideItem> sideItems = new ArrayList<>();
    /**
     * Selected sidebar entry; buildSections resets it to the Presets entry.
     */
    private SideItem activeItem;
    private float sideLabelY;

    // ===== presets =====

    private static final class PresetCard {
        final VideoPresets preset;
        final Motion.Tween hover = new Motion.Tween(0f);
        float x, y, w, h;
        PresetCard(VideoPresets preset) { this.preset = preset; }
    }

    /**
     * One card per VideoPresets constant, in declaration order, laid out in a grid by placeBody.
     */
    private final List<PresetCard> presetCards = new ArrayList<>();
    /**
     * Hardware probe used in several places: its core count caps the chunk-thread slider, its tier
     * goes to preset apply and summary text, and its summary titles the presets view.
     */
    private final HardwareProbe probe = HardwareProbe.get();
    private float presetsLabelY;

    // ===== rows =====

    private abstract static sealed class Row {
        final String id, label, note;
        /**
         * Number of FPS-cost dots drawn after the label; paintLabel draws them only when the label
         * fits without being shortened.
         */
        int impact; // 0-3 FPS-cost dots
        final Motion.Tween hover = new Motion.Tween(0f);
        float x, y, w, h;

        Row(String id, String label, String note) {
            this.id = id;
            this.label = label;
            this.note = note;
        }

        /**
         * Returns this, so impact() can be chained onto a constructor call; the chained result is
         * typed Row, which suits adding to a Row list.
         */
        Row impact(int dots) {
            this.impact = dots;
            return this;
        }
    }

    /**
     * A switch row. The knob is snapped to the current value on construction, so a freshly built
     * row shows the right state with no slide; rowClick and refreshControls animate it later.
     */
    private static final class ToggleRow extends Row {
        final Supplier<Boolean> get;
        final Consumer<Boolean> set;
        final Motion.Tween knob = new Motion.Tween(0f);
        ToggleRow(String id, String label, String note, Supplier<Boolean> get, Consumer<Boolean> set) {
            super(id, label, note);
            this.get = get;
            this.set = set;
            // Reads the setting once here; if the value later changes outside this row, the knob
            // keeps its old position until refreshControls or a click moves it.
            knob.snap(get.get() ? 1f : 0f);
        }
    }

    /**
     * Slider row: min, max and step define the grid that dragSliderTo snaps to. The setter writes
     * live on every drag step. The commit runnable, which may be null, runs once on release and
     * only when the drag moved the value.
     */
    private static final class SliderRow extends Row {
        final double min, max, step;
        final DoubleSupplier get;
        final DoubleConsumer set;
        final Runnable commit;
        final DoubleFunction<String> fmt;
        /**
         * Track bounds set by placeBody; paintSlider, dragSliderTo, the click range test and
         * e2eSliderPoint all read them.
         */
        float trackX, trackW;
        SliderRow(String id, String label, String note, double min, double max, double step,
                  DoubleSupplier get, DoubleConsumer set, Runnable commit, DoubleFunction<String> fmt) {
            super(id, label, note);
            this.min = min;
            this.max = max;
            this.step = step;
            this.get = get;
            this.set = set;
            this.commit = commit;
            this.fmt = fmt;
        }
    }

    /**
     * A row of mutually exclusive chips. A chip is lit when its key equals current.get(), and
     * picking a chip passes its key to pick.
     */
    private static final class ChipsRow extends Row {
        /**
         * A chip's key is the stored value it stands for; its label is the text shown. Its bounds
         * are set right to left by placeBody.
         */
        static final class Choice {
            final String key, label;
            float x, y, w, h;
            Choice(String key, String label) {
                this.key = key;
                this.label = label;
            }
        }

        final List<Choice> choices = new ArrayList<>();
        final Supplier<String> current;
        final Consumer<String> pick;
        /**
         * Set only through unmatched(); when null, no placeholder chip is ever drawn.
         */
        String unmatchedLabel; // shown as a leading chip whenever no choice matches
        float unmatchedX, unmatchedW;

        /**
         * The varargs are read as key, label pairs, so they must come in even number; for example
         * "OFF", "Off", "FAST", "Fast" gives two choices keyed OFF and FAST.
         */
        ChipsRow(String id, String label, String note, Supplier<String> current, Consumer<String> pick,
                 String... keyLabelPairs) {
            super(id, label, note);
            this.current = current;
            this.pick = pick;
            for (int i = 0; i < keyLabelPairs.length; i += 2)
                choices.add(new Choice(keyLabelPairs[i], keyLabelPairs[i + 1]));
        }

        /** Shows this leading chip whenever nothing else is active (Graphics level "Custom"). */
        ChipsRow unmatched(String label) {
            this.unmatchedLabel = label;
            return this;
        }

        /**
         * True when the current value equals no key, including a null value and a row with no
         * choices; paintGroup uses it to decide whether the placeholder chip appears.
         */
        boolean matchesNone() {
            String value = current.get();
            for (Choice c : choices) {
                if (c.key.equals(value)) return false;
            }
            return true;
        }
    }

    /**
     * A row naming one shader pack. The id is prefixed with "pack:", the label is the pack name
     * compared against IrisCompat.currentPack(), and the null note means no description line.
     */
    private static final class PackRow extends Row {
        PackRow(String pack) { super("pack:" + pack, pack, null); }
    }

    /**
     * Plain text row. Every instance shares the id "note", search skips it, and a click on it does
     * nothing.
     */
    private static final class NoteRow extends Row {
        NoteRow(String text) { super("note", text, null); }
    }

    /**
     * Row that runs a runnable when clicked; rowClick does not call changed() for it, so nothing
     * is saved or marked custom.
     */
    private static final class ActionRow extends Row {
        final Runnable run;
        ActionRow(String id, String label, String note, Runnable run) {
            super(id, label, note);
            this.run = run;
        }
    }

    /**
     * A section of rows. labelY, cardY and cardH are written by placeBody. A non-null tag both
     * shows a chip beside the headline and, in changed(), skips the options save and the
     * mark-custom step.
     */
    private static final class Group {
        final String label, tag;
        final List<Row> rows = new ArrayList<>();
        float labelY, cardY, cardH;
        Group(String label, String tag) {
            this.label = label;
            this.tag = tag;
        }
    }

    /**
     * Sections in sidebar order after the Presets entry; buildGroups fills it.
     */
    private final List<Group> groups = new ArrayList<>();
    /**
     * Null unless Iris is present; init and buildGroups check for null before rebuilding its rows.
     */
    private Group shadersGroup;
    /**
     * Bounds of the "Open folder" pill. placeBody sets it only while the shaders group is laid out
     * and otherwise resets it to null, which turns off its hover, click and painting.
     */
    private float[] folderPill;
    private final Motion.Tween folderHover = new Motion.Tween(0f);
    private final Motion.Tween folderFlash = new Motion.Tween(0f);
    // Opens the shader catalogue screen; sits beside the folder pill.
    private float[] shadersPill;
    /**
     * Hover easing for the "Find new" pill, driven by updateHover while shadersPill is non-null.
     */
    private final Motion.Tween shadersPillHover = new Motion.Tween(0f);

    // Slider drag: grabbed once on press, committed once on release (one save).
    private SliderRow draggingSlider;
    /**
     * Set only when a drag step actually wrote a new value, so a press and release with no
     * movement skips the commit and the save.
     */
    private boolean sliderMoved;

    // Mipmap levels need a texture rebuild, so it runs on slider release or screen close
    // rather than on every drag step.
    private boolean mipmapDirty;

    /**
     * Kept only when the Sodium group was built, so onClose flushes the file only when there is
     * one.
     */
    private SodiumOptionsFile sodiumFile;

    /**
     * Rows are built here, before init runs, so the groups exist right away while their positions
     * stay zero until init lays them out.
     */
    public DorlavioVideoScreen(Screen returnTo) {
        super(Component.literal("Video settings"));
        this.returnTo = returnTo;
        this.options = Minecraft.getInstance().options;
        buildGroups();
    }

    /**
     * Rows appear in each group in the order they are added. Every setter writes straight to its
     * target; saving is left to changed(), slider release and onClose.
     */
    private void buildGroups() {
        groups.clear();
        Minecraft mc = Minecraft.getInstance();

        // ---- Display ----
        Group display = new Group("Display", null);
        // The setter stores the option and then toggles the window only when its state differs, so
        // setting a value the window already has does not flip it back.
        display.rows.add(new ToggleRow("fullscreen", "Fullscreen",
                "Take the whole display \u2014 F11 works too.",
                () -> options.fullscreen().get(), v -> {
            options.fullscreen().set(v);
            Window window = mc.getWindow();
            if (window.isFullscreen() != v) WindowAccess.toggleFullscreen(window);
        }));
        // The fullscreen-mode chips are added only on platforms other than Windows.
        if (Util.getPlatform() != Util.OS.WINDOWS) {
            display.rows.add(new ChipsRow("fullscreenMode", "Fullscreen mode",
                    "Borderless keeps the desktop resolution; Exclusive needs a restart.",
                    () -> options.exclusiveFullscreen().get()
                            ? "exclusive" : "borderless",
                    key -> {
                // Any key other than "exclusive" stores false, which the getter maps back to
                // "borderless".
                options.exclusiveFullscreen().set("exclusive".equals(key));
                WindowMode.apply(mc);
            },
                    "borderless", "Borderless", "exclusive", "Exclusive"));
        }
        display.rows.add(new ToggleRow("vsync", "VSync",
                "Sync to the monitor \u2014 steadier frames, a touch more input lag.",
                () -> options.enableVsync().get(), v -> options.enableVsync().set(v)));
        // 10 to 260 in steps of 10. The top value is formatted as "Unlimited"; for example a drag
        // to 250 shows "250 fps".
        display.rows.add(new SliderRow("maxFps", "Max FPS",
                "Cap the frame rate \u2014 the right end is uncapped.",
                10, 260, 10,
                () -> options.framerateLimit().get(),
                v -> options.framerateLimit().set((int) v), null,
                v -> v >= 260 ? "Unlimited" : (int) v + " fps"));
        // Chip keys are the enum constant names, so valueOf(key) maps each chip back to its mode.
        display.rows.add(new ChipsRow("inactivity", "Reduce FPS when",
                "Off keeps a background window at full speed \u2014 for a second account you watch.",
                () -> InactivityFpsMode.current().name(),
                key -> InactivityFpsMode.apply(InactivityFpsMode.valueOf(key)),
                "OFF", "Off", "MINIMIZED", "Minimized", "AFK", "AFK"));
        // The getter turns the int into a string so it can match the chip keys; scale 0 matches
        // the "Auto" chip. resizeGui applies the new scale right away.
        display.rows.add(new ChipsRow("guiScale", "GUI scale",
                "Size of menus and the HUD.",
                () -> "" + options.guiScale().get(),
                key -> {
            options.guiScale().set(Integer.parseInt(key));
            mc.resizeGui();
        },
                "0", "Auto", "1", "1", "2", "2", "3", "3", "4", "4"));
        // Steps of 0.01 shown as a percentage; for example 0.37 formats as "37 %".
        display.rows.add(new SliderRow("brightness", "Brightness",
                "Moody to bright \u2014 full right sees into caves.",
                0, 1, 0.01,
                () -> options.gamma().get(),
                v -> options.gamma().set(v), null,
                v -> Math.round(v * 100) + " %"));
        // Slider bounds come from VideoPresets.intRange, with 0..10 as the fallback; index 0 is
        // the minimum and index 1 the maximum.
        int[] blurRange = intRange(options.menuBackgroundBlurriness(), 0, 10);
        display.rows.add(new SliderRow("menuBlur", "Menu background blur",
                "How much the world blurs behind screens like this one.",
                blurRange[0], blurRange[1], 1,
                () -> (double) options.menuBackgroundBlurriness().get(),
                v -> options.menuBackgroundBlurriness().set((int) v), null,
                v -> v < 0.5 ? "Off" : String.valueOf((int) v)));
        groups.add(display);

        // ---- Graphics ----
        Group graphics = new Group("Graphics", null);
        // When the stored graphics preset matches none of the three keys, the "Custom" placeholder
        // chip is drawn in front of them.
        graphics.rows.add(new ChipsRow("graphics", "Graphics",
                "Fast trims leaves and rain, Fabulous layers glass correctly.",
                () -> options.graphicsPreset().get().name(),
                key -> options.applyGraphicsPreset(GraphicsPreset.valueOf(key)),
                "FAST", "Fast", "FANCY", "Fancy", "FABULOUS", "Fabulous")
                .unmatched("Custom").impact(2));
        // Render and simulation distances each carry the maximum of three cost dots.
        graphics.rows.add(new SliderRow("renderDistance", "Render distance",
                "How far the world loads, in chunks.", 2, 32, 1,
                () -> (double) options.renderDistance().get(),
                v -> options.renderDistance().set((int) v), null,
                v -> (int) v + " chunks").impact(3));
        graphics.rows.add(new SliderRow("simulationDistance", "Simulation distance",
                "How far entities and crops keep ticking.", 5, 32, 1,
                () -> (double) options.simulationDistance().get(),
                v -> options.simulationDistance().set((int) v), null,
                v -> (int) v + " chunks").impact(3));
        graphics.rows.add(new ChipsRow("clouds", "Clouds",
                "Fancy clouds have volume, fast ones are flat.",
                () -> options.cloudStatus().get().name(),
                key -> options.cloudStatus().set(CloudStatus.valueOf(key)),
                "OFF", "Off", "FAST", "Fast", "FANCY", "Fancy").impact(1));
        // Cloud range moves in steps of 8 within the bounds from intRange, with 32..128 as the
        // fallback.
        int[] cloudRange = intRange(options.cloudRange(), 32, 128);
        graphics.rows.add(new SliderRow("cloudRange", "Cloud range",
                "How far the cloud layer reaches.", cloudRange[0], cloudRange[1], 8,
                () -> (double) options.cloudRange().get(),
                v -> options.cloudRange().set((int) v), null,
                v -> String.valueOf((int) v)).impact(1));
        graphics.rows.add(new ChipsRow("particles", "Particles",
                "From every ember to barely any.",
                () -> options.particles().get().name(),
                key -> options.particles().set(ParticleStatus.valueOf(key)),
                "ALL", "All", "DECREASED", "Decreased", "MINIMAL", "Minimal").impact(2));
        graphics.rows.add(new ToggleRow("smoothLighting", "Smooth lighting",
                "Soft corner shadows on blocks.",
                () -> options.ambientOcclusion().get(), v -> options.ambientOcclusion().set(v))
                .impact(1));
        graphics.rows.add(new ToggleRow("entityShadows", "Entity shadows",
                "The soft blob under mobs and players.",
                () -> options.entityShadows().get(), v -> options.entityShadows().set(v))
                .impact(1));
        // 0.5 to 5.0 in quarter steps shown as a percentage; for example 1.25 reads "125 %".
        graphics.rows.add(new SliderRow("entityDistance", "Entity distance",
                "Render entities this far out.", 0.5, 5.0, 0.25,
                () -> options.entityDistanceScaling().get(),
                v -> options.entityDistanceScaling().set(v), null,
                v -> Math.round(v * 100) + " %").impact(2));
        // Radius v is shown as a (2v+1)-square blend area; for example 2 reads "5×5", and 0 reads
        // "Off".
        graphics.rows.add(new SliderRow("biomeBlend", "Biome blend",
                "Smooth color transitions between biomes.", 0, 7, 1,
                () -> (double) options.biomeBlendRadius().get(),
                v -> options.biomeBlendRadius().set((int) v), null,
                v -> v < 0.5 ? "Off" : (int) (v * 2 + 1) + "\u00d7" + (int) (v * 2 + 1)));
        // The setter writes only when the whole level changes and then marks the mipmaps dirty;
        // the texture rebuild waits for the commit on release, or for onClose.
        graphics.rows.add(new SliderRow("mipmap", "Mipmap levels",
                "Distant texture smoothing \u2014 rebuilds textures on release.", 0, 4, 1,
                () -> (double) options.mipmapLevels().get(),
                v -> {
            if ((int) v != options.mipmapLevels().get()) {
                options.mipmapLevels().set((int) v);
                mipmapDirty = true;
            }
        }, () -> applyMipmaps(mc),
                v -> v < 0.5 ? "Off" : String.valueOf((int) v)));
        groups.add(graphics);

        // ---- Finer graphics ----
        Group finer = new Group("Finer graphics", null);
        finer.rows.add(new ToggleRow("improvedTransparency", "Improved transparency",
                "Correct layering for glass, water and clouds.",
                () -> options.improvedTransparency().get(),
                v -> options.improvedTransparency().set(v)).impact(3));
        finer.rows.add(new ToggleRow("cutoutLeaves", "Detailed leaves",
                "Leaves with real holes instead of solid blocks.",
                () -> options.cutoutLeaves().get(),
                v -> options.cutoutLeaves().set(v)).impact(1));
        finer.rows.add(new ChipsRow("textureFiltering", "Texture filtering",
                "How textures are smoothed at a distance and at angles.",
                () -> options.textureFiltering().get().name(),
                key -> options.textureFiltering().set(TextureFilteringMethod.valueOf(key)),
                "NONE", "Off", "RGSS", "RGSS", "ANISOTROPIC", "Anisotropic").impact(1));
        // The stored value is an exponent shown as 2 to that power; for example 3 reads "8×", and
        // 0 reads "Off".
        int[] anisoRange = intRange(options.maxAnisotropyBit(), 0, 4);
        finer.rows.add(new SliderRow("anisotropy", "Anisotropy level",
                "Sharper ground textures at glancing angles \u2014 needs Anisotropic above.",
                anisoRange[0], anisoRange[1], 1,
                () -> (double) options.maxAnisotropyBit().get(),
                v -> options.maxAnisotropyBit().set((int) v), null,
                v -> v < 0.5 ? "Off" : (1 << (int) v) + "\u00d7").impact(1));
        // Chip keys are PrioritizeChunkUpdates constant names; the labels Threaded, Semi blocking
        // and Blocking stand for NONE, PLAYER_AFFECTED and NEARBY.
        finer.rows.add(new ChipsRow("prioritizeChunks", "Chunk builder",
                "Threaded is fastest, Blocking never shows gaps after block edits.",
                () -> options.prioritizeChunkUpdates().get().name(),
                key -> options.prioritizeChunkUpdates().set(PrioritizeChunkUpdates.valueOf(key)),
                "NONE", "Threaded", "PLAYER_AFFECTED", "Semi blocking", "NEARBY", "Blocking"));
        // Values under 0.025 read "Instant"; others are formatted with Locale.ROOT, so 0.35 shows
        // "0.35 s" with a dot whatever the system locale.
        finer.rows.add(new SliderRow("chunkFade", "Chunk fade-in",
                "How softly fresh chunks appear \u2014 0 pops them in instantly.",
                0, 1, 0.05,
                () -> options.chunkSectionFadeInTime().get(),
                v -> options.chunkSectionFadeInTime().set(v), null,
                v -> v < 0.025 ? "Instant" : String.format(java.util.Locale.ROOT, "%.2f s", v)));
        // Weather radius bounds come from intRange, with 5..20 as the fallback.
        int[] weatherRange = intRange(options.weatherRadius(), 5, 20);
        finer.rows.add(new SliderRow("weatherRadius", "Weather radius",
                "How far rain and snow render around you.", weatherRange[0], weatherRange[1], 1,
                () -> (double) options.weatherRadius().get(),
                v -> options.weatherRadius().set((int) v), null,
                v -> String.valueOf((int) v)).impact(1));
        groups.add(finer);

        // ---- Camera & comfort ----
        Group camera = new Group("Camera & comfort", null);
        // Camera and comfort rows carry no cost dots, and most of them are 0-to-1 scales in 0.05
        // steps shown as percentages.
        camera.rows.add(new ToggleRow("bobView", "View bobbing", "The walk sway.",
                () -> options.bobView().get(), v -> options.bobView().set(v)));
        camera.rows.add(new SliderRow("fovEffects", "FOV effects",
                "How much speed and slowness zoom the view.", 0, 1, 0.05,
                () -> options.fovEffectScale().get(),
                v -> options.fovEffectScale().set(v), null,
                v -> Math.round(v * 100) + " %"));
        camera.rows.add(new SliderRow("screenEffects", "Distortion effects",
                "Nausea and portal warp strength.", 0, 1, 0.05,
                () -> options.screenEffectScale().get(),
                v -> options.screenEffectScale().set(v), null,
                v -> Math.round(v * 100) + " %"));
        camera.rows.add(new SliderRow("darkness", "Darkness pulsing",
                "How hard the warden's darkness closes in.", 0, 1, 0.05,
                () -> options.darknessEffectScale().get(),
                v -> options.darknessEffectScale().set(v), null,
                v -> Math.round(v * 100) + " %"));
        camera.rows.add(new ToggleRow("vignette", "Vignette", "The soft dark frame around the screen.",
                () -> options.vignette().get(), v -> options.vignette().set(v)));
        camera.rows.add(new SliderRow("glintSpeed", "Glint speed",
                "How fast the enchantment shimmer moves.", 0, 1, 0.05,
                () -> options.glintSpeed().get(),
                v -> options.glintSpeed().set(v), null,
                v -> Math.round(v * 100) + " %"));
        camera.rows.add(new SliderRow("glintStrength", "Glint strength",
                "How bright the enchantment shimmer glows.", 0, 1, 0.05,
                () -> options.glintStrength().get(),
                v -> options.glintStrength().set(v), null,
                v -> Math.round(v * 100) + " %"));
        groups.add(camera);

        // ---- Shaders (only when Iris is installed) ----
        if (IrisCompat.present()) {
            shadersGroup = new Group("Shaders", null);
            rebuildShaderRows();
            groups.add(shadersGroup);
        }

        // ---- Sodium ----
        if (SodiumOptionsFile.present()) {
            SodiumOptionsFile sodium = new SodiumOptionsFile();
            if (sodium.writable()) {
                Group perf = new Group("Sodium", "After restart");
                // Each Sodium row reads a section and key with a default, which the getter returns
                // when the file lacks the key.
                perf.rows.add(new ToggleRow("entityCulling", "Entity culling",
                        "Skip entities the camera cannot see.",
                        () -> sodium.bool("performance", "use_entity_culling", true),
                        v -> sodium.setBool("performance", "use_entity_culling", v)));
                perf.rows.add(new ToggleRow("fogOcclusion", "Fog occlusion",
                        "Don't build chunks hidden in fog.",
                        () -> sodium.bool("performance", "use_fog_occlusion", true),
                        v -> sodium.setBool("performance", "use_fog_occlusion", v)));
                perf.rows.add(new ToggleRow("faceCulling", "Block face culling",
                        "Skip block faces that point away.",
                        () -> sodium.bool("performance", "use_block_face_culling", true),
                        v -> sodium.setBool("performance", "use_block_face_culling", v)));
                perf.rows.add(new ToggleRow("animateVisible", "Animate visible textures only",
                        "Pause texture animations that are off screen.",
                        () -> sodium.bool("performance", "animate_only_visible_textures", true),
                        v -> sodium.setBool("performance", "animate_only_visible_textures", v)));
                perf.rows.add(new ToggleRow("hiddenFluidCulling", "Hidden fluid culling",
                        "Skip fluids sealed away behind solid blocks.",
                        () -> sodium.bool("quality", "hidden_fluid_culling", true),
                        v -> sodium.setBool("quality", "hidden_fluid_culling", v)));
                perf.rows.add(new ToggleRow("fluidShaping", "Improved fluid shaping",
                        "Smoother water and lava surfaces \u2014 a little extra work.",
                        () -> sodium.bool("quality", "improved_fluid_shaping", false),
                        v -> sodium.setBool("quality", "improved_fluid_shaping", v)).impact(1));
                perf.rows.add(new ToggleRow("noErrorContext", "Skip driver error checks",
                        "A no-error GL context \u2014 a small speedup, and the driver stops "
                                + "reporting mistakes.",
                        () -> sodium.bool("performance", "use_no_error_g_l_context", true),
                        v -> sodium.setBool("performance", "use_no_error_g_l_context", v)));
                // Chip keys are written into the file as plain strings; if the file holds a string
                // that is not one of these keys, no chip lights.
                perf.rows.add(new ChipsRow("deferMode", "Defer chunk updates",
                        "How long the renderer may wait before uploading chunk meshes.",
                        () -> sodium.string("performance", "chunk_build_defer_mode", "ALWAYS"),
                        key -> sodium.setString("performance", "chunk_build_defer_mode", key),
                        "ALWAYS", "Always", "ONE_FRAME", "One frame", "ZERO_FRAMES", "Zero"));
                perf.rows.add(new ChipsRow("quadSplitting", "Quad splitting",
                        "Fixes see-through sorting of large water surfaces.",
                        () -> sodium.string("performance", "quad_splitting_mode", "SAFE"),
                        key -> sodium.setString("performance", "quad_splitting_mode", key),
                        "OFF", "Off", "SAFE", "Safe", "UNLIMITED", "Unlimited"));
                perf.rows.add(new ToggleRow("closestPointSort", "Closest-point entity sorting",
                        "More accurate transparency sorting on translucent entities.",
                        () -> sodium.bool("quality", "use_closest_point_entity_sort", false),
                        v -> sodium.setBool("quality", "use_closest_point_entity_sort", v)));
                perf.rows.add(new ChipsRow("pixelFiltering", "Pixel filtering",
                        "Linear softens Minecraft's crisp pixels \u2014 most keep Nearest.",
                        () -> sodium.string("quality", "pixel_filtering_mode", "NEAREST"),
                        key -> sodium.setString("quality", "pixel_filtering_mode", key),
                        "NEAREST", "Nearest", "LINEAR", "Linear"));
                // The range runs from 0, shown as "Auto", up to the core count, with a floor of 1
                // so the range is never empty; for example 8 cores gives 0..8. Drag steps use
                // setIntDeferred and the file is flushed once on release.
                perf.rows.add(new SliderRow("chunkThreads", "Chunk builder threads",
                        "How many cores build chunk meshes \u2014 Auto is right for almost everyone.",
                        0, Math.max(1, probe.cores), 1,
                        () -> (double) sodium.intValue("performance", "chunk_builder_threads", 0),
                        v -> sodium.setIntDeferred("performance", "chunk_builder_threads", (int) v),
                        sodium::flush,
                        v -> v < 0.5 ? "Auto" : String.valueOf((int) v)));
                // Stored only for the writable case, so onClose has something to flush.
                sodiumFile = sodium;
                groups.add(perf);
            }
        }

        // Preset cards and sidebar entries are rebuilt after the groups, because buildSections
        // needs the final group list.
        presetCards.clear();
        for (VideoPresets preset : VideoPresets.values()) presetCards.add(new PresetCard(preset));
        buildSections();
    }

    /**
     * Creates the Presets entry plus one entry per group and makes Presets the selection.
     */
    private void buildSections() {
        sideItems.clear();
        sideItems.add(new SideItem("Presets", null,
                "Four tuned starting points, scaled to what this PC can carry "
                        + "\u2014 one click applies the lot."));
        for (Group group : groups) {
            sideItems.add(new SideItem(group.label, group, sectionSub(group)));
        }
        activeItem = sideItems.get(0);
    }

    /**
     * Subtitles are chosen by group label, so renaming a group means changing its case here too;
     * "Finer graphics" has no case and gets the default line.
     */
    private static String sectionSub(Group group) {
        return switch (group.label) {
            case "Display" -> "The window, the frame rate, and how large the interface is drawn.";
            case "Graphics" -> "What the world draws and how far it reaches \u2014 the biggest frame costs live here.";
            case "Camera & comfort" -> "Bobbing, distortion and shimmer "
                    + "\u2014 the settings that decide how the game feels to look at.";
            case "Shaders" -> "The pack that is running, and the ones you have.";
            case "Sodium" -> "Sodium's own switches \u2014 they take effect after a restart.";
            default -> "Every change applies live.";
        };
    }

    /**
     * The master toggle comes first. Shadow distance and pack settings follow only while shaders
     * are on, and pack settings needs a non-empty current pack. The list ends with one row per
     * installed pack, or a note when there are none.
     */
    private void rebuildShaderRows() {
        shadersGroup.rows.clear();
        shadersGroup.rows.add(new ToggleRow("shaders", "Shaders",
                "Iris shader packs \u2014 real light and shadow, at a price.",
                IrisCompat::shadersEnabled, v -> {
            IrisCompat.setShadersEnabled(v);
            // This setter runs from rowClick while mouseClicked is looping over the shown rows;
            // mouseClicked returns as soon as rowClick does, so that loop never continues over the
            // replaced list.
            rebuildShaderRows(); // the inner rows only exist while shaders are on
            relayout();
        }).impact(3));
        if (IrisCompat.shadersEnabled()) {
            // 0 to 32 chunks in steps of 2. Values below 1 read "Off"; the commit saves the
            // distance through Iris on release.
            shadersGroup.rows.add(new SliderRow("shadowDistance", "Shadow distance",
                    "How far real shadows reach \u2014 the single biggest shader "
                            + "FPS lever.", 0, 32, 2,
                    IrisCompat::shadowDistance,
                    v -> IrisCompat.setShadowDistance((int) v),
                    IrisCompat::saveShadowDistance,
                    v -> v < 1 ? "Off" : (int) v + " chunks").impact(3));
            if (!IrisCompat.currentPack().isEmpty()) {
                shadersGroup.rows.add(new ActionRow("packSettings", "Shader pack settings",
                        "The active pack's own options \u2014 bloom, colors, shadows "
                                + "\u2014 in Iris's editor.",
                        () -> IrisCompat.openPackSettings(this)));
            }
        }
        // Every installed pack gets a row; an empty list yields the single note row instead.
        List<String> packs = IrisCompat.listPacks();
        if (packs.isEmpty()) {
            shadersGroup.rows.add(new NoteRow("No shader packs yet \u2014 Find new installs one in a click."));
        } else {
            for (String pack : packs) shadersGroup.rows.add(new PackRow(pack));
        }
    }

    /**
     * Delegates to VideoPresets.intRange; the result holds the minimum and then the maximum.
     */
    private static int[] intRange(net.minecraft.client.OptionInstance<Integer> option, int fallbackMin, int fallbackMax) {
        return VideoPresets.intRange(option, fallbackMin, fallbackMax);
    }

    /**
     * Clears the flag before the rebuild, so a rebuild that throws is logged once at info level
     * and not tried again on close; the new level still sits in options.
     */
    private void applyMipmaps(Minecraft mc) {
        if (!mipmapDirty) return;
        mipmapDirty = false;
        try {
            mc.updateMaxMipLevel(options.mipmapLevels().get());
        } catch (Throwable t) {
            DorlavioClient.LOGGER.info("Dorlavio video: mipmap rebuild unavailable — applies on "
                    + "restart ({})", t.toString());
        }
    }

    // ===== e2e hooks =====

    /** Selects the section holding the row with id {@code id}; true when some section holds it. */
    private boolean e2eReveal(String id) {
        for (SideItem item : sideItems) {
            if (item.group == null) continue;
            for (Row row : item.group.rows) {
                if (row.id.equals(id)) {
                    selectSection(item);
                    return true;
                }
            }
        }
        return false;
    }

    /** Screen coords of preset card {@code index}, for real mouse clicks on the overview. */
    public double[] e2ePresetPoint(int index) {
        if (index < 0 || index >= presetCards.size()) return null;
        selectSection(sideItems.get(0));
        PresetCard card = presetCards.get(index);
        return new double[] {(card.x + card.w / 2) / scale, (card.y + card.h / 2) / scale};
    }

    /** Screen coords of the toggle row {@code id}'s switch, after selecting its section. */
    public double[] e2eTogglePoint(String id) {
        if (!e2eReveal(id)) return null;
        for (Group group : groups) {
            for (Row row : group.rows) {
                if (row.id.equals(id) && row instanceof ToggleRow) {
                    return new double[] {
                            (row.x + row.w - dp(20) - dp(36) / 2f) / scale,
                            (row.y + row.h / 2) / scale};
                }
            }
        }
        return null;
    }

    /** Screen coords for dragging slider {@code id} to {@code fraction} of its track. */
    public double[] e2eSliderPoint(String id, float fraction) {
        if (!e2eReveal(id)) return null;
        for (Group group : groups) {
            for (Row row : group.rows) {
                if (row.id.equals(id) && row instanceof SliderRow slider) {
                    return new double[] {
                            (slider.trackX + slider.trackW * fraction) / scale,
                            (row.y + row.h / 2) / scale};
                }
            }
        }
        return null;
    }

    /** Scrolls the body by {@code px} content pixels. */
    public void e2eScroll(float px) {
        scroll = Math.clamp(scroll + px, 0, maxScroll);
        relayout();
    }

    // ===== layout =====

    @Override
    protected void init() {
        measureWindow();
        if (chrome == null) {
            chrome = new SlateLayer("video/chrome");
            side = new SlateLayer("video/side");
            head = new SlateLayer("video/head");
            body = new SlateLayer("video/body");
            ctrl = new SlateLayer("video/ctrl");
            search = new SlateLayer("video/search");
        }
        // Re-read the shader rows whenever the screen is (re)initialized.
        if (shadersGroup != null) rebuildShaderRows();

        // The chrome layer reaches dp(SHADOW) beyond the window on every side, so the drop shadow
        // has room to paint.
        chrome.place((int) (winX - dp(SHADOW)), (int) (winY - dp(SHADOW)),
                (int) (winW + 2 * dp(SHADOW)), (int) (winH + 2 * dp(SHADOW)), scale);
        float ctrlW = dp(32), ctrlH = dp(32);
        // Close control sits dp(10) from the right edge and is centered vertically in the
        // titlebar.
        closeRect = new float[] {winX + winW - dp(10) - ctrlW,
                winY + (dp(TITLEBAR_H) - ctrlH) / 2f, ctrlW, ctrlH};
        // The control layer adds one scale unit of margin on every side of the close rectangle,
        // matching the margin the other layers use.
        ctrl.place((int) closeRect[0] - scale, (int) closeRect[1] - scale,
                (int) ctrlW + 2 * scale, (int) ctrlH + 2 * scale, scale);

        sideX = winX + dp(28);
        sideY = winY + dp(TITLEBAR_H) + dp(8);
        sideW = dp(168);
        // Sidebar runs from just under the titlebar down to dp(24) above the window bottom.
        sideH = winY + winH - dp(24) - sideY;
        side.place((int) sideX - scale, (int) sideY - scale,
                (int) sideW + 2 * scale, (int) sideH + 2 * scale, scale);
        layoutSidebar();

        // Content column: the search field on top, then the headline, then the scrolling body.
        contentX = sideX + sideW + dp(24);
        contentW = (winX + winW - dp(28)) - contentX;
        contentTop = sideY;
        bodyBottom = winY + winH - dp(24);

        searchH = dp(42);
        // The search field is as wide as the content column, up to dp(420).
        searchRect = new float[] {contentX, contentTop, Math.min(dp(420), contentW), searchH};
        search.place((int) searchRect[0] - scale, (int) searchRect[1] - scale,
                (int) Math.ceil(searchRect[2]) + 2 * scale, (int) Math.ceil(searchRect[3]) + 2 * scale, scale);

        headlineTop = contentTop + searchH + dp(14);
        headBottom = headlineTop + dp(25.3f) + dp(6) + dp(21.7f) + dp(14);

        head.place((int) contentX - scale, (int) headlineTop - scale,
                (int) contentW + 2 * scale, (int) (headBottom - headlineTop) + 2 * scale, scale);
        // The body layer extends dp(8) past the content column on both sides; paintBody clips to
        // dp(4) of that extra room.
        body.place((int) (contentX - dp(8)), (int) headBottom - scale,
                (int) (contentW + 2 * dp(8)), (int) (bodyBottom - headBottom) + 2 * scale, scale);

        // The body is laid out only after every bound it depends on has been set.
        layoutBody();

        chrome.invalidate();
        side.invalidate();
        head.invalidate();
        body.invalidate();
        ctrl.invalidate();
        search.invalidate();
    }

    /**
     * Spaces alone count as searching, but rebuildResults trims them to an empty needle and finds
     * nothing, so the empty-results card shows.
     */
    private boolean searching() {
        return query.length() > 0;
    }

    /**
     * Stacks the entries under a label block, each dp(34) tall with a dp(2) gap; the active tween
     * is snapped rather than eased, so a relayout does not replay the selection animation.
     */
    private void layoutSidebar() {
        float labelBlock = dp(24.8f);
        float itemH = dp(34), gap = dp(2.0f);
        float y = sideY + dp(4);
        sideLabelY = y;
        y += labelBlock;
        for (SideItem item : sideItems) {
            item.active.snap(item == activeItem ? 1f : 0f);
            item.x = sideX;
            item.y = y;
            item.w = sideW;
            item.h = itemH;
            y += itemH + gap;
        }
    }

    /**
     * Picking the already active entry does nothing unless a search is active, in which case it
     * clears the query and shows that section again. The query is cleared here directly, so the
     * sidebar dim is reset by hand too.
     */
    private void selectSection(SideItem item) {
        boolean wasSearching = searching();
        if (!wasSearching && item == activeItem) return;
        query.setLength(0);
        sideDim.to(1f, 0.15f);
        searchField.forgetHover();
        activeItem = item;
        scroll = 0;
        for (SideItem other : sideItems) {
            other.active.to(other == item ? 1f : 0f, 0.15f);
        }
        layoutBody();
        side.invalidate();
        head.invalidate();
        body.invalidate();
        search.invalidate();
    }

    /** The group the active sidebar item shows; null for the presets overview. */
    private Group visibleGroup() {
        return activeItem == null ? null : activeItem.group;
    }

    /**
     * While searching, the body shows the results group instead of the selected section.
     */
    private Group shownGroup() {
        return searching() ? resultsGroup : visibleGroup();
    }

    /**
     * Rows reached through search results belong to resultsGroup, whose tag is null; looking up
     * the real owner lets changed() still treat Sodium rows by their own tag.
     */
    private Group ownerOf(Row row) {
        for (Group group : groups) {
            if (group.rows.contains(row)) return group;
        }
        return visibleGroup();
    }

    private boolean presetsVisible() {
        return !searching() && activeItem != null && activeItem.group == null;
    }

    /**
     * Does nothing before init creates the layers or after removed() drops them; this covers the
     * shader toggle rebuilding its rows.
     */
    private void relayout() {
        if (body == null) return;
        layoutBody();
        body.invalidate();
        head.invalidate();
    }

    /**
     * placeBody returns the content bottom after the scroll offset is applied, so adding scroll
     * back gives the unscrolled height. For example end 900, headBottom 100, scroll 0 and viewH
     * 500 give maxScroll 300. If the old scroll was out of range, the body is placed a second
     * time.
     */
    private void layoutBody() {
        float end = placeBody();
        float viewH = bodyBottom - headBottom;
        maxScroll = Math.max(0, end - headBottom + scroll - viewH);
        float clamped = Math.clamp(scroll, 0, maxScroll);
        if (clamped != scroll) {
            scroll = clamped;
            placeBody();
        }
    }

    /**
     * A 1×1 image provides a Graphics2D used only to measure text widths; it is disposed on both
     * return paths.
     */
    private float placeBody() {
        BufferedImage s = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D mg = s.createGraphics();
        Ink.quality(mg);
        float labelBlock = dp(26.8f);
        float y = headBottom + dp(6) - scroll;

        folderPill = null;
        shadersPill = null;
        // Presets view: grid of 4, 2 or 1 columns depending on whether the content width reaches
        // dp(840) or dp(340).
        if (presetsVisible()) {
            presetsLabelY = y;
            y += labelBlock;
            int cols = contentW >= dp(840) ? 4 : contentW >= dp(340) ? 2 : 1;
            float gap = dp(14);
            float cardW = (contentW - gap * (cols - 1)) / cols;
            float cardH = dp(96);
            for (int i = 0; i < presetCards.size(); i++) {
                PresetCard card = presetCards.get(i);
                card.x = contentX + (i % cols) * (cardW + gap);
                card.y = y + (i / cols) * (cardH + gap);
                card.w = cardW;
                card.h = cardH;
            }
            // Rounds rows up; for example 4 cards in 2 columns give (4 + 1) / 2 = 2 rows.
            int presetRows = (presetCards.size() + cols - 1) / cols;
            y += presetRows * (cardH + gap) - gap + dp(26);
            mg.dispose();
            // Both returns remove the trailing dp(24) section gap and add dp(4), so the end sits
            // just under the last card.
            return y - dp(24) + dp(4);
        }

        // The result rows are gathered again on every layout pass while a query is active, so they
        // follow the current query and the current shader rows.
        if (searching()) rebuildResults();
        Font chipFont = Typeface.regular(dp(12), 0);
        Group shown = shownGroup();
        // Iterates over zero groups or one group, so the same code serves both a selected section
        // and the search results.
        for (Group group : shown == null ? List.<Group>of() : List.of(shown)) {
            group.labelY = y;
            // The pills exist only while the shaders group itself is shown; search results use
            // resultsGroup, so the pills stay null during a search.
            if (group == shadersGroup) {
                // Header pills of the shaders group, right-aligned on the headline:
                // Open folder at the edge, Find new to its left.
                Font pillFont = Typeface.regular(dp(13), 0);
                float ph = dp(36);
                // Pills are centered on the headline line, whose height is dp(25.3).
                float pillY = headlineTop + dp(25.3f) / 2f - ph / 2f;
                float fw = Typeface.width(mg, pillFont, "Open folder") + 2 * dp(12);
                folderPill = new float[] {contentX + contentW - fw, pillY, fw, ph};
                float gw = Typeface.width(mg, pillFont, "Find new") + 2 * dp(12);
                shadersPill = new float[] {contentX + contentW - fw - dp(8) - gw, pillY, gw, ph};
            }
            group.cardY = y;
            float rowY = y + dp(8);
            for (Row row : group.rows) {
                row.x = contentX;
                row.w = contentW;
                // Pack and note rows are dp(40) tall; every other row uses ROW_H.
                row.h = (row instanceof PackRow || row instanceof NoteRow) ? dp(40) : dp(ROW_H);
                row.y = rowY;
                rowY += row.h;
                // Slider tracks are dp(170) wide and end dp(20) from the row's right edge.
                if (row instanceof SliderRow slider) {
                    slider.trackW = dp(170);
                    slider.trackX = row.x + row.w - dp(20) - slider.trackW;
                } else if (row instanceof ChipsRow chips) {
                    float chipH = dp(28), chipGap = dp(8), padH = dp(12);
                    float cx = row.x + row.w - dp(20);
                    // Chips are placed right to left from the last choice, so the row ends dp(20)
                    // from its right edge. The placeholder chip, padded by dp(8) rather than
                    // dp(12), goes left of the first choice; its y is worked out when painting.
                    for (int i = chips.choices.size() - 1; i >= 0; i--) {
                        ChipsRow.Choice choice = chips.choices.get(i);
                        choice.w = Typeface.width(mg, chipFont, choice.label) + 2 * padH;
                        choice.h = chipH;
                        cx -= choice.w;
                        choice.x = cx;
                        choice.y = row.y + (row.h - chipH) / 2f;
                        cx -= chipGap;
                    }
                    if (chips.unmatchedLabel != null) {
                        chips.unmatchedW = Typeface.width(mg, chipFont, chips.unmatchedLabel) + 2 * dp(8);
                        cx -= chips.unmatchedW;
                        chips.unmatchedX = cx;
                    }
                }
            }
            // Card height is the rows plus dp(8) of padding above and below; the next section
            // would start dp(24) below the card.
            group.cardH = rowY - y + dp(8);
            y = rowY + dp(8) + dp(24);
        }
        mg.dispose();
        return y - dp(24) + dp(4);
    }

    /**
     * Case-insensitive substring match on the trimmed query against the group label, row label,
     * note and chip labels. A group-label hit brings in all of that group's rows. For example
     * "sod" lists every Sodium row, and "shadow" also finds Smooth lighting through its note. Note
     * rows are never listed.
     */
    private void rebuildResults() {
        resultsGroup.rows.clear();
        String needle = query.toString().trim().toLowerCase(java.util.Locale.ROOT);
        if (needle.isEmpty()) return;
        for (Group group : groups) {
            boolean groupHit = contains(group.label, needle);
            for (Row row : group.rows) {
                if (row instanceof NoteRow) continue;
                if (groupHit || contains(row.label, needle) || contains(row.note, needle)
                        || chipHit(row, needle)) {
                    resultsGroup.rows.add(row);
                }
            }
        }
    }

    /**
     * Only chip labels are searched, not their stored keys.
     */
    private static boolean chipHit(Row row, String needle) {
        if (row instanceof ChipsRow chips) {
            for (ChipsRow.Choice choice : chips.choices) {
                if (contains(choice.label, needle)) return true;
            }
        }
        return false;
    }

    /**
     * Null-safe, because pack and note rows have no note.
     */
    private static boolean contains(String haystack, String needle) {
        return haystack != null && haystack.toLowerCase(java.util.Locale.ROOT).contains(needle);
    }

    /**
     * Holds references to rows owned by the real groups, so placeBody writes result positions into
     * those same Row objects.
     */
    private final Group resultsGroup = new Group("Results", null);

    // ===== painting =====

    private void paintChrome(Graphics2D g) {
        float ox = chrome.x(), oy = chrome.y();
        float wx = winX - ox, wy = winY - oy;
        float hairline = hairline();
        Chrome.window(g, wx, wy, winW, winH, dp(WIN_RADIUS), dp(SHADOW), dp(2), hairline);

        float markSize = dp(17);
        LogoMark.draw(g, wx + dp(20), wy + dp(TITLEBAR_H) / 2f - markSize / 2f, markSize, Ink.HEADING);
        Typeface.drawCentered(g, Typeface.semibold(dp(13), 0.28f), "DORLAVIO",
                wx + dp(20) + markSize + dp(9), wy + dp(TITLEBAR_H) / 2f, Ink.HEADING, false);
    }

    /**
     * Draws the headline: "Results" while searching, otherwise the active entry's label. The tag
     * chip appears only for a tagged group when not searching. The subtitle is fitted to the
     * column width and clipped to the headline band.
     */
    private void paintHead(Graphics2D g) {
        float ox = head.x(), oy = head.y();
        float x = contentX - ox, y = headlineTop - oy;
        float hairline = hairline();

        Font h2 = Typeface.medium(dp(22), 0);
        String label = searching() ? "Results"
                : activeItem != null ? activeItem.label : "Video settings";
        Typeface.draw(g, h2, label, x, y + g.getFontMetrics(h2).getAscent(), Ink.HEADING);

        Group group = searching() ? null : visibleGroup();
        // Vertical center of the headline, in layer coordinates.
        float lineCy = (headlineTop - oy) + dp(25.3f) / 2f;
        if (group != null && group.tag != null) {
            paintTagRightAligned(g, group.tag, contentX + contentW - ox, lineCy, hairline);
        }
        if (!searching() && folderPill != null) {
            paintFolderPill(g, ox, oy, hairline);
        }

        Font sub = Typeface.regular(dp(14), 0);
        Shape before = g.getClip();
        g.clip(new java.awt.geom.Rectangle2D.Float(x, y, contentW, headBottom - headlineTop));
        String subline;
        if (searching()) {
            int n = resultsGroup.rows.size();
            // Singular wording for exactly one match; for example 3 matches reads "3 settings
            // match".
            subline = n == 1 ? "1 setting matches \u201c" + query + "\u201d"
                    : n + " settings match \u201c" + query + "\u201d";
        } else {
            subline = activeItem != null ? activeItem.sub : "";
        }
        Typeface.draw(g, sub, Typeface.fit(sub, subline, contentW), x,
                y + dp(25.3f) + dp(6) + g.getFontMetrics(sub).getAscent(),
                Ink.fade(Ink.SUBTITLE, 0.5f));
        g.setClip(before);
    }

    /**
     * A field narrower than dp(360) gets the shorter placeholder.
     */
    private void paintSearch(Graphics2D g) {
        searchField.paint(g, search.x(), search.y(), searchRect, query.toString(),
                searchRect[2] >= dp(360) ? "Search video settings\u2026" : "Search\u2026",
                searching(), s, hairline());
    }

    /**
     * Clips to the body band first. An empty search result takes priority over the presets view,
     * which takes priority over a group. The scroll fade is drawn after the clip is restored.
     */
    private void paintBody(Graphics2D g) {
        float ox = body.x(), oy = body.y();
        float hairline = hairline();
        Shape before = g.getClip();
        g.clip(new java.awt.geom.Rectangle2D.Float(
                contentX - ox - dp(4), headBottom - oy, contentW + dp(8), bodyBottom - headBottom));

        if (searching() && resultsGroup.rows.isEmpty()) {
            float ch = dp(56) + dp(16);
            float ex = contentX - ox;
            float ey = headBottom + dp(6) - oy;
            Ink.card(g, ex, ey, contentW, ch, dp(20), hairline);
            Typeface.draw(g, Typeface.regular(dp(13), 0),
                    "No setting matches \u201c" + query + "\u201d.",
                    ex + dp(20), ey + dp(28), Ink.SUBTITLE);
            Typeface.draw(g, Typeface.regular(dp(12), 0),
                    "Search covers every group \u2014 presets live in the sidebar.",
                    ex + dp(20), ey + dp(50), Ink.TEXT_LOW);
        } else if (presetsVisible()) {
            paintPresets(g, ox, oy, hairline);
        } else if (shownGroup() != null) {
            paintGroup(g, shownGroup(), ox, oy, hairline);
        }
        g.setClip(before);
        Chrome.scrollFade(g, contentX - ox, headBottom - oy, contentW, bodyBottom - headBottom,
                scroll, maxScroll, Ink.BG, 0, s);
    }

    /**
     * The title is the probe summary clipped to a dp(24) band. The stored preset's card keeps the
     * hover color and gets an "Active" pill; other cards blend toward the hover color as they are
     * hovered.
     */
    private void paintPresets(Graphics2D g, float ox, float oy, float hairline) {
        Shape clip = g.getClip();
        g.clip(new java.awt.geom.Rectangle2D.Float(
                contentX - ox, presetsLabelY - oy - dp(4), contentW, dp(24)));
        groupTitle(g, probe.summary(), contentX - ox, presetsLabelY - oy);
        g.setClip(clip);

        VideoPresets active = VideoPresets.stored();
        Font title = Typeface.medium(dp(14), 0);
        Font meta = Typeface.regular(dp(12), 0);
        Font fact = Typeface.medium(dp(12), 0);
        Font tagFont = Typeface.medium(dp(12), 0);

        for (PresetCard card : presetCards) {
            float x = card.x - ox, y = card.y - oy;
            float hv = card.hover.value();
            boolean lit = card.preset == active;
            if (lit) {
                Ink.card(g, x, y, card.w, card.h, dp(20), hairline, Ink.CARD_HOVER);
            } else {
                Ink.card(g, x, y, card.w, card.h, dp(20), hairline, Ink.lerp(Ink.CARD, Ink.CARD_HOVER, hv));
            }
            // Card contents clip to the rounded card, a little short of its right edge.
            Shape cardClip = g.getClip();
            // RoundRectangle2D takes arc diameters, so the dp(20) corner radius is passed doubled.
            g.clip(new java.awt.geom.RoundRectangle2D.Float(
                    x, y, card.w - dp(6), card.h, dp(20) * 2, dp(20) * 2));
            Typeface.drawCentered(g, title, card.preset.label, x + dp(16), y + dp(22),
                    lit ? Ink.HEADING : Ink.lerp(Ink.TEXT_MID, Ink.HEADING, hv), false);
            if (lit) {
                float tw = Typeface.width(g, tagFont, "Active") + 2 * dp(12);
                float th = dp(22);
                float tagX = x + card.w - dp(12) - tw, tagY = y + dp(13);
                Ink.fillPill(g, tagX, tagY, tw, th, Ink.TABS_PILL);
                Ink.topHighlight(g, tagX, tagY, tw, th, th / 2f, hairline, Ink.PILL_TOP);
                Typeface.drawCentered(g, tagFont, "Active", tagX + tw / 2f, tagY + th / 2f,
                        Ink.TABS_TEXT_ACTIVE, true);
            }
            float lineW = card.w - dp(32);
            Typeface.drawCentered(g, meta, Typeface.fit(meta, card.preset.tagline, lineW),
                    x + dp(16), y + dp(44), Ink.TEXT_MID, false);
            Typeface.drawCentered(g, fact, Typeface.fit(fact, card.preset.summary(probe.tier), lineW),
                    x + dp(16), y + dp(72),
                    lit ? Ink.TEXT_HI : Ink.TEXT_MID, false);
            g.setClip(cardClip);
        }
    }

    /**
     * Draws the whole group as one card, with a separator above every row except the first; each
     * row kind then paints its own control.
     */
    private void paintGroup(Graphics2D g, Group group, float ox, float oy, float hairline) {
        float cx = contentX - ox, cy = group.cardY - oy;
        Ink.card(g, cx, cy, contentW, group.cardH, dp(20), hairline);

        Font name = Typeface.medium(dp(14), 0);
        Font desc = Typeface.regular(dp(12), 0);
        Font chipFont = Typeface.regular(dp(12), 0);
        Font valueFont = Typeface.regular(dp(12), 0);

        boolean first = true;
        for (Row row : group.rows) {
            float rx = row.x - ox, ry = row.y - oy;
            if (!first) ListCard.separator(g, rx + dp(8), ry, row.w - dp(16), hairline);
            first = false;
            float hv = row.hover.value();
            float rcy = ry + row.h / 2f;

            if (row instanceof NoteRow) {
                Typeface.drawCentered(g, desc, row.label, rx + dp(16), rcy, Ink.TEXT_MID, false);
            } else if (row instanceof ActionRow) {
                // Action rows get an "Open" pill at the right, and their label is limited to
                // dp(10) short of it.
                Font pillFont = Typeface.regular(dp(12), 0);
                float pw = Typeface.width(g, pillFont, "Open") + 2 * dp(12);
                float ph = dp(28);
                float px = rx + row.w - dp(20) - pw;
                paintLabel(g, row, rx, ry, name, desc, px - dp(10));
                Ink.fillRound(g, px, rcy - ph / 2f, pw, ph, dp(8),
                        Ink.lerp(Ink.BTN, Ink.BTN_HOVER, hv));
                Typeface.drawCentered(g, pillFont, "Open", px + pw / 2f, rcy,
                        Ink.lerp(Ink.BTN_TEXT, Ink.BTN_TEXT_HOVER, hv), true);
            } else if (row instanceof PackRow pack) {
                paintPackRow(g, pack, rx, ry, rcy, name, hairline);
            } else if (row instanceof ToggleRow toggle) {
                // The switch is dp(36) wide and ends dp(20) from the edge; e2eTogglePoint aims at
                // its center.
                paintLabel(g, row, rx, ry, name, desc, rx + row.w - dp(20) - dp(36) - dp(12));
                Chrome.toggle(g, rx + row.w - dp(20) - dp(36), rcy - dp(21) / 2f, s,
                        toggle.knob.value(), hairline);
            } else if (row instanceof ChipsRow chips) {
                // The label stops before the placeholder chip when it is shown, otherwise before
                // the first choice; a row with no choices lets the label run to the row edge.
                boolean unmatched = chips.unmatchedLabel != null && chips.matchesNone();
                float chipsStart = unmatched ? chips.unmatchedX - ox
                        : (chips.choices.isEmpty() ? rx + row.w : chips.choices.get(0).x - ox);
                paintLabel(g, row, rx, ry, name, desc, chipsStart - dp(10));
                String current = chips.current.get();
                if (unmatched) {
                    // The placeholder chip is dp(24) tall while choice chips are dp(28); it is
                    // always drawn lit.
                    float ux = chips.unmatchedX - ox, uh = dp(24), uy = ry + (row.h - uh) / 2f;
                    Chrome.choiceChip(g, ux, uy, chips.unmatchedW, uh, true, hairline);
                    Typeface.drawCentered(g, chipFont, chips.unmatchedLabel,
                            ux + chips.unmatchedW / 2f, uy + uh / 2f, Ink.ON_INK, true);
                }
                for (ChipsRow.Choice choice : chips.choices) {
                    boolean activeChip = choice.key.equals(current);
                    float chx = choice.x - ox, chy = choice.y - oy;
                    Chrome.choiceChip(g, chx, chy, choice.w, choice.h, activeChip, hairline);
                    Typeface.drawCentered(g, chipFont, choice.label, chx + choice.w / 2f,
                            chy + choice.h / 2f, activeChip ? Ink.ON_INK : Ink.TAG_TEXT, true);
                }
            } else if (row instanceof SliderRow slider) {
                float tx = slider.trackX - ox;
                double value = slider.get.getAsDouble();
                paintLabel(g, row, rx, ry, name, desc, tx - dp(16));
                // The slider being dragged is drawn fully lit even when the pointer has left it.
                boolean live = draggingSlider == slider;
                paintSlider(g, slider, tx, rcy, value, hairline, hv, live, valueFont);
            }
        }
    }

    /**
     * Fill width is the value's share of the range, clamped to 0..1. The cap is kept dp(5) inside
     * both ends, and the value text is drawn near the left of the track.
     */
    private void paintSlider(Graphics2D g, SliderRow slider, float tx, float cy, double value,
                             float hairline, float hover, boolean live, Font valueFont) {
        float trackH = dp(24), ty = cy - trackH / 2f, r = dp(8);
        // For example Max FPS 135 on 10..260 gives (135 − 10) / 250 = 0.5, half the track.
        float frac = (float) ((value - slider.min) / (slider.max - slider.min));
        frac = Math.clamp(frac, 0f, 1f);
        float lit = Math.max(hover, live ? 1f : 0f);
        Ink.fillRound(g, tx, ty, slider.trackW, trackH, r, Ink.lerp(Ink.WELL, Ink.WELL_HOVER, lit));
        float fw = slider.trackW * frac;
        if (fw > 0.001f) {
            Ink.fillRound(g, tx, ty, fw, trackH, r, Ink.TABS_PILL);
            Ink.topHighlight(g, tx, ty, fw, trackH, r, hairline,
                    Ink.fade(Ink.PILL_TOP, 0.37f));
        }
        float capW = dp(3);
        // The cap sits dp(8) left of the fill's end, but never closer than dp(5) to either end of
        // the track.
        float capX = tx + Math.clamp(fw - dp(5) - capW, dp(5), slider.trackW - dp(5) - capW);
        Ink.fillRound(g, capX, ty + dp(5), capW, trackH - dp(10), capW / 2f, Ink.ON_FILL);
        String text = slider.fmt.apply(value);
        Typeface.drawCentered(g, valueFont, text, tx + dp(11), cy, Ink.TEXT_MID, false);
    }

    /**
     * The selected pack, the one matching IrisCompat.currentPack(), gets a filled dot and an
     * "Active" tag, but the tag shows only while shaders are on. A ".zip" suffix in any letter
     * case is dropped from the shown name, so "Foo.ZIP" reads "Foo".
     */
    private void paintPackRow(Graphics2D g, PackRow pack, float rx, float ry, float rcy,
                              Font name, float hairline) {
        boolean selected = pack.label.equals(IrisCompat.currentPack());
        float dot = dp(14);
        float dx = rx + dp(18), dy = rcy - dot / 2f;
        if (selected) {
            g.setColor(Ink.ON_FILL);
            g.fill(new java.awt.geom.Ellipse2D.Float(dx, dy, dot, dot));
            g.setColor(Ink.ON_INK);
            float inner = dp(5);
            g.fill(new java.awt.geom.Ellipse2D.Float(
                    dx + (dot - inner) / 2f, dy + (dot - inner) / 2f, inner, inner));
        } else {
            g.setStroke(new BasicStroke(hairline));
            g.setColor(Ink.TEXT_LOW);
            g.draw(new java.awt.geom.Ellipse2D.Float(dx, dy, dot, dot));
        }
        String title = pack.label.toLowerCase(java.util.Locale.ROOT).endsWith(".zip")
                ? pack.label.substring(0, pack.label.length() - 4) : pack.label;
        Typeface.drawCentered(g, name, title, rx + dp(18) + dot + dp(12), rcy,
                selected ? Ink.HEADING : Ink.TEXT_MID, false);
        if (selected && IrisCompat.shadersEnabled()) {
            paintTagRightAligned(g, "Active", rx + pack.w - dp(14), rcy, hairline);
        }
    }

    /**
     * Clips to the space left of limit and fits the label to that width. Cost dots follow the
     * label only when it fits unchanged, spaced dp(2.6) apart. The note, if any, goes on a second
     * line fitted to the same width.
     */
    private void paintLabel(Graphics2D g, Row row, float rx, float ry, Font name, Font desc, float limit) {
        Shape clip = g.getClip();
        g.clip(new java.awt.geom.Rectangle2D.Float(rx, ry, Math.max(0, limit - rx), row.h));
        float textW = Math.max(0, limit - rx - dp(16));
        String label = Typeface.fit(name, row.label, textW);
        Typeface.drawCentered(g, name, label, rx + dp(16), ry + dp(17), Ink.HEADING, false);
        if (row.impact > 0 && label.equals(row.label)) {
            float dot = dp(3.2f);
            float dx = rx + dp(16) + Typeface.width(g, name, label) + dp(9);
            float dy = ry + dp(17) - dot / 2f;
            g.setColor(Ink.TEXT_LOW);
            for (int i = 0; i < row.impact; i++) {
                g.fill(new java.awt.geom.Ellipse2D.Float(dx + i * (dot + dp(2.6f)), dy, dot, dot));
            }
        }
        if (row.note != null) {
            Typeface.drawCentered(g, desc, Typeface.fit(desc, row.note, textW),
                    rx + dp(16), ry + dp(34), Ink.TEXT_MID, false);
        }
        g.setClip(clip);
    }

    /**
     * After a click the pill flashes the press color, then fades back over 0.45 s to its hover
     * blend.
     */
    private void paintFolderPill(Graphics2D g, float ox, float oy, float hairline) {
        float fx = folderPill[0] - ox, fy = folderPill[1] - oy;
        float t = folderHover.value(), flash = folderFlash.value();
        Color bg = Ink.lerp(Ink.lerp(Ink.BTN, Ink.BTN_HOVER, t), Ink.BTN_PRESS, flash);
        Ink.fillRound(g, fx, fy, folderPill[2], folderPill[3], dp(8), bg);
        Typeface.drawCentered(g, Typeface.regular(dp(13), 0), "Open folder",
                fx + folderPill[2] / 2f, fy + folderPill[3] / 2f,
                Ink.lerp(Ink.BTN_TEXT, Ink.BTN_TEXT_HOVER, t), true);
        if (shadersPill != null) {
            float sx = shadersPill[0] - ox, sy = shadersPill[1] - oy;
            float st = shadersPillHover.value();
            Ink.fillRound(g, sx, sy, shadersPill[2], shadersPill[3], dp(8),
                    Ink.lerp(Ink.BTN, Ink.BTN_HOVER, st));
            Typeface.drawCentered(g, Typeface.regular(dp(13), 0), "Find new",
                    sx + shadersPill[2] / 2f, sy + shadersPill[3] / 2f,
                    Ink.lerp(Ink.BTN_TEXT, Ink.BTN_TEXT_HOVER, st), true);
        }
    }

    /** A muted tag right-aligned at {@code right}; returns its full width including gap. */
    private float paintTagRightAligned(Graphics2D g, String text, float right, float cy, float hairline) {
        Font font = Typeface.regular(dp(12), 0);
        float w = Typeface.width(g, font, text) + 2 * dp(8);
        float h = dp(24);
        Ink.chip(g, right - w, cy - h / 2f, w, h, hairline);
        Typeface.drawCentered(g, font, text, right - w / 2f, cy, Ink.TAG_TEXT, true);
        return w + dp(8);
    }

    /**
     * The sidebar label and every entry receive the dim factor, so the whole sidebar fades while
     * searching.
     */
    private void paintSide(Graphics2D g) {
        float ox = side.x(), oy = side.y();
        float hairline = hairline();
        float dim = sideDim.value();
        Sidebar.groupLabel(g, "Video settings", sideX + dp(14) - ox,
                sideLabelY - oy, dim, s);
        for (SideItem item : sideItems) {
            Sidebar.item(g, item.x - ox, item.y - oy, item.w, item.h, item.label,
                    item.active.value(), item.hover.value(), dim, s, hairline);
        }
    }

    /**
     * Mouse coordinates are multiplied by scale to match layout space, and hover is updated every
     * frame. When Motion.tick() reports change, the animated layers are invalidated; chrome is
     * repainted only when init invalidates it. Layers paint if dirty and then blit back to front.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        double px = mouseX * (double) scale, py = mouseY * (double) scale;
        updateHover(px, py);
        if (Motion.tick()) {
            body.invalidate();
            ctrl.invalidate();
            side.invalidate();
            head.invalidate();
            search.invalidate();
        }
        chrome.paintIfDirty(this::paintChrome);
        side.paintIfDirty(this::paintSide);
        head.paintIfDirty(this::paintHead);
        body.paintIfDirty(this::paintBody);
        search.paintIfDirty(this::paintSearch);
        ctrl.paintIfDirty(g -> paintCtrl(g));
        chrome.blit(graphics, scale);
        side.blit(graphics, scale);
        head.blit(graphics, scale);
        body.blit(graphics, scale);
        search.blit(graphics, scale);
        ctrl.blit(graphics, scale);
    }

    /**
     * When the search field's tick reports a change, its layer is repainted; the null check covers
     * ticks before init or after removed().
     */
    @Override
    public void tick() {
        super.tick();
        if (searchField.tick() && search != null) search.invalidate();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blurBeforeThisStratum();
        extractTransparentBackground(graphics);
    }

    // ===== interaction =====

    private void updateHover(double px, double py) {
        boolean inBody = py >= headBottom && py < bodyBottom;
        for (SideItem item : sideItems) {
            item.hover.ease(hit(px, py, item.x, item.y, item.w, item.h) ? 1f : 0f, 0.15f);
        }
        for (PresetCard card : presetCards) {
            boolean over = presetsVisible() && inBody && hit(px, py, card.x, card.y, card.w, card.h);
            card.hover.ease(over ? 1f : 0f, 0.15f);
        }
        Group shown = shownGroup();
        for (Group group : groups) {
            for (Row row : group.rows) {
                boolean over = shown != null && shown.rows.contains(row) && inBody
                        && hit(px, py, row.x, row.y, row.w, row.h);
                row.hover.ease(over ? 1f : 0f, 0.15f);
            }
        }
        searchField.hoverClear(searching(), SearchField.overClear(px, py, searchRect, s));
        if (folderPill != null) {
            boolean over = hit(px, py, folderPill[0], folderPill[1], folderPill[2], folderPill[3]);
            folderHover.ease(over ? 1f : 0f, 0.15f);
        }
        if (shadersPill != null) {
            boolean over = hit(px, py, shadersPill[0], shadersPill[1], shadersPill[2], shadersPill[3]);
            shadersPillHover.ease(over ? 1f : 0f, 0.15f);
        }
        closeHover.ease(hit(px, py, closeRect[0], closeRect[1], closeRect[2], closeRect[3]) ? 1f : 0f, 0.15f);
    }

    /**
     * Hit tests run in priority order: close, clear-search, the search field, sidebar entries, the
     * two shader pills, then the body band. Clicks on the search field are consumed with no
     * further action. Clicks outside the body band go to the superclass.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double px = event.x() * scale, py = event.y() * scale;
        if (hit(px, py, closeRect[0], closeRect[1], closeRect[2], closeRect[3])) {
            onClose();
            return true;
        }
        if (searching() && SearchField.overClear(px, py, searchRect, s)) {
            clearQuery();
            return true;
        }
        if (hit(px, py, searchRect[0], searchRect[1], searchRect[2], searchRect[3])) return true;
        for (SideItem item : sideItems) {
            if (hit(px, py, item.x, item.y, item.w, item.h)) {
                selectSection(item);
                return true;
            }
        }
        if (folderPill != null && hit(px, py, folderPill[0], folderPill[1], folderPill[2], folderPill[3])) {
            folderFlash.snap(1f);
            folderFlash.to(0f, 0.45f);
            head.invalidate();
            Util.getPlatform().openPath(IrisCompat.packsDirectory());
            return true;
        }
        if (shadersPill != null && hit(px, py, shadersPill[0], shadersPill[1], shadersPill[2], shadersPill[3])) {
            Minecraft.getInstance().setScreenAndShow(new DorlavioShadersScreen(this));
            return true;
        }
        if (py < headBottom || py >= bodyBottom) return super.mouseClicked(event, doubleClick);

        if (presetsVisible()) {
            for (PresetCard card : presetCards) {
                if (hit(px, py, card.x, card.y, card.w, card.h)) {
                    // After a preset applies, only toggle knobs need re-syncing; sliders and chips
                    // read their live values each time they paint.
                    card.preset.apply(Minecraft.getInstance(), probe.tier);
                    refreshControls();
                    return true;
                }
            }
            return super.mouseClicked(event, doubleClick);
        }

        Group shown = shownGroup();
        if (shown != null) {
            for (Row row : shown.rows) {
                if (!hit(px, py, row.x, row.y, row.w, row.h)) continue;
                // The first row under the pointer takes the click, and its owning group is passed
                // so changed() can decide whether to save.
                if (rowClick(ownerOf(row), row, px)) return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    /**
     * Escape with a query clears it, and Backspace is always consumed. A paste appends the
     * clipboard minus control characters below 32 and DEL, so tabs and newlines are dropped. Other
     * keys go to the superclass.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        // With a query, Escape only clears the search; without one it falls through
        // to the default close.
        if (event.key() == GLFW.GLFW_KEY_ESCAPE && searching()) { // leave search
            clearQuery();
            return true;
        }
        // Backspace is consumed even when empty, and Ctrl clears the whole query.
        // searching() guarantees the query is non-empty before one character is removed.
        if (event.key() == GLFW.GLFW_KEY_BACKSPACE) {
            if (searching()) {
                if (event.hasControlDown()) {
                    query.setLength(0);
                } else {
                    query.setLength(query.length() - 1);
                }
                queryEdited();
            }
            return true;
        }
        if (event.isPaste()) {
            for (char c : Minecraft.getInstance().keyboardHandler.getClipboard().toCharArray()) {
                if (c >= 32 && c != 127) query.append(c);
            }
            queryEdited();
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Returns true for every typed character, including those not allowed in chat, so no character
     * input reaches the superclass.
     */
    @Override
    public boolean charTyped(CharacterEvent event) {
        if (event.isAllowedChatCharacter()) {
            query.append(event.codepointAsString());
            queryEdited();
        }
        return true;
    }

    private void clearQuery() {
        query.setLength(0);
        queryEdited();
    }

    /**
     * Every edit resets scroll, restarts the caret, sets the sidebar dim, and relays out the body,
     * which gathers the results again.
     */
    private void queryEdited() {
        scroll = 0;
        searchField.restartCaret();
        // Once the query is empty, the field drops its clear-button hover.
        if (!searching()) searchField.forgetHover();
        sideDim.to(searching() ? 0.4f : 1f, 0.15f);
        relayout();
        side.invalidate();
        search.invalidate();
    }

    /** Handles a click on a row; every row consumes the click. */
    private boolean rowClick(Group group, Row row, double px) {
        switch (row) {
            case ToggleRow toggle -> {
                // Reads the live value and flips it, so the click acts on the real setting even
                // when the knob is out of step.
                boolean next = !toggle.get.get();
                toggle.set.accept(next);
                toggle.knob.to(next ? 1f : 0f, 0.2f);
                changed(group);
            }
            case ChipsRow chips -> {
                for (ChipsRow.Choice choice : chips.choices) {
                    if (px >= choice.x && px < choice.x + choice.w) {
                        if (!choice.key.equals(chips.current.get())) {
                            chips.pick.accept(choice.key);
                            changed(group);
                        }
                        break;
                    }
                }
            }
            case SliderRow slider -> {
                if (px >= slider.trackX - dp(10) && px < slider.trackX + slider.trackW + dp(10)) {
                    // A press inside the track starts a drag and moves the value to the press
                    // point right away; saving waits for release.
                    draggingSlider = slider;
                    sliderMoved = false;
                    dragSliderTo(px);
                }
            }
            case PackRow pack -> {
                if (!pack.label.equals(IrisCompat.currentPack())) {
                    IrisCompat.setPack(pack.label);
                    changed(group);
                }
            }
            case ActionRow action -> action.run.run();
            case NoteRow note -> {
            }
        }
        return true;
    }

    /**
     * Untagged groups mark the stored preset custom and save options. Tagged groups, meaning
     * Sodium, skip both and rely on their own file. The body repaints either way.
     */
    private void changed(Group group) {
        if (group.tag == null) { // tagged groups (Sodium) keep their own file and leave the preset alone
            VideoPresets.markCustom();
            options.save();
        }
        body.invalidate();
    }

    /** Live track drag: snap to the step grid, write without saving, commit on release. */
    private void dragSliderTo(double px) {
        SliderRow slider = draggingSlider;
        if (slider == null) return;
        double frac = Math.clamp((px - slider.trackX) / slider.trackW, 0, 1);
        double raw = slider.min + frac * (slider.max - slider.min);
        double stepped = Math.round(raw / slider.step) * slider.step;
        stepped = Math.clamp(stepped, slider.min, slider.max);
        if (Math.abs(stepped - slider.get.getAsDouble()) > slider.step / 4) {
            slider.set.accept(stepped);
            sliderMoved = true;
        }
        body.invalidate();
    }

    /**
     * While a slider drag is active, every drag event moves that slider, even when the pointer
     * leaves the row.
     */
    @Override
    public boolean mouseDragged(MouseButtonEvent event, double deltaX, double deltaY) {
        if (draggingSlider != null) {
            dragSliderTo(event.x() * scale);
            return true;
        }
        return super.mouseDragged(event, deltaX, deltaY);
    }

    /**
     * Ends the drag. Only when the value moved does it run the row's commit, mark the preset
     * custom and save options once.
     */
    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (draggingSlider != null) {
            SliderRow slider = draggingSlider;
            draggingSlider = null;
            if (sliderMoved) {
                if (slider.commit != null) slider.commit.run();
                VideoPresets.markCustom();
                options.save();
            }
            body.invalidate();
            return true;
        }
        return super.mouseReleased(event);
    }

    /**
     * Scrolls only when the body overflows and the pointer is in the body band right of the
     * sidebar. Wheel up (positive scrollY) moves toward the top, dp(40) per notch.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double py = mouseY * scale, px = mouseX * scale;
        if (maxScroll > 0 && px >= contentX - dp(8) && py >= headBottom && py < bodyBottom) {
            scroll = Math.clamp(scroll - (float) scrollY * dp(40), 0, maxScroll);
            relayout();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /** Re-syncs the toggle knobs with their live values after a preset lands. */
    private void refreshControls() {
        for (Group group : groups) {
            for (Row row : group.rows) {
                if (row instanceof ToggleRow toggle) {
                    toggle.knob.to(toggle.get.get() ? 1f : 0f, 0.2f);
                }
            }
        }
        body.invalidate();
    }

    /**
     * Applies any pending mipmap rebuild, saves options and flushes the Sodium file before the
     * previous screen is shown.
     */
    @Override
    public void onClose() {
        applyMipmaps(Minecraft.getInstance());
        options.save();
        if (sodiumFile != null) sodiumFile.flush();
        Minecraft.getInstance().setScreenAndShow(returnTo);
    }

    /**
     * Resets Motion and closes all six layers, which are created together in init. They are set to
     * null so that a later init builds fresh ones.
     */
    @Override
    public void removed() {
        super.removed();
        Motion.reset();
        if (chrome != null) {
            chrome.close();
            side.close();
            head.close();
            body.close();
            ctrl.close();
            search.close();
            chrome = side = head = body = ctrl = search = null;
        }
    }
}
