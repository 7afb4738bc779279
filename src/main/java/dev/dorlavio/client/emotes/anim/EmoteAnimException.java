package dev.dorlavio.client.emotes.anim;

/**
 * An error in emote animation data. Always names its {@link #source()}, the
 * resource the error came from.
 */
public final class EmoteAnimException extends RuntimeException {

    private final String source;

    public EmoteAnimException(String source, String message) {
        super(source + ": " + message);
        this.source = source;
    }

    public EmoteAnimException(String source, String message, Throwable cause) {
        super(source + ": " + message, cause);
        this.source = source;
    }

    /** The resource this failure came from. */
    public String source() {
        return source;
    }

    static EmoteAnimException at(String source, String bone, String channel, String axis, String message) {
        StringBuilder sb = new StringBuilder();
        if (bone != null) sb.append("bone '").append(bone).append('\'');
        if (channel != null) {
            sb.append(sb.length() == 0 ? "" : ", ").append("channel ").append(channel);
            if (axis != null) sb.append('.').append(axis);
        }
        if (sb.length() > 0) sb.append(": ");
        // Location parts come before the message: "bone 'x', channel rot.y: message". An axis
        // without a channel is left out.
        return new EmoteAnimException(source, sb + message);
    }
}
