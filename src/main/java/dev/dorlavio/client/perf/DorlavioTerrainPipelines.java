/*
 * Builds two render pipelines, solid and cutout, caches them, and hands them out by layer index;
 * both bind the per-section texel-buffer layout defined here. Every getter goes through
 * pipelines(), which returns the cached array or builds it once under the class lock. Building
 * fails when the bind group layout or the terrain shader patch is unavailable. Any failure,
 * whether from building, precompiling or a disable call, sets a sticky flag, clears the cache and
 * logs one warning, so every getter returns null from then on.
 */
package dev.dorlavio.client.perf;

import com.mojang.blaze3d.GpuFormat;
import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.BindGroupLayout;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.shaders.UniformType;
import com.mojang.blaze3d.systems.DeviceFeatures;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.dorlavio.client.DorlavioClient;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.resources.Identifier;

/**
 * Dorlavio-owned multi-draw terrain pipelines (solid and cutout). They are built lazily,
 * and the first failure disables them for good in favour of vanilla terrain.
 */
public final class DorlavioTerrainPipelines {
    private DorlavioTerrainPipelines() {}

    private static final Identifier VERTEX_SHADER =
            Identifier.fromNamespaceAndPath("cinder", "core/terrain_md");
    private static final Identifier FRAGMENT_SHADER =
            Identifier.fromNamespaceAndPath("cinder", "core/terrain_md");

    private static final Identifier SOLID_LOCATION =
            Identifier.fromNamespaceAndPath("cinder", "pipeline/terrain_md_solid");
    private static final Identifier CUTOUT_LOCATION =
            Identifier.fromNamespaceAndPath("cinder", "pipeline/terrain_md_cutout");

    /** Alpha discard threshold of the cutout pipeline. */
    private static final float ALPHA_CUTOUT_CUTOUT = 0.5f;

    /**
     * Created at class initialisation; it is null when the builder throws, and build() then fails
     * with the "bind group" stage.
     */
    public static final BindGroupLayout SECTION_TABLE_LAYOUT = sectionTableLayout();
    public static final String SECTION_TABLE_UNIFORM = "DorlavioSections";
    /** Four ints per section, one RGBA32_SINT texel. */
    public static final int SECTION_TABLE_STRIDE = 16;

    /**
     * Holds {solid, cutout} once published; volatile so the unlocked read in pipelines() sees a
     * fully built array; fail resets it to null.
     */
    private static volatile RenderPipeline[] built;
    /**
     * Nothing clears this flag, so once set it disables building, precompiling and every getter
     * for the rest of the run.
     */
    private static volatile boolean failed;
    /**
     * Set only after both pipelines compiled, so precompile() runs the device work at most once.
     */
    private static volatile boolean precompiled;

    /** Texel-buffer bind group for the per-section table; {@code null} if unavailable. */
    private static BindGroupLayout sectionTableLayout() {
        try {
            return BindGroupLayout.builder()
                    .withUniform(SECTION_TABLE_UNIFORM,
                            UniformType.TEXEL_BUFFER,
                            GpuFormat.RGBA32_SINT)
                    .build();
        } catch (Throwable t) {
            DorlavioClient.LOGGER.warn("Dorlavio: terrain multi-draw bind group unavailable", t);
            return null;
        }
    }

    public static RenderPipeline solid() {
        RenderPipeline[] p = pipelines();
        return p == null ? null : p[0];
    }

    public static RenderPipeline cutout() {
        RenderPipeline[] p = pipelines();
        return p == null ? null : p[1];
    }

    /** The pipeline for layer 0 (solid) or 1 (cutout); {@code null} for any other layer. */
    public static RenderPipeline forLayer(int layer) {
        // Layer 1 builds the pipelines if needed and returns the cutout one; layer 2 returns null
        // without touching pipelines().
        return layer == 0 ? solid() : layer == 1 ? cutout() : null;
    }

    /** Whether the pipelines are built and not disabled. */
    public static boolean available() {
        return pipelines() != null;
    }

    /** Whether the device supports separate direct multi-draw and shader draw parameters. */
    public static boolean deviceReady() {
        try {
            // No device yet, or any exception while reading features, both read as not ready.
            GpuDevice device = RenderSystem.tryGetDevice();
            if (device == null) {
                return false;
            }
            DeviceFeatures f = device.getDeviceInfo().features();
            return f.multiDrawDirectSeparate() && f.shaderDrawParameters();
        } catch (Throwable t) {
            return false;
        }
    }

    /** Precompiles both pipelines; a failure disables multi-draw terrain. */
    public static void precompile() {
        // Already compiled or already disabled: nothing to do.
        if (precompiled || failed) {
            return;
        }
        RenderPipeline[] p = pipelines();
        if (p == null) {
            return;
        }
        try {
            GpuDevice device = RenderSystem.tryGetDevice();
            if (device == null) {
                // Without a device this returns with precompiled still false, so a later call can
                // try again.
                return;
            }
            device.precompilePipeline(p[0]);
            device.precompilePipeline(p[1]);
            // If the second compile throws after the first succeeded, fail disables both
            // pipelines, not just the cutout one.
            precompiled = true;
            DorlavioClient.LOGGER.info("Dorlavio: terrain multi-draw pipelines compiled");
        } catch (Throwable t) {
            fail("shader compile", t);
        }
    }

    private static RenderPipeline[] pipelines() {
        RenderPipeline[] p = built;
        // Lock-free fast path: a published array or a failure returns at once; only the first
        // callers fall through to the synchronized build.
        return p != null || failed ? p : build();
    }

    private static synchronized RenderPipeline[] build() {
        // Re-checked under the lock so two threads racing past the fast path build only once and a
        // failure recorded meanwhile is honoured.
        RenderPipeline[] p = built;
        if (p != null || failed) {
            return p;
        }
        try {
            BindGroupLayout sections = SECTION_TABLE_LAYOUT;
            if (sections == null) {
                fail("bind group", null);
                return null;
            }
            // the pipelines need the patched terrain shader
            if (!DorlavioTerrainShaderPatch.available()) {
                fail("shader patch", null);
                return null;
            }
            RenderPipeline solid = base(SOLID_LOCATION, sections).build();
            RenderPipeline cutout = base(CUTOUT_LOCATION, sections)
                    .withShaderDefine("ALPHA_CUTOUT", ALPHA_CUTOUT_CUTOUT)
                    .build();
            // The array order is what solid() and cutout() index by: slot 0 is solid, slot 1 is
            // cutout.
            p = new RenderPipeline[] {solid, cutout};
            // Published only after both pipelines are built, so readers never see a half-filled
            // array.
            built = p;
            return p;
        } catch (Throwable t) {
            fail("pipeline build", t);
            return null;
        }
    }

    /** Setup shared by both pipelines; the cutout one adds its alpha define on top. */
    private static RenderPipeline.Builder base(Identifier location, BindGroupLayout sections) {
        // Both pipelines get identical layouts, BLOCK vertex format on binding 0, quad topology,
        // default depth state and the same shader ids; only the location and the cutout define
        // differ.
        return RenderPipeline.builder()
                .withBindGroupLayout(BindGroupLayouts.GLOBALS)
                .withBindGroupLayout(BindGroupLayouts.FOG)
                .withBindGroupLayout(BindGroupLayouts.SAMPLER0_SAMPLER2)
                .withVertexBinding(0, DefaultVertexFormat.BLOCK)
                .withPrimitiveTopology(PrimitiveTopology.QUADS)
                .withDepthStencilState(DepthStencilState.DEFAULT)
                .withBindGroupLayout(BindGroupLayouts.PROJECTION)
                .withBindGroupLayout(BindGroupLayouts.CHUNK_SECTION)
                .withBindGroupLayout(sections)
                .withVertexShader(VERTEX_SHADER)
                .withFragmentShader(FRAGMENT_SHADER)
                .withLocation(location);
    }

    /** Turns multi-draw terrain off for good, reporting {@code stage} as unavailable. */
    public static void disable(String stage) {
        // A null throwable selects the "unavailable" wording of the warning.
        fail(stage, null);
    }

    private static void fail(String stage, Throwable t) {
        if (failed) {
            return;
        }
        // The flag is set before logging, so later failures return early and only the first one is
        // reported.
        failed = true;
        // Cleared so that pipelines() returns null instead of the cached array.
        built = null;
        if (t == null) {
            DorlavioClient.LOGGER.warn("Dorlavio: terrain multi-draw off ({} unavailable), using vanilla terrain", stage);
        } else {
            DorlavioClient.LOGGER.warn("Dorlavio: terrain multi-draw off ({} failed), using vanilla terrain", stage, t);
        }
    }
}
