// Stand-in for the game's net.minecraft.client.gui.screens.worldselection.WorldOpenFlows: not the
// real game; there is no integrated server or world generation. Creating a world writes its
// level.dat marker and joins it; opening one joins it.
package net.minecraft.client.gui.screens.worldselection;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Function;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.HolderLookup;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.LevelSettings;
import net.minecraft.world.level.levelgen.WorldDimensions;
import net.minecraft.world.level.levelgen.WorldOptions;

public class WorldOpenFlows {
    private final Minecraft minecraft;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void openWorld(String levelId, Runnable onCancel) {
        Path levelDat = minecraft.gameDirectory.toPath().resolve("saves").resolve(levelId).resolve("level.dat");
        GameType mode = GameType.CREATIVE;
        try {
            // Here level.dat is just a game-type name as text; the game's is compressed NBT.
            mode = GameType.valueOf(Files.readString(levelDat, StandardCharsets.UTF_8).strip());
        } catch (IOException | IllegalArgumentException e) {
            onCancel.run();
            return;
        }
        minecraft.enterWorld(levelId, mode);
    }

    /**
     * The world options and dimensions are ignored here; the game generates the world from them.
     */
    public void createFreshLevel(String levelId, LevelSettings settings, WorldOptions options,
            Function<HolderLookup.Provider, WorldDimensions> dimensions, Screen parent) {
        Path dir = minecraft.gameDirectory.toPath().resolve("saves").resolve(levelId);
        try {
            Files.createDirectories(dir);
            Files.writeString(dir.resolve("level.dat"), settings.gameType().name(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            minecraft.setScreenAndShow(parent);
            return;
        }
        minecraft.enterWorld(levelId, settings.gameType());
    }
}
