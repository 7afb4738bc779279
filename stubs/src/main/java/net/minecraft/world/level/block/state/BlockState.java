// Stand-in for the game's net.minecraft.world.level.block.state.BlockState: not the real game; air or a full solid cube.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Only two states exist, air and a full solid cube; none carries a fluid, and getMenuProvider
 * always gives null, even where a game block would open a menu.
 */
public final class BlockState {
    public static final BlockState AIR = new BlockState(true);
    public static final BlockState SOLID = new BlockState(false);

    private final boolean air;

    private BlockState(boolean air) {
        this.air = air;
    }

    public boolean isAir() {
        return air;
    }

    public boolean isSolidRender() {
        return !air;
    }

    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return air ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return air ? VoxelShape.EMPTY : VoxelShape.BLOCK;
    }

    public MenuProvider getMenuProvider(Level level, BlockPos pos) {
        return null;
    }
}
