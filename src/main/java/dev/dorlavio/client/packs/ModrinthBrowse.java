package dev.dorlavio.client.packs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntConsumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Queries the public Modrinth v2 API for resource packs and installs them.
 *
 * <p>Built on {@code java.net.http} + {@code JsonObject}. Everything it returns crosses an
 * untrusted wire, so a failed search degrades to an empty error page rather than a crash.
 */
public final class ModrinthBrowse implements Browse<ModrinthBrowse.Hit> {

    /**
     * Single shared instance. Its state (results, query, generation) is global, so only one screen
     * should be bound at a time.
     */
    public static final ModrinthBrowse INSTANCE = new ModrinthBrowse();

    private static final String DEFAULT_API = "https://api.modrinth.com/v2";
    /** Page size the initial search and every {@link #loadMore() infinite-scroll page} share. */
    private static final int PAGE_SIZE = 30;
    private static final Gson GSON = new Gson();
    /** Identifies the client to Modrinth, with a contact. */
    private static final String USER_AGENT =
            "DorlavioMod/" + modVersion() + " (cinder-client; contact: packs@contact.example)";

    /**
     * Redirects are followed for searches and downloads alike. The CDN check in install only
     * inspects the URL before it is sent, not any host a redirect leads to.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();
    /** Two daemon workers for searches and downloads. */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "dorlavio-packs");
        t.setDaemon(true);
        return t;
    });

    /** Modrinth's own sort indexes, sent verbatim as the API's {@code index} parameter. */
    public enum Sort {
        POPULAR("downloads", "Popular"),
        NEWEST("newest", "New"),
        MATCH("relevance", "Best match");

        public final String index, label;

        Sort(String index, String label) {
            this.index = index;
            this.label = label;
        }
    }

    public enum Status { IDLE, LOADING, READY, ERROR }

    /**
     * A one-click search chip (Bedwars, PvP, 16x, Themed, ...). A theme chip constrains by Modrinth
     * category; a style chip (Bedwars/PvP) leaves the category open and narrows the SEARCH TERM
     * instead. {@code category} is the value sent as a {@code categories:} facet (or null for no
     * category), {@code extraQuery} is the term word-appended to the user's query (or null).
     */
    public record Tag(String label, String category, String extraQuery) {}

    public static final List<Tag> TAGS = List.of(
            new Tag("Bedwars", null, "bedwars"),
            new Tag("PvP", null, "pvp"),
            new Tag("16x", "16x", null),
            new Tag("32x", "32x", null),
            new Tag("128x", "128x", null),
            new Tag("Realistic", "realistic", null),
            new Tag("Simplistic", "simplistic", null),
            new Tag("Themed", "themed", null));

    public enum InstallState { NONE, WORKING, DONE, FAILED }

    /** One search hit. Plain mutable holder - the client thread reads it while install sets state. */
    public static final class Hit implements BrowseHit {
        public final String projectId;
        public final String title;
        public final String author;
        public final String description;
        public final String iconUrl;
        public final long downloads;
        public volatile InstallState state = InstallState.NONE;
        public volatile int progress;
        @Override public String projectId() { return projectId; }
        @Override public String title() { return title; }
        @Override public String author() { return author; }
        @Override public String description() { return description; }
        @Override public String iconUrl() { return iconUrl; }
        @Override public long downloads() { return downloads; }
        @Override public InstallState state() { return state; }
        @Override public int progress() { return progress; }

        Hit(String projectId, String title, String author, String description,
                String iconUrl, long downloads) {
            this.projectId = projectId;
            this.title = title;
            this.author = author;
            this.description = description;
            this.iconUrl = iconUrl;
            this.downloads = downloads;
        }
    }

    private volatile List<Hit> results = List.of();
    private volatile Status status = Status.IDLE;
    /** Server-reported match count - drives whether the grid offers another infinite-scroll page. */
    private volatile int total;
    /** True while a follow-on page is in flight - debounces the scroll trigger without blocking scroll. */
    private volatile boolean loadingMore;
    private volatile String query = "";
    private volatile Sort sort = Sort.POPULAR;
    private volatile Tag tag;
    private volatile Runnable listener;
    private volatile Consumer<String> installedHandler;
    /** Bumped per search so a slow response from a stale query cannot clobber a newer one. */
    private volatile int generation;

    private ModrinthBrowse() {}

    /** The search chips the screen renders above the query row. */
    @Override
    public List<Tag> tags() {
        return TAGS;
    }

    /** The current page of hits - safe to read from the client thread every frame. */
    @Override
    public List<Hit> results() {
        return results;
    }

    @Override
    public Status status() {
        return status;
    }

    /** Server-reported total hits for the current search - lets the screen say how many more exist. */
    @Override
    public int total() {
        return total;
    }

    /** True while another infinite-scroll page is available (more hits exist than are shown). */
    @Override
    public boolean hasMore() {
        return results.size() < total;
    }

    /** True while a follow-on page is loading, so the screen can show a spinner under the grid. */
    @Override
    public boolean loadingMore() {
        return loadingMore;
    }

    @Override
    public String query() {
        return query;
    }

    @Override
    public Sort sort() {
        return sort;
    }

    @Override
    public Tag tag() {
        return tag;
    }

    /**
     * Binds the owning screen. {@code onInstalled} hands over the filename of a successful download,
     * so the screen can apply it to the pack selection it owns.
     */
    @Override
    public void bind(Runnable onChange, Consumer<String> onInstalled) {
        this.listener = onChange;
        this.installedHandler = onInstalled;
    }

    @Override
    public void unbind() {
        this.listener = null;
        this.installedHandler = null;
    }

    /** Runs a search with the current tag. */
    public void search(String query, Sort sort) {
        search(query, sort, tag);
    }

    /** Runs a search off-thread and publishes the result on the client thread. */
    @Override
    public void search(String query, Sort sort, Tag tag) {
        this.query = query;
        this.sort = sort;
        this.tag = tag;
        this.status = Status.LOADING;
        // Both the increment and the later comparison run on the client thread. That keeps the
        // volatile int usable as a sequence number without atomics.
        final int gen = ++generation;
        changed();

        WORKER.submit(() -> {
            try {
                Page page = fetch(query, sort, tag, 0);
                onClient(() -> {
                    // Stale responses are dropped silently. Only the newest search may write
                    // results, total and status.
                    if (gen != generation) return; // a newer search superseded this one
                    results = page.hits();
                    total = page.total();
                    loadingMore = false;
                    status = Status.READY;
                    changed();
                });
            } catch (Exception e) {
                DorlavioClient.LOGGER.debug("Dorlavio packs: search failed: {}", e.toString());
                onClient(() -> {
                    // An error from a superseded search must not overwrite a newer search's
                    // results with an error page.
                    if (gen != generation) return;
                    results = List.of();
                    total = 0;
                    loadingMore = false;
                    status = Status.ERROR;
                    changed();
                });
            }
        });
    }

    /**
     * Fetches the next {@link #PAGE_SIZE} hits and APPENDS them to {@link #results} - the engine
     * behind the screen's infinite scroll, not a second page the player navigates.
     *
     * <p>Guarded against the two races an unguarded scroll trigger would hit: {@link #loadingMore}
     * collapses a burst of scroll events into a single request, and a {@link #generation} captured
     * at send time means a {@link #search} fired mid-flight cannot have this page's hits appended
     * onto results from a different query.
     */
    @Override
    public void loadMore() {
        // Three cases are refused. An initial search still loading has no results to extend, a
        // page already in flight would duplicate the request, and a total already reached would
        // fetch nothing new.
        if (status == Status.LOADING || loadingMore || !hasMore()) return;
        loadingMore = true;
        // Everything the request needs is captured now, so a search started mid-flight cannot mix
        // its query into this page's request.
        final int gen = generation;
        final String q = query;
        final Sort s = sort;
        final Tag t = tag;
        // The offset is the count of hits shown so far. With 30 shown, the next request asks for
        // offset 30.
        final int offset = results.size();
        changed();

        WORKER.submit(() -> {
            try {
                Page page = fetch(q, s, t, offset);
                onClient(() -> {
                    // This is cleared before the generation check, so a stale page still releases
                    // the debounce. Otherwise scrolling would stay blocked after a new search.
                    loadingMore = false;
                    if (gen != generation) return; // the query moved on while this page was in flight
                    results = append(results, page.hits());
                    total = page.total();
                    changed();
                });
            } catch (Exception e) {
                DorlavioClient.LOGGER.debug("Dorlavio packs: load more failed: {}", e.toString());
                onClient(() -> {
                    // A failed page keeps the hits already shown and only lifts the debounce, so
                    // the next scroll retries the same offset.
                    loadingMore = false;
                    changed();
                });
            }
        });
    }

    /**
     * Appends {@code next} onto {@code shown}, dropping any item already present.
     *
     * <p>Dedupe keeps a hit that shifts between pages while scrolling from showing up twice.
     */
    static <T> List<T> append(List<T> shown, List<T> next, Function<T, String> id) {
        // The list is copied rather than mutated, because the client thread may be iterating the
        // old list while this builds.
        List<T> merged = new ArrayList<>(shown);
        Set<String> seen = new HashSet<>();
        for (T item : shown) seen.add(id.apply(item));
        for (T item : next) {
            // A duplicate id is skipped, so the merged list can grow by fewer than PAGE_SIZE.
            // Example: 30 shown, 30 fetched, 2 already present, 58 result.
            if (seen.add(id.apply(item))) merged.add(item);
        }
        // The result is immutable, so readers holding the published list never see it change.
        return List.copyOf(merged);
    }

    private static List<Hit> append(List<Hit> shown, List<Hit> next) {
        return append(shown, next, hit -> hit.projectId);
    }

    private static Page fetch(String query, Sort sort, Tag tag, int offset) throws Exception {
        // Facets restrict the search server-side to resource packs built for this game version.
        // An optional category facet lets a chip (Realistic, 16x, ...) narrow by it.
        StringBuilder facets = new StringBuilder(
                "[[\"project_type:resourcepack\"],[\"versions:" + gameVersion() + "\"]");
        // The category is appended unencoded inside the JSON facet. The whole facet string is
        // URL-encoded once below.
        if (tag != null && tag.category() != null) {
            facets.append(",[\"categories:").append(tag.category()).append("\"]");
        }
        facets.append(']');
        // A chip may bias the term itself (Bedwars, PvP) when there is no category to filter on.
        String effectiveQuery = (tag != null && tag.extraQuery() != null)
                ? (query + " " + tag.extraQuery()).trim() : query;
        // `offset` is what makes infinite scroll walk the whole catalog instead of re-serving page one.
        String url = api() + "/search?limit=" + PAGE_SIZE + "&offset=" + Math.max(0, offset) + "&index=" + sort.index
                + "&facets=" + encode(facets.toString())
                + "&query=" + encode(effectiveQuery);
        JsonObject res = GSON.fromJson(body(url), JsonObject.class);
        List<Hit> hits = new ArrayList<>();
        // A missing or wrongly typed hits, project_id, title or downloads field throws. The whole
        // page then fails and never comes back partly parsed.
        for (JsonElement el : res.getAsJsonArray("hits")) {
            JsonObject hit = el.getAsJsonObject();
            hits.add(new Hit(
                    hit.get("project_id").getAsString(),
                    hit.get("title").getAsString(),
                    asString(hit, "author"),
                    asString(hit, "description"),
                    asString(hit, "icon_url"),
                    hit.get("downloads").getAsLong()));
        }
        // When the server omits the total, fall back to the hits seen so far, which ends the scroll.
        return new Page(hits, totalHits(res, offset + hits.size()));
    }

    /** Reads the server-reported total, using {@code fallback} when the field is absent. */
    static int totalHits(JsonObject res, int fallback) {
        JsonElement el = res.get("total_hits");
        // When the value is absent, hits seen so far become the total, so hasMore turns false once
        // those are shown.
        return (el == null || el.isJsonNull()) ? fallback : el.getAsInt();
    }

    /** Downloads a hit's primary file and tells the owner to apply it. No silent removal of anything. */
    @Override
    public void install(Hit hit) {
        // This makes repeated clicks idempotent. A FAILED hit may be retried, a WORKING or DONE
        // one may not.
        if (hit.state == InstallState.WORKING || hit.state == InstallState.DONE) return;
        hit.state = InstallState.WORKING;
        hit.progress = 0;
        changed();

        WORKER.submit(() -> {
            try {
                JsonObject file = resolveFile(hit.projectId);
                String filename = sanitize(file.get("filename").getAsString());
                String url = file.get("url").getAsString();
                if (!isModrinthCdn(url)) {
                    // The version endpoint told us where to fetch from. A hostile or corrupted
                    // response must not be able to point us at an arbitrary host.
                    throw new IOException("refusing off-CDN download: " + url);
                }
                // Pinned BEFORE a byte is written. A file with no digest is not installed unverified.
                String expectedSha512 = expectedSha512(file);
                Path dir = Minecraft.getInstance().getResourcePackDirectory();
                Files.createDirectories(dir);
                Path target = dir.resolve(filename);
                // An existing file of the same name is reused without re-hashing and then marked
                // DONE and applied.
                if (!Files.exists(target)) {
                    download(url, target, expectedSha512, pct -> {
                        hit.progress = pct;
                        // Every percentage step posts a task to the client thread, at most about
                        // 101 per download.
                        onClient(this::changed);
                    });
                }
                onClient(() -> {
                    hit.state = InstallState.DONE;
                    changed();
                    // The handler is read once into a local, because unbind may null the field
                    // between the check and the call.
                    Consumer<String> handler = installedHandler;
                    if (handler != null) {
                        handler.accept(filename);
                    } else {
                        // With no screen bound, the pack is enabled directly on the game's own
                        // repository.
                        enableHeadless(filename);
                    }
                });
            } catch (Exception e) {
                DorlavioClient.LOGGER.warn("Dorlavio packs: install of {} failed: {}", hit.title, e.toString());
                onClient(() -> {
                    hit.state = InstallState.FAILED;
                    changed();
                });
            }
        });
    }

    /** The first matching version's primary file, or its first file if none is marked primary. */
    private JsonObject resolveFile(String projectId) throws Exception {
        String url = api() + "/project/" + projectId + "/version"
                + "?game_versions=" + encode("[\"" + gameVersion() + "\"]");
        JsonArray versions = GSON.fromJson(body(url), JsonArray.class);
        for (JsonElement el : versions) {
            JsonObject version = el.getAsJsonObject();
            JsonArray files = version.getAsJsonArray("files");
            // A version with no files is skipped. The first version that has files always decides,
            // even if none is marked primary.
            if (files == null || files.isEmpty()) continue;
            for (JsonElement f : files) {
                JsonObject file = f.getAsJsonObject();
                // A file without a primary field throws here and fails the install.
                if (file.get("primary").getAsBoolean()) return file;
            }
            return files.get(0).getAsJsonObject();
        }
        throw new IllegalStateException("no downloadable file for " + gameVersion());
    }

    /**
     * Streams the file to disk, hashing it on the way through, and COMMITS it only if the digest
     * matches. Written to a sibling {@code .part} and moved into place afterwards, so a torn
     * connection never leaves a half-pack in the folder Minecraft scans - and a pack that fails
     * verification is deleted.
     */
    static void download(String url, Path target, String expectedSha512, IntConsumer onPct)
            throws Exception {
        // A separate five-minute request timeout applies, because pack files can be far larger
        // than API replies.
        HttpResponse<java.io.InputStream> res = HTTP.send(request(url)
                        .timeout(Duration.ofMinutes(5))
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) throw new IOException("download -> " + res.statusCode());

        long total = res.headers().firstValueAsLong("content-length").orElse(-1);
        // Example: pack.zip is staged as pack.zip.part in the same directory, which keeps the
        // final move within one folder.
        Path part = target.resolveSibling(target.getFileName() + ".part");
        MessageDigest digest = MessageDigest.getInstance("SHA-512");
        try (InputStream in = res.body();
             OutputStream out = Files.newOutputStream(part)) {
            byte[] buf = new byte[65536];
            long done = 0;
            int lastPct = -1;
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                digest.update(buf, 0, n);
                done += n;
                // Without a content-length, no progress is reported and the bar stays at 0 until
                // done.
                if (total > 0) {
                    int pct = (int) (done * 100 / total);
                    if (pct != lastPct) {
                        lastPct = pct;
                        onPct.accept(pct);
                    }
                }
            }
        } catch (Exception e) {
            // Any read or write failure removes the partial file before the error propagates.
            Files.deleteIfExists(part);
            throw e;
        }

        String actual = java.util.HexFormat.of().formatHex(digest.digest());
        // The comparison ignores case, so an upper-case hex digest from the server still matches
        // HexFormat's lower-case output.
        if (!actual.equalsIgnoreCase(expectedSha512)) {
            Files.deleteIfExists(part);
            throw new IOException("pack sha512 mismatch: expected " + expectedSha512 + " got " + actual);
        }
        // REPLACE_EXISTING covers a file that appeared under the target name during the download.
        Files.move(part, target, StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * The file's sha512 from the version payload. The hash is REQUIRED, not best-effort: a file
     * that arrives without a 128-character one is rejected here rather than downloaded on faith.
     */
    static String expectedSha512(JsonObject file) throws IOException {
        JsonObject hashes = file.getAsJsonObject("hashes");
        if (hashes == null || !hashes.has("sha512") || hashes.get("sha512").isJsonNull()) {
            throw new IOException("Modrinth file has no usable sha512 to verify against");
        }
        String h = hashes.get("sha512").getAsString();
        // 128 hex characters equal the 64 bytes of a SHA-512 digest. The content is not checked
        // here, and a bad string simply fails the later comparison.
        if (h.length() != 128) {
            throw new IOException("Modrinth file has no usable sha512 to verify against");
        }
        return h;
    }

    /** Fallback when no screen is bound: activate the downloaded pack directly. */
    private static void enableHeadless(String filename) {
        net.minecraft.client.Minecraft mc = Minecraft.getInstance();
        var repo = mc.getResourcePackRepository();
        // Reload first so the file just written becomes an available pack before it is looked up.
        repo.reload();
        String id = "file/" + filename;
        // Nothing happens if the pack repository does not recognise the file.
        if (!repo.isAvailable(id)) return;
        java.util.List<String> ids = new java.util.ArrayList<>(repo.getSelectedIds());
        if (!ids.contains(id)) {
            ids.add(id);
            repo.setSelected(ids);
            mc.options.updateResourcePacks(repo);
        }
    }

    private void changed() {
        Runnable l = listener;
        if (l != null) l.run();
    }

    private static void onClient(Runnable task) {
        // Runs on the client thread, which is where every read and write of results, status and
        // hit state is meant to happen.
        Minecraft.getInstance().execute(task);
    }

    private record Page(List<Hit> hits, int total) {}

    /**
     * Hard ceiling for a JSON response body, in bytes, so a malicious or broken endpoint cannot
     * grow the buffer without limit.
     */
    private static final int MAX_API_BYTES = 8 * 1024 * 1024;

    /** GETs a body as a string, failing hard on anything but 200. */
    static String body(String url) throws Exception {
        HttpResponse<java.io.InputStream> res = HTTP.send(request(url)
                        .timeout(Duration.ofSeconds(15))
                        .GET()
                        .build(),
                HttpResponse.BodyHandlers.ofInputStream());
        if (res.statusCode() != 200) throw new IOException(url + " -> " + res.statusCode());
        try (java.io.InputStream in = res.body()) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                // The cap is checked before the write, so at most 8 MiB is ever buffered.
                if (total > MAX_API_BYTES) {
                    throw new IOException(url + " response exceeds " + MAX_API_BYTES + " bytes");
                }
                out.write(buf, 0, n);
            }
            return out.toString(java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static HttpRequest.Builder request(String url) {
        return HttpRequest.newBuilder(URI.create(url)).header("user-agent", USER_AGENT);
    }

    /** Null-safe string field: an absent or null field reads as an empty string. */
    static String asString(JsonObject obj, String key) {
        JsonElement el = obj.get(key);
        return el == null || el.isJsonNull() ? "" : el.getAsString();
    }

    static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /** Replaces path separators and reserved characters - the filename comes from a remote server. */
    static String sanitize(String filename) {
        // Only separators and reserved characters are replaced. Example: "a/b:c.zip" becomes
        // "a_b_c.zip".
        String clean = filename.replaceAll("[\\\\/:*?\"<>|]", "_");
        // An empty or whitespace-only name falls back to a fixed name rather than resolving to the
        // directory itself.
        return clean.isBlank() ? "pack.zip" : clean;
    }

    /**
     * True when {@code url} is an https URL on a Modrinth-controlled host (or a loopback URL while the
     * API base is loopback), so the API's file URL cannot be used to pull bytes from anywhere else.
     */
    static boolean isModrinthCdn(String url) {
        try {
            URI u = URI.create(url);
            String host = u.getHost();
            return "https".equalsIgnoreCase(u.getScheme())
                    && host != null
                    && (host.equalsIgnoreCase("cdn.modrinth.com") || host.toLowerCase().endsWith(".modrinth.com"))
                    || isLoopback(url) && isLoopback(api());
        } catch (Exception e) {
            return false;
        }
    }

    /** API base, overridable through the {@code dorlavio.modrinth} system property. */
    static String api() {
        String url = System.getProperty("dorlavio.modrinth", DEFAULT_API).trim();
        // Only one trailing slash is removed, so paths join as base + "/search".
        if (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // Anything but https (or a loopback host) is rejected rather than fetched.
        if (!url.regionMatches(true, 0, "https://", 0, 8) && !isLoopback(url)) {
            throw new IllegalStateException("refusing non-https Modrinth endpoint: " + url);
        }
        return url;
    }

    private static boolean isLoopback(String url) {
        try {
            String host = URI.create(url).getHost();
            // URI.getHost keeps the brackets on IPv6 literals, so "[::1]" is compared bracketed.
            return "localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host) || "[::1]".equals(host);
        } catch (Exception e) {
            return false;
        }
    }

    /** The running game version - the only packs safe to offer are those built for it. */
    static String gameVersion() {
        // Packs are filtered against this exact string in both search and version lookup.
        return FabricLoader.getInstance().getModContainer("minecraft")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("26.2");
    }

    private static String modVersion() {
        return FabricLoader.getInstance().getModContainer("dorlavio")
                .map(c -> c.getMetadata().getVersion().getFriendlyString())
                .orElse("dev");
    }
}
