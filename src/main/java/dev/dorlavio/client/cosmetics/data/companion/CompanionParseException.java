/*
 * Unchecked exception for companion parse failures; the two-argument form prefixes the message
 * with its source.
 */
package dev.dorlavio.client.cosmetics.data.companion;

public class CompanionParseException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public CompanionParseException(String message) { super(message); }
    /**
     * Message reads "source: companion — message".
     */
    public CompanionParseException(String source, String message) { super(source + ": companion — " + message); }
}
