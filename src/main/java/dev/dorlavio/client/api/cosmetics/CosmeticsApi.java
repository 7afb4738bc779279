package dev.dorlavio.client.api.cosmetics;

import dev.dorlavio.client.avatar.AvatarContext;
import dev.dorlavio.client.avatar.AvatarContexts;
import dev.dorlavio.client.bedrock.animation.AnimationLibrary;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.cosmetics.CosmeticsManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

/**
 * The facade cosmetics call: avatar contexts, partial tick, geometry and
 * animation loading, and per-wearer equip lookups.
 */
public final class CosmeticsApi {
    /** API level of this facade. */
    public static final int API_LEVEL = 2;

    private CosmeticsApi() {
    }

    /**
     * The avatar context for {@code stateId}. Preview ids resolve to a preview
     * context for the local player when there is one; otherwise the context is
     * looked up by the state's animation id.
     */
    public static AvatarContext avatarFor(int stateId) {
        // The preview branch needs a local player; without one, a preview id goes through the
        // regular animId lookup.
        if (CosmeticsManager.isPreviewId(stateId)) {
            AbstractClientPlayer p = Minecraft.getInstance().player;
            if (p != null) {
                return AvatarContexts.preview(p);
            }
            // No local player — fall through to the regular lookup.
        }
        return AvatarContexts.find(CosmeticsManager.animId(stateId));
    }

    /**
     * The render frame's partial tick — {@code deltaTracker.getGameTimeDeltaPartialTick(false)}.
     * Zero before the first tracker exists.
     */
    public static float partialTick() {
        Minecraft mc = Minecraft.getInstance();
        // The tracker is read twice; the null check covers the time before the first tracker
        // exists.
        return mc.getDeltaTracker() == null ? 0f : mc.getDeltaTracker().getGameTimeDeltaPartialTick(false);
    }

    /**
     * Parses a geometry document; {@code identifier} is passed on only when it
     * is not null.
     */
    public static GeometryModel geometry(String json, String source, String identifier) {
        // The two-argument load is used when identifier is null, so null is never passed on.
        return identifier == null
                ? GeometryModel.load(json, source)
                : GeometryModel.load(json, source, identifier);
    }

    /**
     * Parse an animations document into an {@link AnimationLibrary} bound to the
     * host's formula parser.
     */
    public static AnimationLibrary animations(String json, String source) {
        // A new library per call, each bound to the current formula parser.
        return new AnimationLibrary(AvatarContexts.scripts().parser()).load(json, source);
    }

    /** The animation id for a stateId. */
    public static int animId(int stateId) {
        // Same mapping avatarFor uses for non-preview lookups.
        return CosmeticsManager.animId(stateId);
    }

    /**
     * The option value {@code key} of {@code cosmeticId} for the wearer
     * {@code stateId}.
     */
    public static String optionForState(int stateId, String cosmeticId, String key) {
        return CosmeticsManager.optionForState(stateId, cosmeticId, key);
    }

    /**
     * The cosmetic the wearer {@code stateId} has in {@code slot}.
     */
    public static Cosmetic equippedForState(int stateId, CosmeticSlot slot) {
        return CosmeticsManager.equippedForState(stateId, slot);
    }

    /** True for preview ids. */
    public static boolean isPreviewId(int stateId) {
        return CosmeticsManager.isPreviewId(stateId);
    }
}
