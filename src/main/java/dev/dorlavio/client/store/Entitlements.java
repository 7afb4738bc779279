package dev.dorlavio.client.store;

import dev.dorlavio.client.DorlavioClient;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * What this player owns, as the presence service last said.
 *
 * <p>Ownership comes from the service's check answer only ({@link #accept}); nothing on the
 * client grants an item, and nothing is kept on disk, so a fresh start owns nothing until the
 * service answers. Free items are unlocked without being owned.
 */
public final class Entitlements {
    /**
     * Swapped in one volatile write, and only when the answer differs, so callers may cache by
     * identity: the same instance means unchanged ownership.
     */
    private static volatile Set<String> owned = Set.of();
    /** The service's ownership version; 0 until it answered. */
    private static volatile int version;

    private Entitlements() {}

    public static void init() {
        // Nothing is owned before the service says so; this also drops anything a previous
        // session in the same process was told.
        synchronized (Entitlements.class) {
            owned = Set.of();
            version = 0;
        }
    }

    /** Owned or free: whether the player may use this item. Cheap and safe from any thread. */
    public static boolean unlocked(String id) {
        return owns(id) || StoreCatalog.isFree(id);
    }

    /** Whether the service lists this item as owned. */
    public static boolean owns(String id) {
        // A null id is never owned.
        return id != null && owned.contains(id);
    }

    /** The owned ids, unmodifiable; the same instance until ownership changes. */
    public static Set<String> owned() {
        return owned;
    }

    public static int version() {
        return version;
    }

    /**
     * Takes the service's ownership answer ({@code "owned":{"version","items"}} of a check).
     * Called by the presence check only.
     */
    public static void accept(int serviceVersion, Collection<String> items) {
        // items must not be null. Null and blank ids are dropped and duplicates collapse, so two
        // answers with the same ids in any order compare equal below.
        Set<String> next = new LinkedHashSet<>();
        for (String id : items) {
            if (id != null && !id.isBlank()) next.add(id);
        }
        synchronized (Entitlements.class) {
            // The version is taken even when the set is unchanged. Readers take no lock, so
            // version() and owned() read together may come from different answers.
            version = serviceVersion;
            // An unchanged set keeps its instance, so caches keyed on it stay valid.
            if (next.equals(owned)) return;
            owned = Set.copyOf(next);
        }
        // Logged outside the lock, and only when ownership changed.
        DorlavioClient.LOGGER.info("Dorlavio store: {} item(s) owned (v{})", next.size(), serviceVersion);
    }
}
