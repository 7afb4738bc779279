package dev.dorlavio.client.bedrock.particle;

/**
 * A Bedrock particle definition could not be turned into a
 * {@link ParticleEffect}.
 */
public final class ParticleParseException extends RuntimeException {

    /**
     * Fixed so the serialized form stays stable across builds.
     */
    private static final long serialVersionUID = 1L;

    public ParticleParseException(String message) {
        super(message);
    }

    public ParticleParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
