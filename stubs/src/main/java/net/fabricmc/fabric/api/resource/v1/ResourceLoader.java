// Stand-in for Fabric API's resource loader: not the real Fabric API. Listeners are kept per pack
// type and run, in registration order, on each reload of that type's resources.
package net.fabricmc.fabric.api.resource.v1;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.fabric.api.resource.v1.reloader.SimpleReloadListener;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.PreparableReloadListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ResourceLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ResourceLoader");
    private static final Map<PackType, ResourceLoader> LOADERS = new EnumMap<>(PackType.class);
    private final Map<Identifier, SimpleReloadListener<?>> listeners = new LinkedHashMap<>();

    private ResourceLoader() {}

    public static synchronized ResourceLoader get(PackType type) {
        return LOADERS.computeIfAbsent(type, t -> new ResourceLoader());
    }

    public synchronized void registerReloadListener(Identifier id, SimpleReloadListener<?> listener) {
        if (listeners.putIfAbsent(id, listener) != null) {
            throw new IllegalArgumentException("Reload listener " + id + " is already registered");
        }
    }

    /** Runs every listener of this pack type once. */
    public void reload() {
        Map<Identifier, SimpleReloadListener<?>> now;
        synchronized (this) {
            now = new LinkedHashMap<>(listeners);
        }
        LOGGER.info("Reloading resources: {}", now.keySet());
        for (SimpleReloadListener<?> l : now.values()) l.reload(new PreparableReloadListener.SharedState());
    }
}
