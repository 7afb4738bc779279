/*
 * Sends entity quads through Sodium's vertex writer and marks sprites active through Sodium's
 * sprite utility, using method handles looked up by class name at runtime. The nested holder's
 * static initializer resolves every handle once, on first use, and stores any lookup failure
 * instead of throwing. resolve() turns that result into the volatile state, and any later call
 * failure sets the state to unavailable for good. write returns false whenever the caller must
 * write the quad itself.
 */
package dev.dorlavio.client.perf;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.dorlavio.client.DorlavioClient;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

public final class SodiumEntityEncoder {
	private SodiumEntityEncoder() {
	}
	private static volatile int state; // 0 unresolved, 1 ready, 2 unavailable

	/** @return {@code false} = NOT written (buffer unsuitable) — caller must vanilla-write. */
	public static boolean write(VertexConsumer consumer, PoseStack.Pose pose, Object quad, Object quadInstance) {
		// Only state 0 reaches the holder lookup; state 2 makes resolve return false straight
		// away, with no retry.
		if (state != 1 && !resolve()) {
			return false;
		}
		try {
			// The handles take and return Object, so these invokeExact call sites must match the
			// asType signatures exactly. A null writer means the consumer offers no Sodium writer.
			Object writer = Handles.TRY_OF.invokeExact(consumer);
			if (writer == null) {
				return false;
			}
			Handles.WRITE_QUAD_VERTICES.invokeExact(writer, pose, quad, quadInstance);
			return true;
		} catch (Throwable t) {
			disable("write failed", t);
			return false;
		}
	}

	public static void markSpriteActive(Object sprite) {
		if (state != 1 || sprite == null) {
			return;
		}
		try {
			// markSpriteActive is an instance method, so the looked-up INSTANCE is passed as the
			// receiver. Until write has set state to 1, this method does nothing.
			Handles.MARK_SPRITE_ACTIVE.invokeExact(Handles.SPRITE_UTIL, sprite);
		} catch (Throwable t) {
			disable("markSpriteActive failed", t);
		}
	}

	private static final class Handles {
		static final MethodHandle TRY_OF;
		static final MethodHandle WRITE_QUAD_VERTICES;
		static final MethodHandle MARK_SPRITE_ACTIVE;
		static final Object SPRITE_UTIL;
		static final Throwable FAILURE;

		static {
			MethodHandle tryOf = null;
			MethodHandle writeQuadVertices = null;
			MethodHandle markSpriteActive = null;
			Object spriteUtil = null;
			Throwable failure = null;
			// Any missing class, method or field lands in failure and leaves the later handles
			// null. The finals are assigned after the try so each one is set exactly once.
			try {
				MethodHandles.Lookup lookup = MethodHandles.publicLookup();
				Class<?> writerItf = Class.forName(
						"net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter");
				Class<?> encoder = Class.forName(
						"net.caffeinemc.mods.sodium.client.render.immediate.model.BakedModelEncoder");
				Class<?> quadView = Class.forName(
						"net.caffeinemc.mods.sodium.client.model.quad.BakedQuadView");
				Class<?> util = Class.forName("net.caffeinemc.mods.sodium.api.texture.SpriteUtil");
				Class<?> quadInstance = Class.forName("com.mojang.blaze3d.vertex.QuadInstance");

				tryOf = lookup.unreflect(writerItf.getMethod("tryOf", VertexConsumer.class))
						.asType(MethodType.methodType(Object.class, VertexConsumer.class));
				writeQuadVertices = lookup.unreflect(encoder.getMethod(
								"writeQuadVertices", writerItf, PoseStack.Pose.class, quadView, quadInstance))
						.asType(MethodType.methodType(void.class,
								Object.class, PoseStack.Pose.class, Object.class, Object.class));
				markSpriteActive = lookup.unreflect(util.getMethod(
								"markSpriteActive", Class.forName(
										"net.minecraft.client.renderer.texture.TextureAtlasSprite")))
						.asType(MethodType.methodType(void.class, Object.class, Object.class));
				spriteUtil = util.getField("INSTANCE").get(null);
			} catch (Throwable t) {
				failure = t;
			}
			TRY_OF = tryOf;
			WRITE_QUAD_VERTICES = writeQuadVertices;
			MARK_SPRITE_ACTIVE = markSpriteActive;
			SPRITE_UTIL = spriteUtil;
			FAILURE = failure;
		}
	}

	/**
	 * Touching Handles here runs its static initializer. The try also catches an error thrown by
	 * that class initialization.
	 */
	private static synchronized boolean resolve() {
		if (state != 0) {
			return state == 1;
		}
		try {
			if (Handles.FAILURE != null) {
				disable("resolve failed", Handles.FAILURE);
				return false;
			}
		} catch (Throwable t) {
			disable("resolve failed", t);
			return false;
		}
		state = 1;
		return true;
	}

	/**
	 * No path sets the state back, so both entry points stay off from here on.
	 */
	private static void disable(String why, Throwable t) {
		state = 2;
		DorlavioClient.LOGGER.warn("Dorlavio: Sodium entity fast path off ({})", why, t);
	}
}
