package dev.dorlavio.client.cosmetics.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.dorlavio.client.api.cosmetics.CosmeticSlot;
import dev.dorlavio.client.bedrock.physics.PhysicsBlock;
import dev.dorlavio.client.cosmetics.data.companion.CompanionParseException;
import dev.dorlavio.client.cosmetics.data.companion.CompanionSpec;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * {@code descriptor.json}, format version 1: slot, attach bone, geometry, animations, texture,
 * options, state machine, physics, particles, compatibility rules, companion settings and bone
 * materials. Invalid descriptors are rejected with a {@link DescriptorException}.
 *
 * <p>{@code state_machine}: {@code {"transition_ticks", "easing", "states": [{"name", "plays_when",
 * "animations": [name or {name: weight}], "restart", "on_enter", "transition_ticks", "easing"}]}};
 * see {@link dev.dorlavio.client.bedrock.animation.AnimationStateMachine} for defaults and meaning.
 */
public record CosmeticDescriptor(
		String id,
		CosmeticSlot slot,
		String type,
		AttachPoint attachedBone,
		String geometryFile,
		String geometryIdentifier,
		List<String> animationFiles,
		String textureFile,
		TextureMeta textureMeta,
		String emissiveFile,
		Map<String, CosmeticOption> options,
		String init,
		JsonObject stateMachine,
		PhysicsBlock physics,
		CosmeticParticles particles,
		List<String> hideVanilla,
		int hideWith,
		List<String> conflicts,
		boolean showDuringEmote,
		boolean hidden,
		/** Non-null when the attach point is {@link AttachPoint#NONE}, even without a {@code companion} block. */
		CompanionSpec companion,
		/**
		 * {@code bone → material} overrides. Bones without an entry inherit their parent's material,
		 * or {@link BoneMaterial#CUTOUT} at the root.
		 */
		Map<String, BoneMaterial> materials) {
	/**
	 * Only this exact value is accepted; a missing format_version is read as this value.
	 */
	public static final int FORMAT_VERSION = 1;
	public static final String DEFAULT_GEOMETRY = "model.geo.json";
	public static final String DEFAULT_ANIMATION = "model.animation.json";
	public static final String DEFAULT_TEXTURE = "texture.png";
	public static final int MAX_FRAMETIME = 200;

	/** Whether the cosmetic is bound to a limb or drives a companion. */
	public boolean bindsLimbs() {
		return attachedBone != AttachPoint.NONE || companion != null;
	}

	/** The first {@code COLOR} option, or {@code null}. */
	public CosmeticOption tintOption() {
		for (CosmeticOption option : options.values()) {
			if (option.type() == CosmeticOption.Type.COLOR) {
				return option;
			}
		}
		return null;
	}

	/**
	 * Texture animation metadata: {@code frametime} 1–200 (default 1) and {@code interpolate}
	 * (default {@code false}).
	 */
	public record TextureMeta(int frametime, boolean interpolate) {
		public static final TextureMeta NONE = new TextureMeta(1, false);
	}

	/** Parses a descriptor file's text; malformed or invalid → {@link DescriptorException}. */
	public static CosmeticDescriptor parse(String json, String source) {
		JsonObject root;
		try {
			// getAsJsonObject throws on an array or a primitive, so these land in the same
			// DescriptorException as text that fails to parse.
			root = JsonParser.parseString(json).getAsJsonObject();
		} catch (RuntimeException malformed) {
			throw new DescriptorException(source, "not a JSON object: " + malformed, malformed);
		}
		return parse(root, source);
	}

	/** Reads one already-parsed JSON object. */
	public static CosmeticDescriptor parse(JsonObject root, String source) {
		int format = root.has("format_version") ? root.get("format_version").getAsInt() : FORMAT_VERSION;
		if (format != FORMAT_VERSION) {
			throw new DescriptorException(source, "format_version " + format + " — this client reads " + FORMAT_VERSION);
		}
		String id = string(root, "id");
		// The id is checked as written, with no trimming or lowercasing, unlike slot and
		// attached_bone.
		if (id == null || !id.matches("[a-z0-9_]{1,64}")) {
			throw new DescriptorException(source, "id '" + id + "' must be [a-z0-9_]{1,64}");
		}

		String slotKey = string(root, "slot");
		CosmeticSlot slot = slotKey == null ? null : CosmeticSlot.byKey(slotKey.trim().toLowerCase(Locale.ROOT));
		if (slot == null) {
			// The message lists the slot names in uppercase, but the lookup gets the trimmed,
			// lowercased key.
			throw new DescriptorException(source, "slot '" + slotKey + "' is none of HEAD, BACK, WAIST, FEET, COMPANION");
		}

		String typeName = string(root, "type");

		String attachKey = string(root, "attached_bone");
		// Only an absent or null attached_bone takes the slot default. A key that is present but
		// unknown fails below and is never replaced by the default.
		AttachPoint attach = attachKey == null ? defaultAttach(slot) : AttachPoint.byKey(attachKey);
		if (attach == null) {
			throw new DescriptorException(source, "attached_bone '" + attachKey + "' is none of HEAD, BODY, RIGHT_ARM, LEFT_ARM, RIGHT_LEG, LEFT_LEG, NONE");
		}

		// ── geometry: "#identifier" selects an identifier, anything else names the file ──
		String geometry = string(root, "geometry");
		String geometryFile = DEFAULT_GEOMETRY;
		String geometryIdentifier = null;
		if (geometry != null && !geometry.isBlank()) {
			if (geometry.startsWith("#")) {
				geometryIdentifier = geometry.substring(1);
			} else {
				geometryFile = geometry;
			}
		}
		// An explicit geometry_identifier overrides a "#identifier" given in geometry, and keeps
		// geometryFile unchanged.
		if (root.get("geometry_identifier") instanceof JsonElement el && !el.isJsonNull()) {
			geometryIdentifier = el.getAsString();
		}

		// ── animations: a single file or an array ──
		List<String> animations = new ArrayList<>();
		JsonElement anims = root.get("animations");
		if (anims != null && !anims.isJsonNull()) {
			// An empty array leaves animations empty; the default is used only when the key is
			// absent or null.
			if (anims instanceof JsonArray arr) {
				for (JsonElement el : arr) {
					animations.add(el.getAsString());
				}
			} else {
				animations.add(anims.getAsString());
			}
		} else {
			animations.add(DEFAULT_ANIMATION);
		}

		String texture = string(root, "texture");
		// A blank texture, not just a missing one, falls back to the default; an emissive file
		// gets no such fallback.
		if (texture == null || texture.isBlank()) {
			texture = DEFAULT_TEXTURE;
		}
		// meta stays null when texture_meta is absent, not TextureMeta.NONE, so readers must
		// handle null.
		TextureMeta meta = null;
		if (root.get("texture_meta") instanceof JsonObject metaObj) {
			int frametime = metaObj.has("frametime") ? metaObj.get("frametime").getAsInt() : 1;
			if (frametime < 1 || frametime > MAX_FRAMETIME) {
				throw new DescriptorException(source, "texture_meta.frametime must be between 1 and " + MAX_FRAMETIME + ", got " + frametime);
			}
			// interpolate defaults to false when absent.
			meta = new TextureMeta(frametime, metaObj.has("interpolate") && metaObj.get("interpolate").getAsBoolean());
		}
		String emissive = string(root, "emissive");

		Map<String, CosmeticOption> options = new LinkedHashMap<>();
		if (root.get("options") instanceof JsonObject optionsObj) {
			for (Map.Entry<String, JsonElement> entry : optionsObj.entrySet()) {
				// Options keep the descriptor's key order, which tintOption depends on to pick the
				// first COLOR option.
				options.put(entry.getKey(), CosmeticOption.parse(entry.getKey(), entry.getValue(), source));
			}
		}

		String init = string(root, "init");
		JsonObject stateMachine = root.get("state_machine") instanceof JsonObject sm ? sm : null;

		PhysicsBlock physics = root.get("physics") instanceof JsonObject phys ? PhysicsBlock.parse(phys, source) : null;
		CosmeticParticles particles = root.get("particles") instanceof JsonObject fx
				? CosmeticParticles.parse(fx, source) : null;

		List<String> hideVanilla = List.of();
		List<String> conflicts = List.of();
		int hideWith = 0;
		if (root.get("compatibility") instanceof JsonObject compat) {
			hideVanilla = strings(compat.get("hide_vanilla"));
			conflicts = strings(compat.get("conflicts"));
			hideWith = HideRules.parse(strings(compat.get("hide_with")), source);
		}
		// show_during_emote defaults to true when absent, while hidden defaults to false.
		boolean showDuringEmote = !root.has("show_during_emote") || root.get("show_during_emote").getAsBoolean();
		boolean hidden = root.has("hidden") && root.get("hidden").getAsBoolean();

		// ── the companion block — read only for a cosmetic attached to NONE; ignored otherwise ──
		CompanionSpec companion = null;
		// This is the only place a companion is set, so companion is non-null exactly when the
		// attach point is NONE, whatever the slot.
		if (attach == AttachPoint.NONE) {
			// an absent block parses as the defaults
			JsonObject c = root.get("companion") instanceof JsonObject o ? o : new JsonObject();
			try {
				companion = CompanionSpec.parse(c, source);
			} catch (CompanionParseException broken) {
				throw new DescriptorException(source, broken.getMessage(), broken);
			}
		}

		// ── materials — bone name → one of four materials; no entry = inherited ──
		Map<String, BoneMaterial> materials = new LinkedHashMap<>();
		if (root.get("materials") instanceof JsonObject mats) {
			for (Map.Entry<String, JsonElement> entry : mats.entrySet()) {
				// Keys starting with an underscore are skipped before any value check, so they can
				// hold non-material values.
				if (entry.getKey().startsWith("_")) {
					continue; // underscore-prefixed keys are skipped
				}
				// a non-primitive value is rejected like an unknown material
				String value = entry.getValue().isJsonPrimitive() ? entry.getValue().getAsString() : null;
				BoneMaterial material = BoneMaterial.byKey(value);
				if (material == null) {
					throw new DescriptorException(source, "materials." + entry.getKey() + " '" + value
							+ "' is none of cutout, translucent, glow, glow_translucent");
				}
				materials.put(entry.getKey(), material);
			}
		} else if (root.has("materials") && !root.get("materials").isJsonNull()) {
			throw new DescriptorException(source, "materials must be an object of bone → material");
		}

		// When type is absent, the slot key is used in its place.
		return new CosmeticDescriptor(id, slot, typeName != null ? typeName : slot.key, attach,
				geometryFile, geometryIdentifier, Collections.unmodifiableList(animations),
				texture, meta, emissive, Collections.unmodifiableMap(options), init, stateMachine,
				physics, particles, hideVanilla, hideWith, conflicts,
				showDuringEmote, hidden, companion, Collections.unmodifiableMap(materials));
	}

	private static AttachPoint defaultAttach(CosmeticSlot slot) {
		return switch (slot) {
			case HEAD -> AttachPoint.HEAD;
			// FEET also binds to BODY, not to a leg.
			case BACK, WAIST -> AttachPoint.BODY;
			case FEET -> AttachPoint.BODY;
			case COMPANION -> AttachPoint.NONE;
		};
	}

	private static String string(JsonObject o, String key) {
		JsonElement el = o.get(key);
		// getAsString throws on an array or object value, so a wrong type fails the parse instead
		// of being read as null.
		return el == null || el.isJsonNull() ? null : el.getAsString();
	}

	private static List<String> strings(JsonElement el) {
		// A missing or non-array value gives an empty list rather than an error.
		if (el instanceof JsonArray arr) {
			List<String> out = new ArrayList<>(arr.size());
			for (JsonElement e : arr) {
				out.add(e.getAsString());
			}
			return Collections.unmodifiableList(out);
		}
		return List.of();
	}
}
