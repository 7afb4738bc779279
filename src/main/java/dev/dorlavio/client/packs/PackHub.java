package dev.dorlavio.client.packs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.screens.packs.PackSelectionModel;
import net.minecraft.server.packs.repository.PackRepository;

/**
 * Adapts Mojang's {@link PackSelectionModel} to Dorlavio' two-list reorder model.
 *
 * <p>The model owns the precedence rules, and {@link PackSelectionModel.Entry#canSelect()}
 * answers incompatibility, so the hub never reimplements any of it. The model works on scratch
 * state and only touches the live repository at {@link #apply()}.
 */
public final class PackHub {

    private final PackSelectionModel model;
    /** The selection as of the last apply (or construction), for the dirty indicator. */
    private List<String> applied;

    public PackHub(PackRepository repository, Consumer<PackRepository> output, Runnable onChange) {
        // The pack-to-icon function always returns null, so the model never supplies icons.
        // PackIcons provides them instead.
        this.model = new PackSelectionModel(entry -> onChange.run(), pack -> null, repository, output);
        this.applied = snapshot();
    }

    /** Active packs, in the model's order. */
    public List<PackSelectionModel.Entry> active() {
        // The copy can be sorted or held by the caller without affecting the model.
        return new ArrayList<>(model.getSelected().toList());
    }

    /** Inactive packs, sorted case-insensitively by title. */
    public List<PackSelectionModel.Entry> inactive() {
        List<PackSelectionModel.Entry> list = new ArrayList<>(model.getUnselected().toList());
        list.sort(Comparator.comparing(e -> e.getTitle().getString(), String.CASE_INSENSITIVE_ORDER));
        return list;
    }

    /** True while the scratch selection differs from what is applied. */
    public boolean dirty() {
        // Comparing order as well as membership makes a pure reorder count as dirty.
        return !snapshot().equals(applied);
    }

    /** Commits the selection through the model. */
    public void apply() {
        model.commit();
        // The snapshot is taken after commit, so dirty reads false until the next change.
        applied = snapshot();
    }

    /** Re-reads the packs folder, picking up anything dropped in since the screen opened. */
    public void refresh() {
        model.findNewPacks();
    }

    /**
     * Activates a freshly-downloaded pack by the screen's own model, then commits immediately so it
     * persists without the user having to press Apply.
     */
    public void enableFile(String filename) {
        // The new file is invisible to the model until findNewPacks rescans the folder.
        refresh();
        String id = "file/" + filename;
        model.getUnselected()
                .filter(entry -> id.equals(entry.getId()))
                .findFirst()
                .ifPresent(entry -> {
                    // An incompatible pack stays unselected, and nothing is committed.
                    if (entry.canSelect()) {
                        entry.select();
                        // apply commits every pending scratch change in the screen, not only the
                        // new pack.
                        apply();
                    }
                });
    }

    private List<String> snapshot() {
        return model.getSelected().map(PackSelectionModel.Entry::getId).toList();
    }
}
