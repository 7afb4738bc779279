package dev.dorlavio.client.features;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * Exports and imports the whole HUD arrangement as a single paste-able code, so a layout (every module's
 * on/off, placement and options) can be shared or reinstalled in one string.
 *
 * <p>The arrangement is a JSON object keyed by module id, DEFLATE-compressed and URL-safe-base64 encoded
 * under a {@code dorlavio-hud/1:} prefix. {@link #export()} serialises the current {@link FeaturesConfig};
 * {@link #apply(String)} validates every field before it lands (coordinates clamped, scale bounded, option
 * values kept to the known keys) and persists.
 */
public final class LayoutShare {
    private static final String PREFIX = "dorlavio-hud/1:";
    /** Older prefix, still accepted on import. */
    private static final String LEGACY_PREFIX = "cinder-hud/1:";
    private static final Gson GSON = new Gson();
    /** Hard ceiling on the inflated payload, so a hostile code can't balloon memory. */
    private static final int MAX_INFLATED = 64 * 1024;
    private static final float MAX_OFFSET = 4096;
    private static final float MIN_SCALE = 0.5f, MAX_SCALE = 3f;

    private LayoutShare() {}

    /** Serialises the current arrangement to a paste-able code. */
    public static String export() {
        FeaturesConfig config = FeaturesConfig.get();
        JsonObject root = new JsonObject();
        for (HudModule module : FeaturesManager.hudModules()) {
            JsonObject m = new JsonObject();
            m.addProperty("on", config.enabled(module.id()));
            // Placement is written only when one has been stored, so default positions stay out of
            // the code.
            if (config.hasPlacement(module.id())) {
                FeaturesConfig.WidgetPlacement p = config.placement(module);
                m.addProperty("anchor", p.anchor.key);
                // Rounded to one decimal so the code stays compact.
                m.addProperty("x", Math.round(p.x * 10f) / 10f);
                m.addProperty("y", Math.round(p.y * 10f) / 10f);
                m.addProperty("scale", Math.round(p.scale * 10f) / 10f);
            }
            JsonObject options = new JsonObject();
            for (ModuleOption option : module.optionList()) {
                String value = config.option(module, option.key);
                // Only non-default options are written; apply() leaves an absent key to the module
                // default.
                if (value != null && !value.equals(option.defaultValue)) options.addProperty(option.key, value);
            }
            if (!options.isEmpty()) m.add("options", options);
            root.add(module.id(), m);
        }
        // Padding is dropped and the URL-safe alphabet used so the code has no '=', '+' or '/'.
        return PREFIX + Base64.getUrlEncoder().withoutPadding()
                .encodeToString(deflate(GSON.toJson(root).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Applies a code, validating and clamping every field, then persists. Returns the number of modules
     * it touched, or {@code -1} if the code is malformed (in which case nothing is changed).
     */
    public static int apply(String code) {
        if (code == null) return -1;
        code = code.trim();
        // Surrounding whitespace is trimmed first, so a pasted code with a trailing newline is
        // still recognised.
        String body = code.startsWith(PREFIX) ? code.substring(PREFIX.length())
                : code.startsWith(LEGACY_PREFIX) ? code.substring(LEGACY_PREFIX.length()) : null;
        if (body == null) return -1;
        JsonObject root;
        try {
            byte[] raw = inflate(Base64.getUrlDecoder().decode(body));
            root = GSON.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception malformed) {
            return -1;
        }
        if (root == null) return -1;

        FeaturesConfig config = FeaturesConfig.get();
        int applied = 0;
        Map<Module, Boolean> flipped = new java.util.LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : root.entrySet()) {
            // Unknown ids, non-HUD modules and non-object entries are skipped, not treated as
            // errors.
            if (!(FeaturesManager.byId(entry.getKey()) instanceof HudModule module)
                    || !(entry.getValue() instanceof JsonObject m)) continue;

            // A missing or non-primitive "on" gives null, which is passed on as-is to applyShared.
            Boolean enabled = m.get("on") instanceof JsonElement e && e.isJsonPrimitive()
                    ? e.getAsBoolean() : null;

            FeaturesConfig.WidgetPlacement placement = null;
            // A placement is built only with a known anchor; missing coordinates then fall back to
            // 16, 16 and scale 1.
            if (m.get("anchor") instanceof JsonElement a && a.isJsonPrimitive()) {
                HudAnchor anchor = HudAnchor.byKey(a.getAsString());
                if (anchor != null) {
                    placement = new FeaturesConfig.WidgetPlacement(anchor,
                            clamp(asFloat(m, "x", 16f), -MAX_OFFSET, MAX_OFFSET),
                            clamp(asFloat(m, "y", 16f), -MAX_OFFSET, MAX_OFFSET),
                            clamp(asFloat(m, "scale", 1f), MIN_SCALE, MAX_SCALE));
                }
            }

            // Options: accept only keys this module declares, with values of at most 64 characters.
            Map<String, String> options = new HashMap<>();
            if (m.get("options") instanceof JsonObject optionsObj) {
                // Iterating the declared options, not the JSON keys, means extra keys in the code
                // are never read.
                for (ModuleOption known : module.optionList()) {
                    JsonElement value = optionsObj.get(known.key);
                    if (value == null || !value.isJsonPrimitive()) continue;
                    String s = value.getAsString();
                    if (s.length() <= 64) options.put(known.key, s);
                }
            }

            // A toggled module fires onToggled once, after the config is persisted.
            if (enabled != null && config.enabled(module.id()) != enabled) flipped.put(module, enabled);
            config.applyShared(module.id(), enabled, placement, options);
            // A module counts as applied even if every field was absent or rejected.
            applied++;
        }
        // Nothing is persisted when no module matched.
        if (applied > 0) {
            config.persist();
            flipped.forEach((module, on) -> module.onToggled(on, net.minecraft.client.Minecraft.getInstance()));
            DorlavioClient.LOGGER.info("Layout code applied ({} module(s))", applied);
        }
        return applied;
    }

    private static float asFloat(JsonObject obj, String key, float fallback) {
        // A non-numeric primitive falls back to the default instead of aborting the whole apply.
        if (!(obj.get(key) instanceof JsonElement e) || !e.isJsonPrimitive()) return fallback;
        try {
            return e.getAsFloat();
        } catch (NumberFormatException notNumber) {
            return fallback;
        }
    }

    private static float clamp(float v, float min, float max) {
        // NaN fails every comparison and would pass Math.min/max unchanged, so it is mapped to min
        // explicitly.
        return Float.isNaN(v) ? min : Math.min(max, Math.max(min, v));
    }

    private static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2);
        byte[] buf = new byte[1024];
        while (!deflater.finished()) out.write(buf, 0, deflater.deflate(buf));
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] data) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        // The initial buffer size is capped so a large input cannot force a big allocation up
        // front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(data.length * 4, MAX_INFLATED));
        byte[] buf = new byte[1024];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            // Truncated data makes inflate return 0 while wanting input, and a corrupt header while
            // wanting a dictionary; breaking avoids looping forever on either.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            out.write(buf, 0, n);
            // Checked per 1 KiB chunk, so the buffer can exceed 64 KiB by at most one chunk before
            // failing.
            if (out.size() > MAX_INFLATED) throw new IllegalArgumentException("layout code too large");
        }
        inflater.end();
        return out.toByteArray();
    }
}
