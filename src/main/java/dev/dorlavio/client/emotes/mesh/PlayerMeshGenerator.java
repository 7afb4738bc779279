package dev.dorlavio.client.emotes.mesh;

import dev.dorlavio.client.emotes.rig.Rig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Generates the two player meshes ({@code wide} / {@code slim}) programmatically from the player
 * part boxes. Each part becomes a box of UV-mapped faces; the head is bound rigidly to bone {@code 3}.
 *
 * <p>The torso, arms and legs are bendable: their side walls are sliced into horizontal bands
 * ({@link #cuts}) and each band edge is bound to up to three bones ({@link #bind}) — linearly blended
 * between the upper and lower bone across a band around the joint, with arms additionally leaning
 * toward the hand bone near their tip.
 */
public final class PlayerMeshGenerator {

    /** Player-skin texture resolution (64×64 humanoid skin layout). */
    public static final int SKIN_WIDTH = 64;
    public static final int SKIN_HEIGHT = 64;

    /** Half-width (px) of the upper/lower blend band straddling a joint. */
    public static final float BLEND_HALF_WIDTH = 1.5f;

    /** Number of even sub-divisions along the height of a bendable part. */
    public static final int EVEN_CUTS = 6;

    /**
     * Height (px) of the arm's hand zone; the arm binding itself passes 14 as the top, which is
     * ARM_BOTTOM_Y + HAND_ZONE.
     */
    public static final float HAND_ZONE = 2.0f;
    /** Maximum weight the hand bone takes at the bottom of the hand zone (taken from the lower bone). */
    public static final float HAND_TIP_WEIGHT = 0.5f;

    // Player-box layout in model units:
    private static final float HEAD_BOTTOM_Y = 24f;
    private static final float TORSO_BOTTOM_Y = 12f;
    private static final float ARM_BOTTOM_Y = 12f;
    private static final float LEG_BOTTOM_Y = 0f;
    private static final float LIMB_LENGTH = 12f;

    private PlayerMeshGenerator() {
    }

    /** The wide (4px) arm mesh — base layer + overlays. */
    public static CMesh wide() {
        return generate(false);
    }

    /** The slim (3px) arm mesh — base layer + overlays. */
    public static CMesh slim() {
        return generate(true);
    }

    /**
     * Layer order fixes the vertex ranges: each endLayer closes the boxes added since the previous
     * one.
     */
    public static CMesh generate(boolean slim) {
        CMesh.Builder b = new CMesh.Builder(slim ? "slim" : "wide", SKIN_WIDTH, SKIN_HEIGHT);
        float armW = slim ? 3f : 4f;
        // The right arm sits left of the torso (x < -4), the left arm right of it (x >= 4).
        float rightArmX0 = -4f - armW;
        float leftArmX0 = 4f;

        // Base layer.
        box(b, head(), 0, 0, -4, HEAD_BOTTOM_Y, -4, 8, 8, 8, 0f); // head
        box(b, torso(), 16, 16, -4, TORSO_BOTTOM_Y, -2, 8, 12, 4, 0f); // body / torso
        box(b, arm(true), 40, 16, rightArmX0, ARM_BOTTOM_Y, -2, armW, LIMB_LENGTH, 4, 0f); // right arm
        box(b, arm(false), 32, 48, leftArmX0, ARM_BOTTOM_Y, -2, armW, LIMB_LENGTH, 4, 0f); // left arm
        // The legs start at −3.9 and −0.1, so each 4px leg overlaps the centre line by 0.1.
        box(b, leg(true), 0, 16, -3.9f, LEG_BOTTOM_Y, -2, 4, LIMB_LENGTH, 4, 0f); // right leg
        box(b, leg(false), 16, 48, -0.1f, LEG_BOTTOM_Y, -2, 4, LIMB_LENGTH, 4, 0f); // left leg
        b.endLayer("base");

        // Hat overlay.
        box(b, head(), 32, 0, -4, HEAD_BOTTOM_Y, -4, 8, 8, 8, 0.5f);
        b.endLayer("hat");

        // Garment overlays.
        box(b, torso(), 16, 32, -4, TORSO_BOTTOM_Y, -2, 8, 12, 4, 0.25f); // jacket
        b.endLayer("jacket");
        box(b, arm(false), 48, 48, leftArmX0, ARM_BOTTOM_Y, -2, armW, LIMB_LENGTH, 4, 0.25f); // left sleeve
        b.endLayer("left_sleeve");
        box(b, arm(true), 40, 32, rightArmX0, ARM_BOTTOM_Y, -2, armW, LIMB_LENGTH, 4, 0.25f); // right sleeve
        b.endLayer("right_sleeve");
        box(b, leg(false), 0, 48, -0.1f, LEG_BOTTOM_Y, -2, 4, LIMB_LENGTH, 4, 0.25f); // left pants
        b.endLayer("left_pants");
        box(b, leg(true), 0, 32, -3.9f, LEG_BOTTOM_Y, -2, 4, LIMB_LENGTH, 4, 0.25f); // right pants
        b.endLayer("right_pants");

        return b.build();
    }

    // ---- Per-part skeleton binding ---------------------------------------------------------------

    /** A part's binding spec: which bone(s) drive its vertices (see {@link #bind}). */
    record Bind(
            int rigid,       // >= 0: the whole part follows this bone
            int upper,       // hinged part: bone driving the upper zone
            int lower,       // hinged part: bone driving the lower zone
            float jointY,    // hinged part: Y the blend band is centred on
            int tip,         // >= 0: hand zone blended lower -> tip
            float tipTopY,   // hand-zone top
            float tipBottomY // hand-zone bottom
    ) {
        static Bind rigid(int bone) {
            return new Bind(bone, -1, -1, 0f, -1, 0f, 0f);
        }

        static Bind hinge(int upper, int lower, float jointY) {
            return new Bind(-1, upper, lower, jointY, -1, 0f, 0f);
        }

        /**
         * Keeps the existing bones and joint and only adds the hand-zone fields.
         */
        Bind withTip(int tip, float tipTopY, float tipBottomY) {
            return new Bind(rigid, upper, lower, jointY, tip, tipTopY, tipBottomY);
        }

        boolean bendable() {
            return rigid < 0;
        }
    }

    private static Bind head() {
        return Bind.rigid(3);
    }

    private static Bind torso() {
        // Upper zone on bone 2, lower zone on bone 1, blended around bone 2's pivot height.
        return Bind.hinge(2, 1, Rig.PIVOT[2][1]);
    }

    private static Bind arm(boolean right) {
        int upper = right ? 4 : 7, lower = right ? 5 : 8, hand = right ? 6 : 9;
        // Blending is centred on the lower bone's pivot height, its elbow or knee.
        float elbow = Rig.PIVOT[lower][1];
        // The hand zone runs from 14 down to 12, the bottom 2px of the arm.
        return Bind.hinge(upper, lower, elbow).withTip(hand, 14f, ARM_BOTTOM_Y);
    }

    private static Bind leg(boolean right) {
        int upper = right ? 10 : 12, lower = right ? 11 : 13;
        float knee = Rig.PIVOT[lower][1];
        return Bind.hinge(upper, lower, knee);
    }

    // ---- Box primitives --------------------------------------------------------------------------

    /**
     * An axis-aligned box: a top and bottom cap plus four side walls. The side walls are sliced into
     * horizontal bands at {@link #cuts}, each band edge taking {@link #bind}'s binding for its height;
     * the caps are single quads. UVs follow the standard skin-box unwrap. Overlay boxes grow by
     * {@code inflate} on every side.
     */
    private static void box(CMesh.Builder b, Bind bind, int texU, int texV, float x0, float y0, float z0,
                            float dx, float dy, float dz, float inflate) {
        float w = SKIN_WIDTH, h = SKIN_HEIGHT;
        // Inflation moves both bounds, so an overlay is 2 × inflate larger on each axis.
        float X0 = x0 - inflate, X1 = x0 + dx + inflate;
        float Y0 = y0 - inflate, Y1 = y0 + dy + inflate;
        float Z0 = z0 - inflate, Z1 = z0 + dz + inflate;
        float u = w, d = dz, hh = dy;               // u = texture width; d/hh = side dims
        // The unwrap columns advance along U by depth, width, width, then depth; e.g. the head at
        // U 0 with side 8 gives ub = 8/64 and uc = 16/64.
        float ua = texU / u, ub = (texU + d) / u, uc = (texU + d + dx) / u;
        float ud = (texU + d + dx + dx) / u, ue = (texU + d + dx + dz) / u, uf = (texU + d + dx + dz + dx) / u;
        float vp = texV / h, vq = (texV + d) / h, vr = (texV + d + hh) / h;

        cap(b, bind, Y1, 0, 1, X1, Z1, uc, vp, X0, Z1, ub, vp, X0, Z0, ub, vq, X1, Z0, uc, vq); // +Y top
        // The bottom cap takes the UV strip to the right of the top cap, spanning uc..ud.
        cap(b, bind, Y0, 0, -1, X1, Z0, ud, vq, X0, Z0, uc, vq, X0, Z1, uc, vp, X1, Z1, ud, vp); // -Y bottom

        // The caps are bound at Y0 and Y1, which are always the first and last cuts, so they share
        // weights with the wall edges.
        float[] cuts = cuts(bind, Y0, Y1);          // sorted Y0..Y1

        side(b, bind, cuts, Y0, Y1, -1, 0, 0, X0, Z0, ub, X0, Z1, ua, vq, vr);     // -X
        side(b, bind, cuts, Y0, Y1, 0, 0, -1, X1, Z0, uc, X0, Z0, ub, vq, vr);     // -Z
        side(b, bind, cuts, Y0, Y1, 1, 0, 0, X1, Z1, ue, X1, Z0, uc, vq, vr);      // +X
        side(b, bind, cuts, Y0, Y1, 0, 0, 1, X0, Z1, uf, X1, Z1, ue, vq, vr);      // +Z
    }

    /** A horizontal cap quad at height {@code y} with normal {@code (ny0, ny1, 0)}, all four corners
     * bound as for {@code y}. */
    private static void cap(CMesh.Builder b, Bind bind, float y, float ny0, float ny1, float ax, float az,
                            float au, float av, float bx, float bz, float bu, float bv, float cx, float cz,
                            float cu, float cv, float dx, float dz, float du, float dv) {
        int[] bones = new int[4];
        float[] weights = new float[4];
        bind(bind, y, bones, weights);
        int p0 = b.vertex(ax, y, az, ny0, ny1, 0, au, av, bones, weights);
        int p1 = b.vertex(bx, y, bz, ny0, ny1, 0, bu, bv, bones, weights);
        int p2 = b.vertex(cx, y, cz, ny0, ny1, 0, cu, cv, bones, weights);
        int p3 = b.vertex(dx, y, dz, ny0, ny1, 0, du, dv, bones, weights);
        b.quad(p0, p1, p2, p3);
    }

    /**
     * A vertical wall with normal ({@code nx,ny,nz}) between edges {@code p} and {@code q}, emitted as
     * one quad per {@code cuts} band from top to bottom. {@code vTop/vBottom} is this wall's skin-v range,
     * interpolated linearly by height.
     */
    private static void side(CMesh.Builder b, Bind bind, float[] cuts, float y0, float y1, float nx, float ny,
                             float nz, float px, float pz, float pu, float qx, float qz, float qu, float vTop,
                             float vBottom) {
        int[] bones = new int[4];
        float[] weights = new float[4];
        float height = y1 - y0;
        // Bands are walked from top to bottom; each band emits four fresh vertices, so band edges
        // are duplicated, not shared.
        for (int i = cuts.length - 1; i > 0; i--) {
            float yHi = cuts[i], yLo = cuts[i - 1];
            // Height maps linearly onto V; the top (y1) gives vTop and the bottom gives vBottom.
            float vHi = vTop + (vBottom - vTop) * ((y1 - yHi) / height);
            float vLo = vTop + (vBottom - vTop) * ((y1 - yLo) / height);

            // bind overwrites these arrays, so the builder must copy them before the next call.
            bind(bind, yHi, bones, weights);
            int a = b.vertex(px, yHi, pz, nx, ny, nz, pu, vHi, bones, weights);
            int c = b.vertex(qx, yHi, qz, nx, ny, nz, qu, vHi, bones, weights);

            bind(bind, yLo, bones, weights);
            int d = b.vertex(qx, yLo, qz, nx, ny, nz, qu, vLo, bones, weights);
            int e = b.vertex(px, yLo, pz, nx, ny, nz, pu, vLo, bones, weights);

            b.quad(a, c, d, e);
        }
    }

    /**
     * Sorted y cut-points spanning {@code y0..y1}. A rigid part gets only its two ends; a bendable part
     * gets {@link #EVEN_CUTS} even divisions, extra cuts at the joint and ±0.75 / ±1.5 around it, and,
     * with a tip, cuts at 0, ¼, ½ and ¾ of the hand zone. Cuts closer than 1e-4 are merged.
     */
    static float[] cuts(Bind bind, float y0, float y1) {
        List<Float> raw = new ArrayList<>();
        if (!bind.bendable()) {
            raw.add(y0);
            raw.add(y1);
        } else {
            for (int i = 0; i <= EVEN_CUTS; i++) {
                // Dividing by EVEN_CUTS as a float gives fractional cuts; e.g. a 12px limb with 6
                // cuts lands every 2px.
                raw.add(y0 + (y1 - y0) * i / (float) EVEN_CUTS);
            }
            addCut(raw, bind.jointY() - 1.5f, y0, y1);
            addCut(raw, bind.jointY() - 0.75f, y0, y1);
            addCut(raw, bind.jointY(), y0, y1);
            addCut(raw, bind.jointY() + 0.75f, y0, y1);
            addCut(raw, bind.jointY() + 1.5f, y0, y1);
            // Cuts across the hand zone.
            if (bind.tip() >= 0) {
                float top = bind.tipTopY(), bot = bind.tipBottomY();
                addCut(raw, top, y0, y1);
                addCut(raw, top + (bot - top) * 0.25f, y0, y1);
                addCut(raw, top + (bot - top) * 0.5f, y0, y1);
                addCut(raw, top + (bot - top) * 0.75f, y0, y1);
            }
        }
        // The joint and hand cuts can duplicate the even cuts, so sorting before merging removes
        // the near-equal ones.
        raw.sort(Float::compare);
        float[] out = new float[raw.size()];
        int n = 0;
        for (float v : raw) {
            if (n == 0 || v - out[n - 1] > 1e-4f) {
                out[n++] = v;
            }
        }
        // n is always at least 1, because every branch adds y0 or at least the even cuts.
        return Arrays.copyOf(out, n);
    }

    // Extra cut-points must sit strictly inside the part.
    private static void addCut(List<Float> into, float y, float y0, float y1) {
        // Cuts within 1e-4 of the ends are dropped because both ends are already present.
        if (y > y0 + 1e-4f && y < y1 - 1e-4f) {
            into.add(y);
        }
    }

    // ---- Per-vertex bind -------------------------------------------------------------------------

    /**
     * Fills {@code bones}/{@code weights} (width 4, unused slots {@code -1}/{@code 0}) for a vertex at
     * height {@code y}:
     *
     * <ul>
     *   <li>Rigid part: the single bone with weight 1.</li>
     *   <li>Above {@code joint + h}: fully on {@code upper}; below {@code joint − h}: fully on
     *   {@code lower}; linear blend in between ({@code h} = {@link #BLEND_HALF_WIDTH}).</li>
     *   <li>Below {@code tipTopY} (parts with a tip): the hand bone takes up to
     *   {@link #HAND_TIP_WEIGHT}, growing linearly down to {@code tipBottomY}, taken from the lower
     *   weight.</li>
     * </ul>
     */
    static void bind(Bind part, float y, int[] bones, float[] weights) {
        // Every slot is cleared first, so stale values from the previous call never carry over.
        java.util.Arrays.fill(bones, -1);
        java.util.Arrays.fill(weights, 0f);
        if (!part.bendable()) {
            bones[0] = part.rigid();
            weights[0] = 1f;
            return;
        }
        float joint = part.jointY();
        float h = BLEND_HALF_WIDTH;
        // Names go by Y: zTop is the lower Y bound, so upper weight is 0 at joint − 1.5 and 1 at
        // joint + 1.5.
        float zTop = joint - h, zBot = joint + h;                 // symmetric blend zone
        float upperW = Math.clamp((y - zTop) / (2f * h), 0f, 1f); // linear ramp from zTop to zBot
        float lowerW = 1f - upperW;

        // Hand zone: blend lower -> hand toward the tip.
        float handW = 0f;
        if (part.tip() >= 0 && y < part.tipTopY()) {
            // t is 0 at the top of the hand zone and 1 at its bottom; e.g. y 13 on the 14→12 arm
            // gives t 0.5 and hand weight 0.25.
            float t = (part.tipTopY() - y) / (part.tipTopY() - part.tipBottomY());
            handW = HAND_TIP_WEIGHT * Math.clamp(t, 0f, 1f);
            // The hand weight is capped at the lower weight, so the total stays 1 and no weight
            // goes negative.
            float taken = Math.min(handW, lowerW);
            handW = taken;
            lowerW -= taken;                                        // hand weight comes out of the lower bone
        }

        // At most three slots are filled, so slot 3 always stays −1/0.
        int n = 0;
        if (upperW > 0f) {
            bones[n] = part.upper();
            weights[n++] = upperW;
        }
        if (lowerW > 0f) {
            bones[n] = part.lower();
            weights[n++] = lowerW;
        }
        if (handW > 0f) {
            bones[n] = part.tip();
            weights[n] = handW;
        }
    }
}
