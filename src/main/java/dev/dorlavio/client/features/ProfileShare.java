package dev.dorlavio.client.features;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import net.minecraft.client.Minecraft;

/**
 * A compact text code for one's whole client setup: every module's on/off state, its HUD
 * placement, and its options, plus the selected video preset and the cosmetic fit.
 *
 * <p><b>Format:</b> {@code dorlavio-profile/1:} + base64url(deflate(UTF-8 JSON)). The JSON
 * holds a {@code "modules"} object keyed by module id, e.g.
 * {@code {"on":true,"anchor":"bl","x":6,...}}. Only non-default options are emitted.
 * A truncated code fails to parse, and inflating is hard-capped. The
 * {@code cinder-profile/1:} prefix is still accepted on import so old codes keep working.
 *
 * <p><b>Versioning rule:</b> missing fields fall back to defaults, modules this build
 * doesn't know are skipped, option values it doesn't know are dropped, and placements
 * are clamped.
 */
public final class ProfileShare {

    /** Current profile prefix ({@code dorlavio-profile/1:}). */
    public static final String PREFIX = "dorlavio" + "-profile/1:";
    /** The older prefix, still accepted on import so old codes work. */
    private static final String LEGACY_PREFIX = "cinder" + "-profile/1:";

    private static final Gson GSON = new Gson();

    /** Inflate hard cap — a full setup dump is a few KB; anything near this is a bomb. */
    private static final int MAX_INFLATED = 64 * 1024;

    // Decoded-value bounds — a profile code is an untrusted paste.
    private static final float MAX_OFFSET = 4096f;
    private static final float MIN_SCALE = 0.5f;
    private static final float MAX_SCALE = 3.0f;
    // How many unknown module ids the result names.
    private static final int UNKNOWN_NAMED = 3;
    /** {@link Result#fitPieces()} value when no fit was worn. */
    public static final int NO_FIT = -1;

    private ProfileShare() {}

    // --- export -----------------------------------------------------------------

    /** Encode this player's whole setup as a share code. */
    public static String export() {
        // Export reads only the live config and the registered modules, so a module still at its
        // defaults produces just its "on" flag.
        FeaturesConfig config = FeaturesConfig.get();

        JsonObject modules = new JsonObject();
        for (Module module : FeaturesManager.all()) {
            JsonObject m = new JsonObject();

            // Disabled is stored explicitly: the share has to be able to turn the other
            // player's features OFF, which can't be expressed by a key being absent.
            m.addProperty("on", config.enabled(module.id()));

            // Placement is emitted only when one has been stored, so a widget never moved keeps
            // following its default on import.
            if (module instanceof HudModule hud && config.hasPlacement(module.id())) {
                FeaturesConfig.WidgetPlacement p = config.placement(hud);
                m.addProperty("anchor", p.anchor.key);
                // Rounded to 0.1 to keep the code short, so 12.34 is written as 12.3 and a
                // re-export never reproduces the exact float.
                m.addProperty("x", round1(p.x));
                m.addProperty("y", round1(p.y));
                m.addProperty("scale", round1(p.scale));
            }

            // ONLY overrides ride the code: a module still at its defaults stores nothing.
            JsonObject options = new JsonObject();
            for (ModuleOption option : module.optionList()) {
                String value = config.option(module, option.key);
                if (value != null && !value.equals(option.defaultValue)) {
                    options.addProperty(option.key, value);
                }
            }
            if (!options.isEmpty()) {
                m.add("options", options);
            }

            modules.add(module.id(), m);
        }

        JsonObject root = new JsonObject();
        root.add("modules", modules);

        // The selected video preset rides along; a build that doesn't recognise the key
        // just drops it.
        dev.dorlavio.client.video.VideoPresets preset = dev.dorlavio.client.video.VideoPresets.stored();
        if (preset != null) {
            root.addProperty("video", preset.key);
        }

        // The cosmetic fit rides along as an embedded string. Omitted for an empty fit so
        // the common pure-module paste stays short.
        if (!dev.dorlavio.client.cosmetics.CosmeticsManager.ownLoadout().isEmpty()) {
            // The fit is a nested share code stored as a plain string, so it is compressed again
            // inside this code.
            root.addProperty("fit", dev.dorlavio.client.cosmetics.FitShare.export());
        }

        byte[] json = GSON.toJson(root).getBytes(StandardCharsets.UTF_8);
        // The URL-safe alphabet without padding keeps the code free of '+', '/' and '=' when
        // pasted into chat or a URL.
        return PREFIX + Base64.getUrlEncoder().withoutPadding().encodeToString(deflate(json));
    }

    // --- import ----------------------------------------------------------------

    /** What {@link #apply} did, for the chat summary and the log. */
    public record Result(
            boolean valid,
            /** Module entries this build understood and applied. */
            int modules,
            /** Module ids this build does NOT know — skipped. */
            int unknownCount,
            /** Up to 3 of those ids (sanitised + capped); {@code unknownCount} is the true
             *  total. */
            java.util.List<String> unknown,
            /** Option values that were present but not legal in this build: dropped
             *  individually, never invented. */
            int droppedOptions,
            /** The video preset named in the code, applied — null when none or unknown. */
            dev.dorlavio.client.video.VideoPresets video,
            /** Cosmetic pieces worn from the embedded fit — -1 = none. */
            int fitPieces,
            /** A fit was embedded but rejected. */
            boolean fitRejected,
            /** The client's own setup as it was BEFORE this import (compact code), for
             *  undoing an accidental overwrite. */
            String previous) {
        /**
         * The shared rejection result uses -1 for fitPieces, matching NO_FIT.
         */
        private static final Result INVALID =
                new Result(false, 0, 0, java.util.List.of(), 0, null, -1, false, null);

        public boolean changedAnything() {
            // A fit counts as a change whenever fitPieces is 0 or more, including a fit that wore
            // zero pieces.
            return valid && (modules > 0 || video != null || fitPieces >= 0);
        }

        /** One line for chat — reports what this build applied, plus a note on what was
         *  skipped. */
        public String summary() {
            if (!valid) return "Clipboard has no Dorlavio profile code";
            java.util.List<String> parts = new java.util.ArrayList<>(3);
            if (modules > 0) parts.add(modules + (modules == 1 ? " module" : " modules"));
            if (video != null) parts.add(video.label);
            if (fitPieces >= 0) parts.add("fit");
            if (parts.isEmpty()) {
                return "Valid profile — but nothing in it this build knows";
            }
            StringBuilder out = new StringBuilder(String.join(" + ", parts)).append(" applied");
            // The unknown-module note takes priority, so a rejected fit goes unmentioned whenever
            // unknown modules were also skipped.
            if (unknownCount > 0) out.append(" (").append(unknownCount).append(" unknown skipped)");
            else if (fitRejected) out.append(" (fit skipped)");
            return out.toString();
        }
    }

    /**
     * Apply a share code. Modules unknown to this build are skipped; toggled modules get
     * {@code onToggled} after the config is persisted.
     */
    public static Result apply(String code) {
        JsonObject root = parse(code);
        if (root == null) return Result.INVALID;

        // Capture the pre-import setup FIRST — it is the undo net for an accidental
        // overwrite.
        String previous = export();

        Minecraft mc = Minecraft.getInstance();
        FeaturesConfig config = FeaturesConfig.get();
        int applied = 0;
        int unknownCount = 0;
        int dropped = 0;
        java.util.List<String> unknown = new java.util.ArrayList<>(UNKNOWN_NAMED);
        // Every unknown id, even past the display cap, for the log line.
        java.util.List<String> unknownAll = new java.util.ArrayList<>();
        java.util.Map<String, Boolean> flipped = new java.util.HashMap<>();

        if (root.get("modules") instanceof JsonObject modules) {
            for (Map.Entry<String, JsonElement> entry : modules.entrySet()) {
                Module module = FeaturesManager.byId(entry.getKey());
                // A known id whose value is not an object is counted as unknown too, so a
                // malformed entry is reported instead of applied.
                if (module == null || !(entry.getValue() instanceof JsonObject m)) {
                    unknownCount++;
                    // Ids come from the pasted text, so they pass through sanitizeId before they
                    // reach the summary or the log.
                    String id = sanitizeId(entry.getKey());
                    unknownAll.add(id);
                    if (unknown.size() < UNKNOWN_NAMED) unknown.add(id);
                    continue;
                }

                // A missing or non-primitive "on" yields null, which applyProfile receives
                // unchanged. A non-boolean primitive still goes through getAsBoolean.
                Boolean enabled = m.get("on") instanceof JsonElement e && e.isJsonPrimitive()
                        ? e.getAsBoolean() : null;
                boolean was = config.enabled(module.id());

                // Placement: only widget modules, only a known anchor, coarse clamps.
                FeaturesConfig.WidgetPlacement placement = null;
                // An unknown anchor key leaves placement null, so x, y and scale are all ignored
                // and nothing is clamped.
                if (module instanceof HudModule
                        && m.get("anchor") instanceof JsonElement a
                        && a.isJsonPrimitive()) {
                    HudAnchor anchor = HudAnchor.byKey(a.getAsString());
                    if (anchor != null) {
                        // Absent coordinates fall back to 16 and absent scale to 1. A pasted 9000
                        // becomes 4096 and a pasted scale of 0.1 becomes 0.5.
                        placement = new FeaturesConfig.WidgetPlacement(anchor,
                                clamp(asFloat(m, "x", 16f), -MAX_OFFSET, MAX_OFFSET),
                                clamp(asFloat(m, "y", 16f), -MAX_OFFSET, MAX_OFFSET),
                                clamp(asFloat(m, "scale", 1f), MIN_SCALE, MAX_SCALE));
                    }
                }

                // Options: validated against THIS build's declared options; illegal
                // values are dropped and counted.
                java.util.Set<String> declared = new java.util.HashSet<>();
                java.util.Map<String, String> options = new java.util.HashMap<>();
                JsonObject optionsObj = m.get("options") instanceof JsonObject o ? o : null;
                // Only keys this build declares are read, so a key present only in the code never
                // enters the options map.
                for (ModuleOption known : module.optionList()) {
                    declared.add(known.key);
                    if (optionsObj == null) continue;
                    JsonElement value = optionsObj.get(known.key);
                    if (value == null || !value.isJsonPrimitive()) continue;
                    String s = value.getAsString();
                    if (legal(known, s)) options.put(known.key, s);
                    else dropped++;
                }
                // Option keys this build doesn't declare for a known module are counted
                // as dropped too.
                if (optionsObj != null) {
                    for (Map.Entry<String, JsonElement> opt : optionsObj.entrySet()) {
                        if (!declared.contains(opt.getKey())) dropped++;
                    }
                }

                // Declared is passed even when the code has no options, so applyProfile sees every
                // option this build knows for the module.
                config.applyProfile(module.id(), enabled, placement, declared, options);

                // A toggled module fires onToggled once, after the config is persisted.
                if (enabled != null && was != enabled) flipped.put(module.id(), enabled);

                applied++;
            }
        }
        // Nothing is persisted and no callbacks fire when no module applied, even if video or fit
        // apply below.
        if (applied > 0) {
            config.persist();
            for (Map.Entry<String, Boolean> flip : flipped.entrySet()) {
                Module module = FeaturesManager.byId(flip.getKey());
                // The id is looked up again. A null result is skipped.
                if (module != null) module.onToggled(flip.getValue(), mc);
            }
        }
        // `video` — unknown keys don't match a preset here and are skipped.
        dev.dorlavio.client.video.VideoPresets video = null;
        if (root.get("video") instanceof JsonElement v && v.isJsonPrimitive()) {
            video = presetByKey(v.getAsString());
            // Video and fit are applied after the modules and outside the persist step, so they
            // apply even when no module entry was valid.
            if (video != null) video.apply(mc, dev.dorlavio.client.video.HardwareProbe.get().tier);
        }
        // `fit` — wear the embedded cosmetic loadout. The summary counts it, or notes the
        // rejection.
        int fitPieces = -1;
        boolean fitRejected = false;
        // A fit is ignored entirely when cosmetics are disabled. fitPieces stays -1 and no
        // rejection is reported.
        if (dev.dorlavio.client.cosmetics.CosmeticsManager.ENABLED
                && root.get("fit") instanceof JsonElement f && f.isJsonPrimitive()) {
            // A negative return from FitShare.apply means rejection, and 0 or more is the number
            // of pieces worn.
            int worn = dev.dorlavio.client.cosmetics.FitShare.apply(f.getAsString());
            if (worn < 0) fitRejected = true;
            else fitPieces = worn;
        }

        DorlavioClient.LOGGER.info(
                "Profile code applied ({} module(s), {} unknown{}, {} option value(s) dropped, video={}, fit={})",
                applied,
                unknownCount,
                unknownAll.isEmpty() ? "" : " " + unknownAll,
                dropped,
                video == null ? "-" : video.key,
                fitRejected ? "rejected" : (fitPieces < 0 ? "-" : fitPieces));
        // The names list is copied to an immutable list. Its size is at most UNKNOWN_NAMED while
        // unknownCount keeps the full total.
        return new Result(true, applied, unknownCount, java.util.List.copyOf(unknown), dropped, video,
                fitPieces, fitRejected, previous);
    }

    private static JsonObject parse(String code) {
        if (code == null) return null;
        // Trimming lets a paste with surrounding whitespace or newlines still match the prefix.
        code = code.trim();
        String body;
        if (code.startsWith(PREFIX)) {
            body = code.substring(PREFIX.length());
        } else if (code.startsWith(LEGACY_PREFIX)) {
            body = code.substring(LEGACY_PREFIX.length());
        } else {
            return null;
        }
        try {
            byte[] raw = inflate(Base64.getUrlDecoder().decode(body));
            // JSON that is not an object, such as an array, throws here and is treated as
            // malformed. Literal "null" parses to null, which apply also treats as invalid.
            return GSON.fromJson(new String(raw, StandardCharsets.UTF_8), JsonObject.class);
        } catch (Exception malformed) {
            return null; // truncated / oversized (bomb cap) / not base64 / not JSON
        }
    }

    /** The option-value legality rule: a code may only refer to choices this build
     *  compiled, and to slider values inside the slider's range. */
    private static boolean legal(ModuleOption option, String value) {
        // BOOL options accept only the exact lowercase strings. Sliders accept a plain number in
        // their range. CHOICE must match one of this build's choices exactly.
        if (option.kind == ModuleOption.Kind.SLIDER)
            return value.matches("-?\\d{1,9}(\\.\\d{1,6})?")
                    && Float.parseFloat(value) >= option.min && Float.parseFloat(value) <= option.max;
        return option.kind == ModuleOption.Kind.BOOL
                ? ("true".equals(value) || "false".equals(value))
                : option.choices.contains(value);
    }

    private static dev.dorlavio.client.video.VideoPresets presetByKey(String key) {
        for (dev.dorlavio.client.video.VideoPresets p : dev.dorlavio.client.video.VideoPresets.values()) {
            if (p.key.equals(key)) return p;
        }
        return null;
    }

    /** Keeps only [A-Za-z0-9_.-]; anything else (especially control/format characters a
     *  hostile paste could smuggle into the summary or log lines) maps to '?', and length
     *  is capped. */
    private static String sanitizeId(String id) {
        StringBuilder out = new StringBuilder(24);
        // Output stops at 24 characters, and each rejected character is replaced with '?' rather
        // than removed, so the length stays visible.
        for (int i = 0; i < id.length() && out.length() < 24; i++) {
            char c = id.charAt(i);
            boolean ok = (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
                    || (c >= '0' && c <= '9') || c == '_' || c == '-' || c == '.';
            out.append(ok ? c : '?');
        }
        return out.isEmpty() ? "?" : out.toString();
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
        // NaN fails both min and max comparisons, so it is mapped explicitly to the lower bound.
        // Infinities clamp normally.
        return Float.isNaN(v) ? min : Math.min(max, Math.max(min, v));
    }

    /** 0.1 resolution: ample for placement, short in the code. */
    private static float round1(float v) {
        return Math.round(v * 10f) / 10f;
    }

    private static byte[] deflate(byte[] data) {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_COMPRESSION);
        deflater.setInput(data);
        deflater.finish();
        // The initial capacity is only a size guess, and the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2);
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            // The loop repeats until the deflater reports finished, because one 1 KB buffer may
            // not hold all the output.
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return out.toByteArray();
    }

    private static byte[] inflate(byte[] data) throws Exception {
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        inflater.setInput(data);
        // The start size is bounded by the cap, so a tiny input cannot force a large allocation up
        // front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(data.length * 4, MAX_INFLATED));
        byte[] buf = new byte[1024];
        while (!inflater.finished()) {
            int n = inflater.inflate(buf);
            // Input ran out before the stream ended, or the stream asks for a dictionary, which
            // means the code is truncated or corrupt. The partial bytes then fail JSON parsing.
            if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
            out.write(buf, 0, n);
            // The limit is checked after each 1 KB chunk, so at most one buffer past 64 KB is held
            // before it throws.
            if (out.size() > MAX_INFLATED) {
                throw new IllegalArgumentException("profile code too large");
            }
        }
        // Not reached when the loop throws. The inflater is then left for the garbage collector.
        inflater.end();
        return out.toByteArray();
    }
}
