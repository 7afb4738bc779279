// Stand-in for Fabric Loader's client launch entry: not the real loader. It puts the Knot class
// loader in front of the game stand-in and the mod, then runs the game's main class through it.
package net.fabricmc.loader.impl.launch.knot;

public final class KnotClient {
    private KnotClient() {}

    public static void main(String[] args) throws Throwable {
        // Mixin's own report: each mixin applied, and injectors that found fewer targets than asked.
        setDefault("mixin.debug.verbose", "true");
        setDefault("mixin.debug.countInjections", "true");
        ClassLoader system = ClassLoader.getSystemClassLoader();
        ClassLoader knot = system instanceof KnotClassLoader ? system : new KnotClassLoader(system);
        Thread.currentThread().setContextClassLoader(knot);
        Class.forName("net.minecraft.client.main.Main", true, knot)
                .getMethod("main", String[].class).invoke(null, (Object) args);
    }

    private static void setDefault(String key, String value) {
        if (System.getProperty(key) == null) System.setProperty(key, value);
    }
}
