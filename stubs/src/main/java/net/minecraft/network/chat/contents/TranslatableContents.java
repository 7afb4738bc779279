// Stand-in for the game's net.minecraft.network.chat.contents.TranslatableContents: not the real
// game. The text comes from the en_us language files of the mods on the class path
// (assets/<namespace>/lang/en_us.json); a key none of them has stays as it is.
package net.minecraft.network.chat.contents;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    /**
     * Only these namespaces' en_us files are read, and only once, on first use; the game reads
     * every loaded namespace in the chosen language and reloads on resource reload.
     */
    private static final String[] NAMESPACES = {"minecraft", "cinder"};
    private static Map<String, String> language;

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    public Object[] getArgs() {
        return args;
    }

    @Override
    public String text() {
        String pattern = language().getOrDefault(key, key);
        if (args == null || args.length == 0) return pattern;
        Object[] plain = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            plain[i] = args[i] instanceof Component c ? c.getString() : args[i];
        }
        try {
            // String.format accepts every Java specifier; the game parses only %s, %n$s and %%
            // itself.
            return String.format(pattern, plain);
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }

    private static synchronized Map<String, String> language() {
        if (language == null) {
            Map<String, String> map = new HashMap<>();
            for (String namespace : NAMESPACES) {
                try {
                    Enumeration<URL> files = TranslatableContents.class.getClassLoader()
                            .getResources("assets/" + namespace + "/lang/en_us.json");
                    while (files.hasMoreElements()) {
                        try (InputStream in = files.nextElement().openStream()) {
                            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                                    new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                                map.put(e.getKey(), e.getValue().getAsString());
                            }
                        }
                    }
                } catch (IOException | RuntimeException e) {
                    // An unreadable language file leaves its keys untranslated.
                }
            }
            language = map;
        }
        return language;
    }
}
