package dev.dorlavio.client.cosmetics.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.api.cosmetics.Cosmetic;
import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.avatar.AvatarContexts;
import dev.dorlavio.client.bedrock.animation.AnimationLibrary;
import dev.dorlavio.client.bedrock.animation.AnimationStateMachine;
import dev.dorlavio.client.bedrock.geometry.BedrockGeometryParser;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.bedrock.geometry.RawGeometry;
import dev.dorlavio.client.cosmetics.CosmeticStub;
import dev.dorlavio.client.molang.MolangExpr;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Builds {@link DataCosmetic}s from index-listed folders, from the jar
 * and from installed packs. Classpath files and pack ZIP entries go
 * through one build path.
 *
 * <p>Apart from running out of memory, nothing here throws into the
 * caller: a broken cosmetic — unparseable, mis-identified, structurally
 * invalid — lands as a {@link CosmeticStub} with the failure in the log
 * and its slot kept when the descriptor was readable.
 */
public final class DataCosmeticLoader {
    /** The index of the cosmetics shipped on the classpath. */
    public static final String INDEX = "/assets/cinder/cosmetics/index.json";

    private DataCosmeticLoader() {
    }

    /**
     * The reference cosmetics shipped in the jar, listed by
     * {@code cosmetics/index.json}.
     */
    public static List<Cosmetic> fromJar() {
        List<Cosmetic> out = new ArrayList<>();
        for (String id : indexedIds()) {
            // Each indexed id loads on its own, so one broken folder becomes a stub in the list
            // and the rest still load; the output keeps index order.
            out.add(load(id, name -> classpath("/assets/cinder/cosmetics/" + id + "/" + name)));
        }
        return out;
    }

    /**
     * A data cosmetic from an installed pack's ZIP entries
     * ({@code assets/cinder/cosmetics/<id>/...}).
     */
    public static Cosmetic fromPack(String id, Map<String, byte[]> entries) {
        String prefix = "assets/cinder/cosmetics/" + id + "/";
        // Entry names are looked up verbatim under this prefix; a file absent from the map reads
        // as null, which the build treats like a missing file.
        return load(id, name -> entries.get(prefix + name));
    }

    /**
     * Build one cosmetic from a folder supplied as a file-name → bytes
     * lookup. Any failure becomes a logged {@link CosmeticStub}.
     */
    public static Cosmetic load(String id, Files files) {
        String source = "cosmetics/" + id + "/cosmetic.json";
        CosmeticDescriptor descriptor = null;
        try {
            byte[] json = files.read("cosmetic.json");
            if (json == null) {
                throw new DescriptorException(source, "no cosmetic.json");
            }
            descriptor = CosmeticDescriptor.parse(
                    new String(json, StandardCharsets.UTF_8), source);
            // The folder name is the identity: a descriptor declaring another id is rejected, so
            // two folders cannot both claim one cosmetic.
            if (!descriptor.id().equals(id)) {
                throw new DescriptorException(source, "declares id '"
                        + descriptor.id() + "' but lives in '" + id + "'");
            }
            return build(descriptor, files);
        } catch (Throwable e) {
            // Running out of memory is the one failure rethrown; everything else, including other
            // Errors, is logged and turned into a stub.
            if (e instanceof OutOfMemoryError oom) {
                throw oom;
            }
            DorlavioClient.LOGGER.error("Dorlavio data cosmetic '{}' skipped: {}",
                    id, e.toString());
            // The slot falls back to HEAD only when the descriptor never parsed; once it parsed,
            // the stub keeps the declared slot even if the build failed later.
            return new CosmeticStub(id, descriptor == null
                    ? CosmeticSlot.HEAD : descriptor.slot());
        }
    }

    private static DataCosmetic build(CosmeticDescriptor d, Files files)
            throws Exception {
        // Geometry — picked by identifier when the descriptor names one,
        // otherwise the first geometry in the file.
        byte[] geoBytes = files.read(d.geometryFile());
        if (geoBytes == null) {
            throw new DescriptorException(d.id(),
                    "geometry " + d.geometryFile() + " is missing");
        }
        String geoSource = "cosmetics/" + d.id() + "/" + d.geometryFile();
        String geoJson = new String(geoBytes, StandardCharsets.UTF_8);
        List<RawGeometry> all = BedrockGeometryParser.parse(geoJson, geoSource);
        // With no identifier the first geometry is taken; an empty file list fails here and
        // becomes a stub.
        RawGeometry raw = d.geometryIdentifier() == null
                ? all.get(0)
                : BedrockGeometryParser.byIdentifier(all, d.geometryIdentifier());

        // Build once up front: a bad model fails here, and the probe
        // reports what loaded.
        GeometryModel probe = GeometryModel.of(raw);

        // Animation clips; missing files are skipped.
        AnimationLibrary animations = new AnimationLibrary(
                AvatarContexts.scripts().parser());
        // Animation files that are absent are skipped silently, unlike geometry and texture, which
        // are required.
        for (String file : d.animationFiles()) {
            byte[] bytes = files.read(file);
            if (bytes == null) {
                continue;
            }
            animations.load(new String(bytes, StandardCharsets.UTF_8),
                    "cosmetics/" + d.id() + "/" + file);
        }

        // State machine — parsed against the loaded animations.
        AnimationStateMachine machine = d.stateMachine() == null ? null
                : AnimationStateMachine.parse(d.stateMachine(),
                        "cosmetics/" + d.id() + "/cosmetic.json", animations);

        MolangExpr init = null;
        // A blank init script counts as none and compiles nothing.
        if (d.init() != null && !d.init().isBlank()) {
            init = AvatarContexts.scripts().compile(d.init());
        }

        // Textures — registered straight into the texture manager.
        byte[] texture = files.read(d.textureFile());
        if (texture == null) {
            throw new DescriptorException(d.id(),
                    "texture " + d.textureFile() + " is missing");
        }
        // The geometry's texture_height decides how many frames a
        // vertical sheet holds; without texture metadata the image is
        // registered as a single static texture.
        CosmeticDescriptor.TextureMeta meta = d.textureMeta();
        // Without metadata the frametime is 1 and interpolation off, matching a single static
        // texture.
        int frametime = meta == null ? 1 : meta.frametime();
        boolean interpolate = meta != null && meta.interpolate();
        Identifier[] frames = meta == null
                ? new Identifier[]{DataTextures.register(d.id(), d.textureFile(), texture)}
                : DataTextures.registerFrames(d.id(), d.textureFile(), texture,
                        probe.textureHeight(), frametime, interpolate);

        Identifier[] emissive = null;
        if (d.emissiveFile() != null) {
            byte[] mask = files.read(d.emissiveFile());
            if (mask == null) {
                DorlavioClient.LOGGER.warn("Dorlavio data cosmetic {}: emissive "
                        + "{} is missing — drawing without it", d.id(), d.emissiveFile());
            } else {
                // The mask sheet is cut with the same frame settings as
                // the texture.
                emissive = meta == null
                        ? new Identifier[]{DataTextures.register(d.id(), d.emissiveFile(), mask)}
                        : DataTextures.registerFrames(d.id(), d.emissiveFile(), mask,
                                probe.textureHeight(), frametime, interpolate);
                // Allowed shapes are an equal frame count or a one-frame mask; e.g. texture 4
                // frames with mask 2 is cut down to the mask's first frame.
                if (emissive.length != frames.length && emissive.length != 1) {
                    // A single static mask over an animated surface is
                    // allowed; any other mismatch falls back to the
                    // mask's first frame.
                    DorlavioClient.LOGGER.warn("Dorlavio data cosmetic {}: emissive "
                            + "has {} frame(s), texture {} — the mask will show its "
                            + "first frame only", d.id(), emissive.length, frames.length);
                    emissive = new Identifier[]{emissive[0]};
                }
            }
        }

        // hide_vanilla has no effect of its own beyond this log line.
        if (!d.hideVanilla().isEmpty()) {
            // Only logged: the cape layer follows from the BACK slot, the
            // hat layer from the HEAD slot.
            DorlavioClient.LOGGER.info("Dorlavio data cosmetic {}: compatibility.hide_vanilla {} — CAPE_LAYER follows from the BACK slot, HAT_LAYER from the HEAD slot",
                    d.id(), d.hideVanilla());
        }

        // The probe model supplies the bone and quad counts reported here.
        DorlavioClient.LOGGER.info("Dorlavio data cosmetic {} loaded — {} bones, {} quads, {} animation(s), {} option(s), {} texture frame(s), api {}",
                d.id(), probe.bones().size(), probe.quadCount(),
                animations.size(), d.options().size(), frames.length,
                2);

        return new DataCosmetic(d, raw, geoSource, animations, machine,
                init, frames, emissive);
    }

    /** The ids listed by the index of the copy on the classpath. */
    public static List<String> indexedIds() {
        List<String> ids = new ArrayList<>();
        byte[] bytes = classpath(INDEX);
        if (bytes == null) {
            return ids; // no index means no shipped cosmetics
        }
        try {
            JsonObject root = JsonParser.parseString(
                    new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            // A missing or non-array "cosmetics" key yields an empty list without an error; a
            // non-string entry throws and drops the whole index.
            if (root.get("cosmetics") instanceof JsonArray arr) {
                for (JsonElement el : arr) {
                    ids.add(el.getAsString());
                }
            }
        } catch (RuntimeException e) {
            DorlavioClient.LOGGER.error("Dorlavio data cosmetics: {} unreadable — {}",
                    INDEX, e.toString());
        }
        return ids;
    }

    static byte[] classpath(String resource) {
        // Resources resolve relative to this class's loader, and try-with-resources closes the
        // stream on every path.
        try (InputStream in = DataCosmeticLoader.class.getResourceAsStream(resource)) {
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            int n;
            // read returns -1 at end of stream; stopping at anything not above zero ends the copy.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (Exception e) {
            DorlavioClient.LOGGER.warn("Dorlavio data cosmetics: {} unreadable — {}",
                    resource, e.toString());
            return null;
        }
    }

    /** A named-file lookup over one folder or one ZIP entry prefix. */
    @FunctionalInterface
    public interface Files {
        byte[] read(String name);
    }
}
