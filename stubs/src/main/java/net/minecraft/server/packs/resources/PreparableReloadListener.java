// Stand-in for the game's net.minecraft.server.packs.resources.PreparableReloadListener: not the real game;
// only the state object reload steps are handed.
package net.minecraft.server.packs.resources;

/**
 * Declares no reload method, unlike the game's interface.
 */
public interface PreparableReloadListener {
    final class SharedState {
    }
}
