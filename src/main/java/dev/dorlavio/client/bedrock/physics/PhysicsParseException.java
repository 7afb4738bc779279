package dev.dorlavio.client.bedrock.physics;

/**
 * Signals that a {@code physics} block violates the schema — an unknown
 * simulation type, an unknown field, a malformed axis, a non-numeric parameter.
 *
 * <p>
 * An unchecked failure that carries the asset source and, where the offense is
 * pinned to one simulation, its entry name.
 */
public final class PhysicsParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates an exception carrying the given message.
     *
     * @param message a human-readable description of the violation, normally
     *                prefixed with the asset source
     */
    public PhysicsParseException(final String message) {
        // Used for block-level errors where no entry applies; the caller supplies the source
        // prefix itself.
        super(message);
    }

    /**
     * Creates an exception for a violation inside one named simulation.
     *
     * @param source  the asset the block came from
     * @param entry   the simulation's name — its key in the {@code physics} block
     * @param message what is wrong with it
     */
    public PhysicsParseException(final String source, final String entry, final String message) {
        // Message form: "source: physics.entry — message", the same prefix every entry-level error
        // uses.
        super(source + ": physics." + entry + " — " + message);
    }
}
