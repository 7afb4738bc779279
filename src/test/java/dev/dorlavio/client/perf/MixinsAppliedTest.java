package dev.dorlavio.client.perf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.TestClient;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/**
 * Both configs of fabric.mod.json as the game loads them: every mixin its plugin allows on 26.2 is
 * applied to its stand-in targets (loading a target fails if one of its injectors finds nothing), and
 * the compat plugin refuses all of its own here.
 */
class MixinsAppliedTest {
	@Test
	void everyMixinThePluginsAllowAppliesToItsTargets() throws Exception {
		TestClient.boot();
		Set<String> refused = new TreeSet<>();
		Set<String> compat = new TreeSet<>();
		// The order matters: compat mixins are collected so the client plugin's refusals can be
		// told apart from them at the end.
		for (String resource : List.of("dorlavio.mixins.json", "dorlavio-compat.mixins.json")) {
			JsonObject config = json(resource);
			String pkg = config.get("package").getAsString() + ".";
			IMixinConfigPlugin plugin = (IMixinConfigPlugin) Class.forName(config.get("plugin").getAsString())
					.getDeclaredConstructor().newInstance();
			for (JsonElement e : config.getAsJsonArray("client")) {
				String mixin = pkg + e.getAsString();
				if (resource.equals("dorlavio-compat.mixins.json")) compat.add(mixin);
				// The target class name is passed as null, so each plugin's answer here can depend
				// only on the mixin name.
				if (!plugin.shouldApplyMixin(null, mixin)) {
					refused.add(mixin);
					continue;
				}
				// Loading a target applies its mixins; one that fails, or an injector that finds nothing, throws.
				for (String target : targets(mixin)) Class.forName(target, true, ClassLoader.getSystemClassLoader());
				// Mixin records the application on the mixin's own class info.
				assertTrue(ClassInfo.forName(mixin.replace('.', '/')).getAppliedMixins().stream()
						.anyMatch(info -> info.getClassName().equals(mixin)), mixin + " not applied");
			}
		}
		// On 26.2 the client plugin drops only the 26.1 and 26.3 variants.
		Set<String> clientRefused = new TreeSet<>(refused);
		clientRefused.removeAll(compat);
		assertEquals(Set.of("dev.dorlavio.client.mixin.FirstPersonHandsRendererMixin",
				"dev.dorlavio.client.mixin.GuiExtractEditorSpoofMixin"), clientRefused);
		// On 26.2 every compat mixin must be refused by its own plugin.
		assertTrue(refused.containsAll(compat));
	}

	private static JsonObject json(String resource) throws Exception {
		// The leading "/" resolves from the classpath root, not from this class's package.
		try (var in = new InputStreamReader(MixinsAppliedTest.class.getResourceAsStream("/" + resource), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(in).getAsJsonObject();
		}
	}

	/** The @Mixin targets read from the mixin's class file (a mixin class itself is never loaded). */
	@SuppressWarnings("unchecked")
	private static List<String> targets(String mixin) throws Exception {
		ClassNode node = new ClassNode();
		try (InputStream in = ClassLoader.getSystemResourceAsStream(mixin.replace('.', '/') + ".class")) {
			// Only the class annotations are needed, so method bodies are skipped.
			new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
		}
		List<String> targets = new ArrayList<>();
		// @Mixin is not kept at runtime, so it appears among the invisible annotations.
		for (AnnotationNode a : node.invisibleAnnotations) {
			if (!a.desc.equals("Lorg/spongepowered/asm/mixin/Mixin;")) continue;
			// ASM stores annotation values as alternating name, value entries, so the loop steps
			// by two.
			for (int i = 0; i < a.values.size(); i += 2) {
				Object value = a.values.get(i + 1);
				if (a.values.get(i).equals("value")) {
					// "value" holds class literals as ASM Types and "targets" holds names as
					// strings. A mixin may use both, and they are merged.
					for (Type t : (List<Type>) value) targets.add(t.getClassName());
				} else if (a.values.get(i).equals("targets")) {
					targets.addAll((List<String>) value);
				}
			}
		}
		return targets;
	}
}
