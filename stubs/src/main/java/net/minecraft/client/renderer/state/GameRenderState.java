// Stand-in for the game's net.minecraft.client.renderer.state.GameRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.state;

import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class GameRenderState {
    public final WindowRenderState windowRenderState = new WindowRenderState();
    public final GuiRenderState guiRenderState = new GuiRenderState();
    public final LevelRenderState levelRenderState = new LevelRenderState();
    private boolean useShaderTransparency;

    public boolean useShaderTransparency() {
        return useShaderTransparency;
    }
}
