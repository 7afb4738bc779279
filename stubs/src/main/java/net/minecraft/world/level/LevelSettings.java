// Stand-in for the game's net.minecraft.world.level.LevelSettings: not the real game; plain members the mod calls.
package net.minecraft.world.level;

import net.minecraft.world.Difficulty;

public record LevelSettings(String levelName, GameType gameType, DifficultySettings difficultySettings,
                            boolean allowCommands, WorldDataConfiguration dataConfiguration) {
    public record DifficultySettings(Difficulty difficulty, boolean hardcore, boolean locked) {
    }
}
