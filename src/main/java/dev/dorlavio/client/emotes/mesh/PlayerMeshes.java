package dev.dorlavio.client.emotes.mesh;

/**
 * The two player meshes: {@code wide} (4px arms) and {@code slim} (3px arms), each carrying its own
 * {@code base} + overlay layers.
 *
 * <p>They are generated programmatically by {@link PlayerMeshGenerator} and cached on first use.
 */
public final class PlayerMeshes {

    /** Mesh resource location and file names. */
    public static final String RESOURCE_DIR = "assets/cinder/emotes/mesh";
    public static final String WIDE_FILE = "player_wide.cmesh.json";
    public static final String SLIM_FILE = "player_slim.cmesh.json";

    private PlayerMeshes() {
    }

    /** Lazy holders — generated once on first access. */
    private static final class Holder {
        /**
         * Class-holder idiom: the JVM builds both meshes thread-safely on the first call to any
         * accessor, and both together.
         */
        static final CMesh WIDE = PlayerMeshGenerator.wide();
        static final CMesh SLIM = PlayerMeshGenerator.slim();
    }

    public static CMesh wide() {
        return Holder.WIDE;
    }

    public static CMesh slim() {
        return Holder.SLIM;
    }

    public static CMesh of(boolean slim) {
        return slim ? Holder.SLIM : Holder.WIDE;
    }
}
