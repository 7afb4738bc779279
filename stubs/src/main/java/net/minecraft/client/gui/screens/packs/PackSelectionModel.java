// Stand-in for the game's net.minecraft.client.gui.screens.packs.PackSelectionModel: not the real
// game; the selected (top = highest) and unselected packs of a repository, written back on commit.
package net.minecraft.client.gui.screens.packs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.repository.PackCompatibility;
import net.minecraft.server.packs.repository.PackRepository;

public class PackSelectionModel {
    private final PackRepository repository;
    private final List<Pack> selected = new ArrayList<>();
    private final List<Pack> unselected = new ArrayList<>();
    private final Consumer<Entry> onListChanged;
    private final Consumer<PackRepository> output;

    /**
     * The icon getter is ignored here, and entries carry no icon, unlike the game's model.
     */
    public PackSelectionModel(Consumer<Entry> onListChanged, Function<Pack, Identifier> iconGetter,
            PackRepository repository, Consumer<PackRepository> output) {
        this.onListChanged = onListChanged;
        this.repository = repository;
        this.output = output;
        selected.addAll(repository.getSelectedPacks());
        Collections.reverse(selected);
        for (Pack p : repository.getAvailablePacks()) if (!selected.contains(p)) unselected.add(p);
    }

    public Stream<Entry> getSelected() {
        return selected.stream().map(p -> new PackEntry(p, true));
    }

    public Stream<Entry> getUnselected() {
        return unselected.stream().map(p -> new PackEntry(p, false));
    }

    public void commit() {
        List<String> ids = new ArrayList<>();
        for (Pack p : selected) ids.add(p.getId());
        Collections.reverse(ids);
        repository.setSelected(ids);
        output.accept(repository);
    }

    /** Rescans the repository: the selection keeps its order, vanished packs drop out, new ones join the unselected list. */
    public void findNewPacks() {
        List<String> keep = new ArrayList<>();
        for (Pack p : selected) keep.add(p.getId());
        repository.reload();
        selected.clear();
        unselected.clear();
        for (String id : keep) {
            Pack p = repository.getPack(id);
            if (p != null) selected.add(p);
        }
        for (Pack p : repository.getAvailablePacks()) if (!selected.contains(p)) unselected.add(p);
    }

    public interface Entry {
        Component getTitle();
        Component getDescription();
        PackCompatibility getCompatibility();
        String getId();
        boolean isRequired();
        boolean isFixedPosition();
        void select();
        void unselect();
        void moveUp();
        void moveDown();
        boolean canSelect();
        boolean canUnselect();
        boolean canMoveUp();
        boolean canMoveDown();
    }

    private final class PackEntry implements Entry {
        private final Pack pack;
        private final boolean inSelected;

        PackEntry(Pack pack, boolean inSelected) {
            this.pack = pack;
            this.inSelected = inSelected;
        }

        private List<Pack> list() {
            return inSelected ? selected : unselected;
        }

        @Override public Component getTitle() { return pack.getTitle(); }
        @Override public Component getDescription() { return pack.getDescription(); }
        @Override public PackCompatibility getCompatibility() { return pack.getCompatibility(); }
        @Override public String getId() { return pack.getId(); }
        @Override public boolean isRequired() { return pack.isRequired(); }
        @Override public boolean isFixedPosition() { return pack.isFixedPosition(); }

        @Override public boolean canSelect() { return !inSelected; }
        @Override public boolean canUnselect() { return inSelected && !pack.isRequired(); }

        @Override
        public void select() {
            if (!canSelect()) return;
            unselected.remove(pack);
            // A pack always goes in at the top here; the game places it by its default position
            // and keeps fixed-position packs where they are.
            selected.add(0, pack);
            onListChanged.accept(this);
        }

        @Override
        public void unselect() {
            if (!canUnselect()) return;
            selected.remove(pack);
            unselected.add(pack);
            onListChanged.accept(this);
        }

        @Override
        public boolean canMoveUp() {
            int i = list().indexOf(pack);
            return inSelected && i > 0 && !pack.isFixedPosition() && !list().get(i - 1).isFixedPosition();
        }

        @Override
        public boolean canMoveDown() {
            int i = list().indexOf(pack);
            return inSelected && i >= 0 && i < list().size() - 1 && !pack.isFixedPosition()
                    && !list().get(i + 1).isFixedPosition();
        }

        @Override
        public void moveUp() {
            if (!canMoveUp()) return;
            int i = list().indexOf(pack);
            Collections.swap(list(), i, i - 1);
            onListChanged.accept(this);
        }

        @Override
        public void moveDown() {
            if (!canMoveDown()) return;
            int i = list().indexOf(pack);
            Collections.swap(list(), i, i + 1);
            onListChanged.accept(this);
        }
    }
}
