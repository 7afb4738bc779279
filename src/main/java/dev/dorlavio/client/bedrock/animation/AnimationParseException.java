package dev.dorlavio.client.bedrock.animation;

/**
 * Thrown when authored animation content is malformed or an animation, state or
 * name lookup fails. The message names the source label and what went wrong.
 */
public final class AnimationParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public AnimationParseException(String message) {
        // This is unchecked, so parse and lookup failures propagate without throws clauses.
        super(message);
    }

    public AnimationParseException(String message, Throwable cause) {
        super(message, cause);
    }
}
