package dev.dorlavio.client.cosmetics.data.companion;

/**
 * The ground under a column of world, as the companion body sees it: the
 * surface height below a query point.
 *
 * <h2>Absence</h2>
 *
 * <p>{@link #NO_GROUND} is the answer when no surface is known.
 */
@FunctionalInterface
public interface GroundSampler {

    /** The absence of a surface below the query column. */
    double NO_GROUND = Double.NEGATIVE_INFINITY;

    /** Samples that find nothing solid. */
    GroundSampler NONE = (x, y, z, reach) -> NO_GROUND;

    /**
     * The floor's surface y under {@code (x, y, z)}, searched from
     * {@code y + reach} downward &mdash; or {@link #NO_GROUND} when none is
     * found.
     */
    double surfaceUnder(double x, double y, double z, double reach);

    /** A flat world: one surface, everywhere. */
    static GroundSampler flat(double surfaceY) {
        return (x, y, z, reach) -> surfaceY;
    }

    /**
     * Stairs along x: a {@code riser}-tall step every {@code run}
     * blocks, measured from the frame origin.
     */
    static GroundSampler stairs(double baseY, double run, double riser) {
        // floor, not truncation, so the steps keep climbing evenly below x = 0: with run 2 and
        // riser 1, x = -0.5 falls on step -1.
        return (x, y, z, reach) -> baseY + Math.floor(x / run) * riser;
    }
}
