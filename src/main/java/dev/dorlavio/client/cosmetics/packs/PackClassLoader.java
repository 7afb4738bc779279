package dev.dorlavio.client.cosmetics.packs;

import java.util.Map;

/**
 * One pack's own class loader: defines the pack's classes from its buffered JAR entries
 * ({@code a/b/C.class} for {@code a.b.C}, inner classes {@code a/b/C$D.class} alike).
 *
 * <p>Delegation stays parent-first, so a name the host already has resolves from the parent;
 * {@link PackLoader#install} relies on that to refuse an item that is not a pack class.
 */
final class PackClassLoader extends ClassLoader {

    static {
        // Must run in the subclass's static initializer. It lets loadClass lock per class name
        // instead of on the whole loader.
        registerAsParallelCapable();
    }

    private final String packId;
    /** Entry name ({@code a/b/C.class}) to class bytes; read-only. */
    private final Map<String, byte[]> classes;

    PackClassLoader(String packId, Map<String, byte[]> classes, ClassLoader parent) {
        super("pack:" + packId, parent);
        this.packId = packId;
        this.classes = classes;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // For example, "a.b.C$D" maps to the entry "a/b/C$D.class".
        byte[] bytes = classes.get(name.replace('.', '/') + ".class");
        if (bytes == null) {
            throw new ClassNotFoundException(name + " (not in pack " + packId + ")");
        }
        // loadClass checks already loaded classes first, so each name is defined at most once
        // here.
        return defineClass(name, bytes, 0, bytes.length);
    }
}
