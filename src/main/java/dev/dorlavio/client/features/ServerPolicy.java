package dev.dorlavio.client.features;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import dev.dorlavio.client.DorlavioClient;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;

/**
 * Reads the {@code cinder:control} payload and keeps track of which modules the server's policy
 * switches off for the current connection.
 *
 * <p>Only ids matching {@code [a-z0-9][a-z0-9_-]{0,31}} are applied. Modules ask
 * {@link #disabled(String)} whether the server holds them off.
 */
public final class ServerPolicy {

    private static final Gson GSON = new Gson();

    /** Most ids a policy may carry; anything beyond is dropped. */
    private static final int MAX_IDS = 64;

    /** The envelope generation this client speaks. Any other number is not a shape we understand. */
    private static final int SCHEMA = 1;

    /** The shape of a module id as it crosses the wire. */
    private static final Pattern ID = Pattern.compile("[a-z0-9][a-z0-9_-]{0,31}");

    /** Minimum gap between two accepted policies; anything arriving sooner is dropped. */
    private static final long MIN_GAP_MS = 1_000L;

    /** Module ids the server's policy switches off for this session. Replaced wholesale per payload. */
    private static volatile Set<String> disabled = Set.of();

    /** When the last policy was accepted; {@link Long#MIN_VALUE} when none has been this connection. */
    private static volatile long lastApplyAt = Long.MIN_VALUE;

    /** Whether this connection has already logged a policy change at info level. */
    private static volatile boolean loggedThisConnection;

    /** Whether this connection has already warned about a bad policy. */
    private static volatile boolean warnedThisConnection;

    /**
     * What the payload actually asked for — split apart so a garbled payload is never logged as
     * an empty policy.
     */
    enum Status {
        OK,
        UNREADABLE,
        /** A readable envelope whose generation this client does not speak — ignored, not trusted. */
        UNKNOWN_SCHEMA,
        /** Readable, but without a {@code disabled} array; treated as an empty policy. */
        NO_POLICY_FIELD
    }

    record Reading(Status status, Set<String> ids) {
    }

    private ServerPolicy() {
    }

    /** Registers the payload codec, its receiver and the disconnect reset. */
    public static void init() {
        PayloadTypeRegistry.clientboundPlay().register(ControlPayload.TYPE, ControlPayload.CODEC);
        // The payload is handled on the client thread through execute, so applyIds and module
        // hooks never run on the network thread.
        ClientPlayNetworking.registerGlobalReceiver(ControlPayload.TYPE,
                (payload, context) -> context.client().execute(() -> apply(payload.json())));
        // A fresh server may not send one at all. Stale disables must not outlive their server.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // The gate and log flags are re-armed first, so the next server's first policy is
            // accepted at once and logged at info.
            resetConnection();
            applyIds(Set.of());
        });
    }

    /** Does the current server require this module off? */
    public static boolean disabled(String moduleId) {
        return disabled.contains(moduleId);
    }

    /** Is this a module id, or chatter to discard rather than display? */
    static boolean isModuleId(String id) {
        return id != null && ID.matcher(id).matches();
    }

    /**
     * Parses a payload into an explicit {@link Status} — malformed ⇒ {@code UNREADABLE};
     * a foreign generation of the envelope ⇒ {@code UNKNOWN_SCHEMA}. Ids that are not
     * module-shaped are dropped one by one, and at most {@link #MAX_IDS} are kept.
     */
    static Reading read(String json) {
        try {
            JsonObject root = GSON.fromJson(json, JsonObject.class);
            if (root == null) {
                return new Reading(Status.UNREADABLE, Set.of());
            }
            // A missing or null version is accepted; any other generation is ignored, never half-understood.
            JsonElement version = root.get("v");
            // A non-numeric primitive such as "x" makes getAsInt throw. The catch below turns that
            // into UNREADABLE, not UNKNOWN_SCHEMA.
            if (version != null && !version.isJsonNull()
                    && (!version.isJsonPrimitive() || version.getAsInt() != SCHEMA)) {
                return new Reading(Status.UNKNOWN_SCHEMA, Set.of());
            }
            JsonElement list = root.get("disabled");
            if (list == null || !list.isJsonArray()) {
                return new Reading(Status.NO_POLICY_FIELD, Set.of());
            }
            Set<String> ids = new HashSet<>();
            for (JsonElement el : list.getAsJsonArray()) {
                // Non-primitive entries are skipped. Once 64 ids are collected, later entries are
                // ignored even if valid. Duplicates collapse, so the 64 counts distinct ids.
                if (el.isJsonPrimitive() && ids.size() < MAX_IDS) {
                    String id = el.getAsString();
                    if (isModuleId(id)) {
                        ids.add(id);
                    }
                }
            }
            return new Reading(Status.OK, ids);
        } catch (RuntimeException malformed) {
            return new Reading(Status.UNREADABLE, Set.of());
        }
    }

    /**
     * The rate gate: one policy per {@link #MIN_GAP_MS} window of the provided clock; {@code now}
     * is an argument rather than a read so the window can be tested without sleeping.
     */
    static synchronized boolean acceptAt(long now) {
        // MIN_VALUE marks "none yet". Without that check, now minus MIN_VALUE would overflow. For
        // example, with the last apply at 5000 ms, a payload at 5999 is dropped and one at 6000 is
        // accepted.
        if (lastApplyAt != Long.MIN_VALUE && now - lastApplyAt < MIN_GAP_MS) {
            return false;
        }
        lastApplyAt = now;
        return true;
    }

    /** Re-arms the rate gate and the once-per-connection diagnostics; called on every disconnect. */
    static synchronized void resetConnection() {
        lastApplyAt = Long.MIN_VALUE;
        loggedThisConnection = false;
        warnedThisConnection = false;
    }

    /** Warns about the first bad policy of a connection; later ones are logged at debug. */
    private static void complain(String message) {
        // The flag is set before the first warn, so each connection warns at most once however
        // many bad payloads arrive.
        if (warnedThisConnection) {
            DorlavioClient.LOGGER.debug(message);
        } else {
            warnedThisConnection = true;
            DorlavioClient.LOGGER.warn(message);
        }
    }

    /** Applies a payload's JSON body. */
    public static void apply(String json) {
        // The rate gate runs before parsing, so even an unreadable payload uses up the window. A
        // burst of payloads within one second therefore applies only the first one.
        if (!acceptAt(System.currentTimeMillis())) {
            DorlavioClient.LOGGER.debug("cinder:control: policy arrived within {} ms of the last one — dropped",
                    MIN_GAP_MS);
            return;
        }
        Reading reading = read(json);
        switch (reading.status()) {
            case UNREADABLE -> {
                complain("cinder:control payload unreadable — ignoring");
                return;
            }
            case UNKNOWN_SCHEMA -> {
                complain("cinder:control: policy schema this client does not speak — ignoring");
                return;
            }
            // There is no return here. The empty set in the reading falls through to applyIds and
            // clears any earlier disables.
            case NO_POLICY_FIELD ->
                    // Readable but without the field: applied as an empty policy.
                    complain("cinder:control: no 'disabled' array in the policy — treating it as empty");
            default -> {
            }
        }
        applyIds(reading.ids());
    }

    /**
     * The equality check makes a repeated identical policy a no-op, so no hook fires twice and
     * nothing is logged again.
     */
    private static void applyIds(Set<String> ids) {
        Set<String> before = disabled;
        if (before.equals(ids)) {
            return;
        }
        // The set is copied before publishing, so later changes to the caller's set never reach
        // readers of disabled.
        disabled = Set.copyOf(ids);
        Minecraft mc = Minecraft.getInstance();
        // Hooks fire only for modules actually allowed to run.
        for (String id : ids) {
            Module module = FeaturesManager.byId(id);
            // Only ids newly switched off get onToggled(false). A module that is disabled in
            // config or blocked by a server rule is skipped, because its effects are already off.
            if (module != null && !before.contains(id)
                    && FeaturesConfig.get().enabled(id) && !ServerRules.blocked(id)) {
                module.onToggled(false, mc);
            }
        }
        // The inverse path: a policy became permissive, so the user's preference is in force again.
        for (String id : before) {
            Module module = FeaturesManager.byId(id);
            // Ids that dropped out of the policy get onToggled(true), but only if the user enabled
            // them and no server rule blocks them. The rule would otherwise undo the hook at once.
            if (module != null && !ids.contains(id)
                    && FeaturesConfig.get().enabled(id) && !ServerRules.blocked(id)) {
                module.onToggled(true, mc);
            }
        }
        // This is read before being set, so only the first effective change of a connection logs
        // at info. Any change after that logs at debug.
        boolean first = !loggedThisConnection;
        loggedThisConnection = true;
        if (!ids.isEmpty()) {
            String line = "Server policy: " + ids.size() + " module(s) disabled: " + String.join(", ", ids);
            // The first change of a connection is logged at info; later ones only at debug.
            if (first) {
                DorlavioClient.LOGGER.info(line);
            } else {
                DorlavioClient.LOGGER.debug(line);
            }
        } else if (!before.isEmpty()) {
            String line = "Server policy lifted — all modules follow user config again";
            if (first) {
                DorlavioClient.LOGGER.info(line);
            } else {
                DorlavioClient.LOGGER.debug(line);
            }
        }
    }
}
