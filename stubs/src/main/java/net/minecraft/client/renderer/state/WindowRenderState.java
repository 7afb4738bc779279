// Stand-in for the game's net.minecraft.client.renderer.state.WindowRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.state;

public class WindowRenderState {
    public int width;
    public int height;
    public int guiScale;
    public boolean isMinimized;
}
