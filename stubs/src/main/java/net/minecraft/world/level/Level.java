// Stand-in for the game's net.minecraft.world.level.Level: not the real game; its dimension, the clock and a
// scoreboard. There is no terrain: every block is air, the biome is plains and nothing is generated.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.scores.Scoreboard;

/**
 * Holds the dimension key, a scoreboard and two clocks that only subclasses can set; unlike the
 * game, hasChunkAt is always false, light levels and sky darkening are 0, rain never falls and the
 * respawn point is fixed at (0, 64, 0) facing yaw 0, pitch 0.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Registry<Level>> DIMENSION =
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD =
            ResourceKey.create(DIMENSION, Identifier.withDefaultNamespace("overworld"));
    private static final Holder<Biome> PLAINS = new Holder.Reference<>(ResourceKey.create(
            ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("worldgen/biome")),
            Identifier.withDefaultNamespace("plains")), new Biome());

    private final ResourceKey<Level> dimension;
    private final Scoreboard scoreboard = new Scoreboard();
    protected long gameTime;
    protected long clockTime;

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public abstract Entity getEntity(int id);

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return BlockState.AIR;
    }

    public FluidState getFluidState(BlockPos pos) {
        return FluidState.EMPTY;
    }

    public boolean hasChunkAt(BlockPos pos) {
        return false;
    }

    /** The flat world is plains throughout. */
    public Holder<Biome> getBiome(BlockPos pos) {
        return PLAINS;
    }

    /** Nothing to hit in an all-air level: always a miss at the ray's end. */
    public BlockHitResult clip(ClipContext context) {
        var to = context.getTo();
        return BlockHitResult.miss(to, Direction.UP,
                new BlockPos((int) Math.floor(to.x), (int) Math.floor(to.y), (int) Math.floor(to.z)));
    }

    public int getBrightness(LightLayer layer, BlockPos pos) {
        return 0;
    }

    public LevelData.RespawnData getRespawnData() {
        return new LevelData.RespawnData(new BlockPos(0, 64, 0), 0f, 0f);
    }

    public int getMinY() {
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public int getMinSectionY() {
        return getMinY() >> 4;
    }

    public long getGameTime() {
        return gameTime;
    }

    public long getDefaultClockTime() {
        return clockTime;
    }

    public long getOverworldClockTime() {
        return clockTime;
    }

    public int getSkyDarken() {
        return 0;
    }

    public boolean isRaining() {
        return false;
    }

    public float getRainLevel(float partialTick) {
        return 0f;
    }
}
