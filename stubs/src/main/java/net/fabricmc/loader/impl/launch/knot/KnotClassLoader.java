// Stand-in for Fabric Loader's Knot class loader: not the real loader. The game stand-in, Fabric
// API and the mod are defined here from their class-path bytes after the real Mixin library's
// transformer has applied the mods' mixins; everything else comes from the parent. It also works
// as the JVM's system class loader (-Djava.system.class.loader), as the tests use it.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import net.fabricmc.loader.impl.FabricLoaderImpl;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class KnotClassLoader extends ClassLoader {
    private static final String[] TRANSFORMED = {"net.minecraft.", "com.mojang.", "net.fabricmc.fabric.", "dev.dorlavio."};
    private static volatile KnotClassLoader instance;

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private enum State { NEW, STARTING, READY }

    private volatile State state = State.NEW;

    public KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
        instance = this;
    }

    public static KnotClassLoader instance() {
        return instance;
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.startsWith("org.spongepowered.asm.synthetic.")) return generated(name);
        // Only classes under these four prefixes are transformed here, while Fabric Loader's Knot
        // picks them by origin: any class from the game or mod jars.
        if (!transformed(name)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                byte[] bytes = classBytes(name);
                if (bytes == null) return super.loadClass(name, resolve);
                // Mixin starts at the first such class found, not, as in Fabric Loader, before the
                // game's main class loads.
                if (state == State.NEW) startMixin();
                if (state == State.READY && MixinServiceKnot.transformer != null) {
                    bytes = MixinServiceKnot.transformer.transformClassBytes(name, name, bytes);
                }
                c = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(c);
            return c;
        }
    }

    /** Classes Mixin makes itself, such as the argument bundles of @ModifyArgs. */
    private Class<?> generated(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c != null) return c;
            byte[] bytes = MixinServiceKnot.transformer == null ? null
                    : MixinServiceKnot.transformer.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) throw new ClassNotFoundException(name);
            return defineClass(name, bytes, 0, bytes.length);
        }
    }

    private static boolean transformed(String name) {
        for (String prefix : TRANSFORMED) {
            if (name.startsWith(prefix)) return true;
        }
        return false;
    }

    byte[] classBytes(String name) {
        try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Starts Mixin as Fabric Loader does: bootstrap, the client side, every mod's mixin configs, the INIT then
     * DEFAULT phase, then MixinExtras. Classes loaded while it starts (the config plugins) are
     * defined untransformed.
     */
    private synchronized void startMixin() {
        if (state != State.NEW) return;
        state = State.STARTING;
        System.setProperty("mixin.env.compatLevel", "JAVA_25");
        MixinBootstrap.init();
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        for (FabricLoaderImpl.Mod mod : FabricLoaderImpl.INSTANCE.mods()) {
            for (String config : mod.mixins()) Mixins.addConfiguration(config);
        }
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin environment did not start", e);
        }
        MixinExtrasBootstrap.init();
        state = State.READY;
    }
}
