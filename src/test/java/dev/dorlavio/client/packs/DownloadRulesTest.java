/*
 * Checks ModrinthBrowse's download rules against the API base the booted client uses. The test
 * reads the first file of the first version of one project, then downloads it twice. With a
 * corrupted hash the download must throw and leave no file behind. With the real hash the bytes
 * are re-hashed to confirm they match. Last, it checks which URLs isModrinthCdn accepts.
 */
package dev.dorlavio.client.packs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.TestClient;

import org.junit.jupiter.api.Test;

class DownloadRulesTest {
    @Test
    void aDownloadIsKeptOnlyWhenItsSha512MatchesAndOnlyFromTheCdnOrTheLoopbackApi() throws Exception {
        TestClient.boot(); // points dorlavio.modrinth at the loopback replacement
        String versions = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(ModrinthBrowse.api()
                        + "/project/Simpl16p/version")).build(), HttpResponse.BodyHandlers.ofString()).body();
        JsonObject file = JsonParser.parseString(versions).getAsJsonArray().get(0).getAsJsonObject()
                .getAsJsonArray("files").get(0).getAsJsonObject();
        String url = file.get("url").getAsString();
        String sha512 = file.getAsJsonObject("hashes").get("sha512").getAsString();
        Path dir = Files.createTempDirectory("dl");

        Path bad = dir.resolve("bad.zip");
        // Changes only the last hex digit, so the hash keeps its length but can never equal the
        // real one: a trailing 0 becomes 1 and any other digit becomes 0, so "...ab3" turns into
        // "...ab0".
        String wrong = sha512.substring(0, sha512.length() - 1) + (sha512.endsWith("0") ? "1" : "0");
        assertThrows(Exception.class, () -> ModrinthBrowse.download(url, bad, wrong, pct -> {}));
        // Both the target and its .part sibling must be absent after the rejected download.
        assertFalse(Files.exists(bad) || Files.exists(dir.resolve("bad.zip.part")), "nothing is left behind");

        Path good = dir.resolve("good.zip");
        ModrinthBrowse.download(url, good, sha512, pct -> {});
        // Compares raw digest bytes, so a difference in hex letter case cannot hide a mismatch.
        assertArrayEquals(HexFormat.of().parseHex(sha512),
                MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(good)));

        assertTrue(ModrinthBrowse.isModrinthCdn(url), "loopback file while the API is loopback");
        // The public CDN over https passes, while another host, or the CDN over plain http, is
        // refused.
        assertTrue(ModrinthBrowse.isModrinthCdn("https://cdn.modrinth.com/data/x/y.zip"));
        assertFalse(ModrinthBrowse.isModrinthCdn("https://example.com/y.zip"));
        assertFalse(ModrinthBrowse.isModrinthCdn("http://cdn.modrinth.com/data/x/y.zip"));
    }
}
