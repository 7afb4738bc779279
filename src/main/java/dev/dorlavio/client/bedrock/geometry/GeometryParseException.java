package dev.dorlavio.client.bedrock.geometry;

/**
 * Thrown when geometry JSON is malformed or a model cannot be built from it (an unknown
 * parent, a parent cycle, an unknown skin bone). The message names the source label and
 * what went wrong.
 */
public final class GeometryParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public GeometryParseException(String message) {
        // Unchecked, so callers that guard content catch it as a RuntimeException.
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause, so its stack trace survives alongside the
     * geometry message.
     */
    public GeometryParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
