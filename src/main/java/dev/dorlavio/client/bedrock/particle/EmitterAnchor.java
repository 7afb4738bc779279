package dev.dorlavio.client.bedrock.particle;

/**
 * Where an emitter sits: a sampled transform.
 *
 * <p>{@link #sample} fills a caller-owned {@link EmitterTransform}.
 */
@FunctionalInterface
public interface EmitterAnchor {

    /** The default anchor — leaves the sampled transform untouched. */
    EmitterAnchor ORIGIN = out -> {};

    /** Convenience for a fixed point in space (block/world coordinates). */
    static EmitterAnchor at(double x, double y, double z) {
        // The anchor only writes the position, so any rotation already in out stays as it is.
        return out -> out.setPosition(x, y, z);
    }

    /** Write this anchor's current transform into {@code out}. */
    void sample(EmitterTransform out);
}
