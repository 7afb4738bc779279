package dev.dorlavio.client.molang;

import java.util.ArrayList;
import java.util.List;

/** Tokenizer for the Molang grammar. */
final class MolangLexer {
    static final int NUMBER = 0;
    static final int STRING = 1;
    static final int IDENT = 2;
    static final int OP = 3;
    static final int EOF = 4;

    /** Two-character operators first, so maximal munch picks them before their prefixes. */
    private static final String[] OPERATORS = {
            "??", "==", "!=", "<=", ">=", "&&", "||",
            "+", "-", "*", "/", "(", ")", "{", "}", ",", ";", "?", ":", "=", "<", ">", "!"
    };

    private MolangLexer() {
    }

    /** The lexer's output unit: kind, original text, numeric value for {@link #NUMBER}, and source offset. */
    static final class Token {
        final int type;
        final String text;
        /**
         * Only NUMBER tokens carry a parsed value here; every other kind stores 0.0.
         */
        final double number;
        final int pos;

        Token(int type, String text, double number, int pos) {
            this.type = type;
            this.text = text;
            this.number = number;
            this.pos = pos;
        }

        /**
         * Both checks compare kind as well as text, so a quoted '+' string token never satisfies
         * isOp("+").
         */
        boolean isOp(String op) {
            return type == OP && text.equals(op);
        }

        boolean isIdent(String name) {
            return type == IDENT && text.equals(name);
        }

        @Override
        public String toString() {
            // Numbers print their parsed double, so source "1.50" shows as 1.5 and "2" as 2.0.
            return switch (type) {
                case NUMBER -> String.valueOf(number);
                case STRING -> "'" + text + "'";
                case EOF -> "end of expression";
                default -> text;
            };
        }
    }

    /** @return the full token list (ending with an EOF sentinel) */
    static List<Token> lex(String source) {
        List<Token> tokens = new ArrayList<>();
        int i = 0;
        int n = source.length();
        while (i < n) {
            char c = source.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            // '#' line comments
            if (c == '#') {
                // The newline is left in place; the whitespace branch consumes it on the next
                // pass.
                while (i < n && source.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            // // and /* */ comments
            if (c == '/' && i + 1 < n && source.charAt(i + 1) == '/') {
                while (i < n && source.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c == '/' && i + 1 < n && source.charAt(i + 1) == '*') {
                int end = source.indexOf("*/", i + 2);
                if (end < 0) {
                    throw new MolangParseException(source, i, "unterminated block comment");
                }
                i = end + 2;
                continue;
            }
            // A leading dot counts only when a digit follows, so ".5" lexes as 0.5 while a lone
            // "." matches no branch and throws; a minus sign is never part of the number.
            if (isDigit(c) || (c == '.' && i + 1 < n && isDigit(source.charAt(i + 1)))) {
                int start = i;
                while (i < n && isDigit(source.charAt(i))) {
                    i++;
                }
                // Fraction digits are optional, so "3." parses as 3.0.
                if (i < n && source.charAt(i) == '.') {
                    i++;
                    while (i < n && isDigit(source.charAt(i))) {
                        i++;
                    }
                }
                // An exponent needs at least one digit: "2e5" becomes 200000.0, but "2e" or "2e+x"
                // rolls back to mark, leaving the number 2 and lexing e as an identifier.
                if (i < n && (source.charAt(i) == 'e' || source.charAt(i) == 'E')) {
                    int mark = i;
                    i++;
                    if (i < n && (source.charAt(i) == '+' || source.charAt(i) == '-')) {
                        i++;
                    }
                    if (i < n && isDigit(source.charAt(i))) {
                        while (i < n && isDigit(source.charAt(i))) {
                            i++;
                        }
                    } else {
                        i = mark; // not an exponent; the 'e' starts something else
                    }
                }
                String text = source.substring(start, i);
                double value;
                try {
                    value = Double.parseDouble(text);
                } catch (NumberFormatException e) {
                    throw new MolangParseException(source, start, "malformed number '" + text + "'");
                }
                tokens.add(new Token(NUMBER, text, value, start));
                continue;
            }
            if (c == '\'' || c == '"') {
                int start = i;
                char quote = c;
                i++;
                StringBuilder text = new StringBuilder();
                // No escape handling: the literal ends at the next quote of the same kind, so
                // "it's" in double quotes keeps its apostrophe.
                while (i < n && source.charAt(i) != quote) {
                    text.append(source.charAt(i));
                    i++;
                }
                if (i >= n) {
                    throw new MolangParseException(source, start, "unterminated string literal");
                }
                i++; // closing quote
                tokens.add(new Token(STRING, text.toString(), 0.0, start));
                continue;
            }
            if (isIdentStart(c)) {
                int start = i;
                // Dots are identifier characters, so "query.anim_time" is one token; since digits
                // are checked first, "1abc" has already split into 1 and abc.
                while (i < n && isIdentPart(source.charAt(i))) {
                    i++;
                }
                tokens.add(new Token(IDENT, source.substring(start, i), 0.0, start));
                continue;
            }
            String op = matchOperator(source, i);
            if (op != null) {
                tokens.add(new Token(OP, op, 0.0, i));
                i += op.length();
                continue;
            }
            throw new MolangParseException(source, i, "unexpected character '" + c + "'");
        }
        tokens.add(new Token(EOF, "", 0.0, n));
        return tokens;
    }

    /**
     * First match in array order wins: at "<=" this returns "<=" and the caller advances two
     * characters.
     */
    private static String matchOperator(String source, int at) {
        for (String op : OPERATORS) {
            if (source.startsWith(op, at)) {
                return op;
            }
        }
        return null;
    }

    /**
     * ASCII digits only, whereas isIdentPart accepts any Unicode letter or digit.
     */
    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isIdentStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '.';
    }
}
