package dev.dorlavio.client.molang;

/**
 * A compiled Molang expression: an immutable tree bound to a source label for
 * diagnostics. Compile once, evaluate against any {@link MolangScope}.
 */
public final class MolangExpr {
    /** The canonical zero — constant, allocation-free. */
    public static final MolangExpr ZERO = new MolangExpr("0", MolangNodes.ZERO);

    private final String source;
    private final MolangNode root;

    /**
     * Package-private, so instances are built inside the package, as ZERO and constant() do.
     */
    MolangExpr(String source, MolangNode root) {
        this.source = source;
        this.root = root;
    }

    /**
     * A constant tree wrapping an explicit value. {@code constant(0.0)} returns
     * the shared {@link #ZERO} singleton.
     */
    public static MolangExpr constant(double value) {
        // -0.0 == 0.0 holds, so constant(-0.0) also returns ZERO, and the sign of zero is not
        // kept.
        return value == 0.0 ? ZERO : new MolangExpr(String.valueOf(value), MolangNodes.constant(value));
    }

    /**
     * Evaluates against the given scope. A {@code return} inside the expression
     * body supplies the result.
     */
    public double eval(MolangScope scope) {
        scope.beginEval();
        double result = root.eval(scope);
        if (scope.returned) {
            result = scope.returnValue;
            // The flag is cleared, so a later eval on the same scope does not pick up this return
            // value.
            scope.returned = false;
        }
        return result;
    }

    /** {@code true} when the whole tree folded to a constant at compile time. */
    public boolean isConstant() {
        return root.isConstant();
    }

    /** The folded constant value (only meaningful when {@link #isConstant()}). */
    public double constantValue() {
        return root.constantValue();
    }

    /** The source text this expression was compiled from (for diagnostics). */
    public String source() {
        return source;
    }

    @Override
    public String toString() {
        return "MolangExpr[" + source + "]";
    }
}
