package dev.dorlavio.client.emotes;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.function.Function;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.player.Player;

/**
 * Optional bridge to Entity Model Features, reached only through reflection. It registers a
 * pause condition so EMF leaves the player alone while an emote drives it, and can renew EMF's
 * biped parent pose from the model. If EMF is absent or its API has moved, everything here
 * degrades to a no-op.
 */
final class EmfEmoteCompat {
    private static final String EMF_STATE = "traben.entity_model_features.models.animation.state.EMFEntityRenderState";
    private static final String EMF_BIPED_POSE = "traben.entity_model_features.models.animation.state.EMFBipedPose";

    private EmfEmoteCompat() {
    }

    // 0 = not attempted, 1 = armed, 2 = absent/moved (skip the recapture)
    private static MethodHandle stateFrom;
    private static MethodHandle getBipedPose;
    private static MethodHandle setBipedPose;
    private static MethodHandle newBipedPose;
    /**
     * Once this is 2, both bridge methods return at once for the rest of the session. Nothing here
     * resets it.
     */
    private static int recaptureState;

    /**
     * Resolves the EMF handles for the render-state lookup and the biped pose accessors/constructor.
     */
    private static void resolveBipedHandles() throws Exception {
        // A missing class or method throws out of here, and the callers' catch then turns the
        // bridge off.
        Class<?> emfState = Class.forName(EMF_STATE);
        Class<?> biped = Class.forName(EMF_BIPED_POSE);
        // publicLookup only reaches public members of public classes.
        MethodHandles.Lookup lookup = MethodHandles.publicLookup();
        stateFrom = lookup.findStatic(emfState, "from", MethodType.methodType(
                emfState, net.minecraft.client.renderer.entity.state.EntityRenderState.class));
        getBipedPose = lookup.findVirtual(emfState, "getBipedPose", MethodType.methodType(biped));
        setBipedPose = lookup.findVirtual(emfState, "setBipedPose", MethodType.methodType(void.class, biped));
        newBipedPose = lookup.findConstructor(biped, MethodType.methodType(void.class, HumanoidModel.class));
        // Set only after all four handles have resolved, so a partial resolution never counts as
        // armed.
        recaptureState = 1;
        DorlavioClient.LOGGER.info("Dorlavio: EMF biped-pose access armed");
    }

    /**
     * Whether EMF's state for this render state currently carries a biped pose. Any reflection
     * failure disables the bridge and answers false.
     */
    static boolean hasBipedPose(EntityRenderState state) {
        if (recaptureState == 2) {
            return false;
        }
        try {
            if (recaptureState == 0) {
                resolveBipedHandles();
            }
            Object emf = stateFrom.invoke(state);
            return emf != null && getBipedPose.invoke(emf) != null;
        } catch (Throwable absentOrMoved) {
            recaptureState = 2;
            return false;
        }
    }

    /**
     * Replaces EMF's biped pose with a fresh one captured from the given model, but only when EMF
     * already holds one for this state.
     */
    static void recaptureBipedPose(HumanoidModel<?> model, net.minecraft.client.renderer.entity.state.EntityRenderState state) {
        if (recaptureState == 2) {
            return;
        }
        try {
            if (recaptureState == 0) {
                resolveBipedHandles();
            }
            Object emf = stateFrom.invoke(state);
            // Only replaces a pose EMF already holds; it never creates one where EMF has none.
            if (emf != null && getBipedPose.invoke(emf) != null) {
                setBipedPose.invoke(emf, newBipedPose.invoke(model));
            }
        } catch (Throwable absentOrMoved) {
            recaptureState = 2;
        }
    }

    static void init() {
        try {
            // Runs separately from recaptureState. A missing EMF is silent here, and any other
            // failure is logged as a warning.
            Class<?> api = Class.forName("traben.entity_model_features.EMFAnimationApi");
            // registerPauseCondition(Function<Object, Boolean>) -> boolean
            MethodHandle register = MethodHandles.publicLookup().findStatic(api, "registerPauseCondition",
                    MethodType.methodType(boolean.class, Function.class));
            // EMF may call this with any entity; for anything that is not a Player it always
            // answers false.
            Function<Object, Boolean> emoteOwnsPose = entity ->
                    entity instanceof Player player && EmoteEngine.drivesPlayer(player);
            // The cast to boolean matches the exact return type given to findStatic.
            boolean accepted = (boolean) register.invoke(emoteOwnsPose);
            DorlavioClient.LOGGER.info("Dorlavio: EMF pause condition {} (emotes own the player pose)",
                    accepted ? "registered" : "REFUSED");
        } catch (ClassNotFoundException absent) {
            // EMF not installed
        } catch (Throwable moved) {
            DorlavioClient.LOGGER.warn("Dorlavio: EMF emote handoff unavailable", moved);
        }
    }
}
