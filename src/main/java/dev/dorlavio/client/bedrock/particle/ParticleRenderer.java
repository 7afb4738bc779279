package dev.dorlavio.client.bedrock.particle;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;

/**
 * Builds resolved particle vertices and submits them as custom geometry.
 *
 * <p>The camera basis is <b>input</b>, not sampled from the live camera: the
 * host hands it in. The default basis has {@code +X} as right and {@code +Y}
 * as up.
 *
 * <p>Position, basis and UV are computed into a reused snapshot, so the
 * submitted geometry callback only re-emits the stored values. All state is
 * instance-level.
 */
public final class ParticleRenderer {

  /** Binary {@code 15 << 20 | 15 << 4}: full-bright when lighting is off. */
  public static final int FULL_BRIGHT = 0xF000F0;

  /** Floats per snapshot vertex: position, UV and normal. */
  private static final int STRIDE = 8;

  private float rightX = 1f;
  private float rightY;
  private float rightZ;
  private float upX;
  private float upY = 1f;
  private float upZ;

  private double camX;
  private double camY;
  private double camZ;

  /** Origin the submitted positions are expressed relative to. */
  private double originX;
  private double originY;
  private double originZ;

  private final ParticleAppearance appearance = new ParticleAppearance();

  private float[] snapshot = new float[0];
  private int[] colors = new int[0];
  private int floats;
  private int vertices;

  private final float[] axisRight = new float[3];
  private final float[] axisUp = new float[3];

  /**
   * Sets the camera basis, in the same world coordinate space particle
   * positions are given in. {@code cam} is the camera position.
   */
  public void setCamera(
      float rightX, float rightY, float rightZ, float upX, float upY, float upZ,
      double camX, double camY, double camZ) {
    this.rightX = rightX;
    this.rightY = rightY;
    this.rightZ = rightZ;
    this.upX = upX;
    this.upY = upY;
    this.upZ = upZ;
    this.camX = camX;
    this.camY = camY;
    this.camZ = camZ;
  }

  /**
   * Sets the origin the positions are submitted relative to, in world
   * coordinates. Positions stay absolute doubles until they hit the vertex
   * buffer, where they are expressed relative to this origin, which keeps
   * single-precision floats accurate.
   */
  public void setOrigin(double x, double y, double z) {
    originX = x;
    originY = y;
    originZ = z;
  }

  /** The render type for an effect's material against its own texture. */
  public static RenderType renderType(ParticleEffect effect, Identifier texture) {
    return switch (effect.material()) {
      case PARTICLES_BLEND -> RenderTypes.entityTranslucent(texture);
      case PARTICLES_OPAQUE -> RenderTypes.entitySolid(texture);
      case PARTICLES_ADD -> RenderTypes.eyes(texture);
      default -> RenderTypes.entityCutout(texture);
    };
  }

  /**
   * The texture an effect's material samples, as a
   * {@code <namespace>:<path>.png} identifier.
   *
   * <p>The namespace defaults to {@code cinder}; an explicit
   * {@code "<namespace>:<path>"} overrides it, and a path with no {@code /}
   * at all is placed under {@code particles/}. When the {@code texture}
   * field is absent, the path of the effect identifier is used instead.
   */
  public static Identifier textureId(ParticleEffect effect) {
    String raw = effect.texture();
    if (raw == null || raw.isBlank()) {
      String id = effect.identifier();
      int colon = id.indexOf(':');
      raw = colon >= 0 ? id.substring(colon + 1) : id;
    }
    String namespace = "cinder";
    String path = raw.trim().toLowerCase(Locale.ROOT);
    int colon = path.indexOf(':');
    if (colon >= 0) {
      namespace = path.substring(0, colon);
      path = path.substring(colon + 1);
    }
    if (path.indexOf('/') < 0) {
      path = "assets/cinder/particles".substring("assets/cinder/".length()) + "/" + path;
    }
    if (!path.endsWith(".png")) {
      path = path + ".png";
    }
    return Identifier.fromNamespaceAndPath(namespace, path);
  }

  /** Snapshots every visible particle and registers one custom-geometry node. */
  public void submit(
      ParticleEmitter emitter,
      PoseStack poseStack,
      SubmitNodeCollector collector,
      RenderType renderType,
      float partialTick,
      int packedLight) {
    int count = emitter.count();
    if (count == 0) {
      return;
    }
    // Four vertices of STRIDE floats per particle, sized for the worst case where every particle
    // is visible; e.g. 10 particles need 10 * 4 * 8 = 320 floats.
    int needed = count * 4 * STRIDE;
    // The arrays only grow and are reused across calls, so colors is regrown together with
    // snapshot to stay at one int per vertex.
    if (snapshot.length < needed) {
      snapshot = new float[needed];
      colors = new int[count * 4];
    }
    floats = 0;
    vertices = 0;

    ParticleEffect effect = emitter.effect();
    for (int i = 0; i < count; i++) {
      emitter.appearance(i, partialTick, appearance);
      // Fully transparent or zero-sized particles emit no quad, so the snapshot may end up shorter
      // than needed or empty.
      if (appearance.alpha <= 0f || (appearance.sizeX == 0f && appearance.sizeY == 0f)) {
        continue;
      }
      basis(effect, emitter, appearance);
      quad(appearance);
    }
    if (floats == 0) {
      return;
    }

    // The callback runs later, so it captures copies of the arrays rather than reading the fields,
    // which the next submit call resets and overwrites.
    float[] data = Arrays.copyOf(snapshot, floats);
    int[] tint = Arrays.copyOf(colors, vertices);
    int used = floats;
    // With lighting off, the host's packed light is ignored and every vertex is drawn at full
    // brightness.
    int light = effect.lighting() ? packedLight : FULL_BRIGHT;
    collector.submitCustomGeometry(
        poseStack,
        renderType,
        (pose, buffer) -> write(pose, buffer, data, tint, used, light));
  }

  /**
   * Resolves the right/up quad plane per the {@link ParticleEffect.FacingMode},
   * then applies the particle's in-plane rotation.
   */
  private void basis(ParticleEffect effect, ParticleEmitter emitter, ParticleAppearance p) {
    // An effect with no billboard section falls back to plain camera-facing quads.
    ParticleEffect.FacingMode mode =
        effect.billboard() == null ? ParticleEffect.FacingMode.ROTATE_XYZ : effect.billboard().facing();
    // Vector from the particle to the camera, used by the look-at and direction modes.
    float vx = (float) (camX - p.x);
    float vy = (float) (camY - p.y);
    float vz = (float) (camZ - p.z);

    switch (mode) {
      case ROTATE_XYZ -> {
        set(axisRight, rightX, rightY, rightZ);
        set(axisUp, upX, upY, upZ);
      }
      case ROTATE_Y -> {
        // Right is projected onto the horizontal plane; if the camera right is vertical, +X is
        // used instead.
        setNormalised(axisRight, rightX, 0f, rightZ, 1f, 0f, 0f);
        set(axisUp, 0f, 1f, 0f);
      }
      case LOOKAT_XYZ -> {
        // right = up x (camera - particle): turns to face the camera in full
        setNormalised(
            axisRight,
            upY * vz - upZ * vy,
            upZ * vx - upX * vz,
            upX * vy - upY * vx,
            rightX,
            rightY,
            rightZ);
        // Up is (camera - particle) x right, so right, up and the view vector form a perpendicular
        // frame.
        cross(axisUp, vx, vy, vz, axisRight[0], axisRight[1], axisRight[2]);
        normalise(axisUp, upX, upY, upZ);
      }
      case LOOKAT_Y -> {
        // turns to face the camera in the horizontal plane only
        setNormalised(axisRight, -vz, 0f, vx, rightX, 0f, rightZ);
        set(axisUp, 0f, 1f, 0f);
      }
      case DIRECTION_X -> {
        setNormalised(axisRight, p.dirX, p.dirY, p.dirZ, rightX, rightY, rightZ);
        cross(axisUp, vx, vy, vz, axisRight[0], axisRight[1], axisRight[2]);
        normalise(axisUp, upX, upY, upZ);
      }
      case DIRECTION_Y -> {
        setNormalised(axisUp, p.dirX, p.dirY, p.dirZ, upX, upY, upZ);
        // Right is perpendicular to both the given direction (as up) and the view vector, so the
        // quad spins about the direction to face the camera.
        cross(axisRight, axisUp[0], axisUp[1], axisUp[2], vx, vy, vz);
        normalise(axisRight, rightX, rightY, rightZ);
      }
      case DIRECTION_Z -> {
        float dx = p.dirX;
        float dy = p.dirY;
        float dz = p.dirZ;
        // Right is +Y x direction; a direction parallel to +Y gives zero length and falls back to
        // the camera right.
        cross(axisRight, 0f, 1f, 0f, dx, dy, dz);
        normalise(axisRight, rightX, rightY, rightZ);
        cross(axisUp, dx, dy, dz, axisRight[0], axisRight[1], axisRight[2]);
        normalise(axisUp, upX, upY, upZ);
      }
      case EMITTER_TRANSFORM_XY -> emitterPlane(emitter, 0, 1);
      case EMITTER_TRANSFORM_XZ -> emitterPlane(emitter, 0, 2);
      case EMITTER_TRANSFORM_YZ -> emitterPlane(emitter, 1, 2);
      default -> {
        set(axisRight, rightX, rightY, rightZ);
        set(axisUp, upX, upY, upZ);
      }
    }

    if (p.rotation != 0f) {
      rotateInPlane(p.rotation);
    }
  }

  /**
   * Columns a and b of the emitter basis become right and up, so 0 and 1 give the emitter's local
   * X and Y axes.
   */
  private void emitterPlane(ParticleEmitter emitter, int a, int b) {
    EmitterTransform t = emitter.transform();
    set(axisRight, (float) t.basis(0, a), (float) t.basis(1, a), (float) t.basis(2, a));
    set(axisUp, (float) t.basis(0, b), (float) t.basis(1, b), (float) t.basis(2, b));
  }

  /** Rotates the in-plane basis by {@code degrees} about the plane normal. */
  private void rotateInPlane(float degrees) {
    float radians = (float) Math.toRadians(degrees);
    float cos = (float) Math.cos(radians);
    float sin = (float) Math.sin(radians);
    // Positive degrees turn right toward up; at 90 degrees right becomes up and up becomes minus
    // right.
    float rx = axisRight[0] * cos + axisUp[0] * sin;
    float ry = axisRight[1] * cos + axisUp[1] * sin;
    float rz = axisRight[2] * cos + axisUp[2] * sin;
    float ux = axisUp[0] * cos - axisRight[0] * sin;
    float uy = axisUp[1] * cos - axisRight[1] * sin;
    float uz = axisUp[2] * cos - axisRight[2] * sin;
    set(axisRight, rx, ry, rz);
    set(axisUp, ux, uy, uz);
  }

  /** Emits one billboard quad into the snapshot, starting at the bottom-left corner. */
  private void quad(ParticleAppearance p) {
    float rx = axisRight[0] * p.sizeX;
    float ry = axisRight[1] * p.sizeX;
    float rz = axisRight[2] * p.sizeX;
    float ux = axisUp[0] * p.sizeY;
    float uy = axisUp[1] * p.sizeY;
    float uz = axisUp[2] * p.sizeY;

    // Flip the quad when its normal points away from the camera.
    float nx = axisRight[1] * axisUp[2] - axisRight[2] * axisUp[1];
    float ny = axisRight[2] * axisUp[0] - axisRight[0] * axisUp[2];
    float nz = axisRight[0] * axisUp[1] - axisRight[1] * axisUp[0];
    if (nx * (camX - p.x) + ny * (camY - p.y) + nz * (camZ - p.z) < 0.0) {
      rx = -rx;
      ry = -ry;
      rz = -rz;
      nx = -nx;
      ny = -ny;
      nz = -nz;
    }

    // Subtracting in double before the float cast keeps precision far from the world origin.
    float x = (float) (p.x - originX);
    float y = (float) (p.y - originY);
    float z = (float) (p.z - originZ);
    // Corners go bottom-left, top-left, top-right, bottom-right; v1 is the bottom texture edge, v0
    // the top.
    vertex(x - rx - ux, y - ry - uy, z - rz - uz, p.u0, p.v1, nx, ny, nz, p);
    vertex(x - rx + ux, y - ry + uy, z - rz + uz, p.u0, p.v0, nx, ny, nz, p);
    vertex(x + rx + ux, y + ry + uy, z + rz + uz, p.u1, p.v0, nx, ny, nz, p);
    vertex(x + rx - ux, y + ry - uy, z + rz - uz, p.u1, p.v1, nx, ny, nz, p);
  }

  private void vertex(
      float x, float y, float z, float u, float v, float nx, float ny, float nz, ParticleAppearance p) {
    // floats always equals vertices * STRIDE, so the float offset and the colors index stay in
    // step.
    int at = floats;
    snapshot[at] = x;
    snapshot[at + 1] = y;
    snapshot[at + 2] = z;
    snapshot[at + 3] = u;
    snapshot[at + 4] = v;
    snapshot[at + 5] = nx;
    snapshot[at + 6] = ny;
    snapshot[at + 7] = nz;
    floats = at + STRIDE;
    colors[vertices++] = p.packedColor();
  }

  private static void write(
      PoseStack.Pose pose, VertexConsumer buffer, float[] data, int[] tint, int count, int light) {
    int v = 0;
    // count is a float total, not a vertex count; tint advances one entry per STRIDE floats.
    for (int i = 0; i < count; i += STRIDE) {
      buffer
          .addVertex(pose, data[i], data[i + 1], data[i + 2])
          .setColor(tint[v++])
          .setUv(data[i + 3], data[i + 4])
          .setOverlay(OverlayTexture.NO_OVERLAY)
          .setLight(light)
          .setNormal(pose, data[i + 5], data[i + 6], data[i + 7]);
    }
  }

  private static void set(float[] out, float x, float y, float z) {
    out[0] = x;
    out[1] = y;
    out[2] = z;
  }

  private static void cross(float[] out, float ax, float ay, float az, float bx, float by, float bz) {
    out[0] = ay * bz - az * by;
    out[1] = az * bx - ax * bz;
    out[2] = ax * by - ay * bx;
  }

  private static void normalise(float[] out, float fx, float fy, float fz) {
    float len = (float) Math.sqrt(out[0] * out[0] + out[1] * out[1] + out[2] * out[2]);
    // Near-zero vectors take the fallback as given; fallbacks are not normalised here.
    if (len < 1.0e-5f) {
      set(out, fx, fy, fz);
      return;
    }
    out[0] /= len;
    out[1] /= len;
    out[2] /= len;
  }

  private static void setNormalised(
      float[] out, float x, float y, float z, float fx, float fy, float fz) {
    set(out, x, y, z);
    normalise(out, fx, fy, fz);
  }
}
