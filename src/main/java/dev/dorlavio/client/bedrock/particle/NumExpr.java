package dev.dorlavio.client.bedrock.particle;

import dev.dorlavio.client.molang.MolangExpr;
import dev.dorlavio.client.molang.MolangScope;

/**
 * A particle-property number: either a constant or a Molang expression evaluated against
 * the particle scope. Constants are stored inline and need no expression evaluation.
 */
public final class NumExpr {

    public static final NumExpr ZERO = constant(0.0);
    public static final NumExpr ONE = constant(1.0);

    private final MolangExpr expr;
    private final double value;

    private NumExpr(MolangExpr expr, double value) {
        this.expr = expr;
        this.value = value;
    }

    public static NumExpr constant(double value) {
        return new NumExpr(null, value);
    }

    /** A constant expression collapses to a constant. */
    public static NumExpr of(MolangExpr expr) {
        // Constant expressions are folded at build time, so eval on a constant skips the Molang
        // call. A non-constant keeps value 0, which is unused.
        return expr.isConstant() ? constant(expr.constantValue()) : new NumExpr(expr, 0);
    }

    public boolean isConstant() {
        return expr == null;
    }

    /** Valid only when {@link #isConstant()} is true. */
    public double constantValue() {
        return value;
    }

    public double eval(MolangScope scope) {
        return expr == null ? value : expr.eval(scope);
    }

    /** {@link #eval} floored toward negative infinity; NaN gives 0. */
    public int evalInt(MolangScope scope) {
        double v = eval(scope);
        // Floor rounds negatives down, so -0.5 becomes -1. Values beyond the int range saturate
        // through the (int) cast.
        return Double.isNaN(v) ? 0 : (int) Math.floor(v);
    }

    public String source() {
        return expr == null ? Double.toString(value) : expr.source();
    }

    @Override
    public String toString() {
        return source();
    }
}
