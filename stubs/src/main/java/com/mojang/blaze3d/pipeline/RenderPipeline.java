// Stand-in for the game's com.mojang.blaze3d.pipeline.RenderPipeline: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class RenderPipeline {
    private final Identifier location;
    private final Identifier vertexShader;
    private final Identifier fragmentShader;
    private final Map<Integer, VertexFormat> vertexBindings;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final Map<String, Float> shaderDefines;
    private final PrimitiveTopology primitiveTopology;
    private final DepthStencilState depthStencilState;
    private final ColorTargetState colorTargetState;

    private RenderPipeline(Builder b) {
        this.location = b.location;
        this.vertexShader = b.vertexShader;
        this.fragmentShader = b.fragmentShader;
        this.vertexBindings = Map.copyOf(b.vertexBindings);
        this.bindGroupLayouts = List.copyOf(b.bindGroupLayouts);
        this.shaderDefines = Map.copyOf(b.shaderDefines);
        this.primitiveTopology = b.primitiveTopology;
        this.depthStencilState = b.depthStencilState;
        this.colorTargetState = ColorTargetState.DEFAULT;
    }

    public static Builder builder() {
        return new Builder();
    }

    public VertexFormat getVertexFormatBinding(int slot) {
        return vertexBindings.get(slot);
    }

    public ColorTargetState getColorTargetState() {
        return colorTargetState;
    }

    @Override
    public String toString() {
        return String.valueOf(location);
    }

    public static class Builder {
        private Identifier location;
        private Identifier vertexShader;
        private Identifier fragmentShader;
        private final Map<Integer, VertexFormat> vertexBindings = new HashMap<>();
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final Map<String, Float> shaderDefines = new HashMap<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private DepthStencilState depthStencilState = DepthStencilState.DEFAULT;

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            this.vertexShader = shader;
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            this.fragmentShader = shader;
            return this;
        }

        public Builder withVertexBinding(int slot, VertexFormat format) {
            vertexBindings.put(slot, format);
            return this;
        }

        public Builder withBindGroupLayout(BindGroupLayout layout) {
            bindGroupLayouts.add(layout);
            return this;
        }

        public Builder withShaderDefine(String name, float value) {
            shaderDefines.put(name, value);
            return this;
        }

        public Builder withPrimitiveTopology(PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            this.depthStencilState = state;
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(this);
        }
    }
}
