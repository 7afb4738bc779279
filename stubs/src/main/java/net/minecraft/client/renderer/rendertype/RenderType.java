// Stand-in for the game's net.minecraft.client.renderer.rendertype.RenderType: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.rendertype;

public class RenderType {
    private final String name;
    private final RenderSetup state;

    RenderType(String name, RenderSetup state) {
        this.name = name;
        this.state = state;
    }

    @Override
    public String toString() {
        return "RenderType[" + name + "]";
    }
}
