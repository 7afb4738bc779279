package dev.dorlavio.client.video;

import com.sun.management.OperatingSystemMXBean;

import dev.dorlavio.client.DorlavioClient;

import java.lang.management.ManagementFactory;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL32C;
import org.lwjgl.opengl.GLCapabilities;

/**
 * Caps Voxy's geometry buffer through {@code voxy.geometryBufferSizeOverrideMB} on GPUs that
 * offer no {@code GL_NVX_gpu_memory_info} VRAM query.
 *
 * Whatever preset the player already chose is left alone; otherwise the cap targets an eighth of
 * system RAM, clamped to free VRAM minus a reserve when the driver reports it, never below
 * {@link #FLOOR_MIB}, and only planted when it is smaller than Voxy's own default.
 */
public final class VoxyGeometryBudget {
    static final String PROPERTY = "voxy.geometryBufferSizeOverrideMB";
    private static final long MIB = 1024L * 1024L;
    static final long FLOOR_MIB = 512;
    /** VRAM left for the rest of the game once geometry fills what it's capped to. */
    private static final long VRAM_RESERVE_MIB = 1536;

    private static final int GL_MAX_SHADER_STORAGE_BLOCK_SIZE = 0x90DE;
    private static final int GL_VBO_FREE_MEMORY_ATI = 0x87FB;

    private VoxyGeometryBudget() {}

    public static void init() {
        // Voxy is optional: nothing to do when it isn't installed.
        if (!FabricLoader.getInstance().isModLoaded("voxy")) return;
        ClientLifecycleEvents.CLIENT_STARTED.register(client -> apply());
    }

    private static void apply() {
        // An empty default lets one isEmpty check cover both an unset and an empty property.
        String preset = System.getProperty(PROPERTY, "");
        if (!preset.isEmpty()) {
            DorlavioClient.LOGGER.info("Dorlavio video: Voxy geometry buffer left at the player's {}={}", PROPERTY, preset);
            return;
        }
        try {
            GLCapabilities caps = GL.getCapabilities();
            if (caps.GL_NVX_gpu_memory_info) return; // NVX VRAM query available: leave Voxy alone.

            long ssboMax = GL32C.glGetInteger64(GL_MAX_SHADER_STORAGE_BLOCK_SIZE);
            long freeVramMib = -1; // -1 → unknown free VRAM.
            if (caps.GL_ATI_meminfo) { // 4 ints; the first is free memory in KiB.
                int[] info = new int[4];
                GL11C.glGetIntegerv(GL_VBO_FREE_MEMORY_ATI, info);
                // KiB to MiB with integer division, so 3000 KiB becomes 2 MiB.
                freeVramMib = info[0] / 1024L;
            }
            long ramMib = systemRamMib();

            long budgetMib = budgetMib(ramMib, freeVramMib, voxyDefaultBytes(ssboMax));
            if (budgetMib > 0) {
                System.setProperty(PROPERTY, Long.toString(budgetMib));
                DorlavioClient.LOGGER.info("Dorlavio video: Voxy geometry buffer capped at {} MiB (no NVX VRAM query on this GPU; ram={} MiB, freeVram={} MiB)",
                        budgetMib, ramMib, freeVramMib < 0 ? "?" : freeVramMib);
            }
        } catch (Throwable t) {
            // Inert fallback: Voxy keeps its default behavior and the game runs regardless.
            DorlavioClient.LOGGER.info("Dorlavio video: Voxy geometry budget skipped ({})", t.toString());
        }
    }

    /**
     * Pure decision — 0 means "leave Voxy alone". The target is an eighth of system RAM, clamped
     * to free VRAM minus {@link #VRAM_RESERVE_MIB} when known, never tighter than
     * {@link #FLOOR_MIB}, and never set when it isn't below Voxy's default.
     */
    static long budgetMib(long ramMib, long freeVramMib, long voxyDefaultBytes) {
        long budget = Long.MAX_VALUE;
        // Integer division floors; 16384 MiB of RAM gives a 2048 MiB target, and 0 RAM (unknown)
        // skips this step.
        if (ramMib > 0) budget = ramMib / 8;
        // This can go negative when free VRAM is under the reserve, e.g. 1000 - 1536 = -536; the
        // floor below lifts it back to 512.
        if (freeVramMib >= 0) budget = Math.min(budget, freeVramMib - VRAM_RESERVE_MIB);
        // Only reached when RAM was unknown and free VRAM was too, since the VRAM branch always
        // lowers the value.
        if (budget == Long.MAX_VALUE) return 0; // no data at all: leave the default
        budget = Math.max(FLOOR_MIB, budget);
        // A cap at or above Voxy's default changes nothing.
        return budget * MIB < voxyDefaultBytes ? budget : 0;
    }

    /**
     * The default geometry size predicted for this GPU: four times the highest power of two below
     * the SSBO limit, capped at 4 GiB (also used when the limit is unusable or above 2 GiB), minus
     * 1 KiB, and at least 512 MiB.
     */
    static long voxyDefaultBytes(long ssboMaxBytes) {
        final long cap = 4L << 30;
        long size;
        // A limit of 0 or 1 would make the predecessor step below meaningless, so those and
        // anything above 2 GiB take the 4 GiB cap.
        if (ssboMaxBytes <= 1 || ssboMaxBytes > 2L << 30) {
            size = cap;
        } else {
            // Subtracting one makes an exact power of two fall to the next lower one: 1 GiB gives
            // 512 MiB, then 2 GiB after the shift.
            size = ssboMaxBytes - 1;
            size = Long.highestOneBit(size);
            size <<= 2; // 4x the predecessor power of two
            size = Math.min(size, cap);
        }
        // With the 4 GiB cap this returns 4294966272 bytes; small limits such as 64 MiB predict
        // 256 MiB and are raised to 512 MiB.
        return Math.max(512L << 20, size - 1024);
    }

    private static long systemRamMib() {
        try {
            if (!(ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean os)) {
                return 0;
            }
            // Total physical memory, not free memory; only the com.sun bean exposes it, so other
            // beans report 0 and the RAM term is dropped.
            return os.getTotalMemorySize() / MIB;
        } catch (Throwable t) {
            return 0;
        }
    }
}
