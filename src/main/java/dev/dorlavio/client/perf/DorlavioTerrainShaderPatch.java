package dev.dorlavio.client.perf;

import com.mojang.blaze3d.shaders.ShaderType;

import dev.dorlavio.client.DorlavioClient;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ShaderManager;
import net.minecraft.resources.Identifier;

/**
 * Derives the {@code cinder:core/terrain_md} GLSL from the host's own {@code core/terrain}
 * source through a set of textual edits:
 *
 * <ol>
 *   <li>{@code #extension GL_ARB_shader_draw_parameters : require} plus a {@code DORLAVIO_DRAW_ID}
 *       alias for {@code gl_DrawIDARB}, appended to the {@code #version} line.
 *   <li>A {@code DorlavioSections} {@code isamplerBuffer} lookup keyed by draw id, replacing the
 *       vanilla {@code ChunkPosition} offset.
 *   <li>The {@code ChunkVisibility} factor of the fog mix swapped for a per-draw value passed
 *       from the vertex stage.
 * </ol>
 *
 * Every edit anchors on a line of the vanilla source; a missing or repeated anchor returns
 * {@code null} rather than emitting a half-patched shader. There is no hardcoded fallback source.
 */
public final class DorlavioTerrainShaderPatch {
	/**
	 * Shader id for the multi-draw terrain program; the text it loads under comes from patch() run
	 * on BASE_SHADER's source, never from a file of its own.
	 */
	public static final Identifier MULTI_DRAW_SHADER =
		Identifier.fromNamespaceAndPath("cinder", "core/terrain_md");
	/** The base program we re-derive from. */
	public static final Identifier BASE_SHADER =
		Identifier.fromNamespaceAndPath("minecraft", "core/terrain");

	private static final String ANCHOR_VERSION = "#version";
	private static final String ANCHOR_MAIN = "void main() {";
	/**
	 * Must match the vanilla line character for character, since replaceOnce() searches for exact
	 * text and returns null on any whitespace difference.
	 */
	private static final String ANCHOR_VERTEX_POS =
		"vec3 pos = Position + (ChunkPosition - CameraBlockPos) + CameraOffset;";
	private static final String ANCHOR_VERTEX_TEXCOORD = "texCoord0 = UV0;";
	private static final String ANCHOR_FRAGMENT_OUT = "out vec4 fragColor;";
	private static final String ANCHOR_FRAGMENT_MIX =
		"color = mix(FogColor * vec4(1, 1, 1, color.a), color, ChunkVisibility);";

	/**
	 * Starts with a newline so the #extension line sits on its own line right after #version, as
	 * GLSL requires of extension directives.
	 */
	private static final String VERTEX_PROLOGUE =
		"\n#extension GL_ARB_shader_draw_parameters : require"
			+ "\n#define DORLAVIO_DRAW_ID gl_DrawIDARB";
	private static final String VERTEX_DECLARATIONS =
		"uniform isamplerBuffer DorlavioSections;\n"
			+ "out float dorlavioChunkVisibility;\n\n";
	/**
	 * The w texel carries visibility as float bits, so DorlavioSections is integer-typed and
	 * intBitsToFloat() in VERTEX_TEXCOORD recovers it.
	 */
	private static final String VERTEX_POS =
		"ivec4 dorlavioSection = texelFetch(DorlavioSections, DORLAVIO_DRAW_ID);\n"
			+ "    vec3 pos = Position + (dorlavioSection.xyz - CameraBlockPos) + CameraOffset;";
	/**
	 * Relies on VERTEX_POS having declared dorlavioSection earlier in main(), so the position edit
	 * must apply before this one.
	 */
	private static final String VERTEX_TEXCOORD =
		"texCoord0 = UV0;\n    dorlavioChunkVisibility = intBitsToFloat(dorlavioSection.w);";
	private static final String FRAGMENT_DECLARATION = "in float dorlavioChunkVisibility;\n\n";
	private static final String FRAGMENT_MIX =
		"color = mix(FogColor * vec4(1, 1, 1, color.a), color, dorlavioChunkVisibility);";

	private static volatile boolean reported;

	private DorlavioTerrainShaderPatch() {}

	/** Dispatcher: the vertex or fragment patch when the whole edit set applied, else null. */
	public static String patch(final ShaderType type, final String base) {
		if (base == null || type == null) return null;
		// Any stage other than VERTEX gets the fragment patch.
		return type == ShaderType.VERTEX ? patchVertex(base) : patchFragment(base);
	}

	/** Patches a vertex {@code core/terrain} source, or returns null on any anchor miss. */
	public static String patchVertex(final String base) {
		String out = insertAfterVersion(base);
		// Declarations go right before main() so that both the sampler and the out variable are in
		// scope for the later edits.
		out = replaceOnce(out, ANCHOR_MAIN, VERTEX_DECLARATIONS + ANCHOR_MAIN);
		out = replaceOnce(out, ANCHOR_VERTEX_POS, VERTEX_POS);
		// Each step passes null straight through, so one miss anywhere makes the whole vertex
		// result null.
		return replaceOnce(out, ANCHOR_VERTEX_TEXCOORD, VERTEX_TEXCOORD);
	}

	/** Patches a fragment {@code core/terrain} source, or returns null on any anchor miss. */
	public static String patchFragment(final String base) {
		final String mix =
			replaceOnce(base, ANCHOR_FRAGMENT_OUT, FRAGMENT_DECLARATION + ANCHOR_FRAGMENT_OUT);
		return replaceOnce(mix, ANCHOR_FRAGMENT_MIX, FRAGMENT_MIX);
	}

	// Appends the prologue to the end of the #version line, before its newline.
	private static String insertAfterVersion(final String source) {
		if (source == null) return null;
		final int eol = source.indexOf('\n');
		if (eol < 0) return null;
		// Only the first line is checked, so a source with a comment or blank line before #version
		// is rejected.
		if (!source.substring(0, eol).trim().startsWith(ANCHOR_VERSION)) return null;
		return source.substring(0, eol) + VERTEX_PROLOGUE + source.substring(eol);
	}

	// Single-occurrence splice, or null so the caller refuses to emit a half-patch.
	private static String replaceOnce(final String source, final String anchor, final String replacement) {
		if (source == null) return null;
		final int at = source.indexOf(anchor);
		// An anchor that occurs twice is rejected along with a missing one, because splicing the
		// first copy could patch the wrong block.
		if (at < 0 || at != source.lastIndexOf(anchor)) return null;
		return source.substring(0, at) + replacement + source.substring(at + anchor.length());
	}

	/** Pulls the live host {@code core/terrain} source for the stage; null when unavailable. */
	public static String baseSource(final ShaderType type) {
		try {
			final Minecraft mc = Minecraft.getInstance();
			if (mc == null) return null;
			final ShaderManager shaders = mc.getShaderManager();
			return shaders == null ? null : shaders.getShader(BASE_SHADER, type);
		} catch (final Throwable t) {
			return null;
		}
	}

	/** The patched program for the current host terrain shader, or null. */
	public static String derive(final ShaderType type) {
		return patch(type, baseSource(type));
	}

	/** Whether both stages derive against the host shader; warns once when they do not. */
	public static boolean available() {
		// Both stages are derived fresh on every call, so this does real string work each time;
		// the result is not cached.
		final boolean ok = derive(ShaderType.VERTEX) != null && derive(ShaderType.FRAGMENT) != null;
		// reported is never cleared, so the warning appears at most once per run even if later
		// calls keep failing.
		if (!ok && !reported) {
			reported = true;
			DorlavioClient.LOGGER.warn(
				"Dorlavio: terrain multi-draw off — {} does not match the expected shape on this drop", BASE_SHADER);
		}
		return ok;
	}
}
