package dev.dorlavio.client.cosmetics.data;

import dev.dorlavio.client.bedrock.geometry.GeometryBone;
import dev.dorlavio.client.bedrock.geometry.GeometryModel;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The closed set of materials a descriptor can give its bones: whether a bone is drawn
 * translucently and whether it is drawn at full brightness.
 */
public enum BoneMaterial {
    /** The default — opaque, lit. */
    CUTOUT("cutout", false, false),

    /** Translucent, lit. */
    TRANSLUCENT("translucent", true, false),

    /** Full-bright, opaque. */
    GLOW("glow", false, true),

    /** Full-bright and translucent. */
    GLOW_TRANSLUCENT("glow_translucent", true, true);

    /** The descriptor spelling — {@code materials} is an object of bone name → this key. */
    public final String key;

    /** Whether this material is drawn translucently. */
    public final boolean translucent;

    /** Whether this material is drawn at full brightness. */
    public final boolean fullBright;

    BoneMaterial(String key, boolean translucent, boolean fullBright) {
        this.key = key;
        this.translucent = translucent;
        this.fullBright = fullBright;
    }

    /** The material keyed {@code key} (case- and whitespace-insensitive), or {@code null}. */
    public static BoneMaterial byKey(String key) {
        if (key == null) {
            return null;
        }
        String want = key.trim().toLowerCase(Locale.ROOT);
        for (BoneMaterial m : values()) {
            if (m.key.equals(want)) {
                return m;
            }
        }
        return null;
    }

    /**
     * The per-bone material resolution: an explicit {@code materials} entry wins; otherwise a root
     * bone is {@code cutout} and a child inherits its parent's resolved material — parents must
     * precede children, so one forward walk resolves any chain. Indexed by
     * {@link GeometryModel#bones()} position.
     *
     * @param materials the descriptor's materials object (bone name → material), may be empty
     */
    public static BoneMaterial[] resolve(GeometryModel model,
                                         Map<String, BoneMaterial> materials) {
        List<GeometryBone> bones = model.bones();
        BoneMaterial[] out = new BoneMaterial[bones.size()];
        // Identity keys match the bone objects the model returns, so two bones that compare equal
        // are still kept apart.
        Map<GeometryBone, BoneMaterial> seen =
                new IdentityHashMap<>();
        for (int i = 0; i < bones.size(); i++) {
            GeometryBone bone = bones.get(i);
            // A lookup by name gives every bone with the same name the same explicit material.
            BoneMaterial m = materials.get(bone.name());
            if (m == null) {
                // A parent that has not been seen yet, because it comes later in the list, falls
                // back to CUTOUT rather than its real material. For the list root, then child,
                // then grandchild with only root set to glow, all three resolve to glow.
                m = bone.parent() == null ? CUTOUT : seen.getOrDefault(bone.parent(), CUTOUT);
            }
            // Every bone is recorded, even one resolved by default, so its children inherit the
            // value it actually got.
            seen.put(bone, m);
            out[i] = m;
        }
        return out;
    }
}
