package dev.dorlavio.client.bedrock.animation;

import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangScope;

/**
 * One animation channel value — a per-axis triple whose components are either constant
 * or {@link MolangExpr}s evaluated against a {@link MolangScope}.
 *
 * <p>The constancy of each expression is probed once at parse: constant components are
 * stored as plain floats, so a purely numeric sample evaluates no Molang.
 */
final class Vec3Expr {

    /** The all-zero and all-one constants, shared instead of re-allocated. */
    static final Vec3Expr ZERO = constant(0, 0, 0);
    /**
     * Shared instances are safe because a Vec3Expr is immutable once built.
     */
    static final Vec3Expr ONE = constant(1, 1, 1);

    private final MolangExpr x, y, z;
    private final float cx, cy, cz;
    private final boolean constant;

    private Vec3Expr(MolangExpr x, MolangExpr y, MolangExpr z, float cx, float cy, float cz) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.cx = cx;
        this.cy = cy;
        this.cz = cz;
        // With no expressions left, cx/cy/cz hold the whole value and eval touches no Molang.
        this.constant = x == null && y == null && z == null;
    }

    /** A fixed {@code (x, y, z)} with no Molang. */
    static Vec3Expr constant(float x, float y, float z) {
        return new Vec3Expr(null, null, null, x, y, z);
    }

    /** A triple of expressions; constant components of {@code x}/{@code y}/{@code z} fold away. */
    static Vec3Expr of(MolangExpr x, MolangExpr y, MolangExpr z) {
        // A constant component is stored as a float in the c-field and its expression dropped; a
        // non-constant one stores 0 there, which is never read.
        return new Vec3Expr(
                x.isConstant() ? null : x,
                y.isConstant() ? null : y,
                z.isConstant() ? null : z,
                (float) constantOrZero(x), (float) constantOrZero(y), (float) constantOrZero(z));
    }

    private static double constantOrZero(MolangExpr e) {
        return e.isConstant() ? e.constantValue() : 0.0;
    }

    /** @return whether every component is constant */
    boolean isConstant() {
        return constant;
    }

    /**
     * Evaluates all three components into {@code out} (which must be at least length 3);
     * constant components are copied, the rest evaluated against {@code scope}.
     */
    void eval(MolangScope scope, float[] out) {
        out[0] = x == null ? cx : (float) x.eval(scope);
        out[1] = y == null ? cy : (float) y.eval(scope);
        out[2] = z == null ? cz : (float) z.eval(scope);
    }

    /** Evaluates a single component ({@code 0..2}). */
    float eval(MolangScope scope, int axis) {
        return switch (axis) {
            case 0 -> x == null ? cx : (float) x.eval(scope);
            case 1 -> y == null ? cy : (float) y.eval(scope);
            // Any axis other than 0 or 1, including out-of-range values, reads z.
            default -> z == null ? cz : (float) z.eval(scope);
        };
    }

    @Override
    public String toString() {
        // Constant components print as numbers and the rest as their Molang source.
        return "[" + (x == null ? cx : x.source()) + ", "
                   + (y == null ? cy : y.source()) + ", "
                   + (z == null ? cz : z.source()) + "]";
    }
}
