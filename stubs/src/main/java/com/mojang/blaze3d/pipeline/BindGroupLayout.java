// Stand-in for the game's com.mojang.blaze3d.pipeline.BindGroupLayout: not the real thing; plain members the mod calls.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.shaders.UniformType;

import java.util.ArrayList;
import java.util.List;

public class BindGroupLayout {
    private final List<String> uniforms;

    private BindGroupLayout(List<String> uniforms) {
        this.uniforms = List.copyOf(uniforms);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final List<String> uniforms = new ArrayList<>();

        public Builder withUniform(String name, UniformType type, GpuFormat format) {
            uniforms.add(name);
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(uniforms);
        }
    }
}
