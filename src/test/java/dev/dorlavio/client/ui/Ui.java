package dev.dorlavio.client.ui;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Locale;

import dev.dorlavio.client.TestClient;

import net.minecraft.client.gui.screens.Screen;

/** Finds where a screen laid something out and clicks it through the launcher's input lines. */
final class Ui {
    private Ui() {}

    static Screen screen() {
        return TestClient.boot().gui.screen();
    }

    /** A field of the screen or one of its rows (layout state is private to the screens). */
    static Object get(Object o, String name) {
        // Walks up the superclasses, so the field declared nearest the runtime class wins.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " on " + o.getClass());
    }

    /** A private method of the screen that answers a rect (chip rects are computed, not kept). */
    static float[] rectOf(Object o, String method, Object row) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            for (java.lang.reflect.Method m : c.getDeclaredMethods()) {
                // Matches by name and a single parameter only; the first such method found is the
                // one called.
                if (m.getName().equals(method) && m.getParameterCount() == 1) {
                    try {
                        m.setAccessible(true);
                        return (float[]) m.invoke(o, row);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        throw new IllegalArgumentException("no method " + method);
    }

    static List<?> list(Object o, String name) {
        return (List<?>) get(o, name);
    }

    /** The first element of a list field whose {@code key} field equals {@code value}. */
    static Object find(Object o, String listName, String key, Object value) {
        for (Object e : list(o, listName)) {
            Object k = get(e, key);
            // A key matches either directly or through its public id(), so a chip can be found by
            // its id.
            if (value.equals(k) || (k != null && value.equals(idOf(k)))) return e;
        }
        throw new AssertionError("nothing in " + listName + " with " + key + " " + value);
    }

    private static Object idOf(Object k) {
        try {
            return k.getClass().getMethod("id").invoke(k);
        } catch (ReflectiveOperationException e) {
            // Without a public id() the key matches only by equality.
            return null;
        }
    }

    /** A row's rect from its x, y, w and base height (or h). */
    static float[] rect(Object row) {
        float h;
        try {
            // Rows without baseH fall back to h; get throws IllegalArgumentException when a field
            // is missing.
            h = (float) get(row, "baseH");
        } catch (IllegalArgumentException e) {
            h = (float) get(row, "h");
        }
        return new float[] {(float) get(row, "x"), (float) get(row, "y"), (float) get(row, "w"), h};
    }

    /** Clicks the centre of a framebuffer rect (window pixels). */
    static void click(float[] r) {
        // The centre is x + w/2, y + h/2: {10, 20, 40, 12} clicks at 30.0, 26.0.
        TestClient.input(String.format(Locale.ROOT, "click %.1f %.1f", r[0] + r[2] / 2, r[1] + r[3] / 2));
        // Two ticks let the screen handle the input before the caller checks.
        TestClient.ticks(2);
    }

    /** Clicks a point given in GUI (logical) coordinates, scaled to window pixels. */
    static void clickLogical(double[] p) {
        int g = TestClient.boot().getWindow().getGuiScale();
        TestClient.input(String.format(Locale.ROOT, "click %.1f %.1f", p[0] * g, p[1] * g));
        TestClient.ticks(2);
    }

    static void drag(float[] from, double x, double y) {
        // Starts at the rect's centre; the end point is used as given, already in window pixels.
        TestClient.input(String.format(Locale.ROOT, "drag %.1f %.1f %.1f %.1f",
                from[0] + from[2] / 2, from[1] + from[3] / 2, x, y));
        TestClient.ticks(2);
    }
}
