// Stand-in for the game's net.minecraft.core.Registry: not the real game; plain members the mod calls.
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> extends HolderLookup.RegistryLookup<T> {
    /** Stores {@code value} under {@code id}; a second value for the same id replaces nothing and throws. */
    void put(Identifier id, T value);

    T getValue(Identifier id);

    Identifier getKey(T value);

    static <V, T extends V> T register(Registry<V> registry, Identifier id, T value) {
        registry.put(id, value);
        return value;
    }

    /** Plain map-backed registry. */
    class Simple<T> implements Registry<T> {
        private final Map<Identifier, T> byId = new LinkedHashMap<>();

        @Override
        public synchronized void put(Identifier id, T value) {
            if (byId.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id);
            byId.put(id, value);
        }

        @Override
        public synchronized T getValue(Identifier id) {
            return byId.get(id);
        }

        @Override
        public synchronized Identifier getKey(T value) {
            for (Map.Entry<Identifier, T> e : byId.entrySet()) {
                if (e.getValue() == value) return e.getKey();
            }
            return null;
        }

        @Override
        public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
            T value = getValue(key.identifier());
            if (value == null) throw new IllegalStateException("Missing key " + key);
            return new Holder.Reference<>(value);
        }
    }
}
