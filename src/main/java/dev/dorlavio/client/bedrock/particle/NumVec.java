package dev.dorlavio.client.bedrock.particle;

import dev.dorlavio.client.molang.MolangScope;

/** A vector of {@link NumExpr} components — a vector-valued particle property. */
public final class NumVec {

    private final NumExpr[] parts;
    private final boolean constant;

    private NumVec(NumExpr[] parts) {
        this.parts = parts;
        // The constant flag is computed once here. It holds only because parts is never exposed
        // for writing.
        boolean allConst = true;
        for (NumExpr part : parts) {
            allConst &= part.isConstant();
        }
        this.constant = allConst;
    }

    public static NumVec of(NumExpr... parts) {
        // The varargs array is cloned, so a caller array passed directly cannot change the parts
        // later.
        return new NumVec(parts.clone());
    }

    /** A pure-constant vector. */
    public static NumVec constant(double... values) {
        NumExpr[] parts = new NumExpr[values.length];
        for (int i = 0; i < values.length; i++) {
            parts[i] = NumExpr.constant(values[i]);
        }
        return new NumVec(parts);
    }

    /** A constant zero vector of the given width. */
    public static NumVec zero(int length) {
        // A new double[length] is all zeros, so every component is constant 0.
        return constant(new double[length]);
    }

    public int length() {
        return parts.length;
    }

    public NumExpr part(int index) {
        return parts[index];
    }

    /** True when every component is a constant. */
    public boolean isConstant() {
        return constant;
    }

    public double eval(MolangScope scope, int index) {
        return parts[index].eval(scope);
    }

    /** Evaluates every component into {@code out} (must be at least {@link #length()} long). */
    public void eval(MolangScope scope, double[] out) {
        for (int i = 0; i < parts.length; i++) {
            out[i] = parts[i].eval(scope);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(parts[i].source());
        }
        return sb.append(']').toString();
    }
}
