package dev.dorlavio.client.devtools;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;

/** Scene-photo composition for module cards: key out the studio plate, reweight, crop, and measure-to-fit. */
final class PhotoMatte {

    private PhotoMatte() {}

    // Backdrop colour that replaces the keyed-out plate.
    private static final int BG_R = 0x12;
    private static final int BG_G = 0x12;
    private static final int BG_B = 0x12;
    // Colour of the soft glow raised behind the subject; the backdrop blends towards it by lift().
    private static final int LIFT_R = 0x24;
    private static final int LIFT_G = 0x24;
    private static final int LIFT_B = 0x2A;

    /** Glow centre as fractions of the crop, and the reach its vertical radius is divided by. */
    private static final double LIFT_CX = 0.50;
    private static final double LIFT_CY = 0.44;
    private static final double LIFT_REACH = 0.50;

    /** Soft α ramp on the per-channel difference to the plate. */
    private static final int TOL_LO = 5;
    private static final int TOL_HI = 22;

    /** Empty gutter the subject keeps to every card edge, in shipped card pixels. */
    private static final int MARGIN_MIN = 90;
    private static final int MARGIN_TARGET = 102;

    /** Largest pull-back the fit search tries, and its step. */
    private static final double RESCALE_MAX = 1.80;
    private static final double RESCALE_STEP = 0.02;

    /** Frame width over this is the least hit count a row or column needs to count as subject. */
    private static final int SPECK_DIVISOR = 50;

    /** What compose measured. */
    record Shot(
            String summary,
            int left,
            int right,
            int top,
            int bottom,
            boolean clamped,
            double coverage,
            double rescale,
            int x0) {}

    /** Keys the hero frame against the plate, crops around the subject, writes the card and measures its margins.
     * Throws when the frames are unreadable or differ in size. */
    static Shot compose(Path heroPath, Path platePath, Path outPath, int outW, int outH) throws Exception {
        return compose(heroPath, platePath, outPath, outW, outH, null);
    }

    /** Cross-check form: the frame is cropped at {@code forcedX0} instead of around the subject. */
    static Shot compose(Path heroPath, Path platePath, Path outPath,
            int outW, int outH, Integer forcedX0) throws Exception {
        BufferedImage hero = ImageIO.read(heroPath.toFile());
        BufferedImage plate = ImageIO.read(platePath.toFile());
        if (hero == null || plate == null) throw new IllegalStateException("unreadable raw frames");
        if (hero.getWidth() != plate.getWidth() || hero.getHeight() != plate.getHeight()) {
            throw new IllegalStateException("raw frames differ in size: " + hero.getWidth() + "x" + hero.getHeight()
                    + " vs " + plate.getWidth() + "x" + plate.getHeight());
        }
        int w = hero.getWidth();
        int h = hero.getHeight();

        double cardAspect = outW / (double) outH;
        int cw, ch;
        // The crop is the largest window of card aspect that fits the frame. A 1920x1080 frame for
        // a 600x400 card is wider than 1.5, so it keeps all 1080 rows and 1620 columns.
        if ((double) w / h >= cardAspect) { ch = h; cw = (int) Math.round(h * cardAspect); }
        else { cw = w; ch = (int) Math.round(w / cardAspect); }

        int[] heroPx = hero.getRGB(0, 0, w, h, null, 0, w);
        int[] platePx = plate.getRGB(0, 0, w, h, null, 0, w);

        // Subtraction's alpha is the subject's footprint, and the footprint is where the crop goes.
        long covered = 0;
        int[] rowHits = new int[h];
        int[] colHits = new int[w];
        int rawMinX = w, rawMinY = h, rawMaxX = -1, rawMaxY = -1;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Only pixels past half opacity count as subject. With the 5..22 ramp, that means
                // a channel difference of 14 or more.
                if (alphaAt(heroPx, platePx, y * w + x) <= 0.5) continue;
                covered++;
                rowHits[y]++;
                colHits[x]++;
                rawMinX = Math.min(rawMinX, x); rawMaxX = Math.max(rawMaxX, x);
                rawMinY = Math.min(rawMinY, y); rawMaxY = Math.max(rawMaxY, y);
            }
        }

        // The subject's extent runs to the first dense column and row from each side,
        // so stray specks do not widen the box.
        int minRun = Math.max(8, w / SPECK_DIVISOR);
        // At least 8 hits are needed, and more on wide frames: a 1920-column frame needs 38.
        int minX = firstHit(colHits, minRun, true);
        int maxX = firstHit(colHits, minRun, false);
        int minY = firstHit(rowHits, minRun, true);
        int maxY = firstHit(rowHits, minRun, false);
        // This branch is also taken when nothing was keyed at all. The raw extent then keeps maxX
        // at -1, which the crop and the pull-back test read as no subject.
        if (maxX < 0 || maxY < 0) { // no dense line: fall back to the raw extent
            minX = rawMinX; maxX = rawMaxX; minY = rawMinY; maxY = rawMaxY;
        }

        // Horizontal crop is centred on the subject unless forced; the vertical crop is always centred.
        int wanted = maxX < 0 ? (w - cw) / 2 : (minX + maxX) / 2 - cw / 2;
        // The window must stay inside the frame, so even a forced offset is clamped to 0..w - cw.
        // Only an unforced crop reports the clamp.
        int x0 = Math.clamp(forcedX0 != null ? forcedX0 : wanted, 0, w - cw);
        int y0 = (h - ch) / 2;
        boolean clamped = forcedX0 == null && x0 != wanted;

        int[] window = new int[cw * ch];
        double liftCx = cw * 0.5;
        double liftCy = ch * LIFT_CY;
        double liftRx = cw * 0.5;
        // With a reach of 0.5, the vertical radius equals the distance to the nearer crop edge.
        // For ch 1080, the centre and radius are both 475.2, so the glow fades to zero exactly at
        // the top edge.
        double liftRy = Math.min(liftCy, ch - liftCy) * 0.5 / LIFT_REACH;
        for (int y = 0; y < ch; y++) {
            for (int x = 0; x < cw; x++) {
                int src = (y0 + y) * w + (x0 + x);
                int heroRgb = heroPx[src];
                int platteRgb = platePx[src];

                int heroR = heroRgb >> 16 & 0xFF;
                int heroG = heroRgb >> 8 & 0xFF;
                int heroB = heroRgb & 0xFF;
                int plateR = platteRgb >> 16 & 0xFF;
                int plateG = platteRgb >> 8 & 0xFF;
                int plateB = platteRgb & 0xFF;

                double lift = lift(x, y, liftCx, liftCy, liftRx, liftRy);
                // Each backdrop channel blends from the base colour at lift 0 to the glow colour
                // at lift 1.
                int tr = (int) Math.round(BG_R + (LIFT_R - BG_R) * lift);
                int tg = (int) Math.round(BG_G + (LIFT_G - BG_G) * lift);
                int tb = (int) Math.round(BG_B + (LIFT_B - BG_B) * lift);
                double alpha = alphaAt(heroPx, platePx, src);
                // Fully keyed pixels take the backdrop alone, since the hero colour there shows
                // only the plate.
                if (alpha <= 0.0) {
                    window[y * cw + x] = tr << 16 | tg << 8 | tb;
                    continue;
                }

                // This swaps the plate's share of the pixel for the backdrop's, weighted by
                // transparency. With α 0.5, hero 100, plate 80 and backdrop 18, the result is 100
                // + 0.5 × (18 − 80) = 69. At α 1 the hero pixel is kept as is.
                double keep = 1.0 - alpha;
                int r = clamp(heroR + keep * (tr - plateR));
                int g = clamp(heroG + keep * (tg - plateG));
                int b = clamp(heroB + keep * (tb - plateB));
                window[y * cw + x] = r << 16 | g << 8 | b;
            }
        }
        BufferedImage card = downscale(window, cw, ch, outW, outH);
        Files.createDirectories(outPath.getParent());
        ImageIO.write(card, "png", outPath.toFile());

        // Margins in shipped card px between the subject's dense extent and each card edge.
        double sx = outW / (double) cw;
        double sy = outH / (double) ch;
        int left = (int) ((minX - x0) * sx);
        int right = outW - (int) ((maxX - x0) * sx);
        int top = (int) ((minY - y0) * sy);
        int bottom = outH - (int) ((maxY - y0) * sy);

        // When the crop clamped or a margin is too tight, measure how far the scene needs pulling back.
        int tightest = Math.min(Math.min(left, right), Math.min(top, bottom));
        double rescale = 1.0;
        // A forced crop is only a cross-check and never asks for a pull-back. With no subject
        // there is nothing to fit.
        if (forcedX0 == null && maxX >= 0 && (clamped || tightest < MARGIN_MIN)) {
            rescale = pullBack(minX, maxX, minY, maxY, w, h, cw, ch, sx, sy);
        }

        // Specks: margins against the raw extent; any difference means stray pixels lie outside the dense box.
        int spillL = (int) ((rawMinX - x0) * sx);
        int spillR = outW - (int) ((rawMaxX - x0) * sx);
        int spillT = (int) ((rawMinY - y0) * sy);
        int spillB = outH - (int) ((rawMaxY - y0) * sy);
        boolean specks = spillL != left || spillR != right || spillT != top || spillB != bottom;

        // covered counts subject pixels over the whole frame but is divided by the crop area. A
        // subject spilling outside the crop can therefore push this share past 100%.
        String summary = String.format(Locale.ROOT,
                "src %dx%d crop %dx%d@%d,%d%s -> %dx%d, subject %.1f%%, margins l %d r %d t %d b %d%s%s",
                w, h, cw, ch, x0, y0, clamped ? " (CLAMPED)" : "", outW, outH,
                100.0 * covered / ((double) cw * ch), left, right, top, bottom,
                specks ? String.format(Locale.ROOT, " [specks l %d r %d t %d b %d]",
                        spillL, spillR, spillT, spillB) : "",
                rescale > 1.0 ? String.format(Locale.ROOT, " NEEDS %.2fx", rescale) : "");
        return new Shot(summary, left, right, top, bottom, clamped, covered / ((double) cw * ch), rescale, x0);
    }

    /** Smallest pull-back (in {@link #RESCALE_STEP} steps) at which the re-centered crop keeps the target
     * margin on every side; {@link #RESCALE_MAX} when none does. */
    private static double pullBack(int minX, int maxX, int minY, int maxY,
            int w, int h, int cw, int ch, double sx, double sy) {
        // The pull-back is modelled as scaling the scene by 1/k about the frame centre. The
        // subject box shrinks towards that centre, while the crop size and its vertical offset
        // stay fixed.
        double cx = w / 2.0, cy = h / 2.0, y0 = (h - ch) / 2.0;
        // The 1e-9 slack lets the last step still reach 1.80 after adding 0.02 forty times in
        // floating point.
        for (double k = 1.0; k <= RESCALE_MAX + 1e-9; k += RESCALE_STEP) {
            double inv = 1.0 / k;
            double nMinX = cx + (minX - cx) * inv, nMaxX = cx + (maxX - cx) * inv;
            double nMinY = cy + (minY - cy) * inv, nMaxY = cy + (maxY - cy) * inv;
            double wanted = (nMinX + nMaxX) / 2.0 - cw / 2.0;
            double x0 = Math.clamp(wanted, 0.0, w - cw);
            if (Math.abs(x0 - wanted) > 0.5) continue; // the crop would still clamp at this scale
            double left = (nMinX - x0) * sx, right = (x0 + cw - nMaxX) * sx;
            double top = (nMinY - y0) * sy, bottom = (y0 + ch - nMaxY) * sy;
            // The target here (102) is above the 90 that triggers the search, so an accepted scale
            // leaves headroom.
            if (Math.min(Math.min(left, right), Math.min(top, bottom)) >= MARGIN_TARGET) return k;
        }
        return RESCALE_MAX;
    }

    /** First (or, going backwards, last) index whose count reaches {@code minRun}; -1 when none does. */
    private static int firstHit(int[] hits, int minRun, boolean forward) {
        for (int i = 0; i < hits.length; i++) {
            // Going backwards, the result is still an index from the start: the last dense index,
            // not a distance from the end.
            int at = forward ? i : hits.length - 1 - i;
            if (hits[at] >= minRun) return at;
        }
        return -1;
    }

    /** α from the per-channel max diff against the plate: 0 up to {@link #TOL_LO}, ramping
     * to opaque by {@link #TOL_HI}. */
    private static double alphaAt(int[] heroPx, int[] platePx, int i) {
        int heroRgb = heroPx[i];
        int plateRgb = platePx[i];
        // The largest single-channel difference decides, so a change in any one channel is enough
        // to key a pixel in.
        int diff = Math.max(Math.abs((heroRgb >> 16 & 0xFF) - (plateRgb >> 16 & 0xFF)),
                Math.max(Math.abs((heroRgb >> 8 & 0xFF) - (plateRgb >> 8 & 0xFF)),
                        Math.abs((heroRgb & 0xFF) - (plateRgb & 0xFF))));
        if (diff <= TOL_LO) return 0.0;
        // For example, a difference of 14 gives (14 − 5) / 17 ≈ 0.53.
        return Math.min(1.0, (diff - (double) TOL_LO) / (TOL_HI - TOL_LO));
    }

    /** Smoothstepped 0..1 glow at crop pixel (x, y): 1 at the centre, 0 outside the ellipse
     * with radii {@code rx} and {@code ry}. */
    private static double lift(int x, int y, double cx, double cy, double rx, double ry) {
        double dx = (x - cx) / rx;
        double dy = (y - cy) / ry;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist >= 1.0) return 0.0;
        double t = 1.0 - dist;
        // This is smoothstep 3t² − 2t³ on t = 1 − dist. Halfway out, t is 0.5 and the glow is 0.5,
        // with zero slope at the rim.
        return t * t * (3.0 - 2.0 * t);
    }

    private static int clamp(double value) {
        // The composite can overshoot either way, so the value is rounded and then pinned to
        // 0..255.
        int v = (int) Math.round(value);
        return v < 0 ? 0 : Math.min(v, 255);
    }

    /** Area-average downscale: each destination pixel takes the mean of the source block it covers. */
    private static BufferedImage downscale(int[] src, int sw, int sh, int dw, int dh) {
        BufferedImage out = new BufferedImage(dw, dh, BufferedImage.TYPE_INT_RGB);
        int[] row = new int[dw];
        for (int dy = 0; dy < dh; dy++) {
            // Long products keep dy * sh from overflowing int on large frames.
            int sy0 = (int) ((long) dy * sh / dh);
            // Block bounds are floored, so blocks vary in size: 1620 to 600 columns gives 0..2,
            // then 2..5. Forcing at least one source row or column keeps count above zero when the
            // source is smaller than the card.
            int sy1 = Math.max(sy0 + 1, (int) ((long) (dy + 1) * sh / dh));
            for (int dx = 0; dx < dw; dx++) {
                int sx0 = (int) ((long) dx * sw / dw);
                int sx1 = Math.max(sx0 + 1, (int) ((long) (dx + 1) * sw / dw));
                long r = 0, g = 0, b = 0;
                int count = 0;
                for (int y = sy0; y < sy1; y++) {
                    int base = y * sw;
                    for (int x = sx0; x < sx1; x++) {
                        int pixel = src[base + x];
                        r += pixel >> 16 & 0xFF;
                        g += pixel >> 8 & 0xFF;
                        b += pixel & 0xFF;
                        count++;
                    }
                }
                // Each mean is at most 255, so the three packed fields cannot overlap.
                row[dx] = (int) (r / count << 16 | g / count << 8 | b / count);
            }
            out.setRGB(0, dy, dw, 1, row, 0, dw);
        }
        return out;
    }
}
