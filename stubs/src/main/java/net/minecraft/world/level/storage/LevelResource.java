// Stand-in for the game's net.minecraft.world.level.storage.LevelResource: not the real game; plain members the mod calls.
package net.minecraft.world.level.storage;

public final class LevelResource {
    public static final LevelResource ROOT = new LevelResource(".");

    private final String id;

    public LevelResource(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
