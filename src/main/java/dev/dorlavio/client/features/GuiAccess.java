package dev.dorlavio.client.features;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.Collection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.effect.MobEffect;

/** HUD / screen accessors resolved once at class load via MethodHandles, against a {@code Hud} holder
 *  class if present and {@code Gui} otherwise. An accessor that cannot be resolved logs once and its
 *  query fails soft (null/false) instead of throwing. */
public final class GuiAccess {

    /** {@code getDebugOverlay()} on the holder class. */
    private static final MethodHandle DEBUG_OVERLAY;
    /** Static {@code getMobEffectSprite(Holder)} on the holder class: the effect icon. */
    private static final MethodHandle EFFECT_SPRITE;
    /**
     * showDebugScreen() on the debug overlay class; it is only used together with DEBUG_OVERLAY.
     */
    private static final MethodHandle SHOW_DEBUG;

    /** {@code isHidden()} on the holder, or the {@code Options.hideGui} flag as fallback. */
    private static final MethodHandle HUD_HIDDEN;
    /**
     * Getter for the Options.hideGui field; it is resolved only if isHidden is not found.
     */
    private static final MethodHandle HIDE_GUI;

    /**
     * Both are looked up on the holder class and called on the instance from hudInstance.
     */
    private static final MethodHandle BOSS_OVERLAY;
    private static final MethodHandle OVERLAY_MESSAGE;

    /** {@code Gui.screen()}; falls back to the {@code Minecraft.screen} field. */
    private static final MethodHandle SCREEN_GET, SCREEN_FIELD;
    /** {@code Gui.overlay()}; falls back to {@code Minecraft.getOverlay()}. */
    private static final MethodHandle OVERLAY_GET, OVERLAY_LEGACY;

    /** The holder class the accessors above resolved against (Gui or Hud); {@link #hud} is its instance, fetched once. */
    private static final Object HUD_INSTANCE_KIND;
    /**
     * Written at most once; if the lookup fails it stays null for the rest of the session and is
     * never retried.
     */
    private static Object hud;
    private static boolean resolved;

    /** Debug-entry accessors: the F3 text is shown when the overlay is visible or an enabled entry
     *  belongs to {@code DebugEntryCategory.SCREEN_TEXT}. All null if any part is unresolved. */
    private static final MethodHandle DEBUG_ENTRIES;
    private static final MethodHandle OVERLAY_VISIBLE;
    private static final MethodHandle CURRENTLY_ENABLED;
    private static final MethodHandle ENTRY_BY_ID;
    private static final MethodHandle ENTRY_CATEGORY;
    private static final Object CATEGORY_SCREEN_TEXT;

    private GuiAccess() {}

    static {
        // Locals gather the handles so each static final field is assigned exactly once, after
        // every lookup has been tried.
        MethodHandle debugOverlay = null, effectSprite = null, showDebug = null, hudHidden = null,
                hideGui = null;
        // A public lookup only finds public members, so non-public ones fail here and take the
        // fallback paths.
        var lookup = MethodHandles.publicLookup();
        // the class the HUD accessors are looked up on: Hud if it exists, otherwise Gui
        Class<?> holderClass;
        try {
            holderClass = Class.forName("net.minecraft.client.gui.Hud");
        } catch (ClassNotFoundException ignored) {
            holderClass = Gui.class;
        }
        // The debug-overlay, show-debug and effect-sprite handles share one try: a failure leaves
        // every handle after it null.
        try {
            Class<?> overlayClass = Class.forName("net.minecraft.client.gui.components.DebugScreenOverlay");
            debugOverlay = lookup.findVirtual(holderClass, "getDebugOverlay",
                    MethodType.methodType(overlayClass));
            showDebug = lookup.findVirtual(overlayClass, "showDebugScreen",
                    MethodType.methodType(boolean.class));
            effectSprite = lookup.findStatic(holderClass, "getMobEffectSprite",
                    MethodType.methodType(Identifier.class, Holder.class));
        } catch (ReflectiveOperationException fatal) {
            DorlavioClient.LOGGER.error("Dorlavio: HUD accessor resolution failed", fatal);
        }
        MethodHandle bossOverlay = null, overlayMessage = null;
        try {
            bossOverlay = lookup.findVirtual(holderClass, "getBossOverlay",
                    MethodType.methodType(Class.forName(
                            "net.minecraft.client.gui.components.BossHealthOverlay")));
        } catch (ReflectiveOperationException fatal) {
            DorlavioClient.LOGGER.error("Dorlavio: no boss-overlay accessor", fatal);
        }
        try {
            overlayMessage = lookup.findVirtual(holderClass, "setOverlayMessage",
                    MethodType.methodType(void.class, Component.class, boolean.class));
        } catch (ReflectiveOperationException fatal) {
            DorlavioClient.LOGGER.error("Dorlavio: no overlay-message accessor", fatal);
        }
        // current screen / loading overlay: accessors on Gui first, then the ones on Minecraft
        MethodHandle screenGet = null, screenField = null, overlayGet = null, overlayLegacy = null;
        // The field getter is tried only when the Gui method is missing, so at most one of the two
        // handles is non-null.
        try {
            screenGet = lookup.findVirtual(Gui.class, "screen", MethodType.methodType(Screen.class));
        } catch (ReflectiveOperationException ignored) {
            try {
                screenField = lookup.findGetter(Minecraft.class, "screen", Screen.class);
            } catch (ReflectiveOperationException fatal) {
                DorlavioClient.LOGGER.error("Dorlavio: no current-screen accessor", fatal);
            }
        }
        try {
            overlayGet = lookup.findVirtual(Gui.class, "overlay", MethodType.methodType(Overlay.class));
        } catch (ReflectiveOperationException ignored) {
            try {
                overlayLegacy = lookup.findVirtual(Minecraft.class, "getOverlay",
                        MethodType.methodType(Overlay.class));
            } catch (ReflectiveOperationException fatal) {
                DorlavioClient.LOGGER.error("Dorlavio: no loading-overlay accessor", fatal);
            }
        }
        SCREEN_GET = screenGet;
        SCREEN_FIELD = screenField;
        OVERLAY_GET = overlayGet;
        OVERLAY_LEGACY = overlayLegacy;
        // F1 HUD flag: isHidden on the holder, else Options.hideGui. None alive → reports "shown".
        try {
            hudHidden = lookup.findVirtual(holderClass, "isHidden", MethodType.methodType(boolean.class));
        } catch (ReflectiveOperationException ignored) {
            try {
                hideGui = lookup.findGetter(Options.class, "hideGui", boolean.class);
            } catch (ReflectiveOperationException fatal) {
                DorlavioClient.LOGGER.error("Dorlavio: no hide-gui accessor", fatal);
            }
        }
        DEBUG_OVERLAY = debugOverlay;
        EFFECT_SPRITE = effectSprite;
        SHOW_DEBUG = showDebug;
        HUD_HIDDEN = hudHidden;
        HIDE_GUI = hideGui;
        BOSS_OVERLAY = bossOverlay;
        OVERLAY_MESSAGE = overlayMessage;
        HUD_INSTANCE_KIND = holderClass;
        // Each handle depends on the classes resolved before it, so any missing piece makes the
        // rest unusable.
        MethodHandle debugEntries = null, overlayVisible = null, currentlyEnabled = null,
                entryById = null, entryCategory = null;
        Object screenText = null;
        try {
            var lk = MethodHandles.publicLookup();
            Class<?> listClass = Class.forName(
                    "net.minecraft.client.gui.components.debug.DebugScreenEntryList");
            Class<?> entriesClass = Class.forName(
                    "net.minecraft.client.gui.components.debug.DebugScreenEntries");
            Class<?> entryClass = Class.forName(
                    "net.minecraft.client.gui.components.debug.DebugScreenEntry");
            Class<?> categoryClass = Class.forName(
                    "net.minecraft.client.gui.components.debug.DebugEntryCategory");
            debugEntries = lk.findGetter(Minecraft.class, "debugEntries", listClass);
            overlayVisible = lk.findVirtual(listClass, "isOverlayVisible",
                    MethodType.methodType(boolean.class));
            currentlyEnabled = lk.findVirtual(listClass, "getCurrentlyEnabled",
                    MethodType.methodType(Collection.class));
            entryById = lk.findStatic(entriesClass, "getEntry",
                    MethodType.methodType(entryClass, Identifier.class));
            entryCategory = lk.findVirtual(entryClass, "category",
                    MethodType.methodType(categoryClass));
            // The enum constant is read once here so later checks can compare against it by
            // reference.
            screenText = lk.findStaticGetter(categoryClass, "SCREEN_TEXT", categoryClass).invoke();
        } catch (Throwable absent) {
            DorlavioClient.LOGGER.error(
                    "Dorlavio: debug-entry accessors unresolved — F3 gate falls back to showDebugScreen()",
                    absent);
            debugEntries = null;
        }
        // Normalizes a partial resolution so debugOverlayShown can test DEBUG_ENTRIES alone and
        // then use the other handles without null checks.
        if (debugEntries == null || screenText == null) { // all or nothing
            debugEntries = null;
            overlayVisible = null;
            currentlyEnabled = null;
            entryById = null;
            entryCategory = null;
            screenText = null;
        }
        DEBUG_ENTRIES = debugEntries;
        OVERLAY_VISIBLE = overlayVisible;
        CURRENTLY_ENABLED = currentlyEnabled;
        ENTRY_BY_ID = entryById;
        ENTRY_CATEGORY = entryCategory;
        CATEGORY_SCREEN_TEXT = screenText;
    }

    /** The {@code Hud} instance (fetched once via {@code Gui.hud}), or the gui itself when the holder is {@code Gui}. */
    private static Object hudInstance(Minecraft mc) {
        // Not synchronized; the flag is set before the fetch, so a failed fetch is never retried.
        if (!resolved) {
            resolved = true;
            Class<?> holderClass = (Class<?>) HUD_INSTANCE_KIND;
            if (holderClass == Gui.class) {
                hud = mc.gui;
            } else {
                try {
                    var getHud = MethodHandles.publicLookup().findGetter(Gui.class, "hud", holderClass);
                    hud = getHud.invoke(mc.gui);
                } catch (Throwable fatal) {
                    DorlavioClient.LOGGER.error("Dorlavio: Gui.hud getter failed", fatal);
                }
            }
        }
        return hud;
    }

    /** Is the HUD hidden (F1)? False when no accessor resolved or the call fails. */
    public static boolean hudHidden(Minecraft mc) {
        try {
            if (HUD_HIDDEN != null) {
                Object h = hudInstance(mc);
                // Once isHidden has resolved, a null instance reads as "shown" and Options.hideGui
                // is not consulted.
                return h != null && (boolean) HUD_HIDDEN.invoke(h);
            }
            if (HIDE_GUI == null)
                return false; // no accessor alive → report the HUD as shown
            return (boolean) HIDE_GUI.invoke(mc.options);
        } catch (Throwable e) {
            return false;
        }
    }

    /** The boss-bar overlay (null if no accessor resolved). */
    public static Object bossOverlay(Minecraft mc) {
        Object h = hudInstance(mc);
        if (h == null || BOSS_OVERLAY == null)
            return null;
        try { return BOSS_OVERLAY.invoke(h); } catch (Throwable e) { return null; }
    }

    /** Is a screen open? False when no accessor resolved or the call fails. */
    public static boolean screenOpen(Minecraft mc) {
        try {
            if (SCREEN_GET != null)
                return SCREEN_GET.invoke((Gui) mc.gui) != null;
            if (SCREEN_FIELD == null)
                return false;
            return SCREEN_FIELD.invoke(mc) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Is the loading/resource overlay active? Same fail-soft semantics as {@link #screenOpen}. */
    public static boolean overlayActive(Minecraft mc) {
        try {
            if (OVERLAY_GET != null)
                return OVERLAY_GET.invoke((Gui) mc.gui) != null;
            if (OVERLAY_LEGACY == null)
                return false;
            return OVERLAY_LEGACY.invoke(mc) != null;
        } catch (Throwable e) {
            return false;
        }
    }

    /** Set vanilla's action-bar line. */
    public static void overlayMessage(Minecraft mc, Component message) {
        Object h = hudInstance(mc);
        if (h == null || OVERLAY_MESSAGE == null)
            return;
        // The false argument is passed as the boolean parameter of setOverlayMessage.
        try { OVERLAY_MESSAGE.invoke(h, message, false); } catch (Throwable ignored) {}
    }

    /** Is vanilla's F3 text showing? Uses the debug-entry accessors when resolved; if they are absent
     *  or fail, falls back to the debug overlay's {@code showDebugScreen()}. */
    public static boolean debugOverlayShown(Minecraft mc) {
        if (DEBUG_ENTRIES != null) {
            try {
                Object entries = DEBUG_ENTRIES.invoke(mc);
                if ((boolean) OVERLAY_VISIBLE.invoke(entries))
                    return true;
                for (Object id : (Collection<?>) CURRENTLY_ENABLED.invoke(entries)) {
                    Object entry = ENTRY_BY_ID.invoke(id);
                    if (entry != null)
                        if ((Object) ENTRY_CATEGORY.invoke(entry) == CATEGORY_SCREEN_TEXT)
                            return true;
                }
                return false;
            } catch (Throwable e) {
                // fall through to the debug overlay below
            }
        }
        // Reached when the entry accessors are missing or threw while being called.
        Object h = hudInstance(mc);
        if (h == null || DEBUG_OVERLAY == null)
            return false;
        try {
            Object o = DEBUG_OVERLAY.invoke(h);
            return o != null && (boolean) SHOW_DEBUG.invoke(o);
        } catch (Throwable e) {
            return false;
        }
    }

    /** The inventory's effect icon for the rendered effect (null if unresolved). */
    public static Identifier effectSprite(Holder<MobEffect> effect) {
        if (EFFECT_SPRITE == null)
            return null;
        try {
            return (Identifier) EFFECT_SPRITE.invoke(effect);
        } catch (Throwable e) {
            return null;
        }
    }
}
