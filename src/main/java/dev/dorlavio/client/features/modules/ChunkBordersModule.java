package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.ModuleOption;
import dev.dorlavio.client.ui.slate.Ink;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.gizmos.GizmoProperties;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * The chunk grid in the world — the F3+G lattice, drawn as line gizmos
 * around the camera each frame. The camera's own chunk gets its four
 * corner verticals in a strong line; with the 3x3 scope the neighbouring
 * grid lines are drawn thinner and dimmer. Optional height rings mark
 * every 16 blocks near the camera.
 */
public final class ChunkBordersModule extends dev.dorlavio.client.features.Module {
    /** the camera's own chunk, and the dimmer neighbour lines. */
    private static final int STRONG = Ink.argb(Ink.TEXT_HI, 0x8C);
    private static final int DIM = Ink.argb(Ink.TEXT_HI, 0x3D);
    private static final float STRONG_WIDTH = 2f;
    private static final float DIM_WIDTH = 1.5f;
    /** vertical reach, to both signs, for the optional height rings. */
    private static final int RING_REACH = 32;

    private static dev.dorlavio.client.features.Module cached;

    public ChunkBordersModule() {
        super("chunkborders", "Chunk Borders",
                "The chunk grid in the world — the F3+G lattice, in Dorlavio's monochrome.",
                dev.dorlavio.client.features.Module.Category.GAMEPLAY);
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.choice("scope", "Scope", "current", "current", "3x3"),
                ModuleOption.bool("rings", "Height rings", true),
                ModuleOption.bool("through", "Through blocks", true));
    }

    /** Emits the grid gizmos around the camera. */
    public static void emit(Minecraft mc) {
        dev.dorlavio.client.features.Module module = cached;
        if (module == null) cached = module = FeaturesManager.byId("chunkborders");
        if (module == null || !module.enabled() || mc.level == null) return;
        Entity camera = mc.getCameraEntity();
        if (camera == null) return;

        Vec3 eye = camera.position();
        // floorDiv keeps negative coordinates in the right chunk: x = -1 gives chunk origin -16,
        // not 0.
        int chunkX = Math.floorDiv((int) Math.floor(eye.x), 16) * 16;
        int chunkZ = Math.floorDiv((int) Math.floor(eye.z), 16) * 16;
        int minY = mc.level.getMinY();
        // One past the top so the lines reach the top face of the highest block.
        int maxY = mc.level.getMaxY() + 1;

        // grid extent: the own chunk only, or the 3x3 around it
        boolean neighbours = "3x3".equals(module.option("scope"));
        boolean through = Boolean.parseBoolean(module.option("through"));
        // Offsets run from -16 to 32 so the 3x3 spans the chunk lines one chunk out on each side.
        int from = neighbours ? -16 : 0, to = neighbours ? 32 : 16;

        // this chunk's four corner verticals
        line(chunkX, minY, chunkZ, chunkX, maxY, chunkZ, true, through);
        line(chunkX + 16, minY, chunkZ, chunkX + 16, maxY, chunkZ, true, through);
        line(chunkX, minY, chunkZ + 16, chunkX, maxY, chunkZ + 16, true, through);
        line(chunkX + 16, minY, chunkZ + 16, chunkX + 16, maxY, chunkZ + 16, true, through);
        // the remaining verticals of the 3x3 grid
        if (neighbours) {
            for (int cx = from; cx <= to; cx += 16) {
                for (int cz = from; cz <= to; cz += 16) {
                    // These four corners were already drawn strong above; skipping them avoids a
                    // dim line over each.
                    if (edge(cx) && edge(cz)) continue; // our own corners
                    line(chunkX + cx, minY, chunkZ + cz, chunkX + cx, maxY, chunkZ + cz, false, through);
                }
            }
        }

        if (!Boolean.parseBoolean(module.option("rings"))) return;
        int camY = (int) Math.floor(eye.y);
        // Rings snap to multiples of 16 within 32 blocks of the camera, clamped to the world
        // height.
        int lowest = Math.max(minY, Math.floorDiv(camY - RING_REACH, 16) * 16);
        int highest = Math.min(maxY, Math.floorDiv(camY + RING_REACH, 16) * 16);
        for (int y = lowest; y <= highest; y += 16) {
            // neighbour grid lines first, then our own chunk's ring
            if (neighbours) {
                // Drawn before the own ring so the strong lines go on top where they coincide.
                for (int d = from; d <= to; d += 16) {
                    line(chunkX + d, y, chunkZ + from, chunkX + d, y, chunkZ + to, false, through);
                    line(chunkX + from, y, chunkZ + d, chunkX + to, y, chunkZ + d, false, through);
                }
            }
            line(chunkX, y, chunkZ, chunkX, y, chunkZ + 16, true, through);
            line(chunkX + 16, y, chunkZ, chunkX + 16, y, chunkZ + 16, true, through);
            line(chunkX, y, chunkZ, chunkX + 16, y, chunkZ, true, through);
            line(chunkX, y, chunkZ + 16, chunkX + 16, y, chunkZ + 16, true, through);
        }
    }

    /** True for offsets on the camera chunk's own boundaries. */
    private static boolean edge(int offset) {
        return offset == 0 || offset == 16;
    }

    private static void line(double x1, double y1, double z1, double x2, double y2, double z2,
            boolean own, boolean through) {
        GizmoProperties properties = Gizmos.line(
                new Vec3(x1, y1, z1), new Vec3(x2, y2, z2),
                own ? STRONG : DIM, own ? STRONG_WIDTH : DIM_WIDTH);
        // Draws on top of terrain, so lines show through blocks.
        if (through) properties.setAlwaysOnTop();
    }
}
