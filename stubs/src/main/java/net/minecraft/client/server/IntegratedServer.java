// Stand-in for the game's net.minecraft.client.server.IntegratedServer: not the real game; no server
// runs, it names the opened save folder and its level.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final Path worldDir;
    private final WorldData worldData;

    public IntegratedServer(Path worldDir, String levelName) {
        this.worldDir = worldDir;
        this.worldData = () -> levelName;
    }

    public Path getWorldPath(LevelResource resource) {
        return worldDir.resolve(resource.id()).normalize();
    }

    public WorldData getWorldData() {
        return worldData;
    }
}
