// Stand-in for the game's net.minecraft.client.gui.screens.packs.PackSelectionScreen: not the real
// game; the vanilla pack screen's model and pack folder (the mod replaces it when it opens). The
// stand-in does not watch the folder.
package net.minecraft.client.gui.screens.packs;

import java.nio.file.Path;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.PackRepository;

public class PackSelectionScreen extends Screen {
    private final PackSelectionModel model;
    private final Path packDir;

    public PackSelectionScreen(PackRepository repository, Consumer<PackRepository> output, Path packDir,
            Component title) {
        super(title);
        this.model = new PackSelectionModel(entry -> {}, pack -> null, repository, output);
        this.packDir = packDir;
    }

    private void closeWatcher() {
    }

    @Override
    public void removed() {
        closeWatcher();
    }

    @Override
    public void onClose() {
        model.commit();
        super.onClose();
    }
}
