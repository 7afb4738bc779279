package dev.dorlavio.client.cosmetics.data;

import com.mojang.blaze3d.platform.NativeImage;

import dev.dorlavio.client.DorlavioClient;
import dev.dorlavio.client.cosmetics.PngHeader;

import java.io.IOException;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

/**
 * Registers data-cosmetic textures from raw PNG bytes.
 *
 * <p>The PNG is rejected on its declared width/height BEFORE the decoder
 * allocates a single pixel — {@link NativeImage#read} expands to 4 bytes
 * per pixel, so a crafted 8192×8192 file would commit 256 MiB in one
 * call.
 */
public final class DataTextures {
    /**
     * The hard ceiling for data-cosmetic textures: 4096² RGBA allocates
     * 64 MiB per sheet, and animated sheets multiply by the frame count.
     */
    public static final int MAX_TEXTURE_SIZE = 4096;

    /** The most uploaded frames one animated sheet may expand into,
     *  after {@code frametime} sub-frames are counted. */
    public static final int MAX_EXPANDED_FRAMES = 512;

    private DataTextures() {
    }

    /**
     * Register one texture and return its id. Throws
     * {@link IOException} for anything the cosmetic loader must reject:
     * bad signature, missing IHDR, oversize dimensions, decoder failure.
     */
    public static Identifier register(String cosmeticId, String name, byte[] png)
            throws IOException {
        Identifier id = idFor(cosmeticId, name);
        // The header check runs before NativeImage.read so an oversize image is rejected before
        // any pixel buffer is allocated.
        PngHeader.require(png, MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE,
                "cosmetic texture " + cosmeticId + "/" + name);
        upload(id, NativeImage.read(png));
        return id;
    }

    /**
     * Register an animated sheet. Vertical-strip sheets hold
     * {@code height / frameHeight} frames of {@code frameHeight} rows.
     * A height that is not a multiple → a static image.
     *
     * <p>{@code frametime} and {@code interpolate} shape the frame table:
     * with {@code interpolate}, each frame gets {@code frametime}
     * sub-frames blending toward the next frame. The expanded count is
     * bounded by {@link #MAX_EXPANDED_FRAMES}.
     *
     * @return one id per uploaded frame, in frame order — a single
     *         element for a static image, so callers hold one shape
     */
    public static Identifier[] registerFrames(String cosmeticId, String name,
            byte[] png, int frameHeight, int frametime, boolean interpolate)
            throws IOException {
        // Same bound as a single texture: the whole sheet, not one frame, must fit within
        // 4096×4096.
        PngHeader.require(png, MAX_TEXTURE_SIZE, MAX_TEXTURE_SIZE,
                "cosmetic sheet " + cosmeticId + "/" + name);
        NativeImage sheet = NativeImage.read(png);
        try {
            int frames = TextureFrames.frameCount(sheet.getHeight(), frameHeight);
            // A sheet whose height is not a multiple of the frame height uploads whole under the
            // plain name, without a frame suffix.
            if (frames <= 1) {
                Identifier id = idFor(cosmeticId, name);
                upload(id, sheet);
                // Clearing the reference stops the finally block from closing an image the
                // uploaded texture now owns.
                sheet = null; // ownership moved to the texture
                return new Identifier[]{id};
            }

            int ft = Math.max(1, frametime);
            int subs = interpolate ? ft : 1;
            // Counted in long, so a large frame count times frametime cannot overflow before the
            // limit check; e.g. 64 frames × frametime 10 = 640 is rejected.
            long expanded = (long) frames * subs;
            if (expanded > MAX_EXPANDED_FRAMES) {
                throw new IOException("cosmetic sheet " + cosmeticId + "/" + name
                        + " expands to " + expanded + " textures (" + frames
                        + " frames \u00d7 frametime " + ft + ") \u2014 the limit is "
                        + MAX_EXPANDED_FRAMES);
            }

            // Table layout is frame-major: index f*subs+s, so frame 2 sub-frame 1 at frametime 4
            // sits at 9.
            Identifier[] ids = new Identifier[frames * subs];
            int width = sheet.getWidth();
            for (int f = 0; f < frames; f++) {
                // The last frame blends toward frame 0, so looping stays smooth.
                int next = (f + 1) % frames;
                for (int s = 0; s < subs; s++) {
                    // Sub-frame 0 is this frame's own rows, verbatim;
                    // later ones blend toward the next frame by
                    // s / frametime.
                    NativeImage image = new NativeImage(width, frameHeight, false);
                    sheet.copyRect(image, 0, f * frameHeight, 0, 0,
                            width, frameHeight, false, false);
                    if (s > 0) {
                        blendToward(image, sheet, next * frameHeight,
                                TextureFrames.blend(s, ft));
                    }
                    // Registered as cosmetics/<id>/<name>.fN[sM].
                    int at = f * subs + s;
                    ids[at] = idFor(cosmeticId,
                            name + ".f" + f + (s > 0 ? "s" + s : ""));
                    upload(ids[at], image);
                }
            }
            return ids;
        } finally {
            if (sheet != null) {
                sheet.close();
            }
        }
    }

    /** Shorthand for frametime 1 without interpolation. */
    public static Identifier[] registerFrames(String cosmeticId, String name,
            byte[] png, int frameHeight) throws IOException {
        return registerFrames(cosmeticId, name, png, frameHeight, 1, false);
    }

    /**
     * Overwrite {@code image} with {@code (1-t)·self + t·sheet[rowOffset..]}
     * per channel. Weights scale to 256 and round.
     */
    static void blendToward(NativeImage image, NativeImage sheet,
            int rowOffset, float t) {
        int w = image.getWidth();
        int h = image.getHeight();
        // Weights total 256; t = 0.5 gives 128/128.
        int wb = Math.round(t * 256f);
        int wa = 256 - wb;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = image.getPixel(x, y);
                int b = sheet.getPixel(x, y + rowOffset);
                image.setPixel(x, y, mixLanes(a, b, wa, wb));
            }
        }
    }

    /**
     * Weighted blend of each 8-bit lane of two packed pixels, with
     * weights out of 256.
     */
    static int mixLanes(int a, int b, int wa, int wb) {
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int la = (a >>> shift) & 0xFF;
            int lb = (b >>> shift) & 0xFF;
            // The +128 rounds to nearest before the shift; e.g. lanes 0 and 255 at 128/128 give
            // 128.
            int mixed = (la * wa + lb * wb + 128) >>> 8;
            // Each lane clamps to 255 so it cannot carry into the lane above.
            out |= Math.min(255, mixed) << shift;
        }
        return out;
    }

    /**
     * The client-scope id for one of a cosmetic's textures:
     * {@code cinder:cosmetics/<id>/<name>}, with the name lower-cased and
     * unsupported characters replaced by underscores.
     */
    public static Identifier idFor(String cosmeticId, String name) {
        // Lower-casing and replacement can map different names to one id, e.g. "A b.png" and
        // "a_b.png"; the later registration replaces the earlier texture.
        String safe = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_./-]", "_");
        return Identifier.fromNamespaceAndPath("cinder",
                "cosmetics/" + cosmeticId + "/" + safe);
    }

    private static void upload(Identifier id, NativeImage image) {
        Minecraft.getInstance().getTextureManager()
                .register(id, new DynamicTexture(id::toString, image));
        DorlavioClient.LOGGER.debug("Dorlavio data cosmetics: texture {} ({}x{})",
                id, image.getWidth(), image.getHeight());
    }
}
