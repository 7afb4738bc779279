package dev.dorlavio.client.packs;

import java.util.List;
import java.util.function.Consumer;

/**
 * Shared browse/install contract over one kind of {@link BrowseHit}: a source
 * holds its own results and implements {@link #search}/{@link #loadMore}.
 */
public interface Browse<H extends BrowseHit> {

    /** Everything fetched so far. */
    List<H> results();

    /**
     * Status, Sort and Tag are ModrinthBrowse's types even for sources of other kinds.
     */
    ModrinthBrowse.Status status();

    /** Total hits the source reports for the current query (not just fetched). */
    int total();

    /** Whether the source holds hits beyond what {@link #results} carries. */
    boolean hasMore();

    /** Whether a {@link #loadMore} page is in flight. */
    boolean loadingMore();

    String query();

    ModrinthBrowse.Sort sort();

    ModrinthBrowse.Tag tag();

    List<ModrinthBrowse.Tag> tags();

    /** Registers the change listener and the error listener. */
    void bind(Runnable onChange, Consumer<String> onError);

    /** Drops the listeners registered by {@link #bind}. */
    void unbind();

    /** Starts a fresh search, replacing results. */
    void search(String query, ModrinthBrowse.Sort sort, ModrinthBrowse.Tag tag);

    /** Fetches the next page. */
    void loadMore();

    /**
     * Progress is expected through the hit's state() and progress() and the bound change listener.
     */
    void install(H hit);
}
