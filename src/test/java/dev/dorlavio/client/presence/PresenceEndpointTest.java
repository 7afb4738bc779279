/*
 * Checks two rules of PresenceEndpoint: which host strings count as e4mc relay names, and how the
 * service base is read from the dorlavio.presence system property.
 */
package dev.dorlavio.client.presence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Which hosts may become a Join button, and which service bases are used. */
class PresenceEndpointTest {
    @Test
    void onlyPlainNamesUnderE4mcLinkAreRelays() {
        assertTrue(PresenceEndpoint.isE4mcRelay("quiet-fox.eu.e4mc.link"));
        // The match ignores case.
        assertTrue(PresenceEndpoint.isE4mcRelay("Quiet-Fox.E4MC.Link"));
        // Rejects null or blank input, the bare domain, lookalike suffixes, and any scheme, port,
        // user, path or space. It also rejects an empty label, a leading hyphen and a trailing
        // dot.
        for (String bad : new String[] {null, "", "  ", "e4mc.link", "evil.com", "x.e4mc.link.evil.com",
                "xe4mc.link", "https://x.e4mc.link", "x.e4mc.link:25565", "me@x.e4mc.link", "x.e4mc.link/a",
                "x .e4mc.link", " x.e4mc.link", "a..e4mc.link", "-a.e4mc.link", "x.e4mc.link."}) {
            // String.valueOf lets a null case still name itself in the message.
            assertFalse(PresenceEndpoint.isE4mcRelay(bad), String.valueOf(bad));
        }
    }

    @Test
    void baseIsHttpsOrLoopbackAndHasNoDefault() {
        // The property is saved here and restored in finally, so other tests see it unchanged.
        String before = System.getProperty("dorlavio.presence");
        try {
            System.clearProperty("dorlavio.presence");
            assertNull(PresenceEndpoint.base());
            System.setProperty("dorlavio.presence", "https://presence.example/");
            // A trailing slash is stripped from the base.
            assertEquals("https://presence.example", PresenceEndpoint.base());
            System.setProperty("dorlavio.presence", "http://127.0.0.1:8080");
            assertEquals("http://127.0.0.1:8080", PresenceEndpoint.base());
            // Plain http is kept only for 127.0.0.1. Another host over http, or any other scheme,
            // gives null.
            System.setProperty("dorlavio.presence", "http://presence.example");
            assertNull(PresenceEndpoint.base());
            System.setProperty("dorlavio.presence", "ftp://127.0.0.1");
            assertNull(PresenceEndpoint.base());
        } finally {
            if (before == null) System.clearProperty("dorlavio.presence");
            else System.setProperty("dorlavio.presence", before);
        }
    }
}
