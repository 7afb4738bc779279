package dev.dorlavio.client.ui.slate;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.Arrays;

/**
 * A clockwise conic light-beam that <b>orbits the perimeter</b> of a rounded
 * rectangle, drawn into a scratch buffer and blitted in one call:
 *
 * <ul>
 * <li>An inner <b>wash</b> of soft radial accent blobs, masked to a window of
 * the loop behind the head. For MD it is limited to a band along the border;
 * for SM it covers the whole card
 * <li>A white inset <b>glow</b> fading in from the border over the wash
 * <li>A thin <b>ring stroke</b> along the border, coloured by the border blobs
 * and whitened where the stroke sweep peaks
 * <li>A white <b>bloom</b> along the ring, box-blurred and composited last
 * </ul>
 *
 * <p>
 * The head makes one lap every {@link #SPIN_S} seconds. Wash and stroke pass
 * through an SVG-style hue-rotate + saturation filter whose hue sways
 * {@link #HUE_RANGE_DEG} degrees either side of 0 over {@link #HUE_PERIOD_S}
 * seconds.
 */
public final class Beam {

  private Beam() {
  }

  /** The two beam sizes the slate cards use. */
  public enum Size {
    /** Small card. */
    SM,
    /** Medium card. */
    MD
  }

  /** Seconds for one full lap of the head. */
  public static final float SPIN_S = 1.96f;

  /** Seconds for one full back-and-forth hue sway. */
  public static final float HUE_PERIOD_S = 12f;

  /** Peak hue swing, degrees either side of 0. */
  public static final float HUE_RANGE_DEG = 30f;

  /** One accent blob: colour, centre at 0..100% of the card, radii and alpha. */
  private record Blob(int r, int g, int b, float px, float py, float rx, float ry, float alpha) {
  }

  // Border-zone blobs (MD). {colour, left %, top %, radius x, radius y, alpha}.
  private static final Blob[] MD_BORDER = {
      blob(0xFF5032, 33f, -7.4f, 70f, 40f, 1.0f),
      blob(0xFFA028, 12f, -5f, 60f, 35f, 1.0f),
      blob(0xFF783C, 2.1f, 68.3f, 40f, 70f, 1.0f),
      blob(0xFFC832, 2.1f, 68.3f, 20f, 35f, 1.0f),
      blob(0xFF6450, 74.4f, 100f, 180f, 32f, 1.0f),
      blob(0xFFB43C, 55f, 100f, 85f, 26f, 1.0f),
      blob(0xFF3C3C, 93.9f, 0f, 74f, 32f, 1.0f),
      blob(0xFF8C32, 100f, 27.1f, 26f, 42f, 1.0f),
      blob(0xFF5A46, 100f, 27.1f, 52f, 48f, 1.0f),
  };

  // Inner-wash blobs (MD): the border blobs at alpha 0.45 and 90% radii
  // (rounded to whole units).
  private static final Blob[] MD_INNER;
  static {
    Blob[] d = derive(MD_BORDER, 0.45f, 0.9f);
    MD_INNER = d;
  }

  private static final Blob[] SM_BORDER = {
      blob(0xFFB432, 2f, 68f, 9f, 18f, 1.0f),
      blob(0xFF9628, 2f, 68f, 4f, 8f, 1.0f),
      blob(0xFF503C, 72f, -3f, 59f, 9f, 1.0f),
      blob(0xFF6450, 74f, 100f, 42f, 7f, 1.0f),
      blob(0xFF3C50, 100f, 27f, 10f, 17f, 1.0f),
      blob(0xFF783C, 100f, 27f, 10f, 18f, 1.0f),
      blob(0xFFC832, 100f, 27f, 5f, 10f, 1.0f),
      blob(0xFF5A46, 100f, 27f, 11f, 12f, 1.0f),
  };

  private static final Blob[] SM_INNER = {
      blob(0xFFB432, 2f, 68f, 9f, 18f, 0.50f),
      blob(0xFF9628, 2f, 68f, 4f, 8f, 0.45f),
      blob(0xFF503C, 72f, -3f, 59f, 9f, 0.35f),
      blob(0xFF6450, 74f, 100f, 42f, 7f, 0.35f),
      blob(0xFF3C50, 100f, 27f, 10f, 17f, 0.30f),
      blob(0xFF783C, 100f, 27f, 10f, 18f, 0.40f),
      blob(0xFFC832, 100f, 27f, 5f, 10f, 0.30f),
      blob(0xFF5A46, 100f, 27f, 11f, 12f, 0.30f),
  };

  // Brightness masks over rel (how far a point lies clockwise past the head,
  // 0..1). MASK_WIN gates the MD wash and the ring stroke of both sizes: dark
  // up to 0.30, full across 0.52..0.80, dark again from 0.95.
  private static final float[][] MASK_WIN = {
      { 0.00f, 0.00f }, { 0.30f, 0.00f }, { 0.36f, 0.10f }, { 0.44f, 0.35f },
      { 0.52f, 1.00f }, { 0.80f, 1.00f }, { 0.86f, 0.35f }, { 0.92f, 0.10f },
      { 0.95f, 0.00f }, { 1.00f, 0.00f },
  };

  // Whitening sweep for the ring stroke: a short peak around rel 0.66.
  private static final float[][] STROKE_WIN = {
      { 0.00f, 0.00f }, { 0.54f, 0.00f }, { 0.57f, 0.10f }, { 0.60f, 0.30f },
      { 0.63f, 0.60f }, { 0.66f, 0.75f }, { 0.69f, 0.60f }, { 0.72f, 0.30f },
      { 0.75f, 0.10f }, { 0.78f, 0.00f }, { 1.00f, 0.00f },
  };

  // Bloom nucleus: a narrow peak around rel 0.70.
  private static final float[][] BLOOM_WIN = {
      { 0.00f, 0.00f }, { 0.58f, 0.00f }, { 0.62f, 0.03f }, { 0.65f, 0.08f },
      { 0.67f, 0.20f }, { 0.69f, 0.45f }, { 0.70f, 0.85f }, { 0.705f, 0.85f },
      { 0.715f, 0.45f }, { 0.73f, 0.20f }, { 0.75f, 0.08f }, { 0.78f, 0.03f },
      { 0.82f, 0.00f }, { 1.00f, 0.00f },
  };

  // SM wash window: full across rel 0.46..0.82, fading both ways.
  private static final float[][] SM_WASH_WIN = {
      { 0.00f, 0.00f }, { 0.22f, 0.00f }, { 0.28f, 0.12f }, { 0.36f, 0.40f },
      { 0.46f, 1.00f }, { 0.82f, 1.00f }, { 0.88f, 0.40f }, { 0.94f, 0.12f },
      { 0.97f, 0.00f }, { 1.00f, 0.00f },
  };

  // Scratch buffers, reused across frames (grown to the largest card seen).
  private static BufferedImage scratch;
  private static float[] bloomBuf;
  private static float[] bloomTmp;

  /**
   * Paints the orbiting beam at (x, y). Wash and stroke are blended per pixel
   * and passed through the hue/saturation filter as they are written; the white
   * bloom is blurred and composited over the filtered pixels afterwards.
   *
   * @param strength 0..1 overall amount; at or below 0.004 nothing is drawn
   */
  public static void draw(Graphics2D g, float x, float y, float w, float h,
      float r, float scale, double time, float strength, Size size) {
    int iw = Math.round(w);
    int ih = Math.round(h);
    // At 0.004 or below, nothing is drawn. Cards under 4px in either dimension are skipped as
    // well.
    if (strength <= 0.004f || iw < 4 || ih < 4)
      return;

    // Noodle head position: one full lap every SPIN_S seconds.
    float head = (float) (time / SPIN_S % 1.0);

    // Hue sways between -HUE_RANGE_DEG and +HUE_RANGE_DEG, easeInOut
    // (0.42,0,0.58,1) so it dwells at each end.
    float u = (float) (time / HUE_PERIOD_S % 1.0);
    // The first half of each period rises from -30 to +30 and the second half falls back, so the
    // hue is continuous where u wraps around.
    float hueDeg = u < 0.5f
        ? -HUE_RANGE_DEG + 2f * HUE_RANGE_DEG * easeInOut(u / 0.5f)
        : HUE_RANGE_DEG - 2f * HUE_RANGE_DEG * easeInOut((u - 0.5f) / 0.5f);

    Blob[] border = size == Size.SM ? SM_BORDER : MD_BORDER;
    Blob[] inner = size == Size.SM ? SM_INNER : MD_INNER;

    float strokeOp = strength * (size == Size.SM ? 0.46f : 0.26f); // ring stroke
    float washOp = strength * (size == Size.SM ? 0.24f : 0.42f);
    float edgeOp = strength * (size == Size.SM ? 0.38f : 0.24f);
    float shadow = (size == Size.SM ? 5f : 9f) * scale;
    float shadAlpha = size == Size.SM ? 0.30f : 0.27f;

    float strokeW = Math.max(1f, 1.0f * scale); // ring stroke width, at least 1px
    float edgeDepth = 28f * scale;
    float bloomSigma = 8f * scale;

    BufferedImage img = scratch(iw, ih);
    int[] px = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
    int stride = img.getWidth();
    // Zero only the rows we blit: the buffer is sized to the largest card seen.
    Arrays.fill(px, 0, stride * ih, 0);

    // Indexed with iw, not stride. bloomBuf zeroes only the first iw*ih entries, which is exactly
    // the region written and blurred.
    float[] bloom = bloomBuf(iw * ih);

    float cx = w / 2f, cy = h / 2f;
    float[] rgba = new float[4];

    // MD: pixels deeper inside than the edge band get no wash, stroke or
    // bloom, so jump across the interior of the row. SM covers the whole card
    // and never skips.
    final boolean sm = size == Size.SM;
    // Float.MAX_VALUE makes the skip test below always false for SM, so every covered pixel is
    // shaded.
    float skipIn = sm ? Float.MAX_VALUE : edgeDepth + 2f;
    for (int yy = 0; yy < ih; yy++) {
      float fy = yy + 0.5f;
      for (int xx = 0; xx < iw; xx++) {
        float fx = xx + 0.5f;
        float dOut = sdRoundRect(fx, fy, w, h, r);
        float covOut = clamp(0.5f - dOut, 0f, 1f);
        if (covOut <= 0f)
          continue;

        if (-dOut > skipIn) {
          // Skip target: the first column whose distance to the right edge is within skipIn again,
          // less one because the loop's xx++ runs before the next test. Rows near the top or
          // bottom never take this branch, since -dOut stays small there.
          int skipTo = (int) (w - skipIn) - 1;
          if (skipTo > xx) {
            xx = skipTo;
          }
          continue;
        }

        // Stroke ring: the band just inside the border (outer cover × inner cover).
        float dIn = sdRoundRect(fx - strokeW, fy - strokeW, w - 2f * strokeW,
            h - 2f * strokeW, Math.max(0f, r - strokeW));
        // covOut measures how far the pixel lies inside the outer edge and 0.5+dIn how far it lies
        // outside the inset edge. Their product is about 1 only in the band between the two,
        // antialiased over half a pixel on each side.
        float ring = covOut * clamp(0.5f + dIn, 0f, 1f);

        // Clockwise angle around the centre, 0 straight up, as a 0..1 fraction.
        float angle = (float) (Math.atan2(fx - cx, -(fy - cy)) / (2 * Math.PI));
        if (angle < 0f)
          angle += 1f;
        // rel is the clockwise distance from the head, wrapped into 0..1, so the windows place the
        // lit parts at a fixed offset behind the head as it orbits.
        float rel = angle - head;
        if (rel < 0f)
          rel += 1f;

        float outA = 0f, outR = 0f, outG = 0f, outB = 0f;

        // ── Wash: inner blobs; whole card for SM, edge band only for MD ──
        float mask = sm ? win(SM_WASH_WIN, rel) : win(MASK_WIN, rel);
        if (mask > 0.002f && washOp > 0f) {
          float em = 1f;
          if (!sm) {
            // The edge band factor rises from 0 at edgeDepth inside the border to 1 at the border.
            // Near corners the x and y terms add together and are capped at 1.
            float vy = fy < edgeDepth ? 1f - fy / edgeDepth
                : fy > h - edgeDepth ? (fy - (h - edgeDepth)) / edgeDepth : 0f;
            float vx = fx < edgeDepth ? 1f - fx / edgeDepth
                : fx > w - edgeDepth ? (fx - (w - edgeDepth)) / edgeDepth : 0f;
            em = Math.min(1f, vy + vx);
          }
          float m = mask * em;
          if (m > 0.002f) {
            stack(inner, fx, fy, w, h, scale, 1f, rgba);
            float a = rgba[3] * washOp * m * covOut;
            if (a > 0.002f) {
              outR = rgba[0];
              outG = rgba[1];
              outB = rgba[2];
              outA = a;
            }
            // Inset glow: white fading in from the border with a Gaussian
            // falloff of width `shadow`, starting 1px (scaled) inside.
            float distEdge = -dOut;
            float sigma = Math.max(0.5f, shadow / 2f);
            // The glow starts 1px (scaled) inside the border. At that depth t is 0 and the glow
            // strength is half of shadAlpha, and it fades toward 0 as t grows.
            float t = (distEdge - 1f * scale) / sigma;
            float shadA = shadAlpha * (1f - gaussCdf(t)) * washOp * m * covOut;
            if (shadA > 0.002f) {
              float na = shadA + outA * (1f - shadA);
              // Source-over of white over the wash, with straight (non-premultiplied) colour. The
              // result is divided by the new alpha, and the 0.0001 floor avoids dividing by zero
              // when both layers are transparent.
              outR = (1f * shadA + outR * outA * (1f - shadA)) / Math.max(0.0001f, na);
              outG = (1f * shadA + outG * outA * (1f - shadA)) / Math.max(0.0001f, na);
              outB = (1f * shadA + outB * outA * (1f - shadA)) / Math.max(0.0001f, na);
              outA = na;
            }
          }
        }

        // ── Ring stroke ──
        float maskB = win(MASK_WIN, rel);
        if (ring > 0.002f && maskB > 0.002f && strokeOp > 0f) {
          stack(border, fx, fy, w, h, scale, 1f, rgba);
          float br = rgba[0], bgc = rgba[1], bb = rgba[2], bAlpha = rgba[3];
          // White over the border blobs by the stroke sweep.
          float sweep = win(STROKE_WIN, rel);
          // White at alpha sweep over the border blob colour. For example, with sweep 0.75 and
          // bAlpha 0.4, a0 = 0.75 + 0.4·0.25 = 0.85.
          float a0 = sweep + bAlpha * (1f - sweep);
          float inv0 = 1f / Math.max(0.0001f, a0);
          br = (1f * sweep + br * bAlpha * (1f - sweep)) * inv0;
          bgc = (1f * sweep + bgc * bAlpha * (1f - sweep)) * inv0;
          bb = (1f * sweep + bb * bAlpha * (1f - sweep)) * inv0;
          bAlpha = a0;
          // The final stroke alpha multiplies the window, the size opacity and the ring coverage,
          // so the stroke is visible only inside the one-strokeW band.
          float a = bAlpha * maskB * strokeOp * ring;
          if (a > 0.002f) {
            float na = a + outA * (1f - a);
            float div = Math.max(0.0001f, na);
            outR = (br * a + outR * outA * (1f - a)) / div;
            outG = (bgc * a + outG * outA * (1f - a)) / div;
            outB = (bb * a + outB * outA * (1f - a)) / div;
            outA = na;
          }
        }

        // ── Bloom: raw amount into the bloom buffer, gated by the ring.
        float bMask = win(BLOOM_WIN, rel);
        if (ring > 0.002f && bMask > 0.002f) {
          bloom[yy * iw + xx] = bMask * ring;
        }

        if (outA > 0.002f) {
          int c = filteredArgb(outR, outG, outB, outA, hueDeg);
          px[yy * stride + xx] = c;
        }
      }
    }

    // Blur the accumulated bloom on its own layer (raw amount), then composite
    // it as white over the existing pixels, weighted by the outer cover.
    if (edgeOp > 0f) {
      // Box radius (sqrt(1 + 4·sigma²) − 1) / 2, three passes ≈ Gaussian.
      int radius = Math.max(1, Math.round(((float) Math.sqrt(1.0 + 4.0 * bloomSigma * bloomSigma) - 1f) / 2f));
      // After three passes the blurred result ends up back in bloom, because each pass writes tmp
      // and then buf. The bloom array must not alias the tmp array.
      boxBlur3(bloom, bloomTmp(iw * ih), iw, ih, radius);
      for (int i = 0; i < iw * ih; i++) {
        float ba = bloom[i] * edgeOp;
        if (ba <= 0.004f)
          continue;
        int yy = i / iw, xx = i % iw;
        float dOut = sdRoundRect(xx + 0.5f, yy + 0.5f, w, h, r);
        float covOut = clamp(0.5f - dOut, 0f, 1f);
        if (covOut <= 0f)
          continue;
        ba *= covOut;
        int pi = yy * stride + xx;
        int old = px[pi];
        // Pixels in px are stored non-premultiplied, so the old colour is weighted by its own
        // alpha in the source-over step.
        float oa = (old >>> 24) / 255f, or = ((old >> 16) & 0xff) / 255f;
        float og = ((old >> 8) & 0xff) / 255f, ob = (old & 0xff) / 255f;
        // Source-over white at the bloom amount.
        float na = ba + oa * (1f - ba);
        float div = Math.max(0.0001f, na);
        float nr = (1f * ba + or * oa * (1f - ba)) / div;
        float ng = (1f * ba + og * oa * (1f - ba)) / div;
        float nb = (1f * ba + ob * oa * (1f - ba)) / div;
        px[pi] = ((int) (clamp(na, 0f, 1f) * 255f) << 24)
            | ((int) (clamp(nr, 0f, 1f) * 255f) << 16)
            | ((int) (clamp(ng, 0f, 1f) * 255f) << 8)
            | (int) (clamp(nb, 0f, 1f) * 255f);
      }
    }

    // Only the iw×ih region is blitted, so leftover content from larger earlier cards is never
    // shown.
    g.drawImage(img.getSubimage(0, 0, iw, ih),
        Math.round(x), Math.round(y), null);
  }

  /**
   * Splits a 0xRRGGBB value into channels. Any bits above the low 24 are ignored.
   */
  private static Blob blob(int rgb, float px, float py, float rx, float ry, float a) {
    return new Blob((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF, px, py, rx, ry, a);
  }

  /**
   * Radii are rounded to whole units. For example, 70·0.9 = 63 and 35·0.9 = 31.5, which rounds to
   * 32.
   */
  private static Blob[] derive(Blob[] src, float alpha, float sizeMul) {
    Blob[] out = new Blob[src.length];
    for (int i = 0; i < src.length; i++) {
      Blob b = src[i];
      out[i] = new Blob(b.r, b.g, b.b, b.px, b.py,
          Math.round(b.rx * sizeMul), Math.round(b.ry * sizeMul), alpha);
    }
    return out;
  }

  // ── geometry + math helpers ────────────────────────────────────────────

  private static float sdRoundRect(float px, float py, float w, float h, float r) {
    // This is the signed distance to a rounded rectangle centred on the card: negative inside,
    // zero on the border, positive outside. r is expected to be at most half of the smaller side.
    float qx = Math.abs(px - w / 2f) - (w / 2f - r);
    float qy = Math.abs(py - h / 2f) - (h / 2f - r);
    float ax = Math.max(qx, 0), ay = Math.max(qy, 0);
    return (float) Math.hypot(ax, ay) + Math.min(Math.max(qx, qy), 0f) - r;
  }

  /**
   * Returns the blob-blended colour at (fx,fy) as {@code rgba[0..2]} colour and
   * {@code rgba[3]} alpha (rgb already divided by 255). The blend starts from the
   * last (bottom) blob up, each blob composited on top with source-over.
   *
   * <p>
   * Each blob's alpha falls off linearly from its centre to its elliptical
   * radius (scaled by {@code scale} and {@code sizeMul}, at least 0.5px).
   */
  private static void stack(Blob[] blobs, float fx, float fy, float w, float h,
      float scale, float sizeMul, float[] rgba) {
    float aAcc = 0f, rAcc = 0f, gAcc = 0f, bAcc = 0f;
    // Blobs are composited from last to first, so earlier entries in the arrays sit on top.
    for (int i = blobs.length - 1; i >= 0; i--) { // bottom → top
      Blob b = blobs[i];
      float bx = w * b.px / 100f, by = h * b.py / 100f;
      // The 0.5px floor keeps the divisions below finite when the scale is zero or tiny.
      float rx = Math.max(0.5f, b.rx * scale * sizeMul);
      float ry = Math.max(0.5f, b.ry * scale * sizeMul);
      float dx = (fx - bx) / rx, dy = (fy - by) / ry;
      float d = (float) Math.sqrt(dx * dx + dy * dy);
      float a = Math.max(0f, 1f - d) * b.alpha;
      if (a <= 0f)
        continue;
      float na = a + aAcc * (1f - a);
      rAcc = (b.r / 255f * a + rAcc * aAcc * (1f - a)) / Math.max(0.0001f, na);
      gAcc = (b.g / 255f * a + gAcc * aAcc * (1f - a)) / Math.max(0.0001f, na);
      bAcc = (b.b / 255f * a + bAcc * aAcc * (1f - a)) / Math.max(0.0001f, na);
      aAcc = na;
    }
    rgba[0] = rAcc;
    rgba[1] = gAcc;
    rgba[2] = bAcc;
    rgba[3] = aAcc;
  }

  /** Piecewise-linear mask window value at rel∈[0,1]. */
  private static float win(float[][] pts, float x) {
    for (int i = 1; i < pts.length; i++) {
      // A point beyond the last x returns 0. The tables end at 1.0 and rel stays below 1, so the
      // end of the loop is reached only for out-of-range input.
      if (x <= pts[i][0]) {
        float x0 = pts[i - 1][0], a0 = pts[i - 1][1];
        float x1 = pts[i][0], a1 = pts[i][1];
        // Two points with the same x produce a step to the later value instead of a division by
        // zero.
        return x1 - x0 < 1e-6f ? a1 : a0 + (a1 - a0) * (x - x0) / (x1 - x0);
      }
    }
    return 0f;
  }

  /**
   * SVG-style hue-rotate (0.213/0.715/0.072 + rotated components), a 1.3×
   * brightness boost and a 1.2 saturation matrix, packed as ARGB.
   */
  private static int filteredArgb(float r, float g, float b, float a, float hueDeg) {
    float rad = (float) Math.toRadians(hueDeg);
    float c = (float) Math.cos(rad);
    float s = (float) Math.sin(rad);
    float r1 = r * (0.213f + c * 0.787f - s * 0.213f) + g * (0.715f - c * 0.715f - s * 0.715f)
        + b * (0.072f - c * 0.072f + s * 0.928f);
    float g1 = r * (0.213f - c * 0.213f + s * 0.143f) + g * (0.715f + c * 0.285f + s * 0.14f)
        + b * (0.072f - c * 0.072f - s * 0.283f);
    float b1 = r * (0.213f - c * 0.213f - s * 0.787f) + g * (0.715f - c * 0.715f + s * 0.715f)
        + b * (0.072f + c * 0.928f + s * 0.072f);
    // Brightness is clamped before the boost and again after it, so each channel stays in 0..1 as
    // it enters the saturation matrix.
    r1 = clamp(r1, 0f, 1f) * 1.3f;
    g1 = clamp(g1, 0f, 1f) * 1.3f;
    b1 = clamp(b1, 0f, 1f) * 1.3f;
    r1 = clamp(r1, 0f, 1f);
    g1 = clamp(g1, 0f, 1f);
    b1 = clamp(b1, 0f, 1f);
    float sat = 1.2f;
    // The saturation matrix uses the same luminance weights. At sat 1 it would be the identity. At
    // 1.2, pure grey is unchanged because each row sums to 1.
    float r2 = r1 * (0.213f + 0.787f * sat) + g1 * (0.715f - 0.715f * sat) + b1 * (0.072f - 0.072f * sat);
    float g2 = r1 * (0.213f - 0.213f * sat) + g1 * (0.715f + 0.285f * sat) + b1 * (0.072f - 0.072f * sat);
    float b2 = r1 * (0.213f - 0.213f * sat) + g1 * (0.715f - 0.715f * sat) + b1 * (0.072f + 0.928f * sat);
    return ((int) (clamp(a, 0f, 1f) * 255f) << 24)
        | ((int) (clamp(r2, 0f, 1f) * 255f) << 16)
        | ((int) (clamp(g2, 0f, 1f) * 255f) << 8)
        | (int) (clamp(b2, 0f, 1f) * 255f);
  }

  /**
   * In-place separable box blur with clamped edges (3 passes ⇒ ~gaussian),
   * horizontal then vertical in each pass.
   */
  private static void boxBlur3(float[] buf, float[] tmp, int w, int h, int r) {
    for (int pass = 0; pass < 3; pass++) {
      blurAxis(buf, tmp, w, h, r, true);
      blurAxis(tmp, buf, w, h, r, false);
    }
  }

  private static void blurAxis(float[] src, float[] dst, int w, int h,
      int r, boolean horiz) {
    int len = horiz ? w : h, lines = horiz ? h : w;
    // This is a sliding-window mean over 2r+1 samples. Indices beyond the ends reuse the edge
    // sample.
    float inv = 1f / (2 * r + 1);
    for (int line = 0; line < lines; line++) {
      int base = horiz ? line * w : line;
      int stride = horiz ? 1 : w;
      float acc = 0f;
      for (int i = -r; i <= r; i++)
        acc += src[base + Math.max(0, Math.min(len - 1, i)) * stride];
      for (int i = 0; i < len; i++) {
        dst[base + i * stride] = acc * inv;
        // The window moves forward by one: the sample at i+r+1 enters and the sample at i-r
        // leaves, both clamped to the line.
        int add = Math.min(len - 1, i + r + 1), sub = Math.max(0, i - r);
        acc += src[base + add * stride] - src[base + sub * stride];
      }
    }
  }

  private static BufferedImage scratch(int w, int h) {
    // The buffer only ever grows, with a floor of 256 in each dimension, and it is shared by all
    // calls. The static state means draw is not safe to call from more than one thread at once.
    if (scratch == null || scratch.getWidth() < w || scratch.getHeight() < h)
      scratch = new BufferedImage(Math.max(w, 256), Math.max(h, 256),
          BufferedImage.TYPE_INT_ARGB);
    return scratch;
  }

  private static float[] bloomBuf(int n) {
    if (bloomBuf == null || bloomBuf.length < n)
      bloomBuf = new float[Math.max(n, 256 * 256)];
    Arrays.fill(bloomBuf, 0, n, 0f);
    return bloomBuf;
  }

  private static float[] bloomTmp(int n) {
    if (bloomTmp == null || bloomTmp.length < n)
      bloomTmp = new float[Math.max(n, 256 * 256)];
    return bloomTmp;
  }

  /**
   * easeInOut cubic bezier (0.42,0,0.58,1): invert x(t) by Newton-Raphson,
   * then y. Used to dwell on the hue peaks.
   */
  private static float easeInOut(float x) {
    if (x <= 0f)
      return 0f;
    if (x >= 1f)
      return 1f;
    float u = x;
    // Newton iteration on x(t). The iteration stops early when the residual drops below 1e-4 or
    // the slope flattens, and u is kept within 0..1.
    for (int i = 0; i < 6; i++) {
      float omt = 1f - u;
      float cur = 3f * omt * omt * u * 0.42f + 3f * omt * u * u * 0.58f + u * u * u - x;
      // This is the derivative dx/du of the bezier with control x values 0.42 and 0.58.
      float d = 3f * omt * omt * 0.42f + 6f * omt * u * (0.58f - 0.42f) + 3f * u * u * (1f - 0.58f);
      if (Math.abs(cur) < 1e-4f || d < 1e-5f)
        break;
      u = clamp(u - cur / d, 0f, 1f);
    }
    float omt = 1f - u;
    // The y control values are 0 and 1, so y(u) = 3(1-u)u² + u³.
    return 3f * omt * u * u + u * u * u; // y1 = 1
  }

  private static float clamp(float v, float lo, float hi) {
    return v < lo ? lo : v > hi ? hi : v;
  }

  /**
   * Standard normal CDF via the tanh approximation: the fraction of a unit
   * Gaussian lying below {@code x}.
   */
  private static float gaussCdf(float x) {
    float x3 = x * x * x;
    // tanh form: 0.7978846 is sqrt(2/π). For example, gaussCdf(0) = 0.5 and gaussCdf(2) ≈ 0.977.
    return 0.5f * (1f + (float) Math.tanh(0.7978846f * (x + 0.044715f * x3)));
  }
}
