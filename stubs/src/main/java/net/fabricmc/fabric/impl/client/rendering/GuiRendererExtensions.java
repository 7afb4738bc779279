// Stand-in for Fabric API's GuiRendererExtensions (Fabric mixes it into the game's GuiRenderer): not the real
// Fabric API; the stand-in GuiRenderer implements it.
package net.fabricmc.fabric.impl.client.rendering;

public interface GuiRendererExtensions {
    /** Fabric's setup of a new GUI renderer (its special GUI element renderers); nothing to set up here. */
    void fabric_onReady();
}
