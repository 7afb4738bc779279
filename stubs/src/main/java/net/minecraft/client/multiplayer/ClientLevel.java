// Stand-in for the game's net.minecraft.client.multiplayer.ClientLevel: not the real game; the entities and
// players the client knows, by id, a ticking clock and a flat floor. No physics or generation.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class ClientLevel extends Level {
    /** Height a player stands at in the stand-in's flat world. */
    public static final double SURFACE_Y = -60.0;

    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final List<AbstractClientPlayer> players = new ArrayList<>();
    private final ClientChunkCache chunkSource = new ClientChunkCache(this);

    public ClientLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    public void addEntity(Entity entity) {
        removeEntity(entity.getId());
        entities.put(entity.getId(), entity);
        if (entity instanceof AbstractClientPlayer player) players.add(player);
    }

    public void removeEntity(int id) {
        Entity old = entities.remove(id);
        if (old != null) players.remove(old);
    }

    @Override
    public Entity getEntity(int id) {
        return entities.get(id);
    }

    public List<AbstractClientPlayer> players() {
        return players;
    }

    public Iterable<Entity> entitiesForRendering() {
        return entities.values();
    }

    /** The flat world's floor: solid below the surface, air above. */
    @Override
    public BlockState getBlockState(BlockPos pos) {
        return pos.getY() < SURFACE_Y ? BlockState.SOLID : BlockState.AIR;
    }

    /** A ray down through the floor's top hits it there; any other ray misses. */
    @Override
    public BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom(), to = context.getTo();
        if (from.y < SURFACE_Y || to.y >= SURFACE_Y) return super.clip(context);
        double t = (from.y - SURFACE_Y) / (from.y - to.y);
        Vec3 at = new Vec3(from.x + (to.x - from.x) * t, SURFACE_Y, from.z + (to.z - from.z) * t);
        return new BlockHitResult(at, Direction.UP,
                new BlockPos((int) Math.floor(at.x), (int) SURFACE_Y - 1, (int) Math.floor(at.z)), false);
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    public ClientChunkCache getChunkSource() {
        return chunkSource;
    }

    /** The server's time sync: the game time and the time of day. */
    public void setTimeFromServer(long gameTime, long dayTime) {
        this.gameTime = gameTime;
        this.clockTime = dayTime;
    }

    /** One game tick: the clock moves on and every entity ages by a tick. */
    public void tick() {
        gameTime++;
        clockTime++;
        for (Entity entity : List.copyOf(entities.values())) {
            // The game keeps the previous position before each entity's tick.
            entity.setOldPosAndRot();
            entity.tick();
        }
    }

    /** Hands the particle to the client's particle engine, which builds it through its registered provider. */
    public void addParticle(ParticleOptions options, double x, double y, double z, double vx, double vy, double vz) {
        Minecraft mc = Minecraft.getInstance();
        // The particle goes straight to the engine. The game's level passes it through the level
        // renderer first, which drops particles far from the camera or cut by the particle
        // setting.
        if (mc != null) mc.particleEngine.createParticle(options, x, y, z, vx, vy, vz);
    }
}
