// Stands in for the Modrinth v2 API and its CDN (api.modrinth.com, cdn.modrinth.com): not the real service;
// a loopback HTTP server over the made-up catalogue in standin/modrinth/catalogue.json (stubs/src/main/resources).
package standin.modrinth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.Http;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public final class ModrinthService {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern VERSIONS = Pattern.compile("/project/([^/]+)/version");

    /** One catalogue project: its /projects shape, its /search hit shape and its versions (newest first). */
    private record Project(JsonObject json, JsonObject hit, JsonArray versions) {}

    private final List<Project> projects = new ArrayList<>();
    /** Download path (icons and files) to its bytes. */
    private final Map<String, byte[]> blobs = new HashMap<>();

    private ModrinthService(String base, JsonObject catalogue) throws IOException {
        for (JsonElement el : catalogue.getAsJsonArray("projects")) {
            JsonObject p = el.getAsJsonObject();
            String id = p.get("id").getAsString();
            byte[] icon = p.has("icon") ? icon(p.getAsJsonArray("icon")) : null;
            String iconUrl = icon == null ? null : base + "/data/" + id + "/icon.png";
            if (icon != null) blobs.put("/data/" + id + "/icon.png", icon);

            JsonArray versions = new JsonArray();
            JsonArray versionIds = new JsonArray();
            Set<String> gameVersions = new LinkedHashSet<>();
            Set<String> loaders = new LinkedHashSet<>();
            for (JsonElement ve : p.getAsJsonArray("versions")) {
                JsonObject v = ve.getAsJsonObject().deepCopy();
                String vid = v.get("id").getAsString();
                long time = Instant.parse(v.get("date_published").getAsString()).toEpochMilli();
                JsonArray files = new JsonArray();
                for (JsonElement fe : v.getAsJsonArray("files")) {
                    JsonObject f = fe.getAsJsonObject();
                    String filename = f.get("filename").getAsString();
                    String path = "/data/" + id + "/versions/" + vid + "/" + filename;
                    byte[] bytes = zip(f.getAsJsonObject("entries"), icon, time);
                    blobs.put(path, bytes);
                    JsonObject hashes = new JsonObject();
                    hashes.addProperty("sha512", hex("SHA-512", bytes));
                    hashes.addProperty("sha1", hex("SHA-1", bytes));
                    JsonObject file = new JsonObject();
                    file.add("hashes", hashes);
                    // File URLs point at this server's own /data path rather than a separate CDN
                    // host. Each file is a zip built at start from the catalogue's entries.
                    file.addProperty("url", base + path);
                    file.addProperty("filename", filename);
                    file.addProperty("primary", f.get("primary").getAsBoolean());
                    file.addProperty("size", bytes.length);
                    files.add(file);
                }
                v.add("files", files);
                v.addProperty("project_id", id);
                v.addProperty("name", p.get("title").getAsString() + " " + v.get("version_number").getAsString());
                // Every version is marked a release here, whatever the catalogue says. Modrinth
                // also reports beta and alpha versions.
                v.addProperty("version_type", "release");
                versions.add(v);
                versionIds.add(vid);
                v.getAsJsonArray("game_versions").forEach(g -> gameVersions.add(g.getAsString()));
                v.getAsJsonArray("loaders").forEach(l -> loaders.add(l.getAsString()));
            }

            JsonObject json = new JsonObject();
            // Only these catalogue fields and the derived ones below go into the project object.
            // Modrinth's project object carries many more, such as body, team and license, which
            // are absent here.
            for (String key : List.of("id", "slug", "project_type", "title", "description", "categories",
                    "downloads", "published", "updated")) {
                json.add(key, p.get(key));
            }
            json.addProperty("icon_url", iconUrl);
            json.add("game_versions", GSON.toJsonTree(gameVersions));
            json.add("loaders", GSON.toJsonTree(loaders));
            json.add("versions", versionIds);

            JsonObject hit = new JsonObject();
            hit.addProperty("project_id", id);
            for (String key : List.of("slug", "project_type", "title", "author", "description", "categories",
                    "downloads")) {
                hit.add(key, p.get(key));
            }
            hit.addProperty("icon_url", iconUrl);
            hit.add("versions", GSON.toJsonTree(gameVersions));
            hit.add("date_created", p.get("published"));
            hit.add("date_modified", p.get("updated"));
            hit.add("latest_version", versionIds.isEmpty() ? null : versionIds.get(0));
            projects.add(new Project(json, hit, versions));
        }
    }

    /**
     * Starts the stand-in on 127.0.0.1:{@code port} (0 picks a free port) and returns its base URL,
     * the value for {@code dorlavio.modrinth}. Its threads are daemons, so it never holds the JVM open.
     */
    public static String start(int port) throws IOException {
        JsonObject catalogue = GSON.fromJson(Http.resource(ModrinthService.class, "catalogue.json"), JsonObject.class);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        ModrinthService service = new ModrinthService(base, catalogue);
        server.createContext("/", service::handle);
        Http.start(server, "standin-modrinth-start");
        return base;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> params = params(ex.getRequestURI().getRawQuery());
            Matcher versions = VERSIONS.matcher(path);
            try {
                if (!"GET".equals(ex.getRequestMethod())) {
                    Http.json(ex, 405, error("method_not_allowed", "only GET is served"));
                } else if (path.equals("/search")) {
                    json(ex, search(params));
                } else if (path.equals("/projects")) {
                    json(ex, projects(params));
                } else if (versions.matches()) {
                    Project p = find(versions.group(1));
                    if (p == null) {
                        Http.json(ex, 404, error("not_found", "no project " + versions.group(1)));
                    } else {
                        json(ex, versions(p, params));
                    }
                } else if (blobs.containsKey(path)) {
                    Http.send(ex, 200, path.endsWith(".png") ? "image/png" : "application/zip", blobs.get(path));
                } else {
                    Http.json(ex, 404, error("not_found", "no route " + path));
                }
            } catch (RuntimeException e) { // a malformed parameter or facet
                Http.json(ex, 400, error("invalid_input", e.getMessage()));
            }
        }
    }

    private JsonObject search(Map<String, String> params) {
        int limit = Integer.parseInt(params.getOrDefault("limit", "10"));
        int offset = Integer.parseInt(params.getOrDefault("offset", "0"));
        if (limit < 0 || limit > 100 || offset < 0) {
            throw new IllegalArgumentException("limit must be 0-100 and offset >= 0");
        }
        String index = params.getOrDefault("index", "relevance");
        List<List<String>> facets = new ArrayList<>();
        if (params.containsKey("facets")) {
            for (JsonElement group : GSON.fromJson(params.get("facets"), JsonArray.class)) {
                List<String> any = new ArrayList<>();
                group.getAsJsonArray().forEach(f -> any.add(f.getAsString()));
                facets.add(any);
            }
        }
        List<String> words = new ArrayList<>();
        for (String w : params.getOrDefault("query", "").toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!w.isEmpty()) words.add(w);
        }

        Map<Project, Integer> scores = new HashMap<>();
        for (Project p : projects) {
            // Matching is a plain substring test of lowercased query words, ranked by the fixed
            // weights in score. Modrinth's search tolerates typos and ranks differently, so which
            // projects match and in what order can differ from the real service.
            int score = score(p.hit, words);
            if (score >= 0 && facets.stream().allMatch(any -> any.stream().anyMatch(f -> facet(p.hit, f)))) {
                scores.put(p, score);
            }
        }
        Comparator<Project> byDownloads =
                Comparator.comparingLong((Project p) -> p.hit.get("downloads").getAsLong()).reversed();
        // Only relevance, downloads and newest are accepted here. Modrinth also sorts by follows
        // and updated, which get a 400 invalid_input from this stub.
        Comparator<Project> order = switch (index) {
            case "downloads" -> byDownloads;
            case "newest" -> Comparator.comparing(
                    (Project p) -> Instant.parse(p.hit.get("date_created").getAsString())).reversed();
            case "relevance" ->
                    Comparator.comparingInt((Project p) -> scores.get(p)).reversed().thenComparing(byDownloads);
            default -> throw new IllegalArgumentException("invalid index " + index);
        };
        List<Project> matched = new ArrayList<>(scores.keySet());
        matched.sort(order);

        JsonArray hits = new JsonArray();
        for (int i = offset; i < Math.min(matched.size(), offset + limit); i++) hits.add(matched.get(i).hit);
        JsonObject res = new JsonObject();
        res.add("hits", hits);
        res.addProperty("offset", offset);
        res.addProperty("limit", limit);
        res.addProperty("total_hits", matched.size());
        return res;
    }

    /** -1 when a query word is found nowhere; else 3 per word in the title, 2 in the slug, 1 elsewhere. */
    private static int score(JsonObject hit, List<String> words) {
        String title = hit.get("title").getAsString().toLowerCase(Locale.ROOT);
        String slug = hit.get("slug").getAsString().toLowerCase(Locale.ROOT);
        String rest = (hit.get("description").getAsString() + " " + hit.get("author").getAsString() + " "
                + hit.get("categories")).toLowerCase(Locale.ROOT);
        int score = 0;
        for (String w : words) {
            if (title.contains(w)) score += 3;
            else if (slug.contains(w)) score += 2;
            else if (rest.contains(w)) score += 1;
            else return -1;
        }
        return score;
    }

    /** A facet "key:value" holds when the hit's field {@code key} is, or (as an array) contains, the value. */
    private static boolean facet(JsonObject hit, String facet) {
        // Only the "key:value" form is read, and everything after the first colon is compared
        // case-insensitively. Modrinth facets also take operators such as != and >=. Here a facet
        // with no colon fails with a 400, and others match nothing.
        int colon = facet.indexOf(':');
        if (colon < 0) throw new IllegalArgumentException("facet without ':' " + facet);
        JsonElement field = hit.get(facet.substring(0, colon));
        String value = facet.substring(colon + 1);
        if (field == null || field.isJsonNull()) return false;
        if (!field.isJsonArray()) return field.getAsString().equalsIgnoreCase(value);
        for (JsonElement e : field.getAsJsonArray()) {
            if (e.getAsString().equalsIgnoreCase(value)) return true;
        }
        return false;
    }

    /** Projects named by id or slug, in the asked order; unknown ones are left out. */
    private JsonArray projects(Map<String, String> params) {
        if (!params.containsKey("ids")) throw new IllegalArgumentException("ids is required");
        JsonArray out = new JsonArray();
        for (JsonElement id : GSON.fromJson(params.get("ids"), JsonArray.class)) {
            Project p = find(id.getAsString());
            if (p != null) out.add(p.json);
        }
        return out;
    }

    /** The project's versions, kept when they share a game version with {@code game_versions} (if given). */
    private static JsonArray versions(Project p, Map<String, String> params) {
        // Only game_versions filters here. Modrinth also filters by loaders and featured, which
        // this stub ignores, returning the project's versions unfiltered by them.
        if (!params.containsKey("game_versions")) return p.versions;
        Set<String> wanted = new LinkedHashSet<>();
        GSON.fromJson(params.get("game_versions"), JsonArray.class).forEach(g -> wanted.add(g.getAsString()));
        JsonArray out = new JsonArray();
        for (JsonElement v : p.versions) {
            for (JsonElement g : v.getAsJsonObject().getAsJsonArray("game_versions")) {
                if (wanted.contains(g.getAsString())) {
                    out.add(v);
                    break;
                }
            }
        }
        return out;
    }

    private Project find(String idOrSlug) {
        for (Project p : projects) {
            if (p.json.get("id").getAsString().equals(idOrSlug)
                    || p.json.get("slug").getAsString().equals(idOrSlug)) return p;
        }
        return null;
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery == null) return params;
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static String error(String error, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("error", error);
        o.addProperty("description", description);
        return GSON.toJson(o);
    }

    private static void json(HttpExchange ex, JsonElement body) throws IOException {
        Http.json(ex, 200, GSON.toJson(body));
    }

    /** A 16x16 PNG of 4-pixel checks in the catalogue's two colours. */
    private static byte[] icon(JsonArray colours) throws IOException {
        int a = Integer.parseInt(colours.get(0).getAsString().substring(1), 16);
        int b = Integer.parseInt(colours.get(1).getAsString().substring(1), 16);
        BufferedImage image = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) image.setRGB(x, y, (x / 4 + y / 4) % 2 == 0 ? a : b);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A zip of the entries: text as is, a JSON object as JSON text, "@icon" as the project's icon PNG. */
    private static byte[] zip(JsonObject entries, byte[] icon, long time) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, JsonElement> e : entries.entrySet()) {
                JsonElement v = e.getValue();
                byte[] data = v.isJsonPrimitive() && v.getAsString().equals("@icon") ? icon
                        : (v.isJsonPrimitive() ? v.getAsString() : GSON.toJson(v)).getBytes(StandardCharsets.UTF_8);
                ZipEntry entry = new ZipEntry(e.getKey());
                entry.setTime(time);
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    private static String hex(String algorithm, byte[] bytes) {
        try {
            return java.util.HexFormat.of().formatHex(MessageDigest.getInstance(algorithm).digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
