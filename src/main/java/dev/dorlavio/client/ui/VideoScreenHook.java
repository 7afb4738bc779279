package dev.dorlavio.client.ui;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.mixin.OptionsSubScreenAccessor;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.VideoSettingsScreen;

/**
 * Steers the video-settings screens onto {@link DorlavioVideoScreen}: the vanilla one always, and
 * Sodium's unless it was opened on another mod's options page.
 */
public final class VideoScreenHook {

    private VideoScreenHook() {}

    /** Class name of Sodium's video settings screen. */
    private static final String SODIUM_SCREEN = "net.caffeinemc.mods.sodium.client.gui.VideoSettingsScreen";

    /** What to show instead of {@code incoming}, or {@code incoming} itself meaning "no". */
    public static Screen takeover(Screen incoming) {
        // The vanilla screen is always replaced, and the new screen keeps its parent screen.
        if (incoming instanceof VideoSettingsScreen vanilla) {
            return new DorlavioVideoScreen(((OptionsSubScreenAccessor) vanilla).dorlavio$lastScreen());
        }
        // Matched by class name so that Sodium never has to be on the classpath.
        if (incoming != null && SODIUM_SCREEN.equals(incoming.getClass().getName())) {
            // Sodium's video screen also hosts other mods' options; one opened on such a page is
            // left alone.
            if (openedOnForeignPage(incoming)) return incoming;
            return new DorlavioVideoScreen(prevScreenOf(incoming));
        }
        // Anything else passes through unchanged; a null input returns null.
        return incoming;
    }

    /** Is this screen's initially focused page another mod's? Reflected through Sodium's config
     *  manager so the build has no hard dependency — a Sodium shape we do not recognise answers
     *  "not foreign". */
    private static boolean openedOnForeignPage(Screen sodiumScreen) {
        try {
            // Every lookup is reflective, so any missing member throws, and that lands in the
            // catch as "not foreign".
            Field f = sodiumScreen.getClass().getDeclaredField("initiallyFocusedPage");
            f.setAccessible(true);
            Object page = f.get(sodiumScreen);
            // With no initially focused page, the screen counts as opened normally.
            if (page == null) return false;

            Class<?> manager = Class.forName(
                    "net.caffeinemc.mods.sodium.client.config.ConfigManager", true,
                    sodiumScreen.getClass().getClassLoader());
            Object config = manager.getField("CONFIG").get(null);
            if (config == null) return false;
            Object modOptions = config.getClass().getMethod("getModOptions").invoke(config);
            if (!(modOptions instanceof List<?> mods)) return false;
            for (Object mod : mods) {
                Object pages = mod.getClass().getMethod("pages").invoke(mod);
                // Pages are compared through List.contains, which uses equals, against each mod's
                // own page list.
                if (pages instanceof List<?> pageList && pageList.contains(page)) {
                    Object modId = mod.getClass().getMethod("configId").invoke(mod);
                    // Sodium's own pages answer by its own mod id
                    boolean foreign = modId instanceof String s && !"sodium".equals(s);
                    if (foreign) {
                        DorlavioClient.LOGGER.info(
                                "Dorlavio video: leaving Sodium's screen to {} (opened on its page)", modId);
                    }
                    return foreign;
                }
            }
        } catch (Throwable ignored) {
            // An unrecognised Sodium shape counts as not foreign.
        }
        // Also reached when no mod owns the page.
        return false;
    }

    /** The screen Sodium would have gone back to — so our screen returns there too. */
    private static Screen prevScreenOf(Screen sodiumScreen) {
        try {
            Field f = sodiumScreen.getClass().getDeclaredField("prevScreen");
            f.setAccessible(true);
            // A null field value is returned as null, so the new screen closes to the game.
            return (Screen) f.get(sodiumScreen);
        } catch (Throwable name) {
            // Fall back to the first Screen-typed field when the named one is missing
            try {
                for (Field field : sodiumScreen.getClass().getDeclaredFields()) {
                    if (Screen.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        // Takes the first Screen-typed field in declaration order, whatever its
                        // meaning.
                        return (Screen) field.get(sodiumScreen);
                    }
                }
            } catch (Throwable ignored) {}
            DorlavioClient.LOGGER.info(
                    "Dorlavio video: no return target on {} — closing to game", sodiumScreen.getClass().getName());
            // Null makes the replacement screen close to the game.
            return null;
        }
    }
}
