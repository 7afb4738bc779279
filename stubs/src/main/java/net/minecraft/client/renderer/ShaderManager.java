// Stand-in for the game's net.minecraft.client.renderer.ShaderManager: not the real thing; plain members the mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.ShaderType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import net.minecraft.resources.Identifier;

public class ShaderManager {
    /** The shader source from the class path (assets/NS/shaders/PATH.vsh or .fsh), or null. */
    public String getShader(Identifier id, ShaderType type) {
        String file = "assets/" + id.getNamespace() + "/shaders/" + id.getPath() + (type == ShaderType.VERTEX ? ".vsh" : ".fsh");
        // Reads the class path, not the game's reloaded resource packs.
        try (InputStream in = ShaderManager.class.getClassLoader().getResourceAsStream(file)) {
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }
}
