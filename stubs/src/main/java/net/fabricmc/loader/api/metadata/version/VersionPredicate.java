// Stand-in for Fabric Loader's version predicate: not the real loader. Understands
// space-separated terms (all must hold), each "*", "=v", ">v", ">=v", "<v", "<=v", "~v" (same
// minor), "^v" (same major) or a plain version where an "x" part matches anything.
package net.fabricmc.loader.api.metadata.version;

import java.util.function.Predicate;

import net.fabricmc.loader.api.Version;

public interface VersionPredicate extends Predicate<Version> {
    static VersionPredicate parse(String text) {
        Predicate<Version> all = v -> true;
        for (String term : text.trim().split("\\s+")) {
            all = all.and(term(term));
        }
        Predicate<Version> done = all;
        return done::test;
    }

    private static Predicate<Version> term(String t) {
        if (t.isEmpty() || t.equals("*")) return v -> true;
        String op = t.startsWith(">=") || t.startsWith("<=") ? t.substring(0, 2)
                : "=<>~^".indexOf(t.charAt(0)) >= 0 ? t.substring(0, 1) : "";
        String rest = t.substring(op.length());
        // An operator with no version fails here with an unchecked IllegalArgumentException,
        // whereas Fabric Loader reports a malformed predicate with its checked
        // VersionParsingException.
        if (rest.isEmpty()) throw new IllegalArgumentException("empty version in " + t);
        Version bound = Version.parse(rest.replace(".x", ".0").replace(".*", ".0"));
        String[] given = rest.split("\\.");
        return switch (op) {
            case ">=" -> v -> v.compareTo(bound) >= 0;
            case "<=" -> v -> v.compareTo(bound) <= 0;
            case ">" -> v -> v.compareTo(bound) > 0;
            case "<" -> v -> v.compareTo(bound) < 0;
            case "~" -> v -> v.compareTo(bound) >= 0 && prefix(v, given, 2);
            case "^" -> v -> v.compareTo(bound) >= 0 && prefix(v, given, 1);
            default -> v -> prefix(v, given, given.length);
        };
    }

    private static boolean prefix(Version v, String[] given, int count) {
        String[] have = v.getFriendlyString().split("[-+]", 2)[0].split("\\.");
        for (int i = 0; i < Math.min(count, given.length); i++) {
            if (given[i].equals("x") || given[i].equals("X") || given[i].equals("*")) continue;
            String h = i < have.length ? have[i] : "0";
            try {
                if (Integer.parseInt(h) != Integer.parseInt(given[i])) return false;
            } catch (NumberFormatException e) {
                if (!h.equals(given[i])) return false;
            }
        }
        return true;
    }
}
