package dev.dorlavio.client.cosmetics.data;

/**
 * A cosmetic descriptor (or one of its blocks) is malformed or names something that is missing.
 * Unchecked, so parse failures propagate without throws clauses; the message is prefixed with
 * the source, for example "cosmetics/halo/descriptor.json: slot 'x' is none of ...".
 */
public class DescriptorException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DescriptorException(String source, String message) {
        // Every message reads "source: message", so the failing file is always named first.
        super(source + ": " + message);
    }

    public DescriptorException(String source, String message, Throwable cause) {
        super(source + ": " + message, cause);
    }
}
