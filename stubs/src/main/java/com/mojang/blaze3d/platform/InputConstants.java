// Stand-in for the game's com.mojang.blaze3d.platform.InputConstants: not the real game; key names
// map to GLFW key codes, and the held keys are the ones the keyboard handler was told about.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class InputConstants {
    private static final Map<String, Key> BY_NAME = new HashMap<>();
    public static final Key UNKNOWN = new Key("key.keyboard.unknown", -1);

    static {
        BY_NAME.put(UNKNOWN.getName(), UNKNOWN);
        // Only these letters, digits, symbols, arrows, function and modifier keys exist here, so
        // names the game knows, such as keypad or "key.mouse." keys, throw in getKey.
        for (char c = 'a'; c <= 'z'; c++) {
            register(String.valueOf(c), 65 + (c - 'a'));
        }
        for (char c = '0'; c <= '9'; c++) {
            register(String.valueOf(c), 48 + (c - '0'));
        }
        register("space", 32);
        register("escape", 256);
        register("enter", 257);
        register("tab", 258);
        register("backspace", 259);
        register("grave.accent", 96);
        register("comma", 44);
        register("minus", 45);
        register("period", 46);
        register("slash", 47);
        register("equal", 61);
        register("delete", 261);
        register("home", 268);
        register("end", 269);
        register("right", 262);
        register("left", 263);
        register("down", 264);
        register("up", 265);
        for (int i = 1; i <= 12; i++) {
            register("f" + i, 289 + i);
        }
        register("left.shift", 340);
        register("left.control", 341);
        register("left.alt", 342);
        register("right.shift", 344);
        register("right.control", 345);
        register("right.alt", 346);
    }

    private static void register(String name, int code) {
        Key key = new Key("key.keyboard." + name, code);
        BY_NAME.put(key.getName(), key);
    }

    /** The key with that options name; throws IllegalArgumentException for an unknown name. */
    public static Key getKey(String name) {
        Key key = BY_NAME.get(name);
        if (key == null) {
            throw new IllegalArgumentException("Unknown key name: " + name);
        }
        return key;
    }

    /** The key with that GLFW code, or UNKNOWN. */
    public static Key getKey(int keyCode) {
        for (Key key : BY_NAME.values()) {
            if (key.getValue() == keyCode) {
                return key;
            }
        }
        return UNKNOWN;
    }

    /**
     * The window argument is ignored here, while the game asks GLFW for the key state of that
     * window's handle.
     */
    public static boolean isKeyDown(Window window, int key) {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.keyboardHandler.isKeyDown(key);
    }

    public static final class Key {
        private final String name;
        private final int value;

        Key(String name, int value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public int getValue() {
            return value;
        }

        /** The key's label: its name after "key.keyboard.", upper-cased. */
        public Component getDisplayName() {
            return Component.literal(name.substring("key.keyboard.".length()).toUpperCase(Locale.ROOT));
        }
    }
}
