// Stand-in for the game's net.minecraft.client.renderer.feature.submit.SubmitNode: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer.feature.submit;

public interface SubmitNode {
}
