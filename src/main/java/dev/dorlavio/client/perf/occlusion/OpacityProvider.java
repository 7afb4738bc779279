package dev.dorlavio.client.perf.occlusion;

/**
 * Occlusion sampling abstraction, kept free of Minecraft types so the culler can run against any
 * voxel source.
 *
 * <b>Contract</b>: {@link #isOpaqueFullCube} answers whether a voxel blocks the line of sight,
 * i.e. whether it is a full opaque cube.
 */
public interface OpacityProvider {

    /** True iff the voxel at the given block coordinates is an opaque full cube. */
    boolean isOpaqueFullCube(int x, int y, int z);
}
