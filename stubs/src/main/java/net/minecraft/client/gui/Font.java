// Stand-in for the game's net.minecraft.client.gui.Font: not the real game; widths and drawing use
// one plain java.awt font (9 GUI pixels a line) instead of the game's glyph atlases, except for the
// characters that a "bitmap" provider of a style's font (assets/NS/font/PATH.json) gives an image.
package net.minecraft.client.gui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

public class Font {
    static final java.awt.Font AWT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 8);
    private static final FontMetrics METRICS;
    static final int ASCENT;
    /** The bitmap glyphs of each font a style names, by code point, read once from the class path. */
    private static final Map<Identifier, Map<Integer, Glyph>> BITMAPS = new ConcurrentHashMap<>();

    static {
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        var g = scratch.createGraphics();
        METRICS = g.getFontMetrics(AWT);
        g.dispose();
        ASCENT = Math.min(8, METRICS.getAscent());
    }

    public final int lineHeight = 9;

    /** A bitmap glyph: its cell of the provider's image, drawn as is at {@code width} x {@code height}
     *  GUI pixels with its top {@code ascent} above the baseline; it advances {@code width + 1}. */
    record Glyph(BufferedImage image, int width, int height, int ascent) {}

    public int width(String text) {
        return text == null ? 0 : METRICS.stringWidth(text);
    }

    public int width(Component text) {
        return width(runs(text));
    }

    /** The width of the runs {@link #runs} gives. */
    int width(List<Object> runs) {
        int width = 0;
        for (Object run : runs) width += advance(run);
        return width;
    }

    /** How far a run moves the pen: a glyph its width plus 1, a string its awt width. */
    int advance(Object run) {
        return run instanceof Glyph glyph ? glyph.width() + 1 : width((String) run);
    }

    /** The text as drawn, in order: bitmap glyphs, and strings of awt text between them. */
    static List<Object> runs(Component text) {
        List<Object> runs = new ArrayList<>();
        StringBuilder plain = new StringBuilder();
        if (text != null) pieces(text, Style.EMPTY, runs, plain);
        if (!plain.isEmpty()) runs.add(plain.toString());
        return runs;
    }

    /** Each piece as getString joins them (own text, then siblings), with the style it inherits. */
    private static void pieces(Component text, Style parent, List<Object> runs, StringBuilder plain) {
        Style style = text.getStyle().applyTo(parent);
        text.getContents().text().codePoints().forEach(cp -> {
            Glyph glyph = style.getFont() instanceof FontDescription.Resource font
                    ? BITMAPS.computeIfAbsent(font.id(), Font::bitmaps).get(cp) : null;
            if (glyph == null) {
                plain.appendCodePoint(cp);
                return;
            }
            if (!plain.isEmpty()) runs.add(plain.toString());
            plain.setLength(0);
            runs.add(glyph);
        });
        for (Component sibling : text.getSiblings()) pieces(sibling, style, runs, plain);
    }

    /** The glyphs of the font's "bitmap" providers (other types are not read): each string of
     *  "chars" is a row of equal cells of the image "file" (NS:PATH under assets/NS/textures/). */
    private static Map<Integer, Glyph> bitmaps(Identifier font) {
        Map<Integer, Glyph> glyphs = new HashMap<>();
        ClassLoader loader = Font.class.getClassLoader();
        String json = "assets/" + font.getNamespace() + "/font/" + font.getPath() + ".json";
        try (InputStream in = loader.getResourceAsStream(json)) {
            if (in == null) return glyphs;
            for (JsonElement el : JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("providers")) {
                JsonObject provider = el.getAsJsonObject();
                if (!"bitmap".equals(provider.get("type").getAsString())) continue;
                String file = provider.get("file").getAsString();
                int colon = file.indexOf(':');
                BufferedImage image;
                String png = "assets/" + (colon < 0 ? "minecraft" : file.substring(0, colon)) + "/textures/"
                        + file.substring(colon + 1);
                try (InputStream bytes = loader.getResourceAsStream(png)) {
                    image = ImageIO.read(bytes);
                }
                JsonArray rows = provider.getAsJsonArray("chars");
                int height = provider.has("height") ? provider.get("height").getAsInt() : 8;
                int ascent = provider.get("ascent").getAsInt();
                int cellHeight = image.getHeight() / rows.size();
                for (int r = 0; r < rows.size(); r++) {
                    int[] chars = rows.get(r).getAsString().codePoints().toArray();
                    int cellWidth = image.getWidth() / chars.length;
                    for (int c = 0; c < chars.length; c++) {
                        // The first provider that has a character keeps it.
                        BufferedImage cell = image.getSubimage(c * cellWidth, r * cellHeight, cellWidth, cellHeight);
                        // The game advances a bitmap glyph by its rightmost non-transparent
                        // column, scaled, plus 1; this stub scales the whole cell width, so narrow
                        // glyphs advance further here.
                        glyphs.putIfAbsent(chars[c],
                                new Glyph(cell, Math.round(cellWidth * (float) height / cellHeight), height, ascent));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return glyphs;
    }

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }
}
