/*
 * Checks the descriptor parser's refusals and the loader's fallback. Each malformed cosmetic.json
 * must throw a DescriptorException whose message is the source path, a colon and a space, then a
 * reason that names the bad value and the allowed set. A folder whose descriptor names a different
 * id loads as a CosmeticStub under the folder's id, keeping the descriptor's slot.
 */
package dev.dorlavio.client.cosmetics.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.cosmetics.CosmeticStub;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class DescriptorRulesTest {

    @Test
    void invalidDescriptorsAreRejectedWithTheReason() {
        // A top-level array fails Gson's object conversion, and that exception's text is carried
        // into the reason.
        rejected("[1]", "not a JSON object: java.lang.IllegalStateException: Not a JSON Object: [1]");
        rejected("{\"format_version\": 2, \"id\": \"a\", \"slot\": \"head\"}", "format_version 2 — this client reads 1");
        // Uppercase letters break the id pattern even though the length is within 1 to 64.
        rejected("{\"id\": \"Bear\", \"slot\": \"head\"}", "id 'Bear' must be [a-z0-9_]{1,64}");
        rejected("{\"id\": \"a\", \"slot\": \"hat\"}", "slot 'hat' is none of HEAD, BACK, WAIST, FEET, COMPANION");
        rejected("{\"id\": \"a\", \"slot\": \"head\", \"attached_bone\": \"tail\"}",
                "attached_bone 'tail' is none of HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, NONE");
        // min greater than max leaves no valid value; both bounds are reported as floats.
        rejected("{\"id\": \"a\", \"slot\": \"head\", \"options\": {\"size\": {\"type\": \"float\", \"min\": 2, \"max\": 1}}}",
                "option 'size' has an empty range (min 2.0, max 1.0)");
        rejected("{\"id\": \"a\", \"slot\": \"back\", \"materials\": {\"wing\": \"shiny\"}}",
                "materials.wing 'shiny' is none of cutout, translucent, glow, glow_translucent");
        // A particle with no timing key of any kind is refused, and the reason lists the three
        // keys that would fix it.
        rejected("{\"id\": \"a\", \"slot\": \"back\", \"particles\": {\"fx\": {\"effect\": \"ember\", \"bone\": \"wing\"}}}",
                "particles.fx: nothing says when it plays — give \"when\", \"state\" or \"on\" (a permanent effect is \"when\": \"1\")");
    }

    @Test
    void aFolderWhoseDescriptorClaimsAnotherIdBecomesAStub() {
        byte[] json = "{\"id\": \"halo\", \"slot\": \"back\"}".getBytes(StandardCharsets.UTF_8);
        // The lookup serves only cosmetic.json. The descriptor claims halo while the folder is
        // crown, so the result is a stub with crown's id and the back slot.
        assertEquals(new CosmeticStub("crown", CosmeticSlot.BACK),
                DataCosmeticLoader.load("crown", name -> name.equals("cosmetic.json") ? json : null));
    }

    static void rejected(String json, String reason) {
        // Every case is parsed under the same source path, which is why each expected message
        // starts with it.
        DescriptorException e = assertThrows(DescriptorException.class,
                () -> CosmeticDescriptor.parse(json, "cosmetics/a/cosmetic.json"));
        assertEquals("cosmetics/a/cosmetic.json: " + reason, e.getMessage());
    }
}
