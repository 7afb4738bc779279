package dev.dorlavio.client.perf;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * One-pass quad encoder for EMF cube geometry through Sodium's {@code VertexBufferWriter}.
 *
 * <p>{@link #bake} flattens a cube's polygons once into a float array (normal, then position and
 * UV per vertex). {@link #render} transforms that geometry with the pose, writes all vertices in
 * the {@code EntityVertex} layout into one stack buffer and pushes it in a single call.
 *
 * <p>The Sodium handles are resolved once; on any failure the encoder turns itself off, logs a
 * warning, and {@link #render} returns {@code false} so the caller can use its normal path.
 */
public final class EmfSodiumCubeEncoder {

    /** EntityVertex stride as verified by Handles. */
    private static final int STRIDE = 36;
    /** Geometry floats per quad: 3 normal + 4 verts * (3 pos + 2 uv). */
    private static final int FLOATS_PER_POLY = 23;
    /** Returned by {@link #bake} when the polygons cannot be fast-encoded (null, empty, too many
     *  polygons, or a polygon that isn't a quad). */
    public static final float[] UNSUPPORTED = new float[0];
    /** Upper bound on the polygons of one cube. */
    private static final int MAX_POLYGONS = 64;

    /** 0 = unresolved, 1 = usable, 2 = permanently off. */
    private static volatile int state;

    /** Scratch normal vector shared across calls. */
    private static final Vector3f NORMAL = new Vector3f();

    private EmfSodiumCubeEncoder() {}

    /**
     * Flatten a cube's polygons into {@link #FLOATS_PER_POLY} floats each: the polygon normal,
     * then for each of the four vertices its position divided by 16 and its UV.
     */
    public static float[] bake(ModelPart.Polygon[] polygons) {
        if (polygons == null || polygons.length == 0 || polygons.length > MAX_POLYGONS) {
            return UNSUPPORTED;
        }
        // Sized for quads: 23 floats per polygon, so 6 faces need 138 floats, and 64 polygons cap
        // it at 1472.
        final float[] geom = new float[polygons.length * FLOATS_PER_POLY];
        int gi = 0;
        for (final ModelPart.Polygon polygon : polygons) {
            final ModelPart.Vertex[] vertices = polygon.vertices();
            // only quads are supported
            if (vertices == null || vertices.length != 4) {
                return UNSUPPORTED;
            }
            geom[gi++] = polygon.normal().x();
            geom[gi++] = polygon.normal().y();
            geom[gi++] = polygon.normal().z();
            for (final ModelPart.Vertex vertex : vertices) {
                // Model vertex positions are divided by 16 when baked, so render only applies the
                // pose; for example 8 becomes 0.5.
                geom[gi++] = vertex.x() / 16.0f;
                geom[gi++] = vertex.y() / 16.0f;
                geom[gi++] = vertex.z() / 16.0f;
                geom[gi++] = vertex.u();
                geom[gi++] = vertex.v();
            }
        }
        return geom;
    }

    /**
     * Encode baked cube geometry through the Sodium writer. Returns {@code true} when handled;
     * {@code false} when the encoder is off, the consumer has no Sodium writer, or encoding failed
     * (which also turns the encoder off).
     */
    public static boolean render(VertexConsumer consumer, PoseStack.Pose pose, float[] geom,
                                 int light, int overlay, int colorArgb) {
        if (state != 1 && !resolve()) return false;
        try {
            final Object writer = Handles.TRY_OF.invokeExact(consumer);
            if (writer == null) return false; // consumer has no Sodium writer

            // Relies on geom coming from bake; the polygon count is recovered from the length, and
            // UNSUPPORTED gives zero quads.
            final int polyCount = geom.length / FLOATS_PER_POLY;
            final int vertexCount = polyCount * 4;

            // pose matrix as float locals; positions are transformed with Math.fma
            final Matrix4f m = pose.pose();
            final float m00 = m.m00(), m01 = m.m01(), m02 = m.m02();
            final float m10 = m.m10(), m11 = m.m11(), m12 = m.m12();
            final float m20 = m.m20(), m21 = m.m21(), m22 = m.m22();
            final float m30 = m.m30(), m31 = m.m31(), m32 = m.m32();
            final int abgr = toAbgr(colorArgb);
            // This scratch vector is shared and unguarded, so render must not run on two threads
            // at once.
            final Vector3f normal = NORMAL;

            // one stack buffer for the whole cube, freed when the stack frame is popped
            try (MemoryStack stack = MemoryStack.stackPush()) {
                // Allocates 36 bytes per vertex, 4-byte aligned; a 6-quad cube takes 24 vertices,
                // so 864 bytes.
                long base = stack.nmalloc(4, vertexCount * STRIDE);
                long ptr = base;
                int gi = 0;
                for (int p = 0; p < polyCount; p++) {
                    // transform the polygon normal with the pose and pack it once per quad
                    pose.transformNormal(geom[gi], geom[gi + 1], geom[gi + 2], normal);
                    final int packedNormal = packNormal(normal.x, normal.y, normal.z);
                    gi += 3;
                    for (int v = 0; v < 4; v++) {
                        final float x = geom[gi], y = geom[gi + 1], z = geom[gi + 2];
                        // Row-vector form: each output is m0c*x + m1c*y + m2c*z + m3c, with the
                        // translation in row 3.
                        MemoryUtil.memPutFloat(ptr, Math.fma(m00, x, Math.fma(m10, y, Math.fma(m20, z, m30))));
                        MemoryUtil.memPutFloat(ptr + 4, Math.fma(m01, x, Math.fma(m11, y, Math.fma(m21, z, m31))));
                        MemoryUtil.memPutFloat(ptr + 8, Math.fma(m02, x, Math.fma(m12, y, Math.fma(m22, z, m32))));
                        // Byte offsets must match the EntityVertex layout checked in Handles:
                        // position 0, color 12, UV 16, overlay 24, light 28, normal 32.
                        MemoryUtil.memPutInt(ptr + 12, abgr);
                        MemoryUtil.memPutFloat(ptr + 16, geom[gi + 3]);
                        MemoryUtil.memPutFloat(ptr + 20, geom[gi + 4]);
                        MemoryUtil.memPutInt(ptr + 24, overlay);
                        MemoryUtil.memPutInt(ptr + 28, light);
                        MemoryUtil.memPutInt(ptr + 32, packedNormal);
                        ptr += STRIDE;
                        gi += 5;
                    }
                }
                // The cast to VertexFormat matches the handle's exact type; invokeExact throws on
                // any mismatch.
                Handles.PUSH.invokeExact(writer, stack, base, vertexCount, (VertexFormat) DefaultVertexFormat.ENTITY);
            }
            return true;
        } catch (Throwable e) {
            // Any failure turns the encoder off for good; later calls return false without trying
            // again.
            disable("render failed", e);
            return false;
        }
    }

    /** ARGB -> ABGR (the little-endian color {@code EntityVertex} stores). */
    private static int toAbgr(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green; for example 0xFF112233 becomes
        // 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb & 0x00FF0000) >>> 16) | ((argb & 0x000000FF) << 16);
    }

    /** Packs a normal as 8 signed bits per axis, top byte 0. */
    private static int packNormal(float x, float y, float z) {
        // Clamping stops out-of-range normals from wrapping, and the & 0xFF keeps negatives in one
        // byte, so -1 becomes 0x81.
        final int nx = ((int) (Mth.clamp(x, -1, 1) * 127.0f)) & 0xFF;
        final int ny = ((int) (Mth.clamp(y, -1, 1) * 127.0f)) & 0xFF;
        final int nz = ((int) (Mth.clamp(z, -1, 1) * 127.0f)) & 0xFF;
        return (nz << 16) | (ny << 8) | nx;
    }

    /** Sodium handles resolved once: {@code VertexBufferWriter.tryOf} and {@code push}, after
        checking that {@code EntityVertex} still has the expected stride and format. Any failure is
        kept in {@link #FAILURE}. */
    private static final class Handles {
        static final MethodHandle TRY_OF;
        static final MethodHandle PUSH;
        static final Throwable FAILURE;

        static {
            MethodHandle tryOf = null, push = null;
            Throwable failure = null;
            try {
                final MethodHandles.Lookup lookup = MethodHandles.publicLookup();
                final Class<?> writerItf = Class.forName("net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
                final Class<?> entityVertex = Class.forName("net.caffeinemc.mods.sodium.api.vertex.format.common.EntityVertex");
                final int stride = entityVertex.getField("STRIDE").getInt(null);
                final Object format = entityVertex.getField("FORMAT").get(null);
                // The format is compared by identity, so it must be the very same ENTITY instance
                // that render passes to push.
                if (stride != STRIDE || format != DefaultVertexFormat.ENTITY) {
                    throw new IllegalStateException("EntityVertex layout drifted (stride " + stride + ")");
                }
                tryOf = lookup.unreflect(writerItf.getMethod("tryOf", VertexConsumer.class))
                        .asType(MethodType.methodType(Object.class, VertexConsumer.class));
                push = lookup.unreflect(writerItf.getMethod("push", MemoryStack.class, long.class,
                                int.class, VertexFormat.class))
                        .asType(MethodType.methodType(void.class, Object.class, MemoryStack.class,
                                long.class, int.class, VertexFormat.class));
            } catch (Throwable e) {
                // reported by resolve(), which then turns the encoder off
                failure = e;
            }
            TRY_OF = tryOf;
            PUSH = push;
            FAILURE = failure;
        }
    }

    /**
     * Synchronized so only one caller can move the state from unresolved; touching Handles runs
     * its static initialiser once.
     */
    private static synchronized boolean resolve() {
        if (state != 0) return state == 1;
        try {
            if (Handles.FAILURE != null) {
                disable("resolve failed", Handles.FAILURE);
                return false;
            }
        } catch (Throwable e) {
            disable("resolve failed", e);
            return false;
        }
        state = 1;
        return true;
    }

    private static void disable(String why, Throwable e) {
        state = 2;
        DorlavioClient.LOGGER.warn("Dorlavio: EMF cube fast path off ({})", why, e);
    }
}
