// Stand-in for the game's net.minecraft.client.KeyMapping: not the real game; a named key binding
// that tracks whether it is held and counts its presses, with the list of every mapping made.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();

    private final String name;
    protected InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.key = InputConstants.getKey(keyCode);
        synchronized (ALL) {
            ALL.add(this);
        }
    }

    /** Every mapping made so far, in creation order. */
    public static List<KeyMapping> all() {
        synchronized (ALL) {
            return List.copyOf(ALL);
        }
    }

    /** A press or release of {@code key}: every mapping bound to it follows, a press counts a click. */
    public static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : all()) {
            if (!mapping.isUnbound() && mapping.key.getValue() == key.getValue()) {
                // Here set counts the click itself, while the game counts it in a separate click
                // call.
                if (down && !mapping.isDown) {
                    mapping.clickCount++;
                }
                mapping.setDown(down);
            }
        }
    }

    public String getName() {
        return name;
    }

    /** The key this mapping is bound to now. */
    public InputConstants.Key boundKey() {
        return key;
    }

    public boolean isUnbound() {
        return key.getValue() == InputConstants.UNKNOWN.getValue();
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        this.isDown = down;
    }

    /** Takes one counted press; false when none is left. */
    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return !isUnbound() && event.key() == key.getValue();
    }

    public record Category(Identifier id) {
        private static final List<Category> SORT_ORDER = new ArrayList<>();
        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));
        public static final Category MULTIPLAYER = register(Identifier.withDefaultNamespace("multiplayer"));
        public static final Category MISC = register(Identifier.withDefaultNamespace("misc"));

        public static Category register(Identifier id) {
            Category category = new Category(id);
            synchronized (SORT_ORDER) {
                if (SORT_ORDER.contains(category)) {
                    throw new IllegalArgumentException("Category '" + id + "' is already registered.");
                }
                SORT_ORDER.add(category);
            }
            return category;
        }
    }
}
