// Stand-in for the game's net.minecraft.client.gui.render.pip.PictureInPictureRenderer: not the real
// game; draws nothing (no 3D in the stand-in).
package net.minecraft.client.gui.render.pip;

public abstract class PictureInPictureRenderer implements AutoCloseable {
    @Override
    public void close() {
    }
}
