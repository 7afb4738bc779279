package dev.dorlavio.client.ui.slate;

/** Spacing and shape vocabulary, in CSS px. Screens multiply by the size
 *  factor at the point of use (see SlateScreen.dp). */
public final class Metrics {
    private Metrics() {}

    // spacing
    public static final float SPACE_1 = 4;
    public static final float SPACE_2 = 6;
    public static final float SPACE_3 = 8;
    public static final float SPACE_4 = 12;
    public static final float SPACE_5 = 16;
    public static final float SPACE_6 = 20;
    public static final float SPACE_7 = 24;
    public static final float SPACE_8 = 32;

    // radius
    public static final float RADIUS_PANEL = 10;
    public static final float RADIUS_CARD = 20;
    public static final float RADIUS_BTN = 8;

    /** Stadium radius is half the element height - pass the element height. */
    public static float pill(float h) {
        // A 36px-high button gets an 18px radius, so its ends become full semicircles.
        return h / 2f;
    }
}
