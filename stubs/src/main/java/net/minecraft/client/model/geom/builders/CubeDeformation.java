// Stand-in for the game's net.minecraft.client.model.geom.builders.CubeDeformation: not the real thing; plain members the mod calls.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    final float grow;

    public CubeDeformation(float grow) {
        this.grow = grow;
    }
}
