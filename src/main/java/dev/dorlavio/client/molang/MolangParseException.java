package dev.dorlavio.client.molang;

/**
 * Thrown when a Molang source string cannot be compiled. Carries the character
 * offset of the defect and renders the surrounding source as context in the
 * message.
 */
public final class MolangParseException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final String source;
    private final int position;

    public MolangParseException(String source, int position, String message) {
        super(describe(source, position, message));
        // A null source is stored as "", so line() and column() never need a null check.
        this.source = source == null ? "" : source;
        this.position = position;
    }

    /** The source expression that failed to compile. */
    public String source() {
        return source;
    }

    /** The zero-based character offset within {@link #source()} where the error was detected. */
    public int position() {
        return position;
    }

    /** The one-based line of {@link #position()} within the source. */
    public int line() {
        int line = 1;
        // The scan stops at the source end, so an offset past the end counts only the newlines
        // that exist.
        for (int i = 0; i < position && i < source.length(); i++) {
            if (source.charAt(i) == '\n') {
                line++;
            }
        }
        return line;
    }

    /** The one-based column of {@link #position()} within its line. */
    public int column() {
        int start = 0;
        for (int i = 0; i < position && i < source.length(); i++) {
            if (source.charAt(i) == '\n') {
                start = i + 1;
            }
        }
        // Columns are counted from the character after the last newline before the position. For
        // example, offset 7 in "ab\ncdef" gives 7 - 3 + 1 = 5.
        return position - start + 1;
    }

    private static String describe(String source, int position, String message) {
        String src = source == null ? "" : source;
        // The context window is up to 20 characters on each side, clipped to the source. For
        // example, offset 25 shows characters 5 to 44.
        int from = Math.max(0, position - 20);
        int to = Math.min(src.length(), position + 20);
        // Newlines and tabs are flattened to spaces so the excerpt stays on one line of the
        // message.
        String near = src.substring(from, Math.min(to, src.length()))
                .replace('\n', ' ')
                .replace('\t', ' ');
        return message + " (at offset " + position + ": …" + near + "…)";
    }
}
