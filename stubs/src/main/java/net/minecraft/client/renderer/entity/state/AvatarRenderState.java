// Stand-in for the game's net.minecraft.client.renderer.entity.state.AvatarRenderState: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public int id;
    public PlayerSkin skin;
    public boolean isSpectator;
    public boolean showHat = true;
    public boolean showJacket = true;
    public boolean showLeftSleeve = true;
    public boolean showRightSleeve = true;
    public boolean showLeftPants = true;
    public boolean showRightPants = true;
    public boolean showCape = true;
    public Object parrotOnLeftShoulder;
    public Object parrotOnRightShoulder;
}
