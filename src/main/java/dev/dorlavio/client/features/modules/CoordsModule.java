/*
 * Draws a HUD card with the player's block coordinates, a cardinal facing letter and, when the
 * biome option is on, the biome name on a second line. widthDp, contentKey and paint each call
 * refresh first, so whichever runs first in a frame fills the shared cache of strings and measured
 * widths. The cache is rebuilt only when the block position, facing, biome option or level
 * changes. Card width is derived from those cached widths, and paint reuses them to place the
 * text.
 */
package dev.dorlavio.client.features.modules;

import dev.dorlavio.client.features.HudAnchor;
import dev.dorlavio.client.features.HudModule;
import dev.dorlavio.client.features.ModuleOption;

import java.awt.Graphics2D;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;

/**
 * Coordinates: an "xyz" label, the block coordinates and the compass letter on
 * one row, with an optional biome line underneath, all inside {@link #plate}.
 *
 * <p>The facing comes from {@link net.minecraft.world.entity.player.Player#getDirection()},
 * so only the cardinal letter is shown, no degrees.
 */
public final class CoordsModule extends HudModule {

    /**
     * Left edge, in dp, of the value column. Both the coordinates and the biome line start here,
     * and paint multiplies it by the scale s.
     */
    private static final float VALUE_X = 44f;
    private static final float PAD_R = 12f;
    private static final float GAP = 10f; // compass letter ↔ coordinates
    private static final float BIOME_MAX = 150f; // cap on how much the biome line widens the card

    public CoordsModule() {
        super("coords", "Coordinates",
                "Where you are and which way you're facing.");
    }

    @Override
    public List<ModuleOption> options() {
        return List.of(
                ModuleOption.bool("biome", "Biome", false));
    }

    @Override
    public HudAnchor defaultAnchor() {
        return HudAnchor.BOTTOM_LEFT;
    }

    @Override
    public float defaultScale() {
        return 1.15f;
    }

    // ---- measure ------------------------------------------------------------

    @Override
    public float widthDp(Minecraft mc) {
        refresh(mc);
        // The top row is label column + coordinates + gap + letter + right padding. For example,
        // 80dp coordinates and a 10dp letter give 44+80+10+10+12 = 156, so the 208 floor wins.
        float top = VALUE_X + cachedCoordsDp + GAP + cachedFacingDp + PAD_R;
        if (!boolOption("biome"))
            return Math.max(208f, top);
        // A long biome name widens the card by at most BIOME_MAX. A 200dp name counts as 150,
        // giving 44+150+12 = 206, which is still under the 236 floor used with the biome line.
        float bottom = VALUE_X + Math.min(BIOME_MAX, cachedBiomeDp) + PAD_R;
        return Math.max(236f, Math.max(top, bottom));
    }

    @Override
    public float heightDp(Minecraft mc) {
        // The biome line adds 16dp below the coordinate row.
        return boolOption("biome") ? 50f : 34f;
    }

    // ---- content ------------------------------------------------------------

    private String coordsLine(Minecraft mc) {
        var player = mc.player;
        // Locale.ROOT keeps ASCII digits whatever the default locale is. floor rather than a plain
        // cast keeps negative coordinates on the right block: -0.5 becomes -1, not 0.
        return String.format(Locale.ROOT, "%d  %d  %d",
                (int) Math.floor(player.getX()),
                (int) Math.floor(player.getY()),
                (int) Math.floor(player.getZ()));
    }

    private String facingLine(Minecraft mc) {
        var direction = mc.player.getDirection();
        String arrow = switch (direction) {
            case NORTH -> "N";
            case SOUTH -> "S";
            case EAST -> "E";
            case WEST -> "W";
            // The default arm covers the remaining Direction constants, UP and DOWN.
            default -> "?";
        };
        return arrow;
    }

    private String biomeLine(Minecraft mc) {
        return biomeName(mc);
    }

    /** The biome path under the player, prettified; "" before any world loads. */
    static String biomeName(Minecraft mc) {
        if (mc.level == null || mc.player == null)
            return "";
        var holder = mc.level.getBiome(mc.player.blockPosition());
        // A holder without a registry key yields "" instead of a name.
        return holder.unwrapKey()
                .map(key -> prettify(key.identifier().getPath()))
                .orElse("");
    }

    /** {@code "lush_caves"} -> {@code "Lush Caves"}. */
    private static String prettify(String path) {
        var out = new StringBuilder(path.length());
        boolean upper = true;
        // Each underscore becomes a space and capitalizes the next character. Other characters
        // keep their case, and a double underscore gives two spaces.
        for (char c : path.toCharArray()) {
            if (c == '_') {
                out.append(' ');
                upper = true;
            } else {
                out.append(upper ? Character.toUpperCase(c) : c);
                upper = false;
            }
        }
        return out.toString();
    }

    // ---- cached paint state (no allocation steady-state) --------------------

    private int lastX = Integer.MIN_VALUE, lastY, lastZ;
    private Direction lastDir;
    private boolean lastBiome;
    /**
     * Compared by reference, so entering another level forces a rebuild even at identical
     * coordinates.
     */
    private Object lastLevel;
    private String cachedCoords = "", cachedFacing = "?", cachedBiome = "", cachedKey = "";
    private float cachedCoordsDp, cachedFacingDp, cachedBiomeDp;
    /**
     * Stays false until the first rebuild, so the first call fills the cache even if the position
     * happens to match the initial last values.
     */
    private boolean measured;

    private void refresh(Minecraft mc) {
        var player = mc.player;
        // Without a player the cache keeps its previous contents, initially "" and "?".
        if (player == null)
            return;

        int x = (int) Math.floor(player.getX());
        int y = (int) Math.floor(player.getY());
        int z = (int) Math.floor(player.getZ());
        var dir = player.getDirection();
        boolean biome = boolOption("biome");
        // Nothing visible changed, so the cached strings and widths are reused without allocating.
        if (measured && x == lastX && y == lastY && z == lastZ && dir == lastDir
                && biome == lastBiome && mc.level == lastLevel)
            return;
        measured = true;
        lastX = x;
        lastY = y;
        lastZ = z;
        lastDir = dir;
        lastBiome = biome;
        lastLevel = mc.level;

        cachedCoords = coordsLine(mc);
        cachedFacing = facingLine(mc);
        cachedBiome = biome ? biomeLine(mc) : "";
        // Changes whenever any shown text changes, which is what contentKey reports.
        cachedKey = cachedCoords + cachedFacing + cachedBiome;
        cachedCoordsDp = valueDp(cachedCoords);
        cachedFacingDp = labelDp(cachedFacing);
        cachedBiomeDp = subDp(cachedBiome);
    }

    @Override
    public Object contentKey(Minecraft mc) {
        refresh(mc);
        return cachedKey;
    }

    // ---- paint (vector) -----------------------------------------------------

    @Override
    public void paint(Graphics2D g, Minecraft mc, float w, float h, float s) {
        refresh(mc);
        boolean biome = boolOption("biome");
        plate(g, w, h, s);

        // With no biome line the rows are vertically centered, so everything
        // shares `cy`; a biome line anchors the block to the card top instead.
        float cy = biome ? 17f * s : h / 2f;
        // Right edge for the right-aligned facing letter.
        float compassX = w - PAD_R * s;

        label(g, "xyz", PAD_R * s, cy, s);
        // The coordinates may extend from VALUE_X up to GAP before the facing letter, all scaled
        // by s.
        value(g, cachedCoords, VALUE_X * s, cy, s,
                (compassX - (cachedFacingDp + GAP) * s) - VALUE_X * s);
        labelRight(g, cachedFacing, compassX, cy, s);
        if (biome)
            sub(g, cachedBiome, VALUE_X * s, 37f * s, s, w - (VALUE_X + PAD_R) * s);
    }
}
