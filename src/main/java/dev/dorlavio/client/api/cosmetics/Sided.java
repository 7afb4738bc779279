package dev.dorlavio.client.api.cosmetics;

/**
 * A cosmetic that can be worn on either side; the chosen side is stored under {@link #SIDE_KEY}.
 */
public interface Sided extends Cosmetic {
    /** The state key a cosmetic's side toggle is persisted under. */
    String SIDE_KEY = "side";

    /** The toggle's left-arm value. */
    String LEFT = "left";

    /** The toggle's right-arm value. */
    String RIGHT = "right";

    /** The side used when no side has been configured. */
    default String defaultSide() {
        // A sided cosmetic with no stored side is worn on the left unless it overrides this.
        return LEFT;
    }
}
