package dev.dorlavio.client.packs;

import dev.dorlavio.client.DorlavioClient;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import net.minecraft.client.Minecraft;

/**
 * Pack thumbnails for Cinder's hub - the real {@code pack.png} for installed packs, and the
 * icon URL for search results.
 *
 * <p>Decoded off-thread into plain {@link BufferedImage}s; the screen registers its own texture
 * from what this hands it.
 */
public final class PackIcons {

    /**
     * Only successfully decoded images are cached. A null or failed load leaves no entry here.
     */
    private static final Map<String, BufferedImage> READY = new ConcurrentHashMap<>();
    /**
     * A key is never removed, so a failed load is not retried for the rest of the session. The
     * placeholder stays.
     */
    private static final Set<String> REQUESTED = ConcurrentHashMap.newKeySet();
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "dorlavio-pack-icons");
        t.setDaemon(true);
        return t;
    });

    /** Client for remote icons; decoding goes through Java2D (plus webp, when available). */
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NORMAL)
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    /**
     * Hard ceiling for a remote icon, checked while STREAMING it in - not after a full download -
     * so one hostile or buggy response cannot make the client buffer without bound.
     */
    private static final int MAX_ICON_BYTES = 8 * 1024 * 1024;
    /** A decompression-bomb guard: reject anything whose DECLARED dimensions are absurd. */
    private static final long MAX_ICON_PIXELS = 4096L * 4096L;

    static {
        // Adds webp to Java2D's formats. Best-effort: if it is absent, webp icons fall back to
        // monograms.
        try {
            javax.imageio.spi.IIORegistry r = javax.imageio.spi.IIORegistry.getDefaultInstance();
            // registerServiceProvider adds readers globally to ImageIO, and this runs once per
            // class load.
            r.registerServiceProvider(new com.twelvemonkeys.imageio.plugins.webp.WebPImageReaderSpi());
        } catch (Throwable t) {
            DorlavioClient.LOGGER.warn("Dorlavio packs: webp reader unavailable ({}) "
                    + "— webp icons fall back to monograms", t.toString());
        }
    }

    private PackIcons() {}

    /**
     * The icon for a pack in the resource pack repository, read from its own {@code pack.png}.
     * Returns null until loaded; {@code onReady} runs on the client thread once it is.
     */
    public static BufferedImage installed(String packId, Runnable onReady) {
        return get("pack:" + packId, () -> {
            net.minecraft.server.packs.repository.Pack pack =
                    Minecraft.getInstance().getResourcePackRepository().getPack(packId);
            // A pack that disappeared from the repository yields null, which just keeps the
            // placeholder.
            if (pack == null) return null;
            try (net.minecraft.server.packs.PackResources resources = pack.open()) {
                net.minecraft.server.packs.resources.IoSupplier<InputStream> supplier =
                        resources.getRootResource("pack.png");
                if (supplier == null) return null;
                try (InputStream in = supplier.get()) {
                    // Installed icons skip the byte and pixel caps that apply to remote icons.
                    return javax.imageio.ImageIO.read(in);
                }
            }
        }, onReady);
    }

    /**
     * The icon for a search result, fetched from {@code url}. Only Modrinth-controlled hosts are
     * fetched: the URL arrives inside a remote reply. The byte-size cap in {@link #readCapped}
     * bounds the memory spent on it.
     */
    public static BufferedImage remote(String url, Runnable onReady) {
        if (url == null || url.isEmpty()) return null;
        // The host check runs before any network I/O, so an off-host icon URL never reaches the
        // worker.
        if (!ModrinthBrowse.isModrinthCdn(url)) return null;
        return get("url:" + url, () -> {
            // This request sends no User-Agent, unlike the API calls.
            var res = HTTP.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofSeconds(15))
                            .GET()
                            .build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            if (res.statusCode() != 200) return null;
            byte[] data = readCapped(res.body(), MAX_ICON_BYTES);
            return decodeCapped(data);
        }, onReady);
    }

    /**
     * Drains {@code body}, throwing once more than {@code maxBytes} have arrived - counting bytes
     * as they land, so an oversized response is rejected mid-download rather than fully buffered.
     */
    private static byte[] readCapped(InputStream body, int maxBytes) throws IOException {
        try (InputStream in = body) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int total = 0;
            int n;
            while ((n = in.read(buf)) >= 0) {
                total += n;
                if (total > maxBytes) {
                    throw new IOException("icon exceeds " + maxBytes + " bytes");
                }
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    /**
     * Decodes an icon whose bytes are already bounded, rejecting a declared-dimension bomb: a
     * small header can declare a canvas far larger than its byte count suggests.
     */
    private static BufferedImage decodeCapped(byte[] data) throws IOException {
        // The header is read before any pixel data is allocated.
        try (ImageInputStream iis = ImageIO.createImageInputStream(new java.io.ByteArrayInputStream(data))) {
            if (iis == null) return null;
            Iterator<ImageReader> readers = ImageIO.getImageReaders(iis);
            if (!readers.hasNext()) return null;
            ImageReader reader = readers.next();
            try {
                reader.setInput(iis);
                // Width times height is computed in long to avoid int overflow. Example:
                // 65536x65536 exceeds the 16,777,216-pixel limit.
                long pixels = (long) reader.getWidth(0) * (long) reader.getHeight(0);
                if (pixels > MAX_ICON_PIXELS) {
                    throw new IOException("icon too large: " + reader.getWidth(0)
                            + "x" + reader.getHeight(0));
                }
                return reader.read(0);
            } finally {
                // The reader is disposed even when the size check throws.
                reader.dispose();
            }
        }
    }

    private static BufferedImage get(String key, Callable<BufferedImage> loader, Runnable onReady) {
        BufferedImage image = READY.get(key);
        if (image != null) return image;
        // add returns true only for the first caller, so each key is loaded at most once even
        // across frames.
        if (REQUESTED.add(key)) {
            WORKER.submit(() -> {
                try {
                    BufferedImage loaded = loader.call();
                    if (loaded != null) {
                        READY.put(key, shrink(loaded));
                        // onReady only runs on success. A failed icon never notifies the screen.
                        Minecraft.getInstance().execute(onReady);
                    }
                } catch (Exception e) {
                    DorlavioClient.LOGGER.debug("Dorlavio packs: icon {} failed: {}", key, e.toString());
                }
            });
        }
        return null;
    }

    /**
     * Downsizes images larger than 128px to 96px on the long edge, with one bilinear pass, before
     * caching them.
     */
    private static BufferedImage shrink(BufferedImage src) {
        int max = Math.max(src.getWidth(), src.getHeight());
        // Icons of 128px or less are cached as they are, so their size is preserved.
        if (max <= 128) return src;
        // Example: 512x256 scales by 96/512 and gives 96x48. The max(1, …) keeps a 1000x2 strip
        // from reaching zero height.
        float f = 96f / max;
        int w = Math.max(1, Math.round(src.getWidth() * f));
        int h = Math.max(1, Math.round(src.getHeight() * f));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = out.createGraphics();
        g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION,
                java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(src, 0, 0, w, h, null);
        g.dispose();
        return out;
    }
}
