/*
 * Searches Modrinth for Iris shader packs and installs them for the in-game store. A caller binds
 * a change listener, then search records the query, sort and tag, marks the status LOADING and
 * runs the HTTP request on a small daemon pool. Each reply is applied on the Minecraft client
 * thread through onClient, where a generation counter drops replies from searches that a newer
 * search has replaced. loadMore fetches the next page, using the current result count as the
 * offset, while the DH ready tag fetches a fixed project list in one request and filters it
 * locally. install resolves a compatible file, downloads it into the Iris packs directory, then
 * marks the hit done, selects the pack and turns shaders on.
 */
package dev.dorlavio.client.packs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.video.IrisCompat;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;

/**
 * Modrinth shader search for the in-game store, a {@link Browse}
 * implementation built on {@link ModrinthBrowse}'s request helpers.
 * Installing writes the pack into {@link IrisCompat#packsDirectory()} and
 * activates it.
 *
 * <p>The "DH ready" tag lists the shaders declared by {@link DhShaders},
 * fetched directly instead of through search.
 */
public final class ShaderBrowse implements Browse<ShaderBrowse.Hit> {
    /**
     * Single shared instance; the constructor is private, so the search state below is shared by
     * every caller.
     */
    public static final ShaderBrowse INSTANCE = new ShaderBrowse();

    /**
     * Sent as the request limit; loadMore advances by the number of results already held, not by
     * this constant.
     */
    private static final int PAGE_SIZE = 30;
    private static final Gson GSON = new Gson();
    /**
     * Searches, page loads and installs all share these two daemon threads, so at most two
     * requests run at once and none of them keeps the JVM alive.
     */
    private static final java.util.concurrent.ExecutorService WORKER =
            java.util.concurrent.Executors.newFixedThreadPool(2, task -> {
                Thread thread = new Thread(task, "dorlavio-shaders");
                thread.setDaemon(true);
                return thread;
            });

    /** Tag for the shaders listed by {@link DhShaders}. */
    public static final ModrinthBrowse.Tag DH_READY = new ModrinthBrowse.Tag(
            "DH ready", null, null);

    /** Tag chips: style categories, performance buckets and the DH qualifier. */
    public static final List<ModrinthBrowse.Tag> TAGS = List.of(
            new ModrinthBrowse.Tag("Realistic", "realistic", null),
            new ModrinthBrowse.Tag("Semi-realistic", "semi-realistic", null),
            new ModrinthBrowse.Tag("Vanilla-like", "vanilla-like", null),
            new ModrinthBrowse.Tag("Fantasy", "fantasy", null),
            new ModrinthBrowse.Tag("Cartoon", "cartoon", null),
            new ModrinthBrowse.Tag("Runs fast", "low", null),
            new ModrinthBrowse.Tag("Potato PC", "potato", null),
            DH_READY);

    /**
     * Search metadata is final, while state, progress and installedFile are volatile because the
     * worker and client threads write them and the UI reads them.
     */
    public static final class Hit implements BrowseHit {
        @Override public String projectId() { return projectId; }
        @Override public String title() { return title; }
        @Override public String author() { return author; }
        @Override public String description() { return description; }
        @Override public String iconUrl() { return iconUrl; }
        @Override public long downloads() { return downloads; }
        @Override public ModrinthBrowse.InstallState state() { return state; }
        @Override public int progress() { return progress; }

        public final String projectId;
        public final String slug;
        public final String title;
        public final String author;
        public final String description;
        public final String iconUrl;
        public final long downloads;
        /** True when {@link DhShaders} lists this shader's slug. */
        public final boolean dhReady;
        /**
         * Moves from NONE to WORKING and then to DONE or FAILED; install refuses only WORKING and
         * DONE, so a FAILED hit can be retried.
         */
        public volatile ModrinthBrowse.InstallState state = ModrinthBrowse.InstallState.NONE;
        public volatile int progress;
        /** Pack file name once installed. */
        public volatile String installedFile;

        Hit(String projectId, String slug, String title, String author,
                String description, String iconUrl, long downloads) {
            this.projectId = projectId;
            this.slug = slug;
            // Worked out once from the slug when the hit is built, for both search results and DH
            // ready results.
            this.dhReady = DhShaders.isReady(slug);
            this.title = title;
            this.author = author;
            this.description = description;
            this.iconUrl = iconUrl;
            this.downloads = downloads;
        }
    }

    /**
     * For a search, total is the server's hit count; for DH ready it is just the size of the
     * filtered list.
     */
    private record Page(List<Hit> hits, int total) {}

    /**
     * Each update assigns a new list reference rather than changing the list in place.
     */
    private volatile List<Hit> results = List.of();
    private volatile ModrinthBrowse.Status status = ModrinthBrowse.Status.IDLE;
    private volatile int total;
    /**
     * Set while a page request is in flight, so that only one load-more runs at a time.
     */
    private volatile boolean loadingMore;
    private volatile String query = "";
    private volatile ModrinthBrowse.Sort sort = ModrinthBrowse.Sort.POPULAR;
    private volatile ModrinthBrowse.Tag tag;
    /** Notified whenever results, status or install state change. */
    private volatile Runnable listener;
    /** Called with the file name after an install completes. */
    private volatile java.util.function.Consumer<String> installedHandler;
    /** Bumped per search; stale async results are discarded. */
    private volatile int generation;

    private ShaderBrowse() {}

    @Override public List<ModrinthBrowse.Tag> tags() { return TAGS; }
    @Override public List<Hit> results() { return results; }
    @Override public ModrinthBrowse.Status status() { return status; }
    @Override public int total() { return total; }
    /**
     * Example: total 95 with 30 results loaded gives true; DH ready sets total to the list size,
     * so it is always false there.
     */
    @Override public boolean hasMore() { return results.size() < total; }
    @Override public boolean loadingMore() { return loadingMore; }
    @Override public String query() { return query; }
    @Override public ModrinthBrowse.Sort sort() { return sort; }
    @Override public ModrinthBrowse.Tag tag() { return tag; }
    /**
     * The listener runs on whichever thread calls changed: the caller's thread inside search,
     * loadMore and install, and the client thread for async replies.
     */
    @Override public void bind(Runnable onChange, java.util.function.Consumer<String> onInstalled) {
        this.listener = onChange;
        this.installedHandler = onInstalled;
    }
    @Override public void unbind() {
        this.listener = null;
        this.installedHandler = null;
    }

    /**
     * Keeps the currently selected tag.
     */
    public void search(String query, ModrinthBrowse.Sort sort) {
        search(query, sort, tag);
    }

    @Override
    public void search(String query, ModrinthBrowse.Sort sort, ModrinthBrowse.Tag tag) {
        this.query = query;
        this.sort = sort;
        this.tag = tag;
        // The status and generation change before the task is queued, so the UI shows loading at
        // once and any older reply still in flight is ignored.
        this.status = ModrinthBrowse.Status.LOADING;
        int gen = ++generation;
        changed();
        WORKER.submit(() -> {
            try {
                // Compared by identity: DH ready has no category or extra query, so it takes the
                // local-list path instead of a search facet.
                Page page = tag == DH_READY
                        ? dhReadyPage(query, sort)
                        : searchPage(query, sort, tag, 0);
                onClient(() -> {
                    // A newer search has bumped the generation, so this reply is stale and is
                    // dropped without touching any state.
                    if (gen != generation) return;
                    results = page.hits();
                    total = page.total();
                    loadingMore = false;
                    status = ModrinthBrowse.Status.READY;
                    changed();
                });
            } catch (Exception e) {
                DorlavioClient.LOGGER.debug("Dorlavio shaders: search failed: {}", e.toString());
                onClient(() -> {
                    if (gen != generation) return;
                    results = List.of();
                    total = 0;
                    loadingMore = false;
                    status = ModrinthBrowse.Status.ERROR;
                    changed();
                });
            }
        });
    }

    @Override
    public void loadMore() {
        // Skipped while a search or another page is loading, or when every hit is already held.
        if (status == ModrinthBrowse.Status.LOADING || loadingMore || !hasMore()) return;
        loadingMore = true;
        // Captures the generation and search parameters now, so the page extends the search that
        // was showing even if fields change before the worker runs.
        int gen = generation;
        String q = query;
        ModrinthBrowse.Sort s = sort;
        ModrinthBrowse.Tag t = tag;
        // Example: with 30 results held the offset is 30, so the server returns hits from the 31st
        // onward.
        int offset = results.size();
        changed();
        WORKER.submit(() -> {
            try {
                Page page = searchPage(q, s, t, offset);
                onClient(() -> {
                    // Cleared before the generation check so the flag resets even when the reply
                    // is discarded.
                    loadingMore = false;
                    if (gen != generation) return;
                    // Adds the new page to the existing list, keyed by projectId.
                    results = ModrinthBrowse.append(results, page.hits(),
                            h -> h.projectId);
                    total = page.total();
                    changed();
                });
            } catch (Exception e) {
                DorlavioClient.LOGGER.debug("Dorlavio shaders: load more failed: {}", e.toString());
                // On failure the results and status stay as they were and only the flag clears, so
                // a later loadMore can try again.
                onClient(() -> {
                    loadingMore = false;
                    changed();
                });
            }
        });
    }

    /**
     * Modrinth ANDs the outer facet groups; example for game version 1.21.1 with Realistic gives
     * [["project_type:shader"],["categories:iris"],["versions:1.21.1"],["categories:realistic"]].
     */
    private static Page searchPage(String query, ModrinthBrowse.Sort sort,
            ModrinthBrowse.Tag tag, int offset) throws Exception {
        // Iris shaders for the running game version; a tag adds its category
        // facet and/or extra query words.
        StringBuilder facets = new StringBuilder(
                "[[\"project_type:shader\"],[\"categories:iris\"],[\"versions:"
                + ModrinthBrowse.gameVersion() + "\"]");
        if (tag != null && tag.category() != null) {
            facets.append(",[\"categories:").append(tag.category()).append("\"]");
        }
        facets.append(']');
        // trim covers an empty query, since "" + " " + words would otherwise start with a space.
        String effectiveQuery = tag != null && tag.extraQuery() != null
                ? (query + " " + tag.extraQuery()).trim() : query;
        // Math.max keeps a negative offset from reaching the request.
        String url = ModrinthBrowse.api() + "/search?limit=" + PAGE_SIZE
                + "&offset=" + Math.max(0, offset) + "&index=" + sort.index
                + "&facets=" + ModrinthBrowse.encode(facets.toString())
                + "&query=" + ModrinthBrowse.encode(effectiveQuery);
        JsonObject res = GSON.fromJson(ModrinthBrowse.body(url), JsonObject.class);
        List<Hit> hits = new ArrayList<>();
        // project_id, title and downloads are read with get(...).getAs..., so a hit missing one of
        // them throws, and the caller's catch handles it.
        for (JsonElement el : res.getAsJsonArray("hits")) {
            JsonObject hit = el.getAsJsonObject();
            hits.add(new Hit(
                    hit.get("project_id").getAsString(),
                    ModrinthBrowse.asString(hit, "slug"),
                    hit.get("title").getAsString(),
                    ModrinthBrowse.asString(hit, "author"),
                    ModrinthBrowse.asString(hit, "description"),
                    ModrinthBrowse.asString(hit, "icon_url"),
                    hit.get("downloads").getAsLong()));
        }
        // The fallback total is what has been seen so far, for example offset 30 plus 12 hits
        // gives 42.
        return new Page(hits, ModrinthBrowse.totalHits(res, offset + hits.size()));
    }

    /**
     * Fetches the whole "DH ready" set in one multi-id request and filters it
     * locally: a project fits when its {@code game_versions} contain the
     * running game version and, for a non-blank query, its title or
     * description contains the query text.
     */
    private static Page dhReadyPage(String query, ModrinthBrowse.Sort sort) throws Exception {
        // Builds a JSON array of slugs such as ["a","b"]; the length check adds a comma before
        // every entry after the first.
        StringBuilder ids = new StringBuilder("[");
        for (String slug : DhShaders.slugs()) {
            if (ids.length() > 1) ids.append(',');
            ids.append('"').append(slug).append('"');
        }
        ids.append(']');
        String url = ModrinthBrowse.api() + "/projects?ids="
                + ModrinthBrowse.encode(ids.toString());
        JsonArray projects = GSON.fromJson(ModrinthBrowse.body(url), JsonArray.class);
        // Lowercased with Locale.ROOT on both sides so the match does not depend on the user's
        // locale.
        String needle = query.trim().toLowerCase(java.util.Locale.ROOT);
        String gameVersion = ModrinthBrowse.gameVersion();
        List<Hit> hits = new ArrayList<>();
        for (JsonElement el : projects) {
            JsonObject project = el.getAsJsonObject();
            // A project without game_versions never matches and is skipped.
            JsonArray versions = project.getAsJsonArray("game_versions");
            boolean fits = false;
            if (versions != null) {
                for (JsonElement v : versions) {
                    if (gameVersion.equals(v.getAsString())) { fits = true; break; }
                }
            }
            if (!fits) continue;
            String title = ModrinthBrowse.asString(project, "title");
            String description = ModrinthBrowse.asString(project, "description");
            // A blank needle lets every version-matching project through; otherwise the title or
            // the description has to contain it.
            if (!needle.isEmpty()
                    && !title.toLowerCase(java.util.Locale.ROOT).contains(needle)
                    && !description.toLowerCase(java.util.Locale.ROOT).contains(needle)) {
                continue;
            }
            // The projects endpoint gives no author here, so it is left empty, and a missing
            // downloads count becomes 0.
            hits.add(new Hit(
                    ModrinthBrowse.asString(project, "id"),
                    ModrinthBrowse.asString(project, "slug"),
                    title,
                    "",
                    description,
                    ModrinthBrowse.asString(project, "icon_url"),
                    project.has("downloads") ? project.get("downloads").getAsLong() : 0));
        }
        // Newest sorts by publish date, Match keeps the fetched order,
        // everything else sorts by downloads.
        switch (sort) {
            // Compares the published values as text, newest first; a project whose date cannot be
            // found gets "" and ends up last.
            case NEWEST -> hits.sort(java.util.Comparator
                    .comparing((Hit h) -> published(projects, h.projectId)).reversed());
            case MATCH -> {}
            default -> hits.sort(java.util.Comparator
                    .comparingLong((Hit h) -> h.downloads).reversed());
        }
        // total equals the list size, so hasMore is false and loadMore never pages this tag.
        return new Page(hits, hits.size());
    }

    /**
     * Scans the fetched array by id on every call, and the comparator above calls it for both
     * sides of each comparison.
     */
    private static String published(JsonArray projects, String id) {
        for (JsonElement el : projects) {
            JsonObject project = el.getAsJsonObject();
            if (id.equals(ModrinthBrowse.asString(project, "id"))) {
                return ModrinthBrowse.asString(project, "published");
            }
        }
        return "";
    }

    /**
     * Download the resolved file (hash-verified, Modrinth CDN only)
     * into the shader-pack directory and activate it for Iris. Double-work
     * is suppressed while a download is in flight or already landed.
     */
    @Override
    public void install(Hit hit) {
        if (hit.state == ModrinthBrowse.InstallState.WORKING
                || hit.state == ModrinthBrowse.InstallState.DONE) return;
        // Set on the calling thread before the task is queued, so a second click made before the
        // worker starts is already refused.
        hit.state = ModrinthBrowse.InstallState.WORKING;
        hit.progress = 0;
        changed();
        WORKER.submit(() -> {
            try {
                JsonObject file = resolveFile(hit.projectId);
                // The cleaned name is used both for the file on disk and for the pack Iris
                // selects.
                String filename = ModrinthBrowse.sanitize(
                        file.get("filename").getAsString());
                String url = file.get("url").getAsString();
                // A URL that fails isModrinthCdn throws here, so the hit ends in FAILED with
                // nothing written.
                if (!ModrinthBrowse.isModrinthCdn(url)) {
                    throw new java.io.IOException("refusing off-CDN download: " + url);
                }
                String expectedSha512 = ModrinthBrowse.expectedSha512(file);

                Path dir = IrisCompat.packsDirectory();
                Files.createDirectories(dir);
                Path target = dir.resolve(filename);
                // An existing file is not downloaded again, but the hit is still marked done and
                // the pack activated, for example when retrying after a failure once the file has
                // landed.
                if (!Files.exists(target)) {
                    // Each progress report stores the percent and posts a repaint to the client
                    // thread.
                    ModrinthBrowse.download(url, target, expectedSha512, pct -> {
                        hit.progress = pct;
                        onClient(this::changed);
                    });
                }
                // Completion, pack selection and the handler call all happen on the client thread.
                onClient(() -> {
                    hit.state = ModrinthBrowse.InstallState.DONE;
                    hit.installedFile = filename;
                    activate(filename);
                    changed();
                    // Read into a local so that an unbind between the null check and the call
                    // cannot make it null.
                    java.util.function.Consumer<String> handler = installedHandler;
                    if (handler != null) handler.accept(filename);
                });
            } catch (Exception e) {
                DorlavioClient.LOGGER.warn("Dorlavio shaders: install of {} failed: {}",
                        hit.title, e.toString());
                onClient(() -> {
                    hit.state = ModrinthBrowse.InstallState.FAILED;
                    changed();
                });
            }
        });
    }

    /**
     * Selects the pack first, then turns shaders on only if they are off.
     */
    private static void activate(String filename) {
        IrisCompat.setPack(filename);
        if (!IrisCompat.shadersEnabled()) IrisCompat.setShadersEnabled(true);
    }

    /** Primary (or else first) file of the first listed version compatible with the running game. */
    private static JsonObject resolveFile(String projectId) throws Exception {
        // Asks only for versions that list the running game version, then takes them in the order
        // returned.
        String url = ModrinthBrowse.api() + "/project/" + projectId + "/version?game_versions="
                + ModrinthBrowse.encode("[\"" + ModrinthBrowse.gameVersion() + "\"]");
        JsonArray versions = GSON.fromJson(ModrinthBrowse.body(url), JsonArray.class);
        for (JsonElement el : versions) {
            JsonArray files = el.getAsJsonObject().getAsJsonArray("files");
            // Versions with no files are skipped; the first version that has files decides the
            // result.
            if (files == null || files.isEmpty()) continue;
            for (JsonElement f : files) {
                if (f.getAsJsonObject().get("primary").getAsBoolean()) {
                    return f.getAsJsonObject();
                }
            }
            return files.get(0).getAsJsonObject();
        }
        // Reached when no returned version has a file, and install turns this into FAILED.
        throw new IllegalStateException(
                "no downloadable file for " + ModrinthBrowse.gameVersion());
    }

    /**
     * Copied to a local so that an unbind from another thread cannot null it between the check and
     * the call.
     */
    private void changed() {
        Runnable l = listener;
        if (l != null) l.run();
    }

    /**
     * Hands the task to Minecraft's client thread, where state changes coming from worker replies
     * are applied.
     */
    private static void onClient(Runnable task) {
        Minecraft.getInstance().execute(task);
    }
}
