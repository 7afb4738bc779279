// Stand-in for Fabric API's two-step reload listener: not the real Fabric API.
package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.server.packs.resources.PreparableReloadListener;

public abstract class SimpleReloadListener<T> {
    protected abstract T prepare(PreparableReloadListener.SharedState state);

    protected abstract void apply(T prepared, PreparableReloadListener.SharedState state);

    /** One reload: prepare, then apply what it gave. */
    public final void reload(PreparableReloadListener.SharedState state) {
        // Both steps run on the caller's thread, unlike Fabric API, where prepare runs on a
        // background executor.
        apply(prepare(state), state);
    }
}
