package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.FeaturesManager;
import dev.dorlavio.client.features.ModuleOption;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The block under the crosshair, boxed. Uses the block's shape boxes
 * rather than the full cube, so slabs, stairs and fences box exactly
 * their own outline. Paints only on a real block hit: nothing for misses
 * or air. Drawn as world gizmos, with a selectable color, style and fill
 * opacity.
 */
public final class BlockOverlayModule extends dev.dorlavio.client.features.Module {
    /** grow the box a hair past every face to avoid z-fighting. */
    private static final double INFLATE = 0.004;

    /** Outline weight and alpha are fixed; only the color is option-driven. */
    private static final float STROKE_WIDTH = 2f;
    /**
     * The alpha is shifted into the top byte so it can be ORed with a 24-bit RGB value.
     */
    private static final int STROKE_ALPHA = 0xE6 << 24;

    private static dev.dorlavio.client.features.Module cached;

    public BlockOverlayModule() {
        super("blockoverlay", "Block Overlay",
                "The block you aim at, highlighted — vanilla's outline in your colour, with an optional fill.",
                dev.dorlavio.client.features.Module.Category.GAMEPLAY);
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.choice("style", "Style",
                        "both", "outline", "fill", "both"),
                ModuleOption.choice("color", "Color",
                        "white", "white", "ember", "aqua", "lime", "violet"),
                ModuleOption.slider("opacity", "Fill opacity", 20f, 10f, 60f, 5f, "%"));
    }

    /** Emits the overlay gizmos for the block currently aimed at. */
    public static void emit(Minecraft mc) {
        dev.dorlavio.client.features.Module module = cached;
        // The lookup is cached statically; until the module is registered byId may return null and
        // the lookup repeats next call.
        if (module == null) cached = module = FeaturesManager.byId("blockoverlay");
        if (module == null || !module.enabled() || mc.level == null || mc.player == null) return;
        // no overlay in spectator
        if (mc.player.isSpectator()) return;
        // Also returns for entity hits and block-type misses, so only a real block gets boxed.
        if (!(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) return;
        BlockPos pos = hit.getBlockPos();
        BlockState state = mc.level.getBlockState(pos);
        if (state.isAir()) return;

        // the block's own shape — a slab boxes half a block, not the whole cube
        Entity camera = mc.getCameraEntity();
        // The camera's collision context is used where there is one, since some shapes depend on
        // the viewing entity.
        VoxelShape shape = state.getShape(mc.level, pos,
                camera != null ? CollisionContext.of(camera) : CollisionContext.empty());
        // Blocks with no outline shape draw nothing.
        if (shape.isEmpty()) return;

        int rgb = switch (module.option("color")) {
            case "ember" -> 0xFF6A3D;
            case "aqua" -> 0x4DD7E6;
            case "lime" -> 0x8CE87C;
            case "violet" -> 0xB388FF;
            default -> 0xFBFBFB;
        };
        // Example: the default 20% gives round(51.0) = 51 as alpha.
        int fillAlpha = Math.round(255f * module.floatOption("opacity") / 100f) << 24;
        GizmoStyle style = switch (module.option("style")) {
            case "outline" -> GizmoStyle.stroke(STROKE_ALPHA | rgb, STROKE_WIDTH);
            case "fill" -> GizmoStyle.fill(fillAlpha | rgb);
            default -> GizmoStyle.strokeAndFill(STROKE_ALPHA | rgb, STROKE_WIDTH, fillAlpha | rgb);
        };

        for (AABB local : shape.toAabbs()) {
            // Shape boxes are block-local, so each is moved to the block's world position before
            // inflating.
            Gizmos.cuboid(local.move(pos).inflate(INFLATE), style);
        }
    }
}
