package dev.dorlavio.client.presence;

import dev.dorlavio.client.DorlavioClient;

import java.lang.reflect.Field;
import java.util.Locale;

import net.fabricmc.loader.api.FabricLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Mirrors e4mc's hosting session so the world's relay domain can be shared.
 *
 * <p>e4mc reports the assigned domain only in its log line "Domain assigned: ...",
 * so a Log4j appender on its logger captures it, and the session state is read by
 * reflection. Every step fails closed: any returned address is one other players
 * will be invited to join, so it must pass {@link PresenceEndpoint#isE4mcRelay}.
 */
public final class E4mcHost {
    private static final String MOD_ID = "e4mc";

    /** e4mc's Log4j logger — the assigned domain goes nowhere else. */
    private static final String LOGGER_NAME = "e4mc";

    private static final String DOMAIN_LOG_PREFIX = "Domain assigned: ";

    /**
     * Set only by init once the session fields resolve and the appender is attached, and cleared
     * for good by hostingAddress on the first reflective failure.
     */
    private static volatile boolean armed;
    /** e4mc host of the open session, or null if none has been reported. */
    private static volatile String domain;

    /**
     * Public static field, so get(null) reads it without an instance; both fields are written once
     * by init before armed becomes true.
     */
    private static Field sessionField; // E4mcClient.session
    private static Field stateField;   // QuiclimeSession.state

    private E4mcHost() {}

    /** Whether e4mc was found and its session and log output can be read. */
    public static boolean available() {
        return armed;
    }

    /**
     * The e4mc relay host if e4mc is installed, readable, and reported a domain
     * for the session that is started now; null otherwise.
     */
    public static String hostingAddress() {
        if (!armed) return null;
        try {
            Object session = sessionField.get(null);
            // No session object means nothing is hosted, so a domain left from an earlier session
            // is dropped as well.
            if (session == null) { domain = null; return null; }

            Object state = stateField.get(session);
            // Compared by constant name rather than by enum type, since the enum class is only
            // reachable by reflection.
            if (!(state instanceof Enum<?> e) || !"STARTED".equals(e.name())) {
                // the session is not running, so the reported domain no longer applies
                domain = null;
                return null;
            }
            return domain;
        } catch (ReflectiveOperationException | RuntimeException broken) {
            // stop reading for the rest of the session rather than fail on every call
            armed = false;
            domain = null;
            return null;
        }
    }

    static void init() {
        // Runs at most once: a second call after success returns at once, and without the mod
        // nothing is loaded.
        if (armed || !FabricLoader.getInstance().isModLoaded(MOD_ID)) return;
        try {
            Class<?> client = Class.forName("link.e4mc.E4mcClient");
            Class<?> session = Class.forName("link.e4mc.QuiclimeSession");
            sessionField = client.getField("session");
            stateField = session.getField("state");
            // arm only once the domain watcher is in place
            if (!installAppender()) return;
            armed = true;
            DorlavioClient.LOGGER.info("Dorlavio presence: e4mc detected — world hosting is shareable");
        } catch (ReflectiveOperationException | RuntimeException absent) {
            DorlavioClient.LOGGER.debug("Dorlavio presence: e4mc present but not readable: {}", absent.toString());
        }
    }

    /**
     * Attaches the domain watcher to e4mc's logger. Returns false when that logger
     * is not a Log4j core logger, so no appender can be added.
     */
    private static boolean installAppender() {
        Logger raw = LogManager.getLogger(LOGGER_NAME);
        if (!(raw instanceof org.apache.logging.log4j.core.Logger core)) {
            DorlavioClient.LOGGER.debug("Dorlavio presence: e4mc log channel unavailable ({})",
                    raw.getClass().getName());
            return false;
        }
        DomainWatcher watcher = new DomainWatcher();
        // An appender only handles events once started, so it is started before it is added to the
        // logger.
        watcher.start();
        core.addAppender(watcher);
        return true;
    }

    /**
     * Captures the domain from e4mc's "Domain assigned: ..." log line, keeping it
     * only if it is an e4mc relay host.
     */
    private static final class DomainWatcher extends AbstractAppender {
        DomainWatcher() {
            // No filter, no layout, exceptions ignored; the name only identifies this appender
            // within Log4j.
            super("dorlavio-e4mc-domain", null, null, true, Property.EMPTY_ARRAY);
        }

        @Override
        public void append(LogEvent event) {
            try {
                String msg = event.getMessage().getFormattedMessage();
                if (msg == null || !msg.startsWith(DOMAIN_LOG_PREFIX)) return;
                // For example "Domain assigned: Abc.E4mc.link " becomes "abc.e4mc.link" before the
                // relay check.
                String host = msg.substring(DOMAIN_LOG_PREFIX.length()).trim()
                        .toLowerCase(Locale.ROOT);
                if (!PresenceEndpoint.isE4mcRelay(host)) {
                    // not a relay host, so not a domain to invite players into
                    DorlavioClient.LOGGER.debug("Dorlavio presence: ignoring non-e4mc.link host '{}'", host);
                    return;
                }
                // The last accepted line wins; hostingAddress still hides it unless the session
                // state is STARTED.
                domain = host;
                DorlavioClient.LOGGER.info("Dorlavio presence: hosting world at {}", host);
            } catch (RuntimeException ignored) {
                // reading another mod's log output must never throw on the logging thread
            }
        }
    }
}
