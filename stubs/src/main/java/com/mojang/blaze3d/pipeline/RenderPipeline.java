// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderPipeline: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** Keeps its location and vertex bindings; the shaders and states it is built with are not kept (nothing compiles them). */
public class RenderPipeline {
    private final Identifier location;
    private final Map<Integer, VertexFormat> vertexBindings;

    private RenderPipeline(Identifier location, Map<Integer, VertexFormat> vertexBindings) {
        this.location = location;
        this.vertexBindings = Map.copyOf(vertexBindings);
    }

    public static Builder builder() {
        return new Builder();
    }

    public VertexFormat getVertexFormatBinding(int slot) {
        return vertexBindings.get(slot);
    }

    /**
     * Always DEFAULT here, while the game's pipeline returns the state it was built with.
     */
    public ColorTargetState getColorTargetState() {
        return ColorTargetState.DEFAULT;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static class Builder {
        private Identifier location;
        private final Map<Integer, VertexFormat> vertexBindings = new HashMap<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, vertexBindings);
        }
    }
}
