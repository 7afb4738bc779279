package dev.dorlavio.client.api.cosmetics;

import dev.dorlavio.client.avatar.AvatarContext;

/**
 * Opt-in interface for a cosmetic that needs the wearer's {@link AvatarContext}.
 *
 * <p>The default {@code avatarFor} resolves through
 * {@link CosmeticsApi#avatarFor(int)}; override it to resolve differently.</p>
 */
public interface AvatarAware extends Cosmetic {

    /** The wearer's {@link AvatarContext} for {@code stateId}. */
    default AvatarContext avatarFor(int stateId) {
        // Preview ids resolve to the local player's preview context when one exists.
        return CosmeticsApi.avatarFor(stateId);
    }
}
