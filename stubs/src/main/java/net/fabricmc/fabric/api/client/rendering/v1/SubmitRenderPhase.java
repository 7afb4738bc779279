// Stand-in for Fabric API's net.fabricmc.fabric.api.client.rendering.v1.SubmitRenderPhase: not the real thing; named by the mod only.
package net.fabricmc.fabric.api.client.rendering.v1;

import net.minecraft.client.renderer.feature.submit.SubmitNode;

public interface SubmitRenderPhase<T extends SubmitNode> {
}
