/*
 * Tests the Bedrock animation classes on a one-bone arm model: keyframe sampling with partial-tick
 * blending, a state machine that cross-fades when a Molang variable flips, easing lookup and
 * endpoints, and parse errors that name their source. Each test builds its own model, because
 * apply writes straight into the model's bone poses.
 */
package dev.dorlavio.client.bedrock.animation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.bedrock.geometry.BonePose;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;
import dev.dorlavio.client.molang.MolangScope;

import java.util.List;

import org.junit.jupiter.api.Test;

class AnimationPlayerTest {

    /**
     * The model has a single bone named "arm" with its pivot at y 4. The raise animation's "ghost"
     * bone matches nothing here.
     */
    private static final String GEO = """
            {"format_version": "1.12.0", "minecraft:geometry": [{"description": {"identifier": "geometry.arm"},
             "bones": [{"name": "arm", "pivot": [0, 4, 0]}]}]}
            """;

    /**
     * Swing turns z from 0 to 20 degrees over one second, which is 1 degree per 0.05 s tick. Raise
     * holds 90 degrees about x and also scales a bone the model lacks.
     */
    private static final String ANIMATIONS = """
            {"format_version": "1.8.0", "animations": {
              "animation.arm.swing": {"loop": true, "animation_length": 1,
                "bones": {"arm": {"rotation": {"0": [0, 0, 0], "1": [0, 0, 20]}}}},
              "animation.arm.raise": {"loop": true, "bones": {"arm": {"rotation": [90, 0, 0]}, "ghost": {"scale": 2}}}
            }}
            """;

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    @Test
    void tickAndApplyWriteInterpolatedPoses() {
        GeometryModel model = GeometryModel.load(GEO, "arm.geo.json");
        AnimationLibrary library = new AnimationLibrary().load(ANIMATIONS, "arm.animation.json");
        AnimationPlayer player = new AnimationPlayer(model, MolangScope.createDefault());
        player.play(library.get("animation.arm.swing"));
        BonePose pose = model.find("arm").pose();

        player.tick(); // samples t = 0 into both buffers
        // Blending two equal t = 0 samples at any partial tick gives 0.
        player.apply(0.5f);
        assertEquals(0f, pose.rotZ, 1e-4f);
        player.tick(); // t = 0.05 s: 1 degree
        // Halfway between the previous sample (0) and the current one (1 degree) gives 0.5. A
        // partial tick of 1 gives the current sample unchanged.
        player.apply(0.5f);
        assertEquals(0.5f, pose.rotZ, 1e-4f);
        player.apply(1f);
        assertEquals(1f, pose.rotZ, 1e-4f);
    }

    @Test
    void stateMachineCrossFadesWhenItsConditionFlips() {
        GeometryModel model = GeometryModel.load(GEO, "arm.geo.json");
        AnimationLibrary library = new AnimationLibrary().load(ANIMATIONS, "arm.animation.json");
        AnimationStateMachine machine = AnimationStateMachine.parse(json("""
                {"transition_ticks": 4, "states": [
                  {"name": "up", "plays_when": "v.up", "animations": ["animation.arm.raise"], "on_enter": "v.entered = v.entered + 1;"},
                  {"name": "rest"}
                ]}"""), "cape/cosmetic.json", library);
        MolangScope scope = MolangScope.createDefault();
        AnimationPlayer player = new AnimationPlayer(model, scope);
        AnimationController controller = player.addController(machine);
        // A bone that an animation names but the model lacks is reported instead of raising an
        // error. Here that is only "ghost".
        assertEquals(List.of("ghost"), player.unresolvedBones());
        BonePose pose = model.find("arm").pose();

        // On the first tick v.up is unset, so the machine settles in "rest".
        player.tick();
        assertEquals("rest", controller.currentStateName());
        scope.setVariable("up", 1);
        // After the flip the first tick still reads 0. The fade then moves 90 / 4 = 22.5 degrees
        // per tick until it holds at 90 once the four transition ticks are over.
        float[] expected = {0f, 22.5f, 45f, 67.5f, 90f, 90f};
        for (float rotX : expected) {
            player.tick();
            player.apply(1f);
            assertEquals(rotX, pose.rotX, 1e-3f);
        }
        assertEquals("up", controller.currentStateName());
        // on_enter ran exactly once; "v.entered + 1" gave 1, so the unset variable read as 0.
        assertEquals(1.0, scope.variable("entered"));
        assertTrue(!controller.transitioning());
    }

    @Test
    void easingNamesResolve() {
        assertSame(Easing.EASE_IN_OUT_SINE, Easing.find("easeInOutSine"));
        // Lookup ignores case and word separators, so camel case, upper snake case and spaced or
        // hyphenated forms all resolve.
        assertSame(Easing.EASE_IN_OUT_SINE, Easing.find("EASE_IN_OUT_SINE"));
        assertSame(Easing.EASE_OUT_BOUNCE, Easing.find("ease-out bounce"));
        assertSame(Easing.LINEAR, Easing.find("Linear"));
        assertNull(Easing.find("wobble"));
        // Every easing must map 0 to 0 and 1 to 1, so the eased values at keyframe endpoints are
        // unchanged.
        for (Easing e : Easing.values()) {
            assertEquals(0f, e.apply(0f), 1e-6f, e.name());
            assertEquals(1f, e.apply(1f), 1e-6f, e.name());
        }
        AnimationParseException bad = assertThrows(AnimationParseException.class, () -> BedrockAnimationParser.parse("""
                {"animations": {"a": {"bones": {"arm": {"rotation": {"0": [0, 0, 0], "1": {"vector": [1, 1, 1], "easing": "wobble"}}}}}}}
                """, "bad.animation.json"));
        // The message must start with the file name and contain the name easeInOutElastic.
        assertTrue(bad.getMessage().startsWith("bad.animation.json") && bad.getMessage().contains("easeInOutElastic"),
                bad.getMessage());
    }

    @Test
    void emptyStateMachineIsRefused() {
        AnimationLibrary library = new AnimationLibrary();
        // An empty states array and a missing states key are both refused, with the source path at
        // the start of the message.
        for (String body : new String[] {"{\"states\": []}", "{}"}) {
            AnimationParseException e = assertThrows(AnimationParseException.class,
                    () -> AnimationStateMachine.parse(json(body), "cape/cosmetic.json", library));
            assertTrue(e.getMessage().startsWith("cape/cosmetic.json"), e.getMessage());
        }
    }
}
