package dev.dorlavio.client.bedrock.particle;

import dev.dorlavio.client.molang.MolangLog;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Registry and loader for Bedrock particle definitions ({@code .particle.json}
 * files).
 *
 * <p>A parsed effect is a {@link ParticleEffect}, registered against the id the
 * caller uses to find it, so the same file can be bound under more than one
 * name.</p>
 *
 * <p>Definitions live at {@code assets/cinder/particles/<id>.particle.json}.</p>
 */
public final class ParticleEffects {

    /** Where effect definitions live. */
    public static final String DIRECTORY = "assets/cinder/particles";
    /** The particle-definition file suffix. */
    public static final String SUFFIX = ".particle.json";

    /**
     * A concurrent map, so lookups and registration may run on any thread without extra locking.
     */
    private static final Map<String, ParticleEffect> REGISTRY = new ConcurrentHashMap<>();

    private ParticleEffects() {
    }

    /** The resource path for an effect id. */
    public static String path(String id) {
        return DIRECTORY + "/" + id + SUFFIX;
    }

    /** Bind an already-parsed effect under {@code id}, replacing any prior binding. */
    public static ParticleEffect register(String id, ParticleEffect effect) {
        REGISTRY.put(id, effect);
        return effect;
    }

    /** Bind {@code effect} under {@code id} only if that id is free; returns the binding. */
    public static ParticleEffect registerIfAbsent(String id, ParticleEffect effect) {
        // The first binding wins; a caller racing another gets the effect that actually stuck.
        ParticleEffect known = REGISTRY.putIfAbsent(id, effect);
        return known != null ? known : effect;
    }

    /** The effect bound to {@code id}, or null when none is. */
    public static ParticleEffect find(String id) {
        return REGISTRY.get(id);
    }

    /**
     * Derive the effect id from an entry path without loading the entry.
     *
     * <p>Returns {@code null} when {@code entryName} is not a {@link #DIRECTORY}
     * {@link #SUFFIX} path, or when the id would be empty or contain a slash.</p>
     */
    public static String idOfEntry(String entryName) {
        // A null name is treated like any name outside the directory rather than throwing.
        if (entryName == null
                || !entryName.startsWith(DIRECTORY + "/")
                || !entryName.endsWith(SUFFIX)) {
            return null;
        }
        // For "assets/cinder/particles/fire.particle.json" this cuts out "fire".
        String id = entryName.substring(DIRECTORY.length() + 1,
                entryName.length() - SUFFIX.length());
        // Only a direct child of the directory is an id.
        if (id.isEmpty() || id.indexOf('/') >= 0) {
            return null;
        }
        return id;
    }

    /** The ids currently bound, sorted. */
    public static Collection<String> ids() {
        // A sorted snapshot: later registrations do not show up in the returned set.
        Set<String> sorted = new TreeSet<>(REGISTRY.keySet());
        return sorted;
    }

    /** Drop every binding. */
    public static void clear() {
        REGISTRY.clear();
    }

    /** Parse one definition without registering it. */
    public static ParticleEffect parse(String json, String source) {
        return BedrockParticleParser.parse(json, source);
    }

    /**
     * Load the definition a classpath resource names and register it under
     * {@code id}. A missing resource is a {@link ParticleParseException}.
     */
    public static ParticleEffect load(String id) {
        return load(id, ParticleEffects.class.getClassLoader());
    }

    /**
     * Return the effect already bound to {@code id}, or load it through
     * {@code loader} and register it. Two concurrent first loads of one id may
     * both parse; the later {@link #register} replaces the earlier.
     */
    public static ParticleEffect load(String id, ClassLoader loader) {
        // A cached binding is returned without checking that it came from this loader.
        ParticleEffect known = REGISTRY.get(id);
        if (known != null) {
            return known;
        }
        String resource = path(id);
        // try-with-resources closes the stream on success, on a parse failure and on a read
        // failure.
        try (InputStream in = loader.getResourceAsStream(resource)) {
            // getResourceAsStream signals a missing resource with null rather than an exception.
            if (in == null) {
                throw new ParticleParseException(resource + ": no such classpath resource");
            }
            String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // Only a successful parse is registered; a failure leaves the id unbound so a later
            // call retries.
            return register(id, parse(json, resource));
        } catch (IOException e) {
            // Wrapped as unchecked, so every load failure reaches the caller as one exception
            // type.
            throw new ParticleParseException(resource + ": could not be read — " + e.getMessage(), e);
        }
    }

    /** Load a definition straight from a file, without registering it. */
    public static ParticleEffect loadFile(Path file) {
        try {
            String json = Files.readString(file, StandardCharsets.UTF_8);
            // The source is only the file name, so messages lose the directory.
            return parse(json, file.getFileName().toString());
        } catch (IOException e) {
            throw new ParticleParseException(file + ": could not be read — " + e.getMessage(), e);
        }
    }

    /** Read one definition out of a jar, without registering it. */
    public static ParticleEffect loadFromJar(Path jar, String id) {
        String entryName = path(id);
        // The jar is opened and closed on every call; nothing is cached or registered.
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new ParticleParseException(jar + "!" + entryName + ": entry not found");
            }
            try (InputStream in = zip.getInputStream(entry)) {
                String json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                // The source takes the form jar!entry, so messages name both the archive and the
                // entry.
                return parse(json, jar.getFileName() + "!" + entryName);
            }
        } catch (IOException e) {
            throw new ParticleParseException(jar + "!" + entryName + ": could not be read — " + e.getMessage(), e);
        }
    }

    /**
     * Load-or-null. The failure is logged once per id, and the caller gets
     * {@code null}.
     */
    public static ParticleEffect loadQuietly(String id) {
        // Only ParticleParseException is swallowed; other runtime errors, such as a failing parse
        // step outside it, still propagate.
        try {
            return load(id);
        } catch (ParticleParseException e) {
            // Keyed by id, so an effect that fails every frame logs only once.
            MolangLog.warnOnce("particle:" + id, "Dorlavio particles: " + id + " failed to load — " + e.getMessage());
            return null;
        }
    }

}
