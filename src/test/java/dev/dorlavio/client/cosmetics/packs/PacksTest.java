/*
 * Builds a demo pack jar in memory and exercises the pack code with it. The jar holds an
 * ASM-generated cosmetic class, a data piece with model and texture, and a data piece with a bad
 * slot. Before boot, the jar is written to a temporary folder, and system properties point the
 * client's pack folder there and turn on development mode. This lets the first ticks load it as a
 * development pack. The tests then check what reached the catalog and feed the same bytes through
 * the download path under another name. They also call the parser and installer directly on
 * variants of the entry map. Entry maps are LinkedHashMaps, so the zip entries keep the order in
 * which they were put.
 */
package dev.dorlavio.client.cosmetics.packs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.dorlavio.client.TestClient;
import dev.dorlavio.client.cosmetics.CosmeticStub;
import dev.dorlavio.client.cosmetics.CosmeticsCatalog;
import dev.dorlavio.client.cosmetics.data.DataCosmetic;
import dev.dorlavio.client.store.ContentManifest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** Cosmetic packs: the development folder's packs load, a pack failing its checks is refused. */
class PacksTest {
    static List<String> log;
    /**
     * The demo jar's bytes, reused as a mismatched download and as the baseline for parse results
     * and the content hash.
     */
    static byte[] demo;

    @BeforeAll
    static void boot() throws Exception {
        Path dir = Files.createTempDirectory("dorlavio-packs");
        demo = jar(demoEntries());
        Files.write(dir.resolve("demo.jar"), demo);
        // Both properties are set before boot so they are in place when the client starts.
        System.setProperty("dorlavio.packs.dir", dir.toString());
        System.setProperty("dorlavio.dev", "true");
        TestClient.boot();
        log = TestClient.captureLog();
        TestClient.ticks(2);
    }

    @Test
    void theDevFoldersPackLoadsItsClassesAndDataAndAMismatchedPackIsRefused() {
        // The halo's class came from the jar's bytes, so its loader is the pack's class loader and
        // not the test's.
        assertInstanceOf(PackClassLoader.class, CosmeticsCatalog.byId("demo_halo").getClass().getClassLoader());
        assertInstanceOf(DataCosmetic.class, CosmeticsCatalog.byId("demo_cap"));
        // A broken data item becomes a stub, and the log says why.
        assertInstanceOf(CosmeticStub.class, CosmeticsCatalog.byId("demo_broken"));
        assertTrue(log.stream().anyMatch(l -> l.startsWith("Dorlavio data cosmetic 'demo_broken' skipped")
                && l.contains("slot 'hat' is none of")), log::toString);

        // Waits up to 100 ticks for the content manifest to list a pack named wave2.
        TestClient.tickUntil(() -> ContentManifest.pack("wave2") != null, 100);
        // Offers the demo jar as wave2's data. Its pack.json says demo, so the names disagree.
        PackData.accept("wave2", demo);
        TestClient.ticks(1);
        assertTrue(log.contains("Dorlavio packs: wave2 refused — names itself demo"), log::toString);
        assertFalse(CosmeticsCatalog.isInstalled("wave2"));
    }

    @Test
    void packChecks() throws Exception {
        Map<String, byte[]> outside = new LinkedHashMap<>();
        // The item names a class under dev.dorlavio.client, and the jar has no entry for it;
        // parsing fails on that item by id.
        outside.put("pack.json", text("{\"id\": \"demo\", \"items\": [{\"id\": \"x\", \"class\": \"dev.dorlavio.client.X\"}]}"));
        assertEquals("bad item entry x", assertThrows(IOException.class, () -> PackLoader.parse(jar(outside))).getMessage());
        Map<String, byte[]> escaping = demoEntries();
        // An entry name containing ../ is refused by name before anything is loaded.
        escaping.put("../evil.class", new byte[1]);
        assertEquals("bad entry name ../evil.class", assertThrows(IOException.class, () -> PackLoader.parse(jar(escaping))).getMessage());

        PackLoader.Parsed p = PackLoader.parse(demo);
        // null means nothing blocks the demo pack on this client.
        assertNull(PackLoader.incompatibility(p));
        // The Parsed fields in order are id, version, API level, Minecraft range, items, entries
        // and hash. Only the API level (3, above the client's 2) differs from the demo.
        assertEquals("needs cosmetics API level 3, this client has 2", PackLoader.incompatibility(
                new PackLoader.Parsed("demo", 1, 3, null, p.items(), p.entries(), p.contentHash())));
        // Same API level as the demo; only the Minecraft range is set, to one the running game is
        // outside.
        assertEquals("built for Minecraft >=27, running 26.2", PackLoader.incompatibility(
                new PackLoader.Parsed("demo", 1, 2, ">=27", p.items(), p.entries(), p.contentHash())));

        // Every copy of one build hashes alike: the session mark is left out.
        Map<String, byte[]> stamped = demoEntries();
        // The stamp entry is added to the map, yet the hash computed over the other entries comes
        // out the same.
        stamped.put(PackLoader.STAMP_ENTRY, text("copy-42"));
        assertEquals(p.contentHash(), PackLoader.parse(jar(stamped)).contentHash());
    }

    @Test
    void anItemNamingAHostClassIsRefused() throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        // The item's class is one the test classpath already has, and its bytes are copied in from
        // that classpath.
        entries.put("pack.json", text("{\"id\": \"host\", \"items\": [{\"id\": \"host_piece\", \"class\": \"dev.dorlavio.packs.host.HostPiece\"}]}"));
        try (var in = PacksTest.class.getResourceAsStream("/dev/dorlavio/packs/host/HostPiece.class")) {
            entries.put("dev/dorlavio/packs/host/HostPiece.class", in.readAllBytes());
        }
        PackLoader.Parsed p = PackLoader.parse(jar(entries));
        // Installing refuses the item because its class resolves outside the pack. The texture
        // sink, taking namespace, path and PNG, does nothing.
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> PackLoader.install(p, (ns, path, png) -> { }));
        assertEquals("dev.dorlavio.packs.host.HostPiece is not a pack class", e.getMessage());
    }

    // ---- the demo pack ----

    static Map<String, byte[]> demoEntries() {
        // Returned mutable so tests can add entries to a copy. pack.json comes first, and it
        // declares one compiled item and two data items.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        entries.put("pack.json", text("""
                {"id": "demo", "version": 1, "apiLevel": 2, "items": [
                  {"id": "demo_halo", "class": "dev.dorlavio.packs.demo.Halo"},
                  {"id": "demo_cap", "data": true},
                  {"id": "demo_broken", "data": true}]}"""));
        entries.put("dev/dorlavio/packs/demo/Halo.class", halo());
        // Data items are found by id under assets/cinder/cosmetics/<id>/.
        String cap = "assets/cinder/cosmetics/demo_cap/";
        entries.put(cap + "cosmetic.json", text("{\"id\": \"demo_cap\", \"slot\": \"head\"}"));
        entries.put(cap + "model.geo.json", text("""
                {"format_version": "1.12.0", "minecraft:geometry": [{"description": {"identifier": "geometry.demo_cap"},
                 "bones": [{"name": "cap", "pivot": [0, 24, 0], "cubes": [{"origin": [-4, 31, -4], "size": [8, 2, 8], "uv": [0, 0]}]}]}]}"""));
        try (var in = PacksTest.class.getResourceAsStream("/assets/cinder/cosmetics/ember_wings/texture.png")) {
            entries.put(cap + "texture.png", in.readAllBytes());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // A descriptor alone, with a slot outside the allowed set, to show the stub fallback.
        entries.put("assets/cinder/cosmetics/demo_broken/cosmetic.json", text("{\"id\": \"demo_broken\", \"slot\": \"hat\"}"));
        return entries;
    }

    /** {@code dev.dorlavio.packs.demo.Halo}: a compiled cosmetic the host does not have. */
    static byte[] halo() {
        // COMPUTE_MAXS makes ASM work out stack and local sizes, so the visitMaxs(0, 0) calls
        // below are only placeholders. The class targets Java 21 and implements Cosmetic.
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V21, Opcodes.ACC_PUBLIC, "dev/dorlavio/packs/demo/Halo", null, "java/lang/Object",
                new String[] {"dev/dorlavio/client/api/cosmetics/Cosmetic"});
        MethodVisitor init = cw.visitMethod(Opcodes.ACC_PUBLIC, "<init>", "()V", null, null);
        // The constructor only calls Object's constructor.
        init.visitVarInsn(Opcodes.ALOAD, 0);
        init.visitMethodInsn(Opcodes.INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        init.visitInsn(Opcodes.RETURN);
        init.visitMaxs(0, 0);
        MethodVisitor id = cw.visitMethod(Opcodes.ACC_PUBLIC, "id", "()Ljava/lang/String;", null, null);
        id.visitLdcInsn("demo_halo");
        id.visitInsn(Opcodes.ARETURN);
        id.visitMaxs(0, 0);
        // slot() returns the HEAD constant read from the API enum.
        MethodVisitor slot = cw.visitMethod(Opcodes.ACC_PUBLIC, "slot", "()Ldev/dorlavio/client/api/cosmetics/CosmeticSlot;", null, null);
        slot.visitFieldInsn(Opcodes.GETSTATIC, "dev/dorlavio/client/api/cosmetics/CosmeticSlot", "HEAD",
                "Ldev/dorlavio/client/api/cosmetics/CosmeticSlot;");
        slot.visitInsn(Opcodes.ARETURN);
        slot.visitMaxs(0, 0);
        cw.visitEnd();
        return cw.toByteArray();
    }

    static byte[] jar(Map<String, byte[]> entries) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the zip stream writes the central directory, so the bytes are only taken after
        // the try block ends.
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
