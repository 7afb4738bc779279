package dev.dorlavio.client.presence;

import java.net.URI;
import java.util.Locale;

/**
 * Where the presence service lives, and which hosts may be handed to other players.
 *
 * <p>The service base comes from the {@code dorlavio.presence} system property only: an https URL,
 * or plain http to a loopback host. There is no default, so an unset or unusable value keeps
 * presence dormant.
 */
public final class PresenceEndpoint {
    private static final String PROPERTY = "dorlavio.presence";
    private static final String RELAY_SUFFIX = ".e4mc.link";

    private PresenceEndpoint() {}

    /**
     * The service base without a trailing slash, e.g. {@code https://presence.example}, or null
     * when none is configured or the value is not allowed.
     */
    public static String base() {
        // Surrounding whitespace is ignored; an empty value means not configured.
        String raw = System.getProperty(PROPERTY, "").trim();
        if (raw.isEmpty()) return null;
        try {
            URI uri = URI.create(raw);
            String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
            String host = uri.getHost();
            if (host == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) {
                return null;
            }
            // The session travels in every request, so plain http is only allowed where it never
            // leaves the machine.
            if (!scheme.equals("https") && !(scheme.equals("http") && isLoopback(host))) return null;
            String out = raw;
            while (out.endsWith("/")) out = out.substring(0, out.length() - 1);
            return out;
        } catch (IllegalArgumentException malformed) {
            return null;
        }
    }

    private static boolean isLoopback(String host) {
        String h = host.toLowerCase(Locale.ROOT);
        // URI.getHost keeps the brackets of an IPv6 literal, hence [::1]; any dotted address under
        // 127 counts.
        return h.equals("localhost") || h.equals("[::1]") || h.equals("::1")
                || h.matches("127\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
    }

    /**
     * Whether {@code host} is a plain DNS name under {@code e4mc.link} (any case), such as
     * {@code quiet-fox.eu.e4mc.link}. A scheme, user part, path, port or whitespace fails, and so
     * does {@code e4mc.link} itself: only an address that can be nothing but a relay host may
     * become a Join button.
     */
    public static boolean isE4mcRelay(String host) {
        if (host == null || host.isBlank()) return false;
        String h = host.toLowerCase(Locale.ROOT);
        // The length check rejects ".e4mc.link" itself, which has no label in front.
        if (!h.endsWith(RELAY_SUFFIX) || h.length() == RELAY_SUFFIX.length()) return false;
        // Every label is 1-63 letters, digits or inner hyphens; this alone rules out ':', '@', '/',
        // whitespace and empty labels.
        for (String label : h.split("\\.", -1)) {
            if (label.isEmpty() || label.length() > 63) return false;
            if (label.startsWith("-") || label.endsWith("-")) return false;
            for (int i = 0; i < label.length(); i++) {
                char c = label.charAt(i);
                if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '-')) return false;
            }
        }
        return true;
    }
}
